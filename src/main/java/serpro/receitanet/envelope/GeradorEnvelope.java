package serpro.receitanet.envelope;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gera os bytes de um envelope a partir dos dados informados. O formato está descrito em
 * {@link Envelope}, que lê o que esta classe grava.
 * <p/>
 * Um valor <code>null</code> informado a um dos métodos de definição equivale a não informá-lo.
 * São obrigatórios: competência (ano e período), código do tipo de arquivo, sistema, NI e tipo do
 * NI, controle RFB, número do retificador, versão do PGD e hash do arquivo.
 */
public class GeradorEnvelope {

    private Integer anoCompetencia;

    private Integer periodoCompetencia;

    private String criticaPendenciaUpload;

    private byte[] dadosValidador;

    private String exercicioPA;

    private String exercicioArquivo;

    private byte[] hashArquivo;

    private Integer codigoTipoArquivo;

    private String sistema;

    private String ni;

    private String tipoNI;

    private String nome;

    private Long controleRFB;

    private Integer retificador;

    private final List assinaturas = new ArrayList();

    private Long tamanhoAssinado;

    private String uf;

    private Integer versaoPA;

    private boolean versaoDesenvolvimento;

    private boolean certificavel;

    private final Map extras = new LinkedHashMap();

    private String comentarioAssinatura;

    /**
     * Define a competência da declaração.
     *
     * @param ano o ano da competência.
     * @param periodo o período da competência.
     */
    public void setCompetencia(final Integer ano, final Integer periodo) {
        this.anoCompetencia = ano;
        this.periodoCompetencia = periodo;
    }

    /**
     * Define a crítica de pendência de upload (opcional).
     *
     * @param pendencia o texto da crítica.
     */
    public void setPendenciaUpload(final String pendencia) {
        this.criticaPendenciaUpload = pendencia;
    }

    /**
     * Define a área reservada, devolvida por {@link Envelope#getDadosValidador()} (opcional).
     *
     * @param areaReservada os bytes da área reservada.
     */
    public void setAreaReservada(final byte[] areaReservada) {
        this.dadosValidador = areaReservada;
    }

    /**
     * Define o exercício do PGD que gerou o arquivo (opcional).
     *
     * @param exercicio o exercício.
     */
    public void setExercicioPGD(final String exercicio) {
        this.exercicioPA = exercicio;
    }

    /**
     * Define o exercício do arquivo (opcional).
     *
     * @param exercicio o exercício.
     */
    public void setExercicioArquivo(final String exercicio) {
        this.exercicioArquivo = exercicio;
    }

    /**
     * Define o hash MD5 do conteúdo que precede o envelope.
     *
     * @param hash o hash.
     */
    public void setHashArquivo(final byte[] hash) {
        this.hashArquivo = hash;
    }

    /**
     * Define o código do tipo de arquivo.
     *
     * @param codigo o código.
     */
    public void setCodigoTipoArquivo(final Integer codigo) {
        this.codigoTipoArquivo = codigo;
    }

    /**
     * Define o identificador do sistema.
     *
     * @param sistema o sistema.
     */
    public void setSistema(final String sistema) {
        this.sistema = sistema;
    }

    /**
     * Define o número de identificação do contribuinte e o seu tipo.
     *
     * @param ni o número de identificação.
     * @param tipoNI o código do tipo do NI.
     */
    public void setNI(final String ni, final String tipoNI) {
        this.ni = ni;
        this.tipoNI = tipoNI;
    }

    /**
     * Define o nome do contribuinte (opcional).
     *
     * @param nome o nome.
     */
    public void setNome(final String nome) {
        this.nome = nome;
    }

    /**
     * Define o número de controle RFB.
     *
     * @param controle o número de controle.
     */
    public void setControleRFB(final long controle) {
        this.controleRFB = Long.valueOf(controle);
    }

    /**
     * Define o número do retificador.
     *
     * @param retificadora o número do retificador.
     */
    public void setRetificadora(final Integer retificadora) {
        this.retificador = retificadora;
    }

    /**
     * Acrescenta uma assinatura, gravada na ordem em que foi acrescentada.
     *
     * @param assinatura os bytes da assinatura.
     */
    public void addAssinatura(final byte[] assinatura) {
        assinaturas.add(assinatura);
    }

    /**
     * Define o tamanho do conteúdo coberto pelas assinaturas (opcional).
     *
     * @param tamanho o tamanho em bytes.
     */
    public void setTamanhoAssinado(final Long tamanho) {
        this.tamanhoAssinado = tamanho;
    }

    /**
     * Define a UF (opcional).
     *
     * @param uf a UF.
     */
    public void setUF(final String uf) {
        this.uf = uf;
    }

    /**
     * Define a versão do PGD.
     *
     * @param versao a versão.
     */
    public void setVersaoPGD(final Integer versao) {
        this.versaoPA = versao;
    }

    /**
     * Indica se o arquivo foi gerado por uma versão de desenvolvimento; <code>null</code> vale
     * <code>false</code>.
     *
     * @param desenvolvimento <code>true</code> para versão de desenvolvimento.
     */
    public void setDesenvolvimento(final Boolean desenvolvimento) {
        this.versaoDesenvolvimento = desenvolvimento != null && desenvolvimento.booleanValue();
    }

    /**
     * Indica se o arquivo pode receber assinatura.
     *
     * @param certificavel <code>true</code> se o arquivo pode ser assinado.
     */
    public void setCertificavel(final boolean certificavel) {
        this.certificavel = certificavel;
    }

    /**
     * Acrescenta um dado extra. Uma chave repetida substitui o valor anterior.
     *
     * @param chave a chave.
     * @param valor o valor.
     */
    public void addExtra(final String chave, final String valor) {
        extras.put(chave, valor);
    }

    /**
     * Define o comentário das assinaturas (opcional).
     *
     * @param comentario o comentário.
     */
    public void setComentarioAssinatura(final String comentario) {
        this.comentarioAssinatura = comentario;
    }

    /**
     * Gera os bytes do envelope.
     *
     * @return os bytes do envelope, do marcador de início até a linha final, inclusive.
     */
    public byte[] gerarEnvelope() throws ExcecaoEnvelope {
        final StringBuilder texto = new StringBuilder();
        texto.append(Envelope.MARCA_INICIO).append('\n');
        escrever(texto, Envelope.ANO_COMPETENCIA, anoCompetencia);
        escrever(texto, Envelope.PERIODO_COMPETENCIA, periodoCompetencia);
        escrever(texto, Envelope.CODIGO_TIPO_ARQUIVO, codigoTipoArquivo);
        escrever(texto, Envelope.VERSAO_PA, versaoPA);
        escrever(texto, Envelope.EXERCICIO_PA, exercicioPA);
        escrever(texto, Envelope.EXERCICIO_ARQUIVO, exercicioArquivo);
        escrever(texto, Envelope.SISTEMA, sistema);
        escrever(texto, Envelope.NI, ni);
        escrever(texto, Envelope.TIPO_NI, tipoNI);
        escrever(texto, Envelope.NOME, nome);
        escrever(texto, Envelope.UF, uf);
        escrever(texto, Envelope.CONTROLE_RFB, controleRFB);
        escrever(texto, Envelope.RETIFICADOR, retificador);
        escrever(texto, Envelope.VERSAO_DESENVOLVIMENTO, Boolean.valueOf(versaoDesenvolvimento));
        escrever(texto, Envelope.CERTIFICAVEL, Boolean.valueOf(certificavel));
        escrever(texto, Envelope.CRITICA_PENDENCIA_UPLOAD, criticaPendenciaUpload);
        escrever(texto, Envelope.HASH_ARQUIVO, hashArquivo);
        escrever(texto, Envelope.DADOS_VALIDADOR, dadosValidador);
        escrever(texto, Envelope.TAMANHO_ASSINADO, tamanhoAssinado);
        for (final Iterator it = assinaturas.iterator(); it.hasNext();) {
            escrever(texto, Envelope.ASSINATURA, it.next());
        }
        escrever(texto, Envelope.COMENTARIO_ASSINATURA, comentarioAssinatura);
        for (final Iterator it = extras.entrySet().iterator(); it.hasNext();) {
            final Map.Entry extra = (Map.Entry) it.next();
            escrever(texto, Envelope.PREFIXO_EXTRA + Envelope.escapar((String) extra.getKey()),
                    extra.getValue());
        }

        final byte[] corpo = texto.toString().getBytes(StandardCharsets.UTF_8);
        final long tamanho = (long) corpo.length + Envelope.TAMANHO_MARCA_FIM;
        final byte[] fim = Envelope.montarMarcaFim(tamanho);
        final byte[] envelope = new byte[corpo.length + fim.length];
        System.arraycopy(corpo, 0, envelope, 0, corpo.length);
        System.arraycopy(fim, 0, envelope, corpo.length, fim.length);
        return envelope;
    }

    /**
     * Grava a linha <code>chave=valor</code>; um valor <code>null</code> não gera linha. A chave
     * já vem escapada; bytes são gravados em Base64, os demais valores como texto escapado.
     */
    private static void escrever(final StringBuilder texto, final String chave, final Object valor) {
        if (valor == null) {
            return;
        }
        final String textoValor;
        if (valor instanceof byte[]) {
            textoValor = Base64.getEncoder().encodeToString((byte[]) valor);
        } else {
            textoValor = Envelope.escapar(valor.toString());
        }
        texto.append(chave).append('=').append(textoValor).append('\n');
    }
}
