/*
 * Stands in for a progress monitor when progress display is off. Every method does nothing, and
 * foiCancelado always answers false, so a transfer is never cancelled through it. start is
 * overridden empty, so no monitoring thread is ever launched.
 */
package serpro.receitanet;

/**
 * No-op implemention of {@link ProgressMonitor}
 */
public final class NullProgressMonitor extends ProgressMonitor {
    /**
     * One shared instance serves all callers; the private constructor keeps any other from being
     * made.
     */
    private static ProgressMonitor INSTANCE = new NullProgressMonitor();

    /** {@inheritDoc} */
    @Override
    public final synchronized void start() {
    }

    /**
     * Retorna uma instancia deste {@link ProgressMonitor} nulo.
     */
    public static ProgressMonitor getInstance() {
        return INSTANCE;
    }

    /** Nao instanciavel */
    private NullProgressMonitor() {
    }

    /** {@inheritDoc} */
    @Override
    public final void finish() {
    }

    /** {@inheritDoc} */
    @Override
    public final boolean foiCancelado() {
        // Always false, so cancel checks made against this monitor never throw.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
    }

    /** {@inheritDoc} */
    @Override
    public final void setMaximo(long maximum) {
    }

    /** {@inheritDoc} */
    @Override
    public final void setMinimo(long minimum) {
    }

    /** {@inheritDoc} */
    @Override
    public final void setModoIndeterminado(String message) {

    }

    /** {@inheritDoc} */
    @Override
    public final void disableCancel() {

    }

    /** {@inheritDoc} */
    @Override
    public final void setProgresso(long value) {
    }

    /** {@inheritDoc} */
    @Override
    public final void setMessage(String message) {
    }

    /** {@inheritDoc} */
    @Override
    public final void setTitle(String title) {
    }

    /** {@inheritDoc} */
    @Override
    public final void valorMudou(long value) {
    }

}
