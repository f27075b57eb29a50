// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.ErroAoLerAssinatura;

/**
 * Bloco de assinatura digital desta biblioteca substituta. Formato (inteiros big-endian, textos
 * em UTF-8 modificado de DataOutputStream.writeUTF, isto é, 2 bytes de tamanho e o texto):
 * <pre>
 * "JSNA"                      4 bytes ASCII (identificação do bloco)
 * algoritmo de hashing        writeUTF: nome da constante de Hash (MD5, SHA1, SHA256, ...)
 * algoritmo de assinatura     writeUTF: nome em java.security (ex.: SHA256withRSA)
 * certificado                 int tamanho + certificado X.509 codificado (DER)
 * assinatura                  int tamanho + bytes da assinatura
 * </pre>
 * A assinatura é calculada com o algoritmo de assinatura sobre os bytes do digest do conteúdo
 * (o digest calculado com o algoritmo de hashing registrado).
 */
public final class BlocoAssinatura {

    private static final byte[] IDENTIFICACAO = {'J', 'S', 'N', 'A'};

    private final Hash algoritmoHash;
    private final String algoritmoAssinatura;
    private final X509Certificate certificado;
    private final byte[] assinatura;

    private BlocoAssinatura(Hash p_algoritmoHash, String p_algoritmoAssinatura, X509Certificate p_certificado, byte[] p_assinatura) {
        this.algoritmoHash = p_algoritmoHash;
        this.algoritmoAssinatura = p_algoritmoAssinatura;
        this.certificado = p_certificado;
        this.assinatura = p_assinatura;
    }

    /** Monta os bytes de um bloco no formato descrito acima. */
    public static byte[] gerar(Hash p_algoritmoHash, String p_algoritmoAssinatura, byte[] p_certificado, byte[] p_assinatura) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream saida = new DataOutputStream(bytes);
            saida.write(IDENTIFICACAO);
            saida.writeUTF(p_algoritmoHash.name());
            saida.writeUTF(p_algoritmoAssinatura);
            saida.writeInt(p_certificado.length);
            saida.write(p_certificado);
            saida.writeInt(p_assinatura.length);
            saida.write(p_assinatura);
            saida.flush();
            return bytes.toByteArray();
        } catch (IOException erro) {
            // Um ByteArrayOutputStream não lança IOException.
            throw new IllegalStateException(erro);
        }
    }

    /**
     * Lê um bloco no formato descrito acima.
     *
     * @throws ErroAoLerAssinatura quando os bytes não formam um bloco válido.
     */
    public static BlocoAssinatura ler(byte[] p_bloco) throws ErroAoLerAssinatura {
        try {
            DataInputStream entrada = new DataInputStream(new ByteArrayInputStream(p_bloco));
            byte[] identificacao = new byte[IDENTIFICACAO.length];
            entrada.readFully(identificacao);
            if (!Arrays.equals(IDENTIFICACAO, identificacao)) {
                throw new ErroAoLerAssinatura("O bloco não é uma assinatura digital.");
            }
            String nomeHash = entrada.readUTF();
            Hash hash;
            try {
                hash = Hash.valueOf(nomeHash);
            } catch (IllegalArgumentException erro) {
                throw new ErroAoLerAssinatura("Algoritmo de hashing desconhecido na assinatura: " + nomeHash, erro);
            }
            if (hash == Hash.MESMO_DO_CERTIFICADO) {
                throw new ErroAoLerAssinatura("Algoritmo de hashing inválido na assinatura: " + nomeHash);
            }
            String algoritmoAssinatura = entrada.readUTF();
            byte[] certificado = lerCampo(entrada, p_bloco.length);
            byte[] assinatura = lerCampo(entrada, p_bloco.length);
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificado));
            return new BlocoAssinatura(hash, algoritmoAssinatura, x509, assinatura);
        } catch (IOException erro) {
            throw new ErroAoLerAssinatura("Assinatura digital incompleta.", erro);
        } catch (CertificateException erro) {
            throw new ErroAoLerAssinatura("Certificado inválido na assinatura.", erro);
        }
    }

    private static byte[] lerCampo(DataInputStream p_entrada, int p_limite) throws IOException, ErroAoLerAssinatura {
        int tamanho = p_entrada.readInt();
        if (tamanho < 0 || tamanho > p_limite) {
            throw new ErroAoLerAssinatura("Tamanho inválido de campo na assinatura: " + tamanho);
        }
        byte[] campo = new byte[tamanho];
        p_entrada.readFully(campo);
        return campo;
    }

    public Hash getAlgoritmoHash() {
        return this.algoritmoHash;
    }

    public String getAlgoritmoAssinatura() {
        return this.algoritmoAssinatura;
    }

    public X509Certificate getCertificado() {
        return this.certificado;
    }

    public byte[] getAssinatura() {
        return this.assinatura;
    }
}
