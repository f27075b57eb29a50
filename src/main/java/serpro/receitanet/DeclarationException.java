package serpro.receitanet;

/** Declaração que não pode ser lida ou transmitida. */
public class DeclarationException extends ExcecaoReceitanet {

    public DeclarationException(final String chave) {
        super(chave);
    }

    public DeclarationException(final String chave, final Throwable causa) {
        super(chave, causa);
    }
}
