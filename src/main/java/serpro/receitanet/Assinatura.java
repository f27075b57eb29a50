/*
 * Holds one digital signature's bytes, the algorithm those bytes report and, after verification,
 * the digest of the signed content. Signatures read from a file keep their byte range and are
 * marked loaded, while those built from raw bytes are not. Signatures chained through setAnterior
 * let verificar reuse a digest that an earlier signature with the same algorithm already computed,
 * so earlier signatures must be verified first.
 */
package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;

import jsignnet.aplicacao.Hash;
import jsignnet.aplicacao.JSignNet;
import jsignnet.erro.ErroAoLerAssinatura;
import jsignnet.erro.JSignException;

import serpro.receitanet.util.PrefixInputStream;

public final class Assinatura {

   private byte[] conteudo;
   private long inicio;
   private long fim;
   private Hash algoritmo;
   private byte[] digest;
   private Assinatura anterior;
   private boolean carregada;


   public Assinatura(RandomAccessFile p_arquivo, long p_inicio, long p_fim) throws ErroAoLerAssinatura {
      // Only non-negative positions with the end not before the start are accepted; the end is
      // inclusive, so start 100 and end 199 give 100 bytes, and start equal to end gives one byte.
      if(p_inicio >= 0L && p_fim >= 0L && p_fim - p_inicio >= 0L) {
         try {
            long tamanho = p_fim - p_inicio + 1L;
            this.conteudo = new byte[(int)tamanho];
            p_arquivo.seek(p_inicio);
            int bytesLidos = p_arquivo.read(this.conteudo);
            // A single read may return fewer bytes than asked, or -1 at end of file; both count as
            // short and fail instead of keeping a partly filled buffer.
            if(bytesLidos < tamanho) {
               throw (new ErroLeitura("msg.erro.leitura_assinatura")).registrar().comDetalhe("Assinatura: Foram lidos " + bytesLidos + " bytes e esperavam-se " + tamanho + " bytes.");
            } else {
               this.inicio = p_inicio;
               this.fim = p_fim;
               this.algoritmo = JSignNet.getValidadorAssinatura().getAlgoritmoAssinatura(this.conteudo);
               this.carregada = true;
            }
         } catch (IOException erro) {
            throw new ErroLeitura("msg.erro.leitura_assinatura", erro);
         }
      } else {
         throw (new EnvelopeBusinessException(Mensagens.obterTexto("erro.acionamento"))).comDetalhe("Posição inválida de assinatura digital (" + p_inicio + "," + p_fim + ").").registrar();
      }
   }

   public Assinatura(byte[] p_conteudo) {
      try {
         this.algoritmo = JSignNet.getValidadorAssinatura().getAlgoritmoAssinatura(p_conteudo);
      } catch (ErroAoLerAssinatura erro) {
         throw new ErroAssinatura("erro.assinatura.digital", erro);
      }

      this.conteudo = p_conteudo;
      this.carregada = false;
   }

   public final boolean isCarregada() {
      return this.carregada;
   }

   /**
    * True when every signature reports the same algorithm as the first one; an empty array gives
    * true.
    */
   public static boolean mesmoAlgoritmo(Assinatura[] p_ass) {
      Hash alg = null;

      for(int i = 0; i < p_ass.length; ++i) {
         Assinatura ass = p_ass[i];
         if(alg == null) {
            alg = ass.algoritmo;
         }

         if(!alg.equals(ass.algoritmo)) {
            return false;
         }
      }

      return true;
   }

   public final byte[] getConteudo() {
      return this.conteudo.clone();
   }

   public final long getFim() {
      return this.fim;
   }

   public final long getInicio() {
      return this.inicio;
   }

   public final void setAnterior(Assinatura p_assinaturaAnterior) {
      this.anterior = p_assinaturaAnterior;
   }

   // Procura, nas assinaturas anteriores, um digest já calculado com o mesmo algoritmo.
   private byte[] buscarDigestAnterior(Assinatura p_ass) {
      Assinatura atual;
      // The walk starts at this signature and skips the one asked about and any with another
      // algorithm, following anterior. For a chain A, B, C where B shares C's algorithm, a call
      // from C returns B's digest; reaching the chain's start returns null.
      for(atual = this; atual == p_ass || !atual.algoritmo.equals(p_ass.algoritmo); atual = atual.anterior) {
         if(atual.anterior == null) {
            return null;
         }
      }

      return atual.digest;
   }

   public final boolean verificar(File p_arquivo, long p_tamanho, ProgressMonitor p_monitor) throws IOException {
      try {
         // A digest reused from an earlier verified signature with the same algorithm means the
         // file is hashed once per algorithm when signatures are verified in order.
         this.digest = this.buscarDigestAnterior(this);
         if(this.digest == null) {
            p_monitor.start();
            if(this.algoritmo == null) {
               throw new UnsupportedOperationException("Algoritmo de hashing não disponível.");
            }

            // The file is hashed through a PrefixInputStream built with p_tamanho, the size
            // without signatures; a null digest is treated as a cancelled verification.
            this.digest = this.algoritmo.geraDigest(new PrefixInputStream(new BufferedInputStream(new FileInputStream(p_arquivo)), p_tamanho), p_monitor);
            if(this.digest == null) {
               throw new CancelException("cancelamento.verificacao.assinatura");
            }
         }

         return JSignNet.getValidadorAssinatura().verificar(this.conteudo, this.digest);
      } catch (JSignException erro) {
         throw (new InvalidFileException("erro.verificacao_assinatura.generico", erro)).registrar();
      } catch (NoSuchAlgorithmException erro) {
         throw new UnsupportedOperationException("Algoritmo de hashing " + this.algoritmo + " não disponível.");
      }
   }

   public final Hash getAlgoritmo() {
      return this.algoritmo;
   }

   public final byte[] getDigest() {
      return this.digest == null?null:this.digest.clone();
   }
}
