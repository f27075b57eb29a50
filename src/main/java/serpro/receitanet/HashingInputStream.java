package serpro.receitanet;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fluxo que repassa os bytes de uma declaração sem alterá-los, calcula o MD5 de todos os bytes
 * lidos e, ao fim do fluxo, confere a linha de controle.
 * <p/>
 * A linha de controle é a última linha da declaração (terminada ou não por <code>"\n"</code> ou
 * <code>"\r\n"</code>) e tem a forma <code>UF|MD5</code>: o código da UF do cabeçalho, em
 * decimal, e os 32 dígitos hexadecimais (maiúsculos ou minúsculos) do MD5 de todos os bytes que a
 * precedem, terminadores de linha incluídos. Se ela não conferir, a leitura do fim do fluxo lança
 * <code>CorruptedFileException</code>.
 */
final class HashingInputStream extends FilterInputStream {

    /** Uma linha maior que isto não pode ser a linha de controle. */
    private static final int TAMANHO_MAXIMO_CONTROLE = 64;

    private final String nomeArquivo;
    private final int uf;

    /** MD5 de todos os bytes lidos. */
    private final MessageDigest digest;

    /** MD5 dos bytes anteriores à linha atual. */
    private final MessageDigest anteriores;

    /** Os bytes lidos da linha atual. */
    private final ByteArrayOutputStream linha = new ByteArrayOutputStream();

    private boolean linhaTerminada;
    private boolean linhaLonga;

    /**
     * @param in o fluxo da declaração.
     * @param nomeArquivo o nome do arquivo, informado no erro de controle.
     * @param uf o código da UF do cabeçalho da declaração.
     */
    HashingInputStream(final InputStream in, final String nomeArquivo, final int uf) {
        super(in);
        this.nomeArquivo = nomeArquivo;
        this.uf = uf;
        this.digest = criarMd5();
        this.anteriores = criarMd5();
    }

    /**
     * @param in o fluxo da declaração.
     * @param uf o código da UF do cabeçalho da declaração.
     */
    HashingInputStream(final InputStream in, final int uf) {
        this(in, null, uf);
    }

    private static MessageDigest criarMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new ErroPorta("erro.imp.falta_algoritmo.md5", e);
        }
    }

    @Override
    public int read() throws IOException {
        final int lido = in.read();
        if (lido == -1) {
            verificarControle();
        } else {
            digest.update((byte) lido);
            processar((byte) lido);
        }
        return lido;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int lidos = in.read(b, off, len);
        if (lidos == -1) {
            verificarControle();
        } else {
            digest.update(b, off, lidos);
            for (int i = 0; i < lidos; i++) {
                processar(b[off + i]);
            }
        }
        return lidos;
    }

    /**
     * Os bytes pulados também são lidos e entram no hash, para que a linha de controle ainda seja
     * conferida quando a leitura recomeça de uma posição.
     */
    @Override
    public long skip(final long n) throws IOException {
        final byte[] descarte = new byte[8192];
        long pulados = 0;
        int lidos;
        while (pulados < n
                && (lidos = read(descarte, 0, (int) Math.min(descarte.length, n - pulados))) != -1) {
            pulados += lidos;
        }
        return pulados;
    }

    /**
     * Acompanha as linhas: só a última linha fica guardada, o que vem antes vai para
     * <code>anteriores</code>.
     */
    private void processar(final byte b) {
        if (linhaTerminada) {
            anteriores.update(linha.toByteArray());
            linha.reset();
            linhaTerminada = false;
            linhaLonga = false;
        }
        if (linhaLonga) {
            anteriores.update(b);
        } else {
            linha.write(b);
            if (linha.size() > TAMANHO_MAXIMO_CONTROLE) {
                anteriores.update(linha.toByteArray());
                linha.reset();
                linhaLonga = true;
            }
        }
        linhaTerminada = b == '\n';
    }

    /**
     * Confere a linha de controle no fim do fluxo.
     */
    private void verificarControle() {
        final String esperado = String.format("%032x", new BigInteger(1, anteriores.digest()));
        if (linhaLonga) {
            throw arquivoCorrompido();
        }
        String controle = new String(linha.toByteArray(), DeclarationHeader.CODIFICACAO);
        if (controle.endsWith("\n")) {
            controle = controle.substring(0, controle.length() - 1);
        }
        if (controle.endsWith("\r")) {
            controle = controle.substring(0, controle.length() - 1);
        }
        final int separador = controle.indexOf('|');
        if (separador == -1) {
            throw arquivoCorrompido();
        }
        final String ufControle = controle.substring(0, separador);
        final String hashControle = controle.substring(separador + 1);
        if (!ufControle.matches("\\d{1,9}") || Integer.parseInt(ufControle) != uf
                || !hashControle.equalsIgnoreCase(esperado)) {
            throw arquivoCorrompido();
        }
    }

    private ExcecaoReceitanet arquivoCorrompido() {
        final CorruptedFileException erro =
                new CorruptedFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
        if (nomeArquivo != null) {
            erro.comDetalhe(nomeArquivo);
        }
        return erro;
    }

    /**
     * @return o MD5 dos bytes lidos até agora; o cálculo continua.
     */
    byte[] getHash() {
        try {
            return ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new ErroPorta("erro.imp.falta_algoritmo.md5", e);
        }
    }

    /**
     * @return o cálculo do MD5 dos bytes lidos, sem finalizar.
     */
    MessageDigest getDigest() {
        return digest;
    }
}
