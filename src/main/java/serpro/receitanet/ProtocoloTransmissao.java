package serpro.receitanet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Lê e interpreta as respostas do servidor de recepção. Uma única instância atende todos os
 * arquivos enviados por uma {@link Conexao}.
 */
final class ProtocoloTransmissao {

    /** Pacote de dados do cliente: cabeçalho, assinatura MD5 e blocos do arquivo. */
    static final int DADOS = 0x01;
    /** Pacote do cliente com a assinatura digital de uma seção. */
    static final int DIGEST = 0x02;
    /** Resposta do servidor: posição (8 bytes) a partir da qual o arquivo deve ser enviado. */
    static final int RETOMADA = 0x10;
    /** Resposta do servidor: indicador de erro fatal (1 byte), código e texto (UTF). */
    static final int ERRO = 0x11;
    /** Resposta do servidor: arquivo recebido, outros arquivos seguem. */
    static final int FIM = 0x12;
    /** Resposta do servidor: o arquivo foi recusado. */
    static final int CANCELAMENTO = 0x13;
    /**
     * Resposta do servidor: pacotes restantes (2 bytes), multa (1 byte), texto (UTF) e os bytes
     * do recibo até o fim do pacote.
     */
    static final int PACOTE = 0x14;

    private final Conexao conexao;

    /**
     * @param conexao Conexão de onde as respostas são lidas.
     */
    ProtocoloTransmissao(final Conexao conexao) {
        this.conexao = conexao;
    }

    /**
     * Lê a próxima resposta do servidor.
     *
     * @return A resposta recebida.
     * @throws IOException se a leitura falhar.
     * @throws ErroPacote se o pacote for de tipo desconhecido ou tiver conteúdo inválido.
     */
    Resposta proximaResposta() throws IOException {
        Conexao.Quadro quadro = conexao.receber();
        DataInputStream dados = new DataInputStream(new ByteArrayInputStream(quadro.dados));
        try {
            Resposta resposta;
            switch (quadro.tipo) {
            case RETOMADA:
                resposta = new RespostaRetomada(dados.readLong());
                break;
            case ERRO:
                boolean fatal = dados.readBoolean();
                String codigo = dados.readUTF();
                resposta = new RespostaErro(fatal, codigo, dados.readUTF());
                break;
            case FIM:
                resposta = new RespostaFim();
                break;
            case CANCELAMENTO:
                resposta = new RespostaCancelamento();
                break;
            case PACOTE:
                int restantes = dados.readUnsignedShort();
                boolean multa = dados.readBoolean();
                String texto = dados.readUTF();
                byte[] recibo = new byte[dados.available()];
                dados.readFully(recibo);
                resposta = new RespostaPacote(restantes, multa, texto, recibo);
                break;
            default:
                throw invalido("tipo " + quadro.tipo);
            }
            return resposta;
        } catch (IOException exc) {
            throw invalido("conteúdo incompleto no pacote de tipo " + quadro.tipo);
        }
    }

    private static ExcecaoReceitanet invalido(final String detalhe) {
        return new ErroPacote("transmissao.erro.pacote_invalido").comDetalhe(detalhe);
    }
}
