package serpro.receitanet;

/** Pacote inválido recebido do servidor. */
public class ErroPacote extends ExcecaoReceitanet {

    public ErroPacote(final String chave) {
        super(chave);
    }
}
