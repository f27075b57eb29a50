package serpro.receitanet;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

import jsignnet.aplicacao.ControleProgresso;

import serpro.receitanet.util.IndicadorProgresso;

/**
 * Classe utilitária para apresentação de progresso de uma tarefa qualquer.
 *
 * Exemplo:
 * <pre>
 * ProgressMonitor pm = ProgressMonitor.create(owner, message, maximumValue);
 * pm.start();
 * while (!pm.foiCancelado()) {
 *     pm.setMessage("Progresso da tarefa");
 *     pm.setProgresso(current);
 *     ...
 * }
 * </pre>
 */
public class ProgressMonitor extends Thread implements ControleProgresso,
        IndicadorProgresso {


    /**
     * @return Uma nova instancia de {@link ProgressMonitor} vinculado a janela
     *         especificada.
     */
    public static ProgressMonitor create(Window owner) {
        // No message and a maximum of 0, so setProgresso ignores every value until setMaximo sets
        // a nonzero maximum.
        return create(owner, null, 0);
    }


    /**
     * Retorna uma instancia de {@link ProgressMonitor} vinculada aos
     * componentes especificada.
     *
     * @param owner
     *            Janela após quem esta janela deve ser centralizada
     * @param view
     *            Componente visual que fornece os elementos de interface com o
     *            usuário
     * @return Uma instancia de {@link ProgressMonitor} vinculada aos
     *         componentes especificados.
     * @throws NullPointerException
     *             se {@code view} for {@code null}.
     */
    public static ProgressMonitor create(Window owner, ProgressView view) {
        // The view is checked before anything is built, so a null view fails before any dialog is
        // created.
        if (view == null) {
            throw new NullPointerException();
        }
        ProgressMonitor retVal = create(owner);
        // Replaces the default ProgressDialog built by the constructor and binds the given view to
        // this monitor's model.
        retVal.attachView(view);
        return retVal;
    }


    /**
     * @return Uma nova instancia de {@link ProgressMonitor}vinculado a janela
     *         especificada e usando a mensagem especificada
     */
    public static ProgressMonitor create(Window owner, String message) {
        return create(owner, message, 0);
    }


    /**
     * @return Uma nova instancia de {@link ProgressMonitor}com maximo de
     *         progresso especificado, usando a mensagem especificada
     *         (opcional), e vinculado a janela especificada.
     */
    public static ProgressMonitor create(Window owner, String message, long maximum) {
        // When "gui.progresso.exibir" is false, every caller gets the same shared no-op instance;
        // nothing is shown and cancellation is never reported.
        if (!showProgress) {
            return NullProgressMonitor.getInstance();
        }
        return new ProgressMonitor(owner, message, maximum);
    }


    /**
     * Change progress bar to indeterminate mode (used for unknown progress)
     *
     * @param message
     */
    public void setModoIndeterminado(String message) {
        view.setIndeterminateMessage(message);
    }

    /** Indica se a janela de progresso deve ser exibida. */
    private static boolean showProgress = true;
    static {
        // Read once when the class loads, so later changes to the setting do not affect monitors
        // created afterwards.
        showProgress = Mensagens.obterBooleano("gui.progresso.exibir");
    }

    /** Model de progresso */
    private BoundedRangeModel progressModel = new DefaultBoundedRangeModel();

    /** Valor maximo a ser gravado no model */
    private long maximum;

    /** Indicativo de cancelamento solicitado */
    private volatile boolean cancelled;

    /** Indicativo de running */
    private volatile boolean running;

    /** Componente visual de progresso */
    private ProgressView view;

    /**
     * Desabilita o botão cancelar.
     */
    public void disableCancel() {
        view.disableCancel();
    }

    /** Esconde o componente visual e encerra o monitoramento. */
    public void finish() {
        view.hideView();
        running = false;
    }

    /** {@inheritDoc} */
    public boolean foiCancelado() {
        return cancelled;
    }

    /** {@inheritDoc} */
    public void run() {
        try {
            // Polls the view about every 100 ms until finish() clears running or the view reports
            // cancellation.
            running = true;
            view.showView();
            while (running && !cancelled) {
                // consulta componentes gerenciados pelo swing
                cancelled = view.isCancelled();
                if (cancelled) {
                    // The finally block calls finish() again, so the view can receive two hide
                    // requests.
                    finish();
                    return;
                }
                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                    interrupt();
                }
            }
        } finally {
            finish();
        }

    }

    /** {@inheritDoc} */
    public void setMaximo(long value) {
        maximum = value;
    }

    /**
     * Estabelece o mínimo deste {@link ProgressMonitor}, O valor deve ser
     * sempre 0. Não é possível mudar esta propriedade.
     *
     * @param minimum
     *            Deve ser sempre 0.
     */
    public void setMinimo(long minimum) {
        // The minimum is fixed at 0; the argument is checked only when assertions are enabled and
        // is otherwise ignored.
        assert minimum == 0;
    }

    /** {@inheritDoc} */
    public void setProgresso(long value) {
        // Without a maximum, percentages cannot be computed, and this check also avoids a division
        // by zero.
        if (maximum == 0) {
            return;
        }
        // Integer percentage, truncated: value 250 with maximum 1000 gives 25; value 999 gives 99.
        progressModel.setValue((int) ((value * 100) / maximum));
    }

    /** Define a mensagem exibida. */
    public void setMessage(String message) {
        view.setMessage(message);
    }

    /** Define o título da janela de progresso. */
    public void setTitle(String title) {
        view.setTitle("Receitanet - " + title);
    }

    /** {@inheritDoc} */
    public void valorMudou(long value) {
        setProgresso(value);
    }

    /** Construtor sem argumentos, usado pela implementação nula. */
    protected ProgressMonitor() {

    }

    /**
     * Construtor privado; as instancias são obtidas pelos métodos create.
     *
     * @throws ErroPorta
     *             se owner nao for Frame, Dialog ou null
     */
    private ProgressMonitor(Window owner, String message, long maximum) {
        // The thread name identifies the poller in thread dumps.
        super("MonitorProgresso");
        this.maximum = maximum;
        ProgressDialog content;
        // A null owner goes through the Frame constructor; casting null is allowed.
        if (owner == null || Frame.class.isInstance(owner)) {
            content = new ProgressDialog((Frame) owner, message);
        } else if (Dialog.class.isInstance(owner)) {
            content = new ProgressDialog((Dialog) owner, message);
        } else {
            // Other Window types have no matching JDialog constructor and are rejected.
            throw new ErroPorta("Janela pai deve ser null, Frame ou Dialog");
        }
        attachView(content);
    }

    /**
     * Every view must receive this monitor's model, or setProgresso would change nothing on
     * screen.
     */
    private void attachView(ProgressView view) {
        this.view = view;
        this.view.setProgressModel(progressModel);
    }

    /** {@inheritDoc} */
    public void tarefaTerminou() {
        // Não usa nada.
    }

    /**
     * Passing true does nothing, so a cancel button disabled here cannot be re-enabled through
     * this method.
     */
    public void setCancelavel(boolean b) {
        if (!b) {
            disableCancel();
        }

    }

}
