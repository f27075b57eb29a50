package serpro.receitanet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Cabeçalho de uma declaração: o primeiro registro (linha) do arquivo, com campos separados por
 * <code>'|'</code>, lidos em ISO-8859-1.
 * <p/>
 * Os dois layouts conhecidos têm em comum estes 13 campos, nesta ordem (ver {@link PrimaryHeader}
 * e {@link FallbackHeader}):
 * <ol>
 * <li>sistema: identificador do sistema declaratório, por exemplo <code>IRPF2026</code>
 *     ({@link #getNI()}); não vazio;</li>
 * <li>tipo do NI: <code>CPF</code>, <code>CNPJ</code> ou <code>NIRF</code>; outro código é um
 *     tipo de declaração não suportado;</li>
 * <li>NI: número do contribuinte, só dígitos, 11 para CPF, 14 para CNPJ, 8 para NIRF
 *     ({@link #getIdentificadorSistema()});</li>
 * <li>nome do contribuinte; não vazio;</li>
 * <li>código da UF: 1 ou 2 dígitos;</li>
 * <li>identificador do tipo de arquivo: 1 a 9 dígitos;</li>
 * <li>exercício: 4 dígitos;</li>
 * <li>número da retificadora: 1 a 9 dígitos, 0 para a declaração original;</li>
 * <li>versão do programa: <code>M.m</code> (1 a 7 dígitos, ponto, 1 ou 2 dígitos), cujo valor
 *     numérico é <code>M * 100 + m</code>;</li>
 * <li>tamanho original: 1 a 18 dígitos;</li>
 * <li>hash do arquivo: 32 dígitos hexadecimais (16 bytes);</li>
 * <li>ano de competência: 4 dígitos;</li>
 * <li>período de competência: 1 ou 2 dígitos.</li>
 * </ol>
 * Um campo malformado lança <code>InvalidDeclarationException</code>; um tipo de NI desconhecido
 * lança <code>UnsupportedDeclarationException</code>.
 */
abstract class DeclarationHeader {

    /** Codificação dos registros da declaração. */
    static final Charset CODIFICACAO = StandardCharsets.ISO_8859_1;

    /** Quantidade de campos comuns aos dois layouts. */
    static final int QUANTIDADE_CAMPOS_COMUNS = 13;

    private final String sistema;
    private final TipoNI tipoNI;
    private final String identificador;
    private final String nome;
    private final int codigoUf;
    private final Integer idArquivo;
    private final String exercicioPA;
    private final int retificadora;
    private final String versaoPATexto;
    private final Integer versaoPA;
    private final long tamanhoOriginal;
    private final byte[] hashArquivo;
    private final Integer anoCompetencia;
    private final Integer periodoCompetencia;

    /**
     * Lê os campos comuns aos dois layouts.
     *
     * @param campos os campos do registro de cabeçalho.
     * @param inicio a posição do primeiro campo comum.
     */
    protected DeclarationHeader(final String[] campos, final int inicio) {
        int i = inicio;
        sistema = texto(campos[i++], "sistema");
        final String codigoTipoNI = campos[i++];
        tipoNI = TipoNI.obter(codigoTipoNI);
        if (tipoNI == null) {
            throw new UnsupportedDeclarationException("msg.erro.declaracao.tipo_nao_suportado")
                    .comDetalhe(codigoTipoNI);
        }
        identificador = numeroInscricao(campos[i++], tipoNI);
        nome = texto(campos[i++], "nome");
        codigoUf = Integer.parseInt(formato(campos[i++], "\\d{1,2}", "UF"));
        idArquivo = Integer.valueOf(formato(campos[i++], "\\d{1,9}", "idArquivo"));
        exercicioPA = formato(campos[i++], "\\d{4}", "exercicio");
        retificadora = Integer.parseInt(formato(campos[i++], "\\d{1,9}", "retificadora"));
        versaoPATexto = formato(campos[i++], "\\d{1,7}\\.\\d{1,2}", "versaoPA");
        final int ponto = versaoPATexto.indexOf('.');
        versaoPA = Integer.valueOf(Integer.parseInt(versaoPATexto.substring(0, ponto)) * 100
                + Integer.parseInt(versaoPATexto.substring(ponto + 1)));
        tamanhoOriginal = Long.parseLong(formato(campos[i++], "\\d{1,18}", "tamanhoOriginal"));
        final String hash = formato(campos[i++], "[0-9A-Fa-f]{32}", "hashArquivo");
        hashArquivo = new byte[16];
        for (int j = 0; j < hashArquivo.length; j++) {
            hashArquivo[j] = (byte) Integer.parseInt(hash.substring(2 * j, 2 * j + 2), 16);
        }
        anoCompetencia = Integer.valueOf(formato(campos[i++], "\\d{4}", "anoCompetencia"));
        periodoCompetencia = Integer.valueOf(formato(campos[i++], "\\d{1,2}", "periodoCompetencia"));
    }

    /**
     * Lê o registro de cabeçalho (a primeira linha) de um arquivo.
     *
     * @param arquivo o arquivo da declaração.
     * @return a primeira linha, ou <code>null</code> se o arquivo estiver vazio.
     * @throws IOException se o arquivo não puder ser lido.
     */
    static String lerCabecalho(final File arquivo) throws IOException {
        final BufferedReader leitor = new BufferedReader(
                new InputStreamReader(new FileInputStream(arquivo), CODIFICACAO));
        try {
            return leitor.readLine();
        } finally {
            leitor.close();
        }
    }

    /**
     * @return os campos, se o registro estiver no layout do cabeçalho.
     * @throws InvalidFileException se não estiver (<code>campos</code> nulo).
     */
    static String[] exigirLayout(final String[] campos) {
        if (campos == null) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
        }
        return campos;
    }

    /**
     * @return o primeiro registro do documento, ou <code>null</code> se ele estiver vazio.
     */
    static String primeiroRegistro(final ParsedDocument documento) {
        return documento.getQuantidadeRegistros() == 0 ? null : documento.getRegistro(0);
    }

    /**
     * Separa os campos de um registro; campos vazios são mantidos.
     *
     * @param registro o registro.
     * @return os campos.
     */
    static String[] separarCampos(final String registro) {
        return registro.split("\\|", -1);
    }

    /**
     * Exige que o campo tenha o formato informado.
     *
     * @return o próprio campo.
     */
    static String formato(final String campo, final String expressao, final String nomeCampo) {
        if (!campo.matches(expressao)) {
            throw campoInvalido(nomeCampo, campo);
        }
        return campo;
    }

    /**
     * Exige que o campo não esteja vazio.
     *
     * @return o próprio campo.
     */
    static String texto(final String campo, final String nomeCampo) {
        if (campo.trim().length() == 0) {
            throw campoInvalido(nomeCampo, campo);
        }
        return campo;
    }

    private static String numeroInscricao(final String campo, final TipoNI tipo) {
        final int tamanho;
        if (tipo == TipoNI.CONTRIBUINTE) {
            tamanho = 11;
        } else if (tipo == TipoNI.EMPRESA) {
            tamanho = 14;
        } else {
            tamanho = 8;
        }
        return formato(campo, "\\d{" + tamanho + "}", "NI");
    }

    static ExcecaoReceitanet campoInvalido(final String nomeCampo, final String campo) {
        return new InvalidDeclarationException("msg.erro.declaracao.campo_invalido")
                .comDetalhe(nomeCampo + " = \"" + campo + "\"");
    }

    /**
     * @return o número de inscrição do contribuinte (CPF, CNPJ ou NIRF).
     */
    public String getIdentificadorSistema() {
        return identificador;
    }

    /**
     * @return o identificador do sistema declaratório.
     */
    public String getNI() {
        return sistema;
    }

    public String getNome() {
        return nome;
    }

    public TipoNI getTipoNI() {
        return tipoNI;
    }

    public int getCodigoUf() {
        return codigoUf;
    }

    public Integer getIdArquivo() {
        return idArquivo;
    }

    public String getExercicioPA() {
        return exercicioPA;
    }

    public abstract String getExercicioArquivo();

    public Integer getPeriodoCompetencia() {
        return periodoCompetencia;
    }

    public Integer getAnoCompetencia() {
        return anoCompetencia;
    }

    /**
     * @return <code>true</code> se o número da retificadora for maior que zero.
     */
    public boolean isRetificador() {
        return retificadora > 0;
    }

    public abstract boolean isVersaoDesenvolvimento();

    public Integer getVersaoPA() {
        return versaoPA;
    }

    public String getVersaoPATexto() {
        return versaoPATexto;
    }

    /**
     * @return o número da retificadora (0 para a declaração original).
     */
    public int getQuantidadeAssinaturas() {
        return retificadora;
    }

    /**
     * @return cópia dos 16 bytes do hash do arquivo registrado no cabeçalho.
     */
    public byte[] getHashArquivo() {
        return hashArquivo.clone();
    }

    public long getTamanhoOriginal() {
        return tamanhoOriginal;
    }

    /**
     * Indica se a declaração pode ser transmitida: em produção (<code>build.producao</code>),
     * declarações de versão de desenvolvimento não são permitidas.
     *
     * @return <code>true</code> se a declaração for permitida.
     */
    public boolean isPermitida() {
        return !(Mensagens.obterBooleano("build.producao") && isVersaoDesenvolvimento());
    }
}
