package serpro.receitanet.envelope;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Envelope anexado ao final de um arquivo de declaração, lido a partir do que
 * {@link GeradorEnvelope#gerarEnvelope()} grava.
 * <p/>
 * Formato: texto UTF-8 com linhas terminadas por <code>\n</code>.
 * <ul>
 * <li>primeira linha: <code>#INICIO-ENVELOPE</code>;</li>
 * <li>uma linha <code>chave=valor</code> por campo; campos ausentes não geram linha; bytes em
 * Base64; nos demais valores (e nas chaves dos dados extras) os caracteres <code>\</code>,
 * quebra de linha, retorno de carro e <code>=</code> são gravados como <code>\\</code>,
 * <code>\n</code>, <code>\r</code> e <code>\=</code>;</li>
 * <li>última linha: <code>#FIM-ENVELOPE </code> seguido de 10 dígitos decimais com o tamanho, em
 * bytes, do envelope inteiro (da primeira à última linha, inclusive).</li>
 * </ul>
 * A linha final tem tamanho fixo, de modo que o envelope é localizado lendo-se o final do arquivo.
 */
public class Envelope {

    static final String MARCA_INICIO = "#INICIO-ENVELOPE";

    static final String PREFIXO_MARCA_FIM = "#FIM-ENVELOPE ";

    static final int DIGITOS_TAMANHO = 10;

    static final int TAMANHO_MARCA_FIM = PREFIXO_MARCA_FIM.length() + DIGITOS_TAMANHO + 1;

    static final String ANO_COMPETENCIA = "anoCompetencia";
    static final String PERIODO_COMPETENCIA = "periodoCompetencia";
    static final String CODIGO_TIPO_ARQUIVO = "codigoTipoArquivo";
    static final String VERSAO_PA = "versaoPA";
    static final String EXERCICIO_PA = "exercicioPA";
    static final String EXERCICIO_ARQUIVO = "exercicioArquivo";
    static final String SISTEMA = "sistema";
    static final String NI = "NI";
    static final String TIPO_NI = "tipoNI";
    static final String NOME = "nome";
    static final String ROTULO_NOME = "rotuloNome";
    static final String UF = "UF";
    static final String CONTROLE_RFB = "controleRFB";
    static final String RETIFICADOR = "retificador";
    static final String VERSAO_DESENVOLVIMENTO = "versaoDesenvolvimento";
    static final String CERTIFICAVEL = "certificavel";
    static final String CRITICA_PENDENCIA_UPLOAD = "criticaPendenciaUpload";
    static final String HASH_ARQUIVO = "hashArquivo";
    static final String DADOS_VALIDADOR = "dadosValidador";
    static final String TAMANHO_ASSINADO = "tamanhoAssinado";
    static final String ASSINATURA = "assinatura";
    static final String COMENTARIO_ASSINATURA = "comentarioAssinatura";
    static final String PREFIXO_EXTRA = "extra.";

    private static final byte[] BYTES_INICIO = (MARCA_INICIO + '\n').getBytes(StandardCharsets.US_ASCII);

    private static final byte[] BYTES_PREFIXO_FIM = PREFIXO_MARCA_FIM.getBytes(StandardCharsets.US_ASCII);

    private long posicaoEnvelope;

    private Integer anoCompetencia;

    private Integer periodoCompetencia;

    private Integer codigoTipoArquivo;

    private Integer versaoPA;

    private String exercicioPA;

    private String exercicioArquivo;

    private String sistema;

    private String ni;

    private String tipoNI;

    private String nome;

    private String rotuloNome;

    private String uf;

    private Long controleRFB;

    private Integer retificador;

    private boolean versaoDesenvolvimento;

    private boolean certificavel;

    private String criticaPendenciaUpload;

    private byte[] hashArquivo;

    private byte[] dadosValidador;

    private long tamanhoAssinado;

    private Map dadosExtras = new LinkedHashMap();

    /**
     * Lê o envelope contido nos bytes informados, tal como gerados por
     * {@link GeradorEnvelope#gerarEnvelope()}. O envelope é localizado a partir do final dos
     * bytes.
     *
     * @param dados os bytes do envelope.
     * @return <code>false</code> se os bytes não terminam com a linha final de um envelope.
     * @throws ExcecaoEnvelope se o envelope estiver danificado.
     */
    public boolean importar(final byte[] dados) throws ExcecaoEnvelope {
        if (dados.length < TAMANHO_MARCA_FIM) {
            return false;
        }
        final long tamanho = lerMarcaFim(dados, dados.length - TAMANHO_MARCA_FIM);
        if (tamanho < 0) {
            return false;
        }
        verificarTamanho(tamanho, dados.length);
        final int posicao = (int) (dados.length - tamanho);
        ler(dados, posicao, (int) tamanho);
        posicaoEnvelope = posicao;
        return true;
    }

    /**
     * Lê o envelope anexado ao final do arquivo informado e registra a posição onde ele começa.
     *
     * @param arquivo o arquivo.
     * @return <code>false</code> se o arquivo não termina com a linha final de um envelope.
     * @throws IOException se o arquivo não puder ser lido.
     * @throws ExcecaoEnvelope se o envelope estiver danificado.
     */
    public boolean importar(final File arquivo) throws IOException, ExcecaoEnvelope {
        final RandomAccessFile entrada = new RandomAccessFile(arquivo, "r");
        try {
            final long tamanhoArquivo = entrada.length();
            if (tamanhoArquivo < TAMANHO_MARCA_FIM) {
                return false;
            }
            final byte[] fim = new byte[TAMANHO_MARCA_FIM];
            entrada.seek(tamanhoArquivo - TAMANHO_MARCA_FIM);
            entrada.readFully(fim);
            final long tamanho = lerMarcaFim(fim, 0);
            if (tamanho < 0) {
                return false;
            }
            verificarTamanho(tamanho, tamanhoArquivo);
            final long posicao = tamanhoArquivo - tamanho;
            final byte[] envelope = new byte[(int) tamanho];
            entrada.seek(posicao);
            entrada.readFully(envelope);
            ler(envelope, 0, envelope.length);
            posicaoEnvelope = posicao;
            return true;
        } finally {
            entrada.close();
        }
    }

    /**
     * @return a posição, em bytes, onde o envelope começa; é também o tamanho do conteúdo que o
     *         precede.
     */
    public long getPosicaoEnvelope() {
        return posicaoEnvelope;
    }

    /** @return o rótulo do nome, ou <code>null</code> se o envelope não o tiver. */
    public String getRotuloNome() {
        return rotuloNome;
    }

    /** @return o ano da competência. */
    public int getAnoCompetencia() {
        return anoCompetencia.intValue();
    }

    /** @return o período da competência. */
    public int getPeriodoCompetencia() {
        return periodoCompetencia.intValue();
    }

    /** @return o código do tipo de arquivo. */
    public int getCodigoTipoArquivo() {
        return codigoTipoArquivo.intValue();
    }

    /** @return a versão do PGD. */
    public int getVersaoPA() {
        return versaoPA.intValue();
    }

    /** @return o número do retificador. */
    public int getRetificador() {
        return retificador.intValue();
    }

    /** @return o número de controle RFB. */
    public long getControleRFB() {
        return controleRFB.longValue();
    }

    /** @return o tamanho do conteúdo assinado, ou 0 se o envelope não o tiver. */
    public long getTamanhoAssinado() {
        return tamanhoAssinado;
    }

    /** @return o código do tipo do NI. */
    public String getTipoNI() {
        return tipoNI;
    }

    /** @return a área reservada, ou <code>null</code> se o envelope não a tiver. */
    public byte[] getDadosValidador() {
        return dadosValidador;
    }

    /** @return o hash MD5 do conteúdo que precede o envelope. */
    public byte[] getHashArquivo() {
        return hashArquivo;
    }

    /** @return o identificador do sistema. */
    public String getSistema() {
        return sistema;
    }

    /** @return o número de identificação do contribuinte. */
    public String getNI() {
        return ni;
    }

    /** @return o nome, ou <code>null</code> se o envelope não o tiver. */
    public String getNome() {
        return nome;
    }

    /** @return a UF, ou <code>null</code> se o envelope não a tiver. */
    public String getUF() {
        return uf;
    }

    /** @return o exercício do PGD, ou <code>null</code> se o envelope não o tiver. */
    public String getExercicioPA() {
        return exercicioPA;
    }

    /** @return o exercício do arquivo, ou <code>null</code> se o envelope não o tiver. */
    public String getExercicioArquivo() {
        return exercicioArquivo;
    }

    /** @return a crítica de pendência de upload, ou <code>null</code> se o envelope não a tiver. */
    public String getCriticaPendenciaUpload() {
        return criticaPendenciaUpload;
    }

    /** @return <code>true</code> se o arquivo foi gerado por uma versão de desenvolvimento. */
    public boolean eVersaoDesenvolvimento() {
        return versaoDesenvolvimento;
    }

    /** @return <code>true</code> se o arquivo pode receber assinatura. */
    public boolean eCertificavel() {
        return certificavel;
    }

    /** @return os dados extras, na ordem do envelope; vazio se não houver nenhum. */
    public Map getDadosExtras() {
        return dadosExtras;
    }

    /**
     * Escapa <code>\</code>, quebra de linha, retorno de carro e <code>=</code>.
     */
    static String escapar(final String texto) {
        final StringBuilder saida = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            final char c = texto.charAt(i);
            switch (c) {
            case '\\':
                saida.append("\\\\");
                break;
            case '\n':
                saida.append("\\n");
                break;
            case '\r':
                saida.append("\\r");
                break;
            case '=':
                saida.append("\\=");
                break;
            default:
                saida.append(c);
            }
        }
        return saida.toString();
    }

    /**
     * Monta a linha final do envelope para o tamanho informado.
     */
    static byte[] montarMarcaFim(final long tamanho) {
        final String digitos = Long.toString(tamanho);
        final StringBuilder linha = new StringBuilder(PREFIXO_MARCA_FIM);
        for (int i = digitos.length(); i < DIGITOS_TAMANHO; i++) {
            linha.append('0');
        }
        linha.append(digitos).append('\n');
        return linha.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * @return o tamanho gravado na linha final que começa em <code>inicio</code>, ou -1 se ali não
     *         houver uma linha final.
     */
    private static long lerMarcaFim(final byte[] dados, final int inicio) {
        for (int i = 0; i < BYTES_PREFIXO_FIM.length; i++) {
            if (dados[inicio + i] != BYTES_PREFIXO_FIM[i]) {
                return -1;
            }
        }
        long tamanho = 0;
        for (int i = 0; i < DIGITOS_TAMANHO; i++) {
            final byte b = dados[inicio + BYTES_PREFIXO_FIM.length + i];
            if (b < '0' || b > '9') {
                return -1;
            }
            tamanho = tamanho * 10 + (b - '0');
        }
        if (dados[inicio + TAMANHO_MARCA_FIM - 1] != '\n') {
            return -1;
        }
        return tamanho;
    }

    private static void verificarTamanho(final long tamanho, final long disponivel) throws ExcecaoEnvelope {
        if (tamanho < BYTES_INICIO.length + TAMANHO_MARCA_FIM || tamanho > disponivel
                || tamanho > Integer.MAX_VALUE) {
            throw new ExcecaoEnvelope("Tamanho de envelope inválido: " + tamanho);
        }
    }

    /**
     * Lê os campos do envelope que ocupa <code>tamanho</code> bytes a partir de <code>inicio</code>.
     */
    private void ler(final byte[] dados, final int inicio, final int tamanho) throws ExcecaoEnvelope {
        for (int i = 0; i < BYTES_INICIO.length; i++) {
            if (dados[inicio + i] != BYTES_INICIO[i]) {
                throw new ExcecaoEnvelope("Marca de início do envelope não encontrada.");
            }
        }
        final String corpo = new String(dados, inicio + BYTES_INICIO.length,
                tamanho - BYTES_INICIO.length - TAMANHO_MARCA_FIM, StandardCharsets.UTF_8);
        final String[] linhas = corpo.split("\n");
        for (int i = 0; i < linhas.length && corpo.length() > 0; i++) {
            lerCampo(linhas[i]);
        }

        exigir(anoCompetencia, ANO_COMPETENCIA);
        exigir(periodoCompetencia, PERIODO_COMPETENCIA);
        exigir(codigoTipoArquivo, CODIGO_TIPO_ARQUIVO);
        exigir(sistema, SISTEMA);
        exigir(ni, NI);
        exigir(tipoNI, TIPO_NI);
        exigir(controleRFB, CONTROLE_RFB);
        exigir(retificador, RETIFICADOR);
        exigir(versaoPA, VERSAO_PA);
        exigir(hashArquivo, HASH_ARQUIVO);
    }

    private static void exigir(final Object valor, final String campo) throws ExcecaoEnvelope {
        if (valor == null) {
            throw new ExcecaoEnvelope("Campo obrigatório ausente do envelope: " + campo);
        }
    }

    /**
     * Lê uma linha <code>chave=valor</code>: a chave termina no primeiro <code>=</code> não
     * escapado.
     */
    private void lerCampo(final String linha) throws ExcecaoEnvelope {
        int separador = -1;
        for (int i = 0; i < linha.length(); i++) {
            final char c = linha.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '=') {
                separador = i;
                break;
            }
        }
        if (separador < 0) {
            throw new ExcecaoEnvelope("Linha do envelope sem separador: " + linha);
        }
        final String chave = linha.substring(0, separador);
        final String valor = linha.substring(separador + 1);

        if (chave.startsWith(PREFIXO_EXTRA)) {
            dadosExtras.put(desescapar(chave.substring(PREFIXO_EXTRA.length())), desescapar(valor));
        } else if (chave.equals(ANO_COMPETENCIA)) {
            anoCompetencia = lerInteiro(chave, valor);
        } else if (chave.equals(PERIODO_COMPETENCIA)) {
            periodoCompetencia = lerInteiro(chave, valor);
        } else if (chave.equals(CODIGO_TIPO_ARQUIVO)) {
            codigoTipoArquivo = lerInteiro(chave, valor);
        } else if (chave.equals(VERSAO_PA)) {
            versaoPA = lerInteiro(chave, valor);
        } else if (chave.equals(EXERCICIO_PA)) {
            exercicioPA = desescapar(valor);
        } else if (chave.equals(EXERCICIO_ARQUIVO)) {
            exercicioArquivo = desescapar(valor);
        } else if (chave.equals(SISTEMA)) {
            sistema = desescapar(valor);
        } else if (chave.equals(NI)) {
            ni = desescapar(valor);
        } else if (chave.equals(TIPO_NI)) {
            tipoNI = desescapar(valor);
        } else if (chave.equals(NOME)) {
            nome = desescapar(valor);
        } else if (chave.equals(ROTULO_NOME)) {
            rotuloNome = desescapar(valor);
        } else if (chave.equals(UF)) {
            uf = desescapar(valor);
        } else if (chave.equals(CONTROLE_RFB)) {
            controleRFB = Long.valueOf(lerLongo(chave, valor));
        } else if (chave.equals(RETIFICADOR)) {
            retificador = lerInteiro(chave, valor);
        } else if (chave.equals(VERSAO_DESENVOLVIMENTO)) {
            versaoDesenvolvimento = lerLogico(chave, valor);
        } else if (chave.equals(CERTIFICAVEL)) {
            certificavel = lerLogico(chave, valor);
        } else if (chave.equals(CRITICA_PENDENCIA_UPLOAD)) {
            criticaPendenciaUpload = desescapar(valor);
        } else if (chave.equals(HASH_ARQUIVO)) {
            hashArquivo = lerBytes(chave, valor);
        } else if (chave.equals(DADOS_VALIDADOR)) {
            dadosValidador = lerBytes(chave, valor);
        } else if (chave.equals(TAMANHO_ASSINADO)) {
            tamanhoAssinado = lerLongo(chave, valor);
        }
    }

    private static Integer lerInteiro(final String chave, final String valor) throws ExcecaoEnvelope {
        try {
            return Integer.valueOf(valor);
        } catch (NumberFormatException e) {
            throw new ExcecaoEnvelope("Valor inválido no campo " + chave + " do envelope.", e);
        }
    }

    private static long lerLongo(final String chave, final String valor) throws ExcecaoEnvelope {
        try {
            return Long.parseLong(valor);
        } catch (NumberFormatException e) {
            throw new ExcecaoEnvelope("Valor inválido no campo " + chave + " do envelope.", e);
        }
    }

    private static boolean lerLogico(final String chave, final String valor) throws ExcecaoEnvelope {
        if ("true".equals(valor)) {
            return true;
        }
        if ("false".equals(valor)) {
            return false;
        }
        throw new ExcecaoEnvelope("Valor inválido no campo " + chave + " do envelope.");
    }

    private static byte[] lerBytes(final String chave, final String valor) throws ExcecaoEnvelope {
        try {
            return Base64.getDecoder().decode(valor);
        } catch (IllegalArgumentException e) {
            throw new ExcecaoEnvelope("Valor inválido no campo " + chave + " do envelope.", e);
        }
    }

    /**
     * Desfaz o escape feito por {@link #escapar(String)}.
     */
    private static String desescapar(final String texto) throws ExcecaoEnvelope {
        final StringBuilder saida = new StringBuilder(texto.length());
        for (int i = 0; i < texto.length(); i++) {
            final char c = texto.charAt(i);
            if (c != '\\') {
                saida.append(c);
                continue;
            }
            if (++i >= texto.length()) {
                throw new ExcecaoEnvelope("Escape incompleto no envelope.");
            }
            switch (texto.charAt(i)) {
            case '\\':
                saida.append('\\');
                break;
            case 'n':
                saida.append('\n');
                break;
            case 'r':
                saida.append('\r');
                break;
            case '=':
                saida.append('=');
                break;
            default:
                throw new ExcecaoEnvelope("Escape inválido no envelope.");
            }
        }
        return saida.toString();
    }
}
