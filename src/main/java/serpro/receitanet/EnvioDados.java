package serpro.receitanet;

import java.io.IOException;

/**
 * Envia ao servidor um bloco de dados em um pacote de dados.
 */
final class EnvioDados extends AbstractSender {

    private byte[] dados;

    /**
     * @param conexao Conexão com o servidor.
     */
    EnvioDados(final Conexao conexao) {
        super(conexao);
    }

    /**
     * Envia um bloco de dados.
     *
     * @param bloco Bloco a enviar: de 1 a 64502 bytes.
     * @throws IOException se a escrita falhar.
     */
    void enviar(final byte[] bloco) throws IOException {
        this.dados = bloco;
        transmitir();
    }

    /**
     * Envia de novo o último bloco informado em {@link #enviar(byte[])}.
     */
    @Override
    public void executar() {
        try {
            transmitir();
        } catch (IOException exc) {
            throw new ErroEncapsulado(exc);
        }
    }

    private void transmitir() throws IOException {
        if (!validateArray(dados)) {
            throw new IllegalArgumentException("Bloco de dados com tamanho inválido ("
                    + dados.length + ").");
        }
        getConnection().enviar(ProtocoloTransmissao.DADOS, dados);
    }
}
