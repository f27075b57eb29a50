package serpro.receitanet;

import java.io.File;
import java.security.cert.CertificateException;

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.gui.ConfiguradorCertificados;

/**
 * Verificações de argumentos, diretório base da Receitanet e localização dos certificados
 * digitais usados na assinatura.
 */
public final class Certificados {

    /** Construtor privado: classe utilitária. */
    private Certificados() {
    }

    /**
     * @throws NullPointerException com a mensagem informada, se o objeto for <code>null</code>.
     */
    public static void requerNaoNulo(final Object objeto, final String mensagem) {
        if (objeto == null) {
            throw new NullPointerException(mensagem);
        }
    }

    /**
     * @throws IllegalArgumentException com a mensagem informada, se o objeto for
     *          <code>null</code>.
     */
    public static void verificarNaoNulo(final Object objeto, final String mensagem) {
        if (objeto == null) {
            throw new IllegalArgumentException(mensagem);
        }
    }

    /**
     * Obtém o diretório base da Receitanet, indicado por <i>receitanet.config.diretorioBase</i>.
     * Um caminho relativo é tomado a partir do diretório do usuário. O diretório é criado
     * quando não existe.
     *
     * @return Diretório base.
     */
    public static File getDiretorioBase() {
        File diretorio = new File(Mensagens.obterTexto("receitanet.config.diretorioBase"));
        if (!diretorio.isAbsolute()) {
            diretorio = new File(System.getProperty("user.home"), diretorio.getPath());
        }
        if (!diretorio.isDirectory()) {
            diretorio.mkdirs();
        }
        return diretorio;
    }

    /**
     * Indica onde estão os certificados oferecidos para assinatura: o keystore PKCS#12 de
     * <i>receitanet.config.certificados.arquivo</i> (um caminho relativo é tomado a partir do
     * diretório base) e a senha de <i>receitanet.config.certificados.senha</i>.
     *
     * @return Configurador do diálogo de certificados.
     */
    public static ConfiguradorCertificados getConfigurador() {
        File arquivo = new File(Mensagens.obterTexto("receitanet.config.certificados.arquivo"));
        if (!arquivo.isAbsolute()) {
            arquivo = new File(getDiretorioBase(), arquivo.getPath());
        }
        return new ConfiguradorCertificados(arquivo,
                Mensagens.obterTexto("receitanet.config.certificados.senha").toCharArray());
    }

    /**
     * Prepara o certificado para assinar: ele precisa estar dentro do prazo de validade.
     *
     * @param certificado Certificado que vai assinar.
     * @throws ErroAssinatura se o certificado estiver vencido ou ainda não for válido.
     */
    public static void preparar(final X509CertificadoWrapper certificado) {
        try {
            certificado.getCertificado().checkValidity();
        } catch (CertificateException erro) {
            throw (new ErroAssinatura("erro.assinatura.certificado_fora_validade", erro))
                    .comDetalhe(certificado.getCertificado().getSubjectX500Principal().getName());
        }
    }
}
