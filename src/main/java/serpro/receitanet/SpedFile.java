/*
 * Represents a SPED file to transmit, built from a map of parameters giving the file, its
 * signature positions, the expected file hash and transmission data. The constructor copies and
 * checks the map. prepararEnvio then reads each signature from its byte range and verifies them in
 * order against the content without signatures. It then checks the expected hash, reusing a
 * signature's digest when the algorithm matches. Most getters read entries of the copied map, and
 * server address and port come from message texts.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.ErroAoLerAssinatura;

import serpro.receitanet.util.PrefixInputStream;

public final class SpedFile
extends ArquivoTransmissao {

   /**
    * Signatures read by carregarAssinaturas, in file order; empty until prepararEnvio runs.
    */
   private List assinaturas;
   private Map dados;

   public SpedFile(Map p_dados) {
      this.assinaturas = new ArrayList();
      ReceitanetLog.SINGLETON.registrarArgumentos(Level.FINEST, "{0}:{1}", new Object[] { this.getClass().getName(), p_dados });
      // Copying before validation keeps later changes to the caller's arrays from affecting the
      // checks or this object.
      this.dados = copiarMapa(p_dados);
      validarParametros(this.dados, ReceitanetSPED.MAPA_VALIDACAO_TIPOS);
      if(!this.getArquivo().exists() || !this.getArquivo().isFile()) {
         throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente");
      } else {
         // The declared signature count must equal the length of both position arrays; for example
         // a count of 2 with three start positions is rejected.
         int iniciosEncontrados = ((long[])this.dados.get("listaPosicoesInicioAssinaturas")).length;
         int finsEncontrados = ((long[])this.dados.get("listaPosicoesFimAssinaturas")).length;
         if(this.getVersaoLayout() != iniciosEncontrados || this.getVersaoLayout() != finsEncontrados) {
            throw (new EnvelopeBusinessException("erro.acionamento")).comDetalhe("Quantidade de assinaturas é incompatível com a lista de assinaturas.").registrar();
         }
      }
   }

   // Copia o mapa, duplicando os arrays de long e de byte para não compartilhá-los com quem chamou.
   private static Map copiarMapa(Map p_mapa) {
      // putAll makes a shallow copy; the loop then replaces each long[] and byte[] value with a
      // fresh copy, while other values such as the File or the window stay shared with the caller.
      HashMap mapaNovo = new HashMap();
      mapaNovo.putAll(p_mapa);

      for(Map.Entry par : (Set<Map.Entry>) p_mapa.entrySet()) {
         if(par.getValue() instanceof long[]) {
            long[] listaOriginal = (long[])par.getValue();
            long[] listaClonada = new long[listaOriginal.length];
            System.arraycopy(listaOriginal, 0, listaClonada, 0, listaOriginal.length);
            mapaNovo.put(par.getKey(), listaClonada);
         } else if(par.getValue() instanceof byte[]) {
            byte[] bytesOriginais = (byte[])par.getValue();
            byte[] bytesClonados = new byte[bytesOriginais.length];
            System.arraycopy(bytesOriginais, 0, bytesClonados, 0, bytesOriginais.length);
            mapaNovo.put(par.getKey(), bytesClonados);
         }
      }

      return mapaNovo;
   }

   @Override
   public final InputStream abrirFluxo() {
      try {
         return new BufferedInputStream(new FileInputStream(this.getArquivo()));
      } catch (FileNotFoundException erro) {
         throw new ErroLeitura("erro.arquivo_apagado", erro);
      }
   }

   @Override
   public final Assinatura[] getSecoes() {
      // A new array on each call; it is empty before prepararEnvio and after a failed signature
      // load.
      return (Assinatura[])this.assinaturas.toArray(new Assinatura[this.assinaturas.size()]);
   }

   @Override
   public final int getVersaoLayout() {
      // Value of quantidadeAssinaturas, used throughout this class as the number of signatures.
      return ((Integer)this.dados.get("quantidadeAssinaturas")).intValue();
   }

   @Override
   public final boolean isCompactado() {
      return true;
   }

   /**
    * Verifies all signatures and then the expected file hash, throwing InvalidFileException when a
    * check fails; it returns normally only when both pass.
    */
   @Override
   public final void prepararEnvio() {
      RandomAccessFile aleatorio = null;

      byte[] hashCalculado;
      try {
         // Opened read-only for positioned reads of the signature bytes; lerAssinaturas also
         // closes it, and closing an already closed RandomAccessFile again in finally has no
         // effect.
         aleatorio = new RandomAccessFile(this.getArquivo(), "r");
         this.lerAssinaturas(aleatorio);
      } catch (FileNotFoundException erro) {
         throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente");
      } catch (IOException erro) {
         throw (new ErroEncapsulado(erro)).registrar();
      } finally {
         if(aleatorio != null) {
            try {
               aleatorio.close();
            } catch (IOException erroFechamento) {
               ReceitanetLog.SINGLETON.registrarExcecao(Level.INFO, "Um arquivo não pôde ser fechado.", erroFechamento);
            }
         }

      }

      byte[] hashEsperado = (byte[])this.dados.get("hashArquivo");
      Hash algoritmo = null;
      // The algorithm is chosen by the expected hash's length, matching standard digest sizes: 16
      // bytes MD5, 20 SHA-1, 32 SHA-256, 48 SHA-384, 64 SHA-512; any other length rejects the hash
      // field.
      switch(hashEsperado.length) {
      case 16:
         algoritmo = Hash.MD5;
         break;
      case 20:
         algoritmo = Hash.SHA1;
         break;
      case 32:
         algoritmo = Hash.SHA256;
         break;
      case 48:
         algoritmo = Hash.SHA384;
         break;
      case 64:
         algoritmo = Hash.SHA512;
         break;
      default:
         throw new InvalidFileException("msg.erro.arquivo_invalido.hashing_invalido");
      }

      // A digest computed while verifying a signature with the same algorithm covers the same
      // unsigned prefix, so it is reused; with a 32-byte expected hash and a SHA-256 signature,
      // the file is not read a second time.
      byte[] hashAssinaturas = this.obterHashAssinaturas(algoritmo);
      if(hashAssinaturas != null) {
         hashCalculado = hashAssinaturas;
      } else {
         hashCalculado = this.calcularHashArquivo(algoritmo);
      }

      if(!Arrays.equals(hashEsperado, hashCalculado)) {
         throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
      }
   }

   private void lerAssinaturas(RandomAccessFile p_raf) throws IOException {
      int numAssinaturas = this.getVersaoLayout();
      long[] inicios = (long[])this.dados.get("listaPosicoesInicioAssinaturas");
      long[] fins = (long[])this.dados.get("listaPosicoesFimAssinaturas");
      long tamSemAssinaturas = ((Long)this.dados.get("tamanhoArquivoSemAssinatura")).longValue();
      // With at least one signature, the file must be longer than its unsigned size; equal sizes
      // leave no room for signature bytes, so the file is rejected before any reading.
      if(numAssinaturas > 0 && this.getTamanhoSemAssinatura() == this.getArquivo().length()) {
         throw (new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido")).registrar().comDetalhe("O arquivo possui " + numAssinaturas + " assinaturas, mas o tamanho do arquivo é igual ao tamanho do arquivo sem assinaturas: " + this.getTamanhoSemAssinatura());
      } else {
         this.carregarAssinaturas(numAssinaturas, inicios, fins, p_raf);
         // The random-access file is closed once the signature bytes are in memory, since
         // verification reopens the file as a stream.
         p_raf.close();
         Assinatura[] lista = this.getSecoes();

         // File order matters: each signature can reuse the digest of an earlier one with the same
         // algorithm.
         for(int indice = 0; indice < numAssinaturas; ++indice) {
            ProgressMonitor monitor = null;

            try {
               monitor = ProgressMonitor.create((Window)this.dados.get("janela"));
               // One shared title when all signatures use the same algorithm; otherwise an ordinal
               // per signature, so index 0 gives primeira, 1 segunda and 2 gives 3a.
               String titulo = Assinatura.mesmoAlgoritmo(lista)?"Verificando as assinaturas digitais.":"Verificando " + (indice == 0?"primeira":(indice == 1?"segunda":(indice + 1) + "a.")) + " assinatura";
               monitor.setTitle(titulo);
               monitor.setMessage("Verificando...");
               if(!lista[indice].verificar(this.getArquivo(), tamSemAssinaturas, monitor)) {
                  throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido");
               }
            } finally {
               monitor.stop();
            }
         }

      }
   }

   private void carregarAssinaturas(int p_quantidade, long[] p_iniciosAssinaturas, long[] p_finsAssinaturas, RandomAccessFile p_raf) {
      try {
         // Clearing first keeps a repeated call from appending a second set of signatures.
         this.assinaturas.clear();

         for(int indice = 0; indice < p_quantidade; ++indice) {
            this.assinaturas.add(new Assinatura(p_raf, p_iniciosAssinaturas[indice], p_finsAssinaturas[indice]));
            // Each signature after the first is linked to the one before it, building the chain
            // that buscarDigestAnterior walks.
            if(indice > 0) {
               ((Assinatura)this.assinaturas.get(indice)).setAnterior((Assinatura)this.assinaturas.get(indice - 1));
            }
         }

      } catch (ErroAoLerAssinatura erro) {
         // On a signature read error the partly built list is discarded, so getSecoes returns no
         // signatures.
         this.assinaturas.clear();
         throw (new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido", erro)).reportar();
      }
   }

   /**
    * Both this size and getTamanho are the on-disk file length, matching isCompactado always being
    * true.
    */
   @Override
   public final long getTamanhoComprimido() {
      return this.getArquivo().length();
   }

   @Override
   public final long getTamanho() {
      return this.getArquivo().length();
   }

   @Override
   public final long getTamanhoOriginal() {
      return -1L;
   }

   @Override
   public final byte[] getDadosValidador() {
      return this.getHashMd5();
   }

   @Override
   public final File getArquivo() {
      return (File)this.dados.get("arquivo");
   }

   @Override
   public final String getNI() {
      throw new UnsupportedOperationException("Arquivos do SPED não têm identificador do sistema.");
   }

   @Override
   public final String getUF() {
      return null;
   }

   @Override
   public final boolean isBloqueada() {
      return false;
   }

   @Override
   public final String getNome() {
      throw new UnsupportedOperationException("Arquivos do SPED não têm nome declarado.");
   }

   @Override
   public final TipoNI getTipoNI() {
      return TipoNI.obter((String)this.dados.get("tipoNI"));
   }

   @Override
   public final String getIdentificadorSistema() {
      return (String)this.dados.get("NI");
   }

   /**
    * Left empty, so the signer is used as it stands.
    */
   @Override
   public final void aplicarConfiguracao(Assinador p_assinador) {
   }

   @Override
   public final boolean isVersaoDesenvolvimento() {
      return ((Boolean)this.dados.get("versaoDesenvolvimento")).booleanValue();
   }

   @Override
   public final Integer getIdArquivo() {
      return (Integer)this.dados.get("idArquivo");
   }

   @Override
   public final Integer getPeriodoCompetencia() {
      return (Integer)this.dados.get("periodoCompetencia");
   }

   @Override
   public final Integer getAnoCompetencia() {
      return (Integer)this.dados.get("anoCompetencia");
   }

   @Override
   public final String getCriticaPendencia() {
      return (String)this.dados.get("criticaPendenciaUpload");
   }

   @Override
   public final byte[] getHashArquivo() {
      return (byte[])this.dados.get("dadosValidador");
   }

   @Override
   public final byte[] getDadosValidadorChave() {
      return (byte[])this.dados.get("dadosValidadorChave");
   }

   @Override
   public final String getExercicioPA() {
      return null;
   }

   @Override
   public final int getQuantidadeAssinaturas() {
      return ((Integer)this.dados.get("retificador")).intValue();
   }

   @Override
   public final Long getTamanhoSemAssinatura() {
      return (Long)this.dados.get("tamanhoArquivoSemAssinatura");
   }

   @Override
   public final String getVersaoPATexto() {
      return (String)this.dados.get("UF");
   }

   @Override
   public final Integer getVersaoPA() {
      return null;
   }

   @Override
   public final Window getJanela() {
      return (Window)this.dados.get("janela");
   }

   @Override
   public final void descartarDados() {
      this.getHashMd5();
      this.getDadosValidador();
   }

   @Override
   public final boolean isRetificador() {
      return true;
   }

   @Override
   public final String getExercicioArquivo() {
      return null;
   }

   /**
    * Keeps only entries whose key is a String starting with "ext_" in any letter case and whose
    * value is a String. Keys listed in MAPA_VALIDACAO_TIPOS are skipped. Each kept key is passed
    * through SignedEnvelopeFile.removeExtPrefix.
    */
   @Override
   public final Map getMapaCampos() {
      HashMap mapaCampos = new HashMap();

      for(Map.Entry entrada : (Set<Map.Entry>) this.dados.entrySet()) {
         if(ReceitanetSPED.MAPA_VALIDACAO_TIPOS.containsKey(entrada.getKey())) {
            continue;
         }

         if(entrada.getKey() instanceof String && entrada.getValue() instanceof String
               && ((String)entrada.getKey()).toLowerCase().startsWith("ext_")) {
            mapaCampos.put(SignedEnvelopeFile.removeExtPrefix((String)entrada.getKey()), entrada.getValue());
         }
      }

      return mapaCampos;
   }

   /**
    * A blank or whitespace-only configured address yields null instead of an empty host.
    */
   @Override
   public final String getEnderecoServidor() {
      String enderecoServidor = Mensagens.obterTexto("transmissao.sped.servidor");
      return enderecoServidor.trim().length() == 0?null:enderecoServidor;
   }

   /**
    * A non-numeric port text is reported as ErroPorta rather than NumberFormatException.
    */
   @Override
   public final int getPortaServidor() {
      try {
         return Integer.parseInt(Mensagens.obterTexto("transmissao.sped.servidor.porta"));
      } catch (NumberFormatException erro) {
         throw (new ErroPorta()).comDetalhe("Número de porta inválido no endereço do servidor.");
      }
   }

   // Reaproveita o digest já calculado por alguma assinatura com o mesmo algoritmo.
   private byte[] obterHashAssinaturas(Hash algoritmo) {
      byte[] resultado = null;
      Assinatura[] lista = this.getSecoes();

      for(int indice = 0; indice < lista.length; ++indice) {
         Assinatura ass = lista[indice];
         // Algorithms are compared by reference and signatures without a digest are skipped; the
         // first match wins, and the result is null when none qualifies.
         if(ass != null && algoritmo == ass.getAlgoritmo() && ass.getDigest() != null) {
            resultado = ass.getDigest();
            break;
         }
      }

      return resultado;
   }

   private byte[] calcularHashArquivo(Hash algoritmo) {
      ProgressMonitor monitor = ProgressMonitor.create(this.getJanela());
      // The monitor range spans the size without signatures, the same length hashed here.
      monitor.setMinimo(0L);
      monitor.setMaximo(this.getTamanhoSemAssinatura());
      monitor.setMessage("Verificando se o arquivo é válido...");
      monitor.setTitle("Receitanet");

      byte[] resultado;
      try {
         // abrirFluxo reports a deleted file as ErroLeitura; a null digest means the user
         // cancelled and becomes CancelException.
         resultado = algoritmo.geraDigest(new PrefixInputStream(this.abrirFluxo(), this.getTamanhoSemAssinatura()), monitor);
         if(resultado == null) {
            throw (new CancelException("cancelamento.processamento"));
         }
      } catch (NoSuchAlgorithmException erro) {
         throw new UnsupportedOperationException("Algoritmo de hashing " + algoritmo + " não disponível.");
      } catch (IOException erro) {
         throw (new ErroEncapsulado(erro)).registrar();
      } finally {
         monitor.stop();
      }

      return resultado;
   }

   @Override
   public final byte[] getChaveValidador() {
      // Returns the stored expected-hash array itself, the same value prepararEnvio checks
      // against.
      return (byte[])this.dados.get("hashArquivo");
   }

   @Override
   public final String getControleRFB() {
      return (String)this.dados.get("versaoPATexto");
   }
}
