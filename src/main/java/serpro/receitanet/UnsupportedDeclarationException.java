package serpro.receitanet;

/** Declaração de um tipo não suportado. */
public class UnsupportedDeclarationException extends ExcecaoReceitanet {

    public UnsupportedDeclarationException(final String chave) {
        super(chave);
    }
}
