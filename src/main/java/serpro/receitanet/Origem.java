package serpro.receitanet;

/**
 * Origem de uma transmissão feita no modo servidor, informada ao servidor pelo seu código.
 */
public final class Origem {

    private final String codigo;

    public Origem(final String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
}
