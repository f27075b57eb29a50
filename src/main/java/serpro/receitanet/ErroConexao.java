package serpro.receitanet;

/** Falha ao conectar ao servidor. */
public class ErroConexao extends ExcecaoReceitanet {

    public ErroConexao(final String chave, final Throwable causa) {
        super(chave, causa);
    }
}
