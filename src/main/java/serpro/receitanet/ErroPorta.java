package serpro.receitanet;

/** Erro interno ou de configuração da plataforma. */
public class ErroPorta extends ExcecaoReceitanet {

    public ErroPorta() {
        super("erro.imp");
    }

    public ErroPorta(final String chave) {
        super(chave);
    }

    public ErroPorta(final String chave, final Throwable causa) {
        super(chave, causa);
    }
}
