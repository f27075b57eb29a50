package serpro.receitanet;

/** Operação cancelada pelo usuário. */
public class CancelException extends ExcecaoReceitanet {

    public CancelException(final String chave) {
        super(chave);
    }
}
