/*
 * Sends a legacy declaration, given as raw bytes, to the server of a fixed environment and turns
 * the outcome into a Retorno. enviarArquivoLegado checks its inputs and wraps the bytes in an
 * ArquivoTransmissao. It rejects blocked or development files, then stores thread and global
 * values in Mensagens that the file later reads back, such as server address and port. It then
 * hands the file to a TransmissionController. The receipt read from the file after transmission
 * decides between failure and success with or without a fine, and errors come back as failure
 * results rather than exceptions.
 */
package serpro.receitanet;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import serpro.receitanet.gui.GerenciadorProgresso;

/**
 * Permite executar a transmissão de um arquivo ao servidor.
 * 
 * @see ReceitanetModoServidor
 */
final class ModoServidorTeste implements ReceitanetModoServidor {
    private final Ambiente ambiente;
    /**
     * Not final: configurarParaTeste may replace it, and each later send uses whatever object is
     * here at that moment.
     */
    private ConfiguracaoTeste configuracaoTeste;
    
    /** 
     * Construtor padrão.
     * 
     * @param ambiente Indica o ambiente que será utilizado para executar
     *          as requisições ao servidor. Não pode ser <code>null</code>.
     */
    public ModoServidorTeste(final Ambiente ambiente) {
        if (ambiente == null) {
            throw new NullPointerException();
        }
        this.ambiente = ambiente;
        // These defaults apply to every send until configurarParaTeste installs another
        // configuration.
        this.configuracaoTeste = new ConfiguracaoTeste();
        this.configuracaoTeste.ativarValidador();
        this.configuracaoTeste.obrigarAssinatura();
        this.configuracaoTeste.usarDataReal();
    }
    
    @Override
    public final Ambiente getAmbiente() {
        return ambiente;
    }
    
    @Override
    public final void configurarLog(final Level level, final Handler handler) {
        Certificados.verificarNaoNulo(level, "Nível de log não foi informado");
        Certificados.verificarNaoNulo(handler, "Handler de log não foi informado");
        // The log is one shared singleton, so this replaces every handler for all users of
        // ReceitanetLog, not just this instance.
        ReceitanetLog.SINGLETON.definirHandler(level, handler);
    }
    
    @Override
    public final Retorno enviarArquivoLegado(final byte[] arquivo, 
            final Origem origem, final String ip, final int versaoValidador) {
        try {
            GerenciadorProgresso.inicializar();
            // Stored globally as the text "false", so obterTexto returns it on every thread unless
            // a thread value for the same key overrides it.
            Mensagens.definirValorGlobal("gui.progresso.exibir", Boolean.FALSE.toString());
            // Missing input yields a failure Retorno instead of an exception; an empty array
            // counts as missing.
            if (arquivo == null || arquivo.length == 0) {
                return Retorno.criarFalha(
                        "O conteúdo do arquivo a ser transmitido não foi informado.");
            }
            if (origem == null) {
                return Retorno.criarFalha(
                        "A origem da transmissão não foi informada.");
            }
            if (ip == null) {
                return Retorno
                        .criarFalha("O IP do contribuinte não foi informado.");
            }
            ArquivoTransmissao arquivoLegado = new BytesDeclaration(arquivo);
            if (arquivoLegado.isBloqueada()) {
                throw new DeclarationException("controle.erro.bloqueio_java");
            }

            boolean versaoDesenvolvimento = 
                        arquivoLegado.isVersaoDesenvolvimento();
            
            // obterBooleano gives false for an absent key, since the placeholder
            // "!build.producao!" is not "true", so such a build accepts development files.
            if (Mensagens.obterBooleano("build.producao") 
                        && versaoDesenvolvimento) {
                throw new InvalidFileException(
                        "msg.erro.arquivo_invalido.versao_desenv").paraLancamento();
            }
            
            Mensagens.definirValorThread("receitanet.origem", 
                    origem.getCodigo());
            
            // Marca a origem como instalação.
            Mensagens.definirValorGlobal("receitanet.origem.instalacao", "S");

            // Must run before the TransmissionController is built, because executar prepares the
            // data that is sent.
            validarArquivo(arquivoLegado);

            // Thread values win over global and bundle values in obterTexto, so
            // getEnderecoServidor on this file returns the environment's address.
            Mensagens.definirValorThread("transmissao.servidor", 
                    this.ambiente.getEnderecoServidor());
            
            // getPortaServidor later parses this text with Integer.parseInt, so a non-decimal port
            // turns into an ErroPorta there.
            Mensagens.definirValorThread("transmissao.servidor.porta", 
                    this.ambiente.getPorta());

            TransmissionController controle = new TransmissionController(
                    arquivoLegado, new ParametrosEnvio(
                    this.ambiente, this.configuracaoTeste, ip, versaoValidador));

            controle.cancel();
            controle.transmit();
           
            List resultados = controle.getResults();
            
            String msgRetorno = "";
            Recibo recibo = arquivoLegado.getRecibo();
            // With no results the message stays empty; a null first result becomes one of two
            // texts, chosen by whether a receipt exists.
            if (resultados.size() > 0) {
                msgRetorno = (String) resultados.get(0);

                if (msgRetorno == null) {
                    msgRetorno = recibo == null ? Mensagens
                            .obterTexto("transmissao.erro.servidor_silencioso")
                            : Mensagens
                                    .obterTexto("transmissao.erro.servidor_silencioso_tem_recibo");
                }
            }
            
            if (recibo == null) {
                return Retorno.criarFalha(msgRetorno);
            }
                        
            // For example, a receipt with a fine gives a success-with-fine result, and both
            // branches pass the receipt content plus the same message.
            if (recibo.temMulta()) {
                return Retorno.criarSucessoComMulta(
                        arquivoLegado.getRecibo().getConteudo(), msgRetorno);
            } else {                   
                return Retorno.criarSucessoSemMulta(
                        arquivoLegado.getRecibo().getConteudo(), msgRetorno);
            } 
        }
        catch (CorruptedFileException exc) {
            // This clause must stay ahead of the RuntimeException clause so a corrupted file keeps
            // its own message for the caller.
            ReceitanetLog.SINGLETON.registrarExcecao(Level.SEVERE, 
                    "Exceção registrada.", exc);
            
            return Retorno.criarFalha(exc.getMessage());
        }
        catch (RuntimeException exc) {
            ReceitanetLog.SINGLETON.registrarExcecao(Level.SEVERE, 
                    "Exceção não checada inesperada.", exc);
            
            // Other unchecked errors are logged in full, but the caller only gets the generic
            // internal-error text.
            return Retorno.criarFalha(Mensagens.obterTexto("controle.erro.erro_interno"));
        }
    }
    
    @Override
    public final Retorno enviarArquivoLegado(final byte[] arquivo,
            final Origem origem, final String ip) {
        // Delegates with validator version 0.
        return enviarArquivoLegado(arquivo, origem, ip, 0);
    }
    
    /**
     * Prepara o arquivo declaratório para envio e verifica se ele está 
     * bloqueado.
     * 
     * @param arquivo Arquivo declaratório a ser avaliado.
     * 
     * @throws CorruptedFileException repassada sem alteração.
     * @throws ErroEnvio se ocorrer qualquer outro problema na validação.
     */
    private static void validarArquivo(final ArquivoTransmissao arquivo) {
        try {
            arquivo.executar();
            
            // The block check is repeated after executar, which ran prepararEnvio and set the sent
            // flag.
            if (arquivo.isBloqueada()) {
                throw new DeclarationException("controle.erro.bloqueio_java");
            }
        }
        catch (CorruptedFileException exc) {
            throw exc;
        }
        catch (Exception exc) {
            // Everything else, checked exceptions included, is wrapped in ErroEnvio with code 0.
            throw new ErroEnvio(exc, 0);
        }
    }

    @Override
    public final void configurarParaTeste(final ConfiguracaoTeste configuracao) {
        Certificados.verificarNaoNulo(configuracao, "Configuração de teste precisa ser informada.");
        // Test settings are refused when the environment is production, leaving the constructor
        // defaults in place.
        if (this.ambiente.isProducao()) {
            throw new IllegalStateException(
                    "Não é permitido usar configurações de teste no ambiente de produção.");
        }
        this.configuracaoTeste = configuracao.criarCopia();
    }
}
