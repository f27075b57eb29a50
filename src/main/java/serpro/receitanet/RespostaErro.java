package serpro.receitanet;

/**
 * Erro informado pelo servidor, com um código e um texto para o usuário.
 */
final class RespostaErro extends Resposta {

    private final boolean fatal;
    private final String codigo;
    private final String texto;

    RespostaErro(final boolean fatal, final String codigo, final String texto) {
        this.fatal = fatal;
        this.codigo = codigo;
        this.texto = texto;
    }

    /** @return Texto do erro informado pelo servidor. */
    String getResultado() {
        return texto;
    }

    /** @return Código do erro informado pelo servidor. */
    String getMensagem() {
        return codigo;
    }

    /** @return <code>true</code> se o servidor marcou o erro como fatal. */
    boolean isFatal() {
        return fatal;
    }

    /**
     * Aplica o erro ao arquivo transmitido: o arquivo fica sem recibo.
     *
     * @param arquivo Arquivo cuja transmissão falhou.
     */
    void aplicarArquivo(final ArquivoTransmissao arquivo) {
        arquivo.setRecibo(null);
    }
}
