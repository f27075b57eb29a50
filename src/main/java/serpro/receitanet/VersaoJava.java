package serpro.receitanet;

/**
 * Auxilia na identificação da versão da máquina virtual Java.
 */
public final class VersaoJava {
	
    private static int nivel;

    /**
     * Determina o nível da JVM pelas classes disponíveis.
     */
    static {
        try {
            // nivel is set before each probe. The first missing class leaves it at the level being
            // tested. Example: if CharSequence is absent, nivel ends at 13; if every class is
            // found, it ends at 16.
            nivel = 10;
            // A missing class throws ClassNotFoundException, which ends the chain; the empty catch
            // keeps the level reached.
            Class.forName("java.lang.Void");

            nivel = 11;
            Class.forName("java.lang.ThreadLocal");

            nivel = 12;
            Class.forName("java.lang.StrictMath");

            nivel = 13;
            Class.forName("java.lang.CharSequence");

            nivel = 14;
            Class.forName("java.lang.Appendable");
            
            nivel = 15;
            Class.forName("java.lang.management.LockInfo");

            nivel = 16;
        }
        catch (ClassNotFoundException exc) {

        }
    }

    /**
     * Obtém o nível de versão da JVM.
     * 
     * @return O nível da versão da JVM.
     */
    public static int getNivel() {
        return nivel;
    }

    /**
     * Obtém a versão e o nome do ambiente de execução Java.
     * 
     * @return String com a versão e o nome do ambiente Java, separados por 
     *          ponto e vírgula.
     */
    public static String getDescricaoAmbiente() {
        // A property that is not set appears as the text "null" in its position.
        return System.getProperty("java.version") + ";" + System.getProperty("java.runtime.name");
    }
}
