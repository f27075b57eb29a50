package serpro.receitanet;

/** Cabeçalho de declaração com campo malformado. */
public class InvalidDeclarationException extends ExcecaoReceitanet {

    public InvalidDeclarationException(final String chave) {
        super(chave);
    }
}
