/*
 * Unchecked error for incoherent envelope data, carrying only a message key.
 */
package serpro.receitanet;

/** Dados de envelope incoerentes. */
public class EnvelopeBusinessException extends ExcecaoReceitanet {

    public EnvelopeBusinessException(final String chave) {
        super(chave);
    }
}
