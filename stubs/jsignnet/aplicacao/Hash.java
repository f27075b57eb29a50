// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.aplicacao;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Algoritmos de hashing da biblioteca. MESMO_DO_CERTIFICADO não calcula digest: ao assinar, o
 * algoritmo registrado é o que corresponde ao tamanho do digest informado.
 */
public enum Hash {

    MD5("MD5", 16),
    SHA1("SHA-1", 20),
    SHA256("SHA-256", 32),
    SHA384("SHA-384", 48),
    SHA512("SHA-512", 64),
    MESMO_DO_CERTIFICADO(null, 0);

    private static final int TAMANHO_BUFFER = 64 * 1024;

    /** Nome do algoritmo em java.security, null para MESMO_DO_CERTIFICADO. */
    private final String nomeAlgoritmo;

    /** Tamanho do digest em bytes. */
    private final int tamanhoDigest;

    private Hash(String p_nomeAlgoritmo, int p_tamanhoDigest) {
        this.nomeAlgoritmo = p_nomeAlgoritmo;
        this.tamanhoDigest = p_tamanhoDigest;
    }

    /**
     * Calcula o digest de todo o fluxo, que é fechado ao final. A cada bloco lido informa ao
     * controle o total de bytes já lidos.
     *
     * @return o digest, ou null quando o controle informa o cancelamento.
     * @throws NoSuchAlgorithmException para algoritmo indisponível.
     */
    public byte[] geraDigest(InputStream p_in, ControleProgresso p_controle) throws IOException, NoSuchAlgorithmException {
        try {
            MessageDigest md = MessageDigest.getInstance(this.nomeAlgoritmo);
            byte[] buffer = new byte[TAMANHO_BUFFER];
            long total = 0L;
            int lidos;
            while ((lidos = p_in.read(buffer)) != -1) {
                md.update(buffer, 0, lidos);
                total += lidos;
                p_controle.valorMudou(total);
                if (p_controle.foiCancelado()) {
                    return null;
                }
            }
            p_controle.tarefaTerminou();
            return md.digest();
        } finally {
            p_in.close();
        }
    }

    /**
     * @return o algoritmo cujo digest tem o tamanho informado (16 MD5, 20 SHA-1, 32/48/64 SHA-2),
     *         ou null para outro tamanho.
     */
    public static Hash obterPorTamanho(int p_tamanho) {
        for (Hash hash : values()) {
            if (hash.nomeAlgoritmo != null && hash.tamanhoDigest == p_tamanho) {
                return hash;
            }
        }
        return null;
    }
}
