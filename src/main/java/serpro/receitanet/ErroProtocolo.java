package serpro.receitanet;

/** Erro informado pelo servidor. */
public class ErroProtocolo extends ExcecaoReceitanet {

    public ErroProtocolo(final String chave) {
        super(chave);
    }
}
