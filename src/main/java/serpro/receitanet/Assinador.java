/*
 * Produces a digital signature for content, either from a stream or from a digest already
 * computed. assinarStream hashes the stream with the requested algorithm under a progress monitor,
 * then hands the digest to assinarDigest. assinarDigest signs with the certificate and password
 * stored by definirCertificado. When none is stored, it lets the user pick a certificate in a
 * dialog parented to the window given at construction. Signing-library failures surface as
 * ErroAssinatura.
 */
package serpro.receitanet;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;
import jsignnet.gui.DialogoCertificados;

import serpro.receitanet.gui.AcaoAjuda;
import serpro.receitanet.gui.Janelas;
import serpro.receitanet.util.Imagem;

public final class Assinador {

   private Window janela;
   private X509CertificadoWrapper certificado;
   private char[] senha;


   /**
    * Only null, a JDialog or a JFrame is accepted, since those are the owner types the certificate
    * dialog is built with; any other Window gets IllegalArgumentException.
    */
   public Assinador(Window p_janelaPai) {
      if(p_janelaPai != null && !JDialog.class.isInstance(p_janelaPai) && !JFrame.class.isInstance(p_janelaPai)) {
         throw new IllegalArgumentException();
      } else {
         this.janela = p_janelaPai;
      }
   }

   public final byte[] assinarStream(InputStream p_cont, Hash p_algHash) {
      if(p_algHash == null) {
         throw new IllegalArgumentException("Algoritmo de hashing inválido:" + p_algHash);
      } else {
         ProgressMonitor monitor = ProgressMonitor.create(this.janela, "Assinando o arquivo");

         byte[] digest;
         try {
            monitor.setMessage("Preparando para assinar...");
            monitor.start();
            digest = p_algHash.geraDigest(p_cont, monitor);
            // Cancellation is checked only after hashing ends, turning a user cancel into
            // CancelException instead of going on to sign.
            if(monitor.foiCancelado()) {
               throw new CancelException("cancelamento.processamento");
            }
         } catch (IOException erro) {
            throw (new ErroAssinatura(erro)).comDetalhe("Erro ao ler arquivo durante assinatura.");
         } catch (NoSuchAlgorithmException erro) {
            throw (new ErroLeitura("erro.imp.falta_algoritmo"));
         } finally {
            monitor.stop();
         }

         return this.assinarDigest(digest);
      }
   }

   public final byte[] assinarDigest(byte[] p_hash) {
      try {
         if(this.certificado != null) {
            // A certificate stored by definirCertificado is used with its stored password, and no
            // dialog appears.
            return this.assinarComCertificado(Hash.MESMO_DO_CERTIFICADO, p_hash, this.senha, this.certificado);
         } else {
            X509CertificadoWrapper selecionado = null;
            if(this.certificado != null) {
               selecionado = this.certificado;
            } else {
               DialogoCertificados dialogo = null;
               // A JDialog window becomes the dialog's owner; a JFrame or a null window goes
               // through the JFrame constructor, where casting null is allowed.
               if(JDialog.class.isInstance(this.janela)) {
                  dialogo = new DialogoCertificados((JDialog)this.janela);
               } else if(this.janela == null || JFrame.class.isInstance(this.janela)) {
                  dialogo = new DialogoCertificados((JFrame)this.janela);
               }

               if(dialogo != null) {
                  dialogo.setAjuda(new AcaoAjuda("ajuda.jsignnet.url", null, false), Imagem.criar("serpro/receitanet/recursos/ajuda.png"));
                  dialogo.setLogger(ReceitanetLog.SINGLETON.getLogger());
                  dialogo.setLogotipo(new JLabel(Imagem.criar("serpro/receitanet/recursos/receitanet-logo.png")));
                  dialogo.setBotaoOk("Assinar", KeyEvent.VK_A);
                  dialogo.setConfigurador(Certificados.getConfigurador());
                  Janelas.ajustar(dialogo);
                  dialogo.setVisible(true);
                  selecionado = dialogo.getCertificadoSelecionado();
               }
            }

            // A certificate picked in the dialog is signed with a null password; if the dialog
            // closes with no selection, the method returns null instead of throwing.
            return selecionado == null?null:this.assinarComCertificado(Hash.MESMO_DO_CERTIFICADO, p_hash, null, selecionado);
         }
      } catch (JSignException erro) {
         throw (new ErroAssinatura(erro));
      }
   }

   public final void definirCertificado(X509CertificadoWrapper p_cert, char[] p_senha) {
      this.certificado = p_cert;
      this.senha = p_senha;
   }

   private byte[] assinarComCertificado(Hash p_algHash, byte[] p_hashArquivo, char[] p_senha, X509CertificadoWrapper p_cert) throws JSignException {
      // Runs before every signing, whether the certificate came from definirCertificado or from
      // the dialog.
      Certificados.preparar(p_cert);
      return p_cert.assinar(p_algHash, p_hashArquivo, p_senha, true, true, this.janela);
   }
}
