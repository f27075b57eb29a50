package serpro.receitanet;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gerencia os logs da Receitanet.
 */
public enum ReceitanetLog {
    /** Instância única de <code>ReceitanetLog</code>. */
    SINGLETON;
    
    /** Logger global usado para registrar informações na aplicação. */
    private Logger logger = Logger.getLogger("serpro.receitanet");
    
    /** Indica se esta instância do <code>ReceitanetLog</code> está ativa. */
    private boolean ativo = true;

    /**
     * Construtor privado. Inicia o log com nível <code>Level.OFF</code>.
     */
    private ReceitanetLog() {
        // Starts at Level.OFF so nothing is written until configurarArquivoLog or definirHandler
        // raises the level. Every later definirHandler call replaces all handlers on the logger,
        // including this one.
        definirHandler(Level.OFF, new HandlerPadrao((byte) 0));
    }
    
    /**
     * Faz os preparativos para que o log possa registrar informações em um 
     * arquivo.
     */
    final void configurarArquivoLog() {
        // When ativo is false, the logger is left exactly as it is.
        if (! ativo) {
            return;
        }
        synchronized (logger) {
            // The file sits in the base directory from Certificados. Its name comes from the
            // receitanet.config.logFile text, which a thread or global value can override.
            File arquivoLog = new File(Certificados.getDiretorioBase(), 
                    Mensagens.obterTexto("receitanet.config.logFile"));
            // The level is raised before the FileHandler is created, so it stays at FINE even when
            // the file cannot be opened.
            logger.setLevel(Level.FINE);
            try {
                FileHandler fileHandler = new FileHandler(arquivoLog.getAbsolutePath());
                // This handler is added next to the existing ones, unlike definirHandler, which
                // removes them first.
                logger.addHandler(fileHandler);
            }
            catch (IOException exc) {
                // A log file that cannot be opened does not stop the caller; the problem is only
                // reported on standard error.
                System.err.println("Log desabilitado.");
                exc.printStackTrace();
            }
        }
    }
    
    /**
     * Faz a definição de um novo nível de log. As mensagens com nível menor 
     * que o definido não serão registradas. O padrão é 
     * <code>Level.OFF</code>.
     * 
     * @param level Nível de log desejado. Não pode ser <code>null</code>.
     * @param handler Representa o <i>handler</i> utilizador para escrever 
     *          as mensagens. Não pode ser <code>null</code>.
     * 
     * @see Level
     */
    final void definirHandler(final Level level, final Handler handler) {
        if (! ativo) {
            return;
        }
        // The null checks run after the ativo check, so null arguments are not rejected while
        // inactive.
        Certificados.verificarNaoNulo(level, "Nível de log não foi informado");
        Certificados.verificarNaoNulo(handler, "Handler de log não foi informado");
        
        // Level and handler set change under the same lock the registrar methods take. A message
        // logged concurrently therefore never sees the new level paired with the old handlers.
        synchronized (logger) {
            logger.setLevel(level);
            
            // Remove todos os handlers atuais.
            synchronized (logger) {
                Handler[] handlers = logger.getHandlers();
                for (Handler h : handlers) {
                    logger.removeHandler(h);
                }
            }
            
            logger.addHandler(handler);
        }
    }
    
    /**
     * Registra uma mensagem de log associando-a a um objeto.
     * 
     * @param level Nível da mensagem de log.
     * @param msg Mensagem a ser registrada.
     * @param param Objeto associado com a mensagem.
     */
    public final void registrarObjeto(final Level level, final String msg,
            final Object param) {
        // All registrar methods but registrarFinest lock on the shared logger that configuration
        // also locks on.
        synchronized (logger) {
            logger.log(level, msg, param);
        }
    }
    
    /**
     * Registra uma mensagem de log associando-a a um <code>array</code> de 
     * objetos.
     * 
     * @param level Nível da mensagem de log.
     * @param msg Mensagem a ser registrada.
     * @param params <code>Array</code> de objetos associados com a mensagem.
     */
    public final void registrarArgumentos(final Level level, final String msg, 
            final Object[] params) {
        synchronized (logger) {
            logger.log(level, msg, params);
        }
    }
    
    /**
     * Registra uma mensagem de log associando-a a um <i>stack trace</i>.
     * 
     * @param level Nível da mensagem de log.
     * @param msg Mensagem a ser registrada.
     * @param param Objeto associado com a mensagem.
     */
    public final void registrarExcecao(final Level level, final String msg,
            final Throwable param) {
        synchronized (logger) {
            logger.log(level, msg, param);
        }
    }
    
    /**
     * Registra uma mensagem de log de nível severo.
     * 
     * @param msg Mensagem a ser registrada.
     */
    public final void registrarErro(final String msg) {
        synchronized (logger) {
            logger.severe(msg);
        }
    }
    
    /**
     * Registra uma mensagem de log de nível <i>warning</i> associando-a a um 
     * <i>stack trace</i>.
     * 
     * @param msg Mensagem a ser registrada.
     * @param param Objeto associado com a mensagem.
     */
    public final void registrarAvisoExcecao(final String msg, 
            final Throwable param) {
        synchronized (logger) {
            logger.log(Level.WARNING, msg, param);
        }
    }
    
    /**
     * Registra uma mensagem de log de nível informação.
     * 
     * @param msg Mensagem a ser registrada.
     */
    public final void registrarInfo(final String msg) {
        synchronized (logger) {
            logger.info(msg);
        }
    }
    
    /**
     * Obtém o logger usado para registrar as mensagens.
     * 
     * @return Logger da Receitanet.
     */
    public final Logger getLogger() {
    	// Returns the shared logger itself, so changes made through it skip both the ativo check
    	// and the lock.
    	return logger;
    }
    
    /**
     * Envia uma mensagem de log com nível <i>finest</i>.
     * 
     * @param msg Mensagem a ser registrada.
     */
    public final void registrarFinest(final String msg) {
        // Logs without taking the logger lock.
        logger.finest(msg);
    }
}
