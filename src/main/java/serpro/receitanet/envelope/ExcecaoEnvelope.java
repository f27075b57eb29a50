package serpro.receitanet.envelope;

/**
 * Indica que um envelope não pôde ser gerado (falta um campo obrigatório) ou que o envelope
 * encontrado está danificado.
 */
public class ExcecaoEnvelope extends Exception {

    /**
     * Constrói a exceção com a mensagem informada.
     *
     * @param mensagem a descrição do problema.
     */
    public ExcecaoEnvelope(final String mensagem) {
        super(mensagem);
    }

    /**
     * Constrói a exceção com a mensagem e a causa informadas.
     *
     * @param mensagem a descrição do problema.
     * @param causa a exceção que originou o problema.
     */
    public ExcecaoEnvelope(final String mensagem, final Throwable causa) {
        super(mensagem, causa);
    }
}
