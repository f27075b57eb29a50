package serpro.receitanet;

import java.io.IOException;

/**
 * Envia ao servidor, em um pacote próprio, a assinatura digital de uma seção do arquivo.
 */
final class EnvioDigest extends AbstractSender {

    private final Assinatura secao;

    /**
     * @param conexao Conexão com o servidor.
     * @param secao Seção cuja assinatura é enviada.
     */
    EnvioDigest(final Conexao conexao, final Assinatura secao) {
        super(conexao);
        this.secao = secao;
    }

    @Override
    public void executar() {
        byte[] conteudo = secao.getConteudo();
        if (!validateArray(conteudo)) {
            throw new IllegalArgumentException("Assinatura de seção com tamanho inválido ("
                    + conteudo.length + ").");
        }
        try {
            getConnection().enviar(ProtocoloTransmissao.DIGEST, conteudo);
        } catch (IOException exc) {
            throw new ErroEncapsulado(exc);
        }
    }
}
