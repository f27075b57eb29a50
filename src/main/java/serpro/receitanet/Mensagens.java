package serpro.receitanet;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Classe de gerenciamento de mensagens provenientes de arquivos de recursos.
 */
public final class Mensagens {
    /** Recursos locais localizados em <i>serpro.receitanet.recursos.gui</i>. */
    private static final ResourceBundle bundleGui = 
            ResourceBundle.getBundle("serpro.receitanet.recursos.gui");

    /** Recursos localizados em <i>serpro.receitanet.recursos.receitanet</i>. */
    private static final ResourceBundle bundleReceitanet = 
            ResourceBundle.getBundle("serpro.receitanet.recursos.receitanet");

    /** Lista de atributos a serem mantidas para todo o ambiente do sistema. */
    private static final Map valoresGlobais = new HashMap();
    
    /** Lista de atributos a serem mantidas nas <i>threads</i>. */
    private static final ThreadLocal valoresThread = 
            new ValoresThreadLocais();
    
    /**
     * Formata uma mensagem substituindo os parâmetros definidos em um <i>array</i>.
     * 
     * @param chave Chave que representa a mensagem a ser encontrada no 
     *          repositório de recursos. Não pode ser <code>null</code>.
     * @param args <i>Array</i> em ordem ascendente contendo os parâmetros que
     *          substituirão os indicados no texto de forma genérica (<code>{0}, 
     *          {1}, ...</code>). Não pode ser <code>null</code>.
     * 
     * @return Texto formatado com os parâmetros informados.
     * 
     * @see MessageFormat
     */
    public static String formatar(final String chave, final Object[] args) {
            // The number of args should match the {n} placeholders. MessageFormat treats single
            // quotes in the text as quoting.
            return MessageFormat.format(obterTexto(chave), args);
    }
    
    /**
     * Pesquisa por uma mensagem em formato de caractere.
     * 
     * @param chave Chave que representa a mensagem a ser encontrada no repositório 
     *          de recursos. Não pode ser <code>null</code>.
     *          
     * @return Caractere pesquisado.
     */
    public static char caractere(final String chave) {
        // An empty text throws StringIndexOutOfBoundsException.
        return obterTexto(chave).charAt(0);
    }
    
    /**
     * Pesquisa por uma mensagem em formato de texto.
     * 
     * @param chave Chave que representa a mensagem a ser encontrada no 
     *          repositório de recursos. Não pode ser <code>null</code>.
     *          
     * @return Texto pesquisado. Não será nunca <code>null</code>, retorna 
     *          pela pesquisa da chave nos bundles em cache sem encontrar, ou a 
     *          própria chave encapsulada entre pontos de exclamação ( ! ).
     */
    public static String obterTexto(final String chave) {
        // Lookup order: current thread values, then global values, then the gui bundle, then the
        // receitanet bundle. The first match wins, so a thread value overrides everything for that
        // thread only.
        synchronized (valoresThread) {
            Map valoresThreadAtuais = (Map) valoresThread.get();
            if (valoresThreadAtuais.containsKey(chave)) {
                return (String) valoresThreadAtuais.get(chave);
            }
        }
        
        synchronized (valoresGlobais) {
            if (valoresGlobais.containsKey(chave)) {
                return (String) valoresGlobais.get(chave);
            }
        }
        
        try {
            return bundleGui.getString(chave);
        }
        catch (Exception exc) {
            // Any exception from the gui bundle falls through to the second bundle, not only a
            // missing key. A null chave therefore ends in NullPointerException from the second
            // bundle.
            try {
                return bundleReceitanet.getString(chave);
            }
            catch (MissingResourceException exc2) {
                // A missing key comes back as "!chave!", never null. obterBooleano reads this as
                // false.
                return '!' + chave + '!';
            }
        }
          
    }

    /**
     * Pesquisa por uma mensagem em formato true ou false.
     * 
     * @param chave Chave que representa a mensagem a ser encontrada no repositório 
     * de recursos. Não pode ser <code>null</code>.
     * 
     * @return Valor booleano do texto encontrado.
     */
    public static boolean obterBooleano(final String chave) {
        // True only for the text "true" in any letter case; any other text, including a
        // missing-key marker, gives false.
        return Boolean.valueOf(obterTexto(chave)).booleanValue();
    }
    
    /**
     * Define um valor global para ser usado pela classe.
     * 
     * @param chave Chave de identificação do atributo. Não pode ser 
     *          <code>null</code>.
     * @param valor Valor do atributo. Não pode ser <code>null</code>
     */
    public static void definirValorGlobal(final String chave, final String valor) {
        synchronized (valoresGlobais) {
            // Visible to every thread and kept until overwritten; a thread value with the same key
            // takes precedence.
            valoresGlobais.put(chave, valor);
        }
    }
    
    /**
     * Define um valor a ser usado pela classe para a <i>thread</i> atual.
     * 
     * @param chave Chave de identificação do atributo. Não pode ser 
     *          <code>null</code>.
     * @param valor Valor do atributo. Não pode ser <code>null</code>
     */
    public static void definirValorThread(final String chave, final String valor) {
        synchronized (valoresThread) {
            Map valoresThreadAtuais = (Map) valoresThread.get();
            // Stored only in the calling thread's map. A pooled thread that is reused still sees
            // values left by earlier work.
            valoresThreadAtuais.put(chave, valor);
        }
    }
}
