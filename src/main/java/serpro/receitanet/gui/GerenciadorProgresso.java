package serpro.receitanet.gui;

import serpro.receitanet.ProgressMonitor;

/**
 * Fornece os monitores de progresso da biblioteca. Não carrega <code>ProgressMonitor</code> ao
 * ser inicializado, para que a exibição do progresso ainda possa ser configurada depois disso.
 */
public final class GerenciadorProgresso {

    private static GerenciadorProgresso instancia;

    private GerenciadorProgresso() {
    }

    public static synchronized void inicializar() {
        if (instancia == null) {
            instancia = new GerenciadorProgresso();
        }
    }

    public static GerenciadorProgresso getInstancia() {
        inicializar();
        return instancia;
    }

    /**
     * @return um novo monitor a cada chamada, pois cada monitor é uma <i>thread</i> que só pode
     *         ser iniciada uma vez.
     */
    public ProgressMonitor getMonitor() {
        return ProgressMonitor.create(null);
    }
}
