package serpro.receitanet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Monta o cabeçalho de envio de um arquivo e a sua assinatura (o hash MD5 dos dados), que
 * {@link TransmissionController} envia em dois pacotes de dados.
 * <p>
 * O cabeçalho tem 1 byte com a versão do protocolo seguido de pares chave/valor, cada um escrito
 * com <code>DataOutputStream.writeUTF</code>.
 * </p>
 */
final class EnvioCabecalho extends AbstractSender {

    /** Versão do protocolo informada no primeiro byte do cabeçalho. */
    static final int VERSAO_PROTOCOLO = 1;

    private final ConfiguracaoEnvio config;
    private final String ambiente;
    private final int porta;
    private final ArquivoTransmissao arquivo;
    private final boolean recomecar;
    private final int restantes;

    private byte[] bytesEnvio;
    private byte[] bytesAssinatura;
    private boolean erro;

    /**
     * @param config Configuração de envio; a de {@link ParametrosEnvio} acrescenta seus valores.
     * @param conexao Conexão com o servidor.
     * @param ambiente Endereço do servidor.
     * @param porta Porta do servidor.
     * @param arquivo Arquivo a transmitir.
     * @param recomecar <code>true</code> pede ao servidor que descarte um envio interrompido do
     *            mesmo arquivo e receba os dados desde o início.
     * @param restantes Quantidade de arquivos que seguem este na mesma conexão.
     */
    EnvioCabecalho(final ConfiguracaoEnvio config, final Conexao conexao, final String ambiente,
            final int porta, final ArquivoTransmissao arquivo, final boolean recomecar,
            final int restantes) {
        super(conexao);
        this.config = config;
        this.ambiente = ambiente;
        this.porta = porta;
        this.arquivo = arquivo;
        this.recomecar = recomecar;
        this.restantes = restantes;
    }

    /**
     * Monta o cabeçalho e a assinatura. Um valor longo demais para o cabeçalho, ou um cabeçalho ou
     * assinatura fora do tamanho de um pacote, marca o erro de {@link #isErro()}.
     */
    @Override
    public void executar() {
        bytesAssinatura = arquivo.getHashMd5();

        Map campos = new LinkedHashMap();
        campos.put("servidor", ambiente);
        campos.put("porta", String.valueOf(porta));
        campos.put("recomecar", recomecar ? "S" : "N");
        campos.put("restantes", String.valueOf(restantes));
        campos.put("ni", arquivo.getIdentificadorSistema());
        TipoNI tipoNI = arquivo.getTipoNI();
        campos.put("tipoNI", tipoNI == null ? null : tipoNI.getCodigo());
        campos.put("idArquivo", arquivo.getIdArquivo());
        campos.put("exercicio", arquivo.getExercicioArquivo());
        campos.put("secoes",
                String.valueOf(arquivo.isCompactado() ? arquivo.getSecoes().length : 0));
        campos.put("tamanho", String.valueOf(arquivo.getTamanho()));
        campos.put("origem", Mensagens.obterTexto("receitanet.origem"));
        campos.put("instalacao", Mensagens.obterTexto("receitanet.origem.instalacao"));
        campos.put("ambienteJava", VersaoJava.getDescricaoAmbiente());
        config.preencherCabecalho(campos);

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream saida = new DataOutputStream(bytes);
            saida.writeByte(VERSAO_PROTOCOLO);
            for (Iterator i = campos.entrySet().iterator(); i.hasNext();) {
                Map.Entry campo = (Map.Entry) i.next();
                saida.writeUTF((String) campo.getKey());
                // A null value is sent as an empty text.
                saida.writeUTF(campo.getValue() == null ? "" : campo.getValue().toString());
            }
            saida.flush();
            bytesEnvio = bytes.toByteArray();
        } catch (IOException exc) {
            // writeUTF refuses a value over 65535 bytes in modified UTF-8.
            ReceitanetLog.SINGLETON.registrarAvisoExcecao("Cabeçalho de envio inválido", exc);
            erro = true;
            return;
        }
        if (!validateArray(bytesEnvio) || !validateArray(bytesAssinatura)) {
            ReceitanetLog.SINGLETON.registrarErro("Cabeçalho de envio com " + bytesEnvio.length
                    + " bytes e assinatura com " + bytesAssinatura.length
                    + " bytes: fora do tamanho de um pacote.");
            erro = true;
        }
    }

    /** @return <code>true</code> se o cabeçalho ou a assinatura não puderam ser montados. */
    boolean isErro() {
        return erro;
    }

    /** @return Bytes do cabeçalho. */
    byte[] getBytesEnvio() {
        return bytesEnvio;
    }

    /** @return Hash MD5 dos dados do arquivo. */
    byte[] getBytesAssinatura() {
        return bytesAssinatura;
    }
}
