/*
 * Result of a server-mode send, with final fields set only through three factory methods; the two
 * success factories differ only in the fine flag.
 */
package serpro.receitanet;

/**
 * Resultado de uma transmissão feita no modo servidor.
 */
public final class Retorno {

    private final boolean sucesso;
    private final boolean multa;
    private final byte[] recibo;
    private final String mensagem;

    private Retorno(final boolean sucesso, final boolean multa, final byte[] recibo,
            final String mensagem) {
        this.sucesso = sucesso;
        this.multa = multa;
        this.recibo = recibo;
        this.mensagem = mensagem;
    }

    /**
     * A failure always has sucesso and multa false and a null receipt, so check isSucesso before
     * using getRecibo.
     */
    static Retorno criarFalha(final String mensagem) {
        return new Retorno(false, false, null, mensagem);
    }

    /**
     * The receipt array is stored as given, so later changes to it show through getRecibo.
     */
    static Retorno criarSucessoComMulta(final byte[] recibo, final String mensagem) {
        return new Retorno(true, true, recibo, mensagem);
    }

    static Retorno criarSucessoSemMulta(final byte[] recibo, final String mensagem) {
        return new Retorno(true, false, recibo, mensagem);
    }

    public boolean isSucesso() {
        return sucesso;
    }

    public boolean temMulta() {
        return multa;
    }

    /** @return os bytes do recibo, ou <code>null</code> numa falha. */
    public byte[] getRecibo() {
        return recibo;
    }

    public String getMensagem() {
        return mensagem;
    }
}
