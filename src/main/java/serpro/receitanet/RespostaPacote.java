package serpro.receitanet;

/**
 * Recibo de um arquivo da conexão. O servidor envia um por arquivo, depois do último, com a
 * quantidade de pacotes que ainda faltam.
 */
final class RespostaPacote extends Resposta {

    private final int pacotesRestantes;
    private final boolean multa;
    private final String texto;
    private final byte[] recibo;

    RespostaPacote(final int pacotesRestantes, final boolean multa, final String texto,
            final byte[] recibo) {
        this.pacotesRestantes = pacotesRestantes;
        this.multa = multa;
        this.texto = texto;
        this.recibo = recibo;
    }

    /** @return Quantidade de pacotes de recibo que ainda faltam. */
    int getPacotesRestantes() {
        return pacotesRestantes;
    }

    /** @return <code>true</code> se o pacote traz os bytes de um recibo. */
    boolean temRecibo() {
        return recibo.length > 0;
    }

    /** @return Texto do servidor sobre o recibo. */
    String getRecibo() {
        return texto;
    }

    /**
     * Guarda no arquivo o recibo deste pacote, se houver.
     *
     * @param arquivo Arquivo a que o recibo se refere.
     */
    void registrarRecibo(final ArquivoTransmissao arquivo) {
        if (temRecibo()) {
            arquivo.setRecibo(new Recibo(recibo, multa));
        }
    }
}
