// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.gui;

import java.io.File;

/**
 * Onde estão os certificados oferecidos pelo {@link DialogoCertificados}: um keystore PKCS#12 e
 * a sua senha.
 */
public final class ConfiguradorCertificados {

    private final File arquivo;
    private final char[] senha;

    public ConfiguradorCertificados(File p_arquivo, char[] p_senha) {
        this.arquivo = p_arquivo;
        this.senha = p_senha;
    }

    public File getArquivo() {
        return this.arquivo;
    }

    public char[] getSenha() {
        return this.senha;
    }
}
