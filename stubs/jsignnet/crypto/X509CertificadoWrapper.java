// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.crypto;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.JSignException;

/**
 * Um certificado X.509 com chave privada, guardado em um keystore PKCS#12.
 */
public final class X509CertificadoWrapper {

    private final KeyStore keystore;
    private final String alias;
    private final X509Certificate certificado;
    /** Chave obtida com a senha do construtor. */
    private final PrivateKey chave;

    /**
     * @param p_keystore keystore que contém o certificado.
     * @param p_alias nome da entrada de chave privada no keystore.
     * @param p_senha senha da chave.
     * @throws JSignException quando a senha não abre a chave.
     */
    public X509CertificadoWrapper(KeyStore p_keystore, String p_alias, char[] p_senha) throws JSignException {
        try {
            this.keystore = p_keystore;
            this.alias = p_alias;
            this.certificado = (X509Certificate) p_keystore.getCertificate(p_alias);
            this.chave = obterChave(p_keystore, p_alias, p_senha);
        } catch (GeneralSecurityException erro) {
            throw new JSignException("Não foi possível ler o certificado " + p_alias + ".", erro);
        }
    }

    /**
     * Abre um keystore PKCS#12 e devolve um certificado por entrada de chave privada, em ordem
     * alfabética de nome.
     *
     * @throws JSignException quando o arquivo não pode ser lido ou a senha está errada.
     */
    public static List listar(File p_arquivo, char[] p_senha) throws JSignException {
        try {
            InputStream entrada = new FileInputStream(p_arquivo);
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(entrada, p_senha);
                List aliases = Collections.list(ks.aliases());
                Collections.sort(aliases);
                List certificados = new ArrayList();
                for (Iterator i = aliases.iterator(); i.hasNext();) {
                    String nome = (String) i.next();
                    if (ks.isKeyEntry(nome)) {
                        certificados.add(new X509CertificadoWrapper(ks, nome, p_senha));
                    }
                }
                return certificados;
            } finally {
                entrada.close();
            }
        } catch (IOException erro) {
            throw new JSignException("Não foi possível abrir o repositório de certificados " + p_arquivo + ".", erro);
        } catch (GeneralSecurityException erro) {
            throw new JSignException("Não foi possível abrir o repositório de certificados " + p_arquivo + ".", erro);
        }
    }

    private static PrivateKey obterChave(KeyStore p_keystore, String p_alias, char[] p_senha) throws GeneralSecurityException {
        return (PrivateKey) p_keystore.getKey(p_alias, p_senha);
    }

    /**
     * Assina o digest e devolve o bloco de assinatura (formato em {@link BlocoAssinatura}).
     *
     * @param p_alg algoritmo que gerou o digest; com MESMO_DO_CERTIFICADO é o que corresponde ao
     *        tamanho do digest.
     * @param p_senha senha da chave; com null usa a chave aberta na construção.
     * @param p_b1 não usado por este substituto.
     * @param p_b2 não usado por este substituto.
     * @param p_janela não usado por este substituto.
     */
    public byte[] assinar(Hash p_alg, byte[] p_digest, char[] p_senha, boolean p_b1, boolean p_b2, Window p_janela) throws JSignException {
        Hash alg = p_alg;
        if (alg == Hash.MESMO_DO_CERTIFICADO) {
            alg = Hash.obterPorTamanho(p_digest.length);
            if (alg == null) {
                throw new JSignException("Nenhum algoritmo de hashing gera digest de " + p_digest.length + " bytes.");
            }
        }
        try {
            PrivateKey chaveAssinatura = p_senha == null ? this.chave : obterChave(this.keystore, this.alias, p_senha);
            String algoritmoAssinatura = algoritmoAssinatura(chaveAssinatura);
            Signature assinatura = Signature.getInstance(algoritmoAssinatura);
            assinatura.initSign(chaveAssinatura);
            assinatura.update(p_digest);
            return BlocoAssinatura.gerar(alg, algoritmoAssinatura, this.certificado.getEncoded(), assinatura.sign());
        } catch (GeneralSecurityException erro) {
            throw new JSignException("Não foi possível assinar com o certificado " + this.alias + ".", erro);
        }
    }

    /** Algoritmo de assinatura usado para o tipo da chave. */
    private static String algoritmoAssinatura(PrivateKey p_chave) {
        String tipo = p_chave.getAlgorithm();
        if ("RSA".equals(tipo)) {
            return "SHA256withRSA";
        } else if ("EC".equals(tipo)) {
            return "SHA256withECDSA";
        } else if ("DSA".equals(tipo)) {
            return "SHA256withDSA";
        }
        // Ed25519, Ed448, EdDSA: o nome da chave também é o da assinatura.
        return tipo;
    }

    public String getAlias() {
        return this.alias;
    }

    public X509Certificate getCertificado() {
        return this.certificado;
    }
}
