package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import serpro.receitanet.gui.GerenciadorProgresso;

/**
 * Representa um arquivo declaratório a ser transmitido. 
 */
public abstract class ArquivoTransmissao {    
    /** <code>Array</code> com 16 bytes do hash MD5 do documento. */
    private byte[] hashMd5;
    
    /** Recibo de entrega de documento. */
    private Recibo recibo;
    
    /** Indica se a preparação para envio deste <code>ArquivoTransmissao</code> já foi executada. */
    private boolean enviado;
    
    /**
     * Construtor protegido.
     */
    protected ArquivoTransmissao() {
    }
    
    /**
     * enviado is set only when prepararEnvio returns normally; an exception leaves it false.
     */
    public final void executar() {
        prepararEnvio();
        enviado = true;
    }
    
    /**
     * Executa tarefas prévias ao processo de envio, produzindo os dados 
     * prontos para envio.
     */
    protected abstract void prepararEnvio();
    
    /**
     * Verifica se este <code>ArquivoTransmissao</code> está compactado.
     * 
     * @return <code>true</code> se o arquivo está compactado <code>false</code>
     *         se o arquivo não está compactado.
     */
    public abstract boolean isCompactado();
    
    /**
     * Obtém as seções preparadas para transmissão.
     * 
     * @return <code>Array</code> de seções preparadas para envio.
     * 
     * @see Assinatura
     */
    public abstract Assinatura[] getSecoes();
    
    /**
     * Obtém a versão de <i>layout</i> a ser informada ao servidor.
     * 
     * @return Versão de <i>layout</i> suportada pelas seções.
     */
    public abstract int getVersaoLayout();
    
    /**
     * Abre um fluxo de dados para leitura das informações do arquivo gerado.
     * 
     * @return Fluxo de entrada de dados.
     */
    public abstract InputStream abrirFluxo();
    
    /**
     * Obtém o nome do arquivo de recibo: o nome do arquivo declaratório com a 
     * extensão trocada (ou acrescentada) por <code>.REC</code>.
     * 
     * @return Nome do arquivo de recibo.
     */
    public final String getNomeArquivoRec() {
        // getArquivo must not return null here.
        File arquivo = getArquivo();
        String nomeDoArquivo = arquivo.getName();
        String nomeDoArquivoSemExtensao = null;
        // Only the last dot is replaced. For example, "a.b.txt" becomes "a.b.REC", "DECL" becomes
        // "DECL.REC", and ".cfg" becomes ".REC".
        int posicaoPonto = nomeDoArquivo.lastIndexOf('.');
        if (posicaoPonto == -1) {
            return nomeDoArquivo + ".REC";
        }
        nomeDoArquivoSemExtensao = nomeDoArquivo.substring(0, posicaoPonto);
        return nomeDoArquivoSemExtensao + ".REC";
    }
    
    /**
     * Obtém os dados do validador.
     * 
     * @return <code>Array</code> de bytes com os dados do validador.
     */
    public abstract byte[] getDadosValidador();
    
    /**
     * Obtém o hash MD5 dos dados lidos de <code>abrirFluxo</code>. O cálculo 
     * é feito uma única vez e exibe o progresso da leitura.
     * 
     * @return Cópia do hash MD5 do conteúdo do arquivo.
     */
    public byte[] getHashMd5() {
        // The hash is computed once and cached. If reading fails or is cancelled, hashMd5 stays
        // null and the next call reads the stream again.
        if (hashMd5 == null) {
            // Calcular hash MD5 para o arquivo do contribuinte.
            MessageDigest md5 = null;
            InputStream entrada = abrirFluxo();

            ProgressMonitor progresso = null;
            
            try {
                progresso = GerenciadorProgresso.getInstancia().getMonitor();
                progresso.setMaximo(getTamanho());
                progresso.setMessage("Processando arquivo...");
                
                md5 = MessageDigest.getInstance("MD5");
                
                // Reads in 32 KiB blocks; the progress value is the running byte total, bounded by
                // getTamanho as the maximum.
                byte[] buffer = new byte[32 * 1024];
                int lidos;

                long total = 0;
                
                // The monitor is started only for data of at least 8192 bytes; setProgresso is
                // still called for smaller data.
                if (getTamanho() >= 8192) {
                    progresso.start();
                }
                while ((lidos = entrada.read(buffer)) != -1) {
                    md5.update(buffer, 0, lidos);
                    total += lidos;
                    progresso.setProgresso(total);
                    
                    // Cancellation is checked after every block. The stream is closed in the
                    // finally block on this path too.
                    if (progresso.foiCancelado()) {
                        progresso.stop();
                        
                        throw new CancelException("cancelamento.processamento");
                    }
                }
                entrada.close();
                // MD5 always yields 16 bytes.
                hashMd5 = md5.digest();
            }
            catch (NoSuchAlgorithmException exc) {
                throw new ErroPorta("erro.imp.falta_algoritmo.md5", exc);
            }
            catch (IOException exc) {
                throw new ErroLeitura("erro.fatal.leitura_arquivo", exc);
            }
            finally {
                // Runs on every path, so the stream may be closed twice. A failure on this close
                // is only logged and does not replace the result or the exception.
                progresso.stop();
                try {
                    entrada.close();
                }
                catch (IOException exc) {
                    Logger.getLogger("serpro.receitanet").warning(exc.getMessage());
                }
            }
        }
        // A clone is returned so callers cannot change the cached hash.
        return hashMd5.clone();
    }
    
    /**
     * Eliminar dados do contribuinte em memória.
     */
    public abstract void descartarDados();
    
    /**
     * Obtém o tamanho, em bytes, dos dados lidos por <code>abrirFluxo</code>.
     * 
     * @return Tamanho, em bytes.
     */
    public abstract long getTamanho();
    
    /**
     * Obtém o recibo de entrega do arquivo declaratório.
     * 
     * @return Recibo da declaração. <code>null</code> se ainda não foi
     *         recebido.
     */
    public final Recibo getRecibo() {
        return recibo;
    }
    
    /**
     * Define o recibo para este <code>ArquivoTransmissao</code>.
     *
     * @param recibo Novo recibo para ser definido.
     */
    final void setRecibo(Recibo recibo) {
        this.recibo = recibo;
    }
    
    /**
     * Recupera o tamanho do arquivo compactado.
     * 
     * @return Tamanho do arquivo compactado.
     */
    public abstract long getTamanhoComprimido();
    
    /**
     * Recupera o tamanho original do conteúdo do arquivo declaratório.
     * 
     * @return Tamanho original da declaração em bytes.
     */
    public abstract long getTamanhoOriginal();
    
    /**
     * Obtém o arquivo do contribuinte associado a este 
     * <code>ArquivoTransmissao</code>.
     * 
     * @return Arquivo associado.
     */
    public abstract File getArquivo();
    
    /**
     * Valida os parâmetros para criar um <code>ArquivoTransmissao</code>.
     * 
     * @param mapa Mapa de parâmetros a ser validado.
     * @param criterios Mapa com os tipos esperados de cada parâmetro. 
     *          Parâmetros ausentes devem ser <code>String</code>.
     * 
     * @throws ErroAcionamento se ocorrer algum erro na obtenção de parâmetros.
     *          Os seguintes erros podem surgir: <ul> <li>mapa nulo;</li>
     *          <li>chave nula;</li> <li>valor de parâmetro com tipo 
     *          incorreto.</li> </ul>
     * 
     * @see ErroAcionamento
     */
    static void validarParametros(final Map mapa, final Map criterios) {
        // An empty mapa passes without reading criterios. Required keys are not checked, only the
        // types of the keys that are present.
        if (mapa == null) {
            throw new ErroAcionamento("erro.acionamento")
                .adicionarDetalhe("Mapa nulo").comoErro();
        }
        
        for (final Iterator i = mapa.keySet().iterator(); i.hasNext();) {
            Object chave = i.next();
            if (chave == null) {
                throw new ErroAcionamento("erro.acionamento")
                    .adicionarDetalhe("Chave nula").comoErro();
            }
            
            Object valor = mapa.get(chave);
            // && binds tighter than ||: the check fails when a listed key has the wrong type, or
            // an unlisted key is not a String. A null value fails both. Example: idArquivo mapped
            // to "5" is rejected because Integer is expected, while an unlisted key mapped to "x"
            // passes.
            if (criterios.containsKey(chave) && 
                    !((Class) criterios.get(chave)).isInstance(valor) || 
                    (! criterios.containsKey(chave) && ! String.class.isInstance(valor))) {
                throw new ErroAcionamento("erro.acionamento")
                    .adicionarDetalhe(Mensagens.formatar("controle.erro.verificacao.tipo",
                    new Object[] {chave.toString()})).comoErro();
            }
        }
        
    }
    
    /**
     * Verifica se esta declaração é retificadora.
     * 
     * @return <code>true</code> se é retificadora. <code>false</code> se não 
     *         é retificadora.
     */
    public abstract boolean isRetificador();
    
    /**
     * Obtém o número de inscrição do contribuinte associado à declaração.
     * 
     * @return Número de inscrição do contribuinte.
     */
    public abstract String getNI();
    
    /**
     * Obtém a sigla que representa a unidade da federação do arquivo a ser 
     * transmitido.
     * 
     * @return Sigla UF da declaração.
     */
    public abstract String getUF();
    
    /**
     * Obtém o nome do contribuinte constante na declaração.
     * 
     * @return Nome do contribuinte.
     */
    public abstract String getNome();
    
    /**
     * Obtém o título de NI associado a este contribuinte.
     * 
     * @return String com o título que será exibido a partir do valor definido 
     *          em <code>getTipoNI</code>.
     */
    public String getTituloNI() {
        // Compared with equals, so getTipoNI must not return null. Any type other than these three
        // throws ErroPorta.
        if (getTipoNI().equals(TipoNI.CONTRIBUINTE)) {
            return Mensagens.obterTexto("titulo.contribuinte");
        }
        else if (getTipoNI().equals(TipoNI.EMPRESA)) {
            return Mensagens.obterTexto("titulo.empresa");
        }
        else if(getTipoNI().equals(TipoNI.IMOVEL)) {
        	return Mensagens.obterTexto("titulo.imovel");
        }
        else {
            throw new ErroPorta("erro.imp.tipo_ni_invalido");
        }
    }
    
    /**
     * Obtém o tipo do NI (Número de Identificação do Contribuinte) associado a 
     * este <code>ArquivoTransmissao</code>.
     * 
     * @return Tipo do NI.
     */
    public abstract TipoNI getTipoNI();
    
    /**
     * Obtém o identificador de sistema associado ao arquivo do contribuinte.
     * 
     * @return Identificador do sistema.
     */
    public abstract String getIdentificadorSistema();
    
    /**
     * Aplica as configurações definidas para o envio da declaração.
     * 
     * @param assinador Assinador usado para assinar a declaração.
     * 
     * @see Assinador
     */
    public abstract void aplicarConfiguracao(Assinador assinador);
    
    /**
     * Indica se o arquivo a ser transmitido está na versão de desenvolvimento.
     * 
     * @return Indicação do arquivo estar na versão de desenvolvimento ou não.
     */
    public abstract boolean isVersaoDesenvolvimento();
    
    /**
     * Obtém a identificação do tipo de arquivo declaratório do contribuinte a 
     * ser transmitido.
     * 
     * @return ID do arquivo.
     */
    public abstract Integer getIdArquivo();
    
    /**
     * Obtém o período de competência associado à declaração.
     * 
     * @return Período de competência da declaração.
     */
    public abstract Integer getPeriodoCompetencia();
    
    /**
     * Obtém o ano de competência da declaração.
     * 
     * @return Ano de competência da declaração.
     */
    public abstract Integer getAnoCompetencia();
    
    /**
     * Obtém o valor associado ao parâmetro criticaPendenciaUpload.
     * 
     * @return Valor do parâmetro criticaPendenciaUpload.
     */
    public abstract String getCriticaPendencia();
    
    /**
     * Obtém o mapa de dados usado na inicialização dos campos deste 
     * <code>ArquivoTransmissao</code>.
     * 
     * @return mapa de dados usado na inicialização dos campos.
     */
    public abstract Map getMapaCampos();
    
    /**
     * Obtém o hash do arquivo declaratório informado na criação deste 
     * <code>ArquivoTransmissao</code>.
     * 
     * @return <code>Array</code> de bytes contendo o hash do arquivo.
     */
    public abstract byte[] getHashArquivo();
    
    /**
     * Obtém os dados do validador da chave.
     * 
     * @return <code>Array</code> de bytes da chave do validador.
     */
    public abstract byte[] getDadosValidadorChave();
    
    /**
     * Obtém o exercício da parcela da declaração.
     * 
     * @return Exercício da parcela da declaração.
     */
    public abstract String getExercicioPA();
    
    /**
     * Obtém o exercício associado ao arquivo.
     * 
     * @return Exercício da declaração.
     */
    public abstract String getExercicioArquivo();
    
    /**
     * Obtém a quantidade de assinaturas associadas ao arquivo declaratório do 
     * contribuinte.
     * 
     * @return Quantidade de assinaturas.
     */
    public abstract int getQuantidadeAssinaturas();
    
    /**
     * Obtém o tamanho do arquivo sem as assinaturas.
     * 
     * @return Tamanho do arquivo sem assinaturas.
     */
    public abstract Long getTamanhoSemAssinatura();
    
    /**
     * Obtém a versão da parcela da declaração em formato de texto.
     * 
     * @return String que representa a versão da parcela da declaração.
     */
    public abstract String getVersaoPATexto();
    
    /**
     * Obtém a versão da parcela da declaração.
     * 
     * @return Inteiro indicando a versão da parcela da declaração.
     */
    public abstract Integer getVersaoPA();

    /**
     * Obtém a janela de contêiner de componentes gráficos associada.
     * 
     * @return Janela de contêiner de componentes gráficos.
     */    
    public abstract Window getJanela();
    
    /**
     * Avalia se a declaração é de uso bloqueado para transmissão, pelo NI ou 
     * pelo identificador do arquivo. O bloqueio pode ser inibido pela 
     * propriedade <code>serpro.receitanet.inibir_bloqueio</code>.
     * 
     * @return <code>true</code> se o arquivo for bloqueado para transmissão, 
     *         <code>false</code> se o arquivo estiver permitido.
     */
    public boolean isBloqueada() {
        // The property is read through Mensagens, so a thread or global value can set it. Only
        // "true" in any letter case disables blocking.
        if (Boolean.valueOf(Mensagens.obterTexto("serpro.receitanet.inibir_bloqueio")).booleanValue()) {
            return false;
        }
        // The NI is trimmed, then compared case-sensitively.
        String[] CONTRIBUINTES = { "DCRE" };
        String ni = getNI().trim();
        for (int i = 0; i < CONTRIBUINTES.length; i++) {
            if (CONTRIBUINTES[i].equals(ni)) {
                ReceitanetLog.SINGLETON.registrarObjeto(Level.FINEST, "Bloqueada: {0}", ni);
                return true;
            }
        }
        
        int[] pas = { 0, 1, 2, 3, 4, 5, 6, 7, 11, 15, 16, 17, 32, 56, 58, 61,
            62, 63, 64, 71, 72, 73, 74, 1130, 1230, 1430, 1432, 1515, 1716, 1730, 1732, 1880, 1111, 1540 };
        // Unboxing a null getIdArquivo throws NullPointerException. Any id in pas blocks the
        // transmission.
        int pa = getIdArquivo();
        
        for (int i = 0; i < pas.length; i++ ) {
            if (pa == pas[i]) {
                ReceitanetLog.SINGLETON.registrarObjeto(Level.FINEST,
                        "Bloqueada:  {0}", Integer.valueOf(pa));
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * @return Endereço do servidor definido em 
     *          <code>transmissao.servidor</code>, ou <code>null</code> se 
     *          estiver em branco.
     */
    public String getEnderecoServidor() {
        // A missing key returns the "!transmissao.servidor!" marker, which is not blank, so null
        // comes back only for an empty or all-space value.
        String endereco = Mensagens.obterTexto("transmissao.servidor");
        if (endereco.trim().length() == 0) {
            return null;
        }
        return endereco;
    }
    
    /**
     * Obtém o número da porta do servidor a ser utilizado. A informação 
     * carregada deve estar em notação decimal (base dez).
     * 
     * @return <code>int</code> representando o número da porta no servidor a 
     *          ser usado para enviar a declaração. 
     * 
     * @throws ErroPorta se o formato da porta estiver incorreto.
     */
    public int getPortaServidor() {
        try {
            // The text is parsed as-is, with no trimming, so surrounding spaces or a missing-key
            // marker raise ErroPorta. The numeric range is not checked.
            return Integer.parseInt(Mensagens.obterTexto("transmissao.servidor.porta"));
        }
        catch (NumberFormatException exc) {
            throw new ErroPorta().comMensagem("Número de porta inválido no endereço " +
            		"do servidor.");
        }
    }

    /**
     * Obtém o conteúdo da chave do validador.
     * 
     * @return <code>Array</code> de bytes da chave do validador.
     */
    public abstract byte[] getChaveValidador();
    
    /**
     * Obtém o controle da Receita Federal do Brasil para a declaração.
     * 
     * @return Controle da Receita Federal do Brasil do documento.
     */
    public abstract String getControleRFB();
}
