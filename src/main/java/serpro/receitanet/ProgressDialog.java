package serpro.receitanet;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Diálogo genérico de progresso com botão de cancelar.
 */
public class ProgressDialog extends JDialog implements ProgressView {

     /**
      * Field initializers run before the constructor body, so the label already exists when
      * buildLayout adds it.
      */
     private JLabel messageLabel = new JLabel("Transmitindo...");
     /**
      * Read and written only through the synchronized accessors below.
      */
     private boolean closed;

    /** Botão de cancelar da janela. */
    private JButton cancelButton;

    /** Barra de progresso utilizada pela aplicação durante a transmissão de arquivos. */
    private JProgressBar progressBar;

    /** Atributo de controle: cancelamento foi solicitado? */
    volatile boolean cancelRequested;

    /**
     * Construtor.
     *
     * @param owner
     *            Janela que é responsável pela visualização deste diálogo.
     * @param title
     *            Título para ser afixado sobre a barra de progresso.
     */
    public ProgressDialog(final Frame owner, final String title) {
        // The dialog is modal, and a missing title falls back to a default.
        super(owner, title == null ? "Progresso da Transmissao" : title, true);
        // buildLayout is overridable; FileProgressDialog's version runs here, before that
        // subclass's field initializers.
        buildLayout();
        // Must come after buildLayout because pack() sizes the dialog to the components already
        // added.
        configureListeners();
    }

    /**
     * Construtor.
     *
     * @param owner
     *            Janela que é responsável pela visualização deste diálogo.
     * @param title
     *            Título para ser afixado sobre a barra de progresso.
     */
    public ProgressDialog(Dialog owner, String title) {
        super(owner, title == null ? "Progresso da Transmissao" : title, true);
        buildLayout();
        configureListeners();
    }

    /**
     * Set on the event thread by the listeners and read by the monitor thread.
     */
    public final boolean isCancelled() {
        return cancelRequested;
    }

    /**
     * Método responsável por tornar visível o diálogo. Ele coloca uma instância da tarefa
     * {@link ShowProgressDialogTask} na fila de eventos do Swing por meio de
     * {@link SwingUtilities#invokeLater(Runnable)}.
     */
    public final void showView() {
        // Queued on the event thread, so callers on other threads return at once even though the
        // dialog is modal.
        SwingUtilities.invokeLater(new ShowProgressDialogTask(this));
    }

    /**
     * Método que elimina a janela de progresso (torna-a invisível e a descarta). De igual forma como
     * o método {@link ProgressDialog#showView()}, coloca uma instância da classe
     * {@link HideProgressDialogTask} na fila de eventos do Swing.
     */
    public final void hideView() {
        SwingUtilities.invokeLater(new HideProgressDialogTask(this));
    }

    /**
     * Método de ajuste do modelo da barra de progresso. Ele coloca uma instância da tarefa
     * {@link SetProgressModelTask} na fila de eventos do Swing.
     *
     * @param model
     *            Modelo a ser aplicado à barra de progresso
     */
    public final void setProgressModel(BoundedRangeModel model) {
        // Queued so that the model is installed on the event thread.
        SwingUtilities.invokeLater(new SetProgressModelTask(this, model));

    }

    public final void setMessage(String message) {
        // Runs on the caller's thread, unlike showView and hideView.
        this.messageLabel.setText(message);
    }

    /**
     * Retorna o botão de <b>Cancelar</b>.
     *
     * @return {@link JButton} com a instância do botão para cancelamento da transmissão de
     *         declarações
     */
    protected final JButton getCancelButton() {
        // Created lazily so that buildLayout and configureListeners get the same button, and the
        // listener is attached to the button shown.
        if (cancelButton == null) {
            cancelButton = new JButton("Cancelar");
        }
        return cancelButton;
    }

    /**
     * Obtém a barra de progresso desta janela (útil em chamadas do tipo
     * {@link JProgressBar#setModel(BoundedRangeModel)}.
     *
     * @return {@link JProgressBar} com a referência para a barra de progresso desta janela.
     */
    protected final JProgressBar getProgressBar() {
        // Created on first use. The width is fixed at 300 pixels, and the height stays at the
        // preferred value.
        if (progressBar == null) {
            progressBar = new JProgressBar();
            progressBar.setStringPainted(true);
            Dimension d = progressBar.getPreferredSize();
            d.width = 300;
            progressBar.setPreferredSize(d);
        }
        return progressBar;
    }

    /**
     * Construção do layout e disposição lógica de componentes visuais do
     * diálogo.
     */
    protected void buildLayout() {
        GridBagConstraints gbc;
        Container cp = getContentPane();
        cp.setLayout(new GridBagLayout());

        gbc = new GridBagConstraints();
        // Padding of 5 pixels on every side for all three components.
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        // The label goes in cell (0,0), the bar in (1,0) stretched horizontally, and the button
        // spans both columns on row 1. GridBagLayout copies the constraints on add, so reusing gbc
        // is harmless.
        cp.add(messageLabel, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 1;
        gbc.weightx = 1.0d;
        cp.add(getProgressBar(), gbc);

        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.0d;
        cp.add(getCancelButton(), gbc);
    }

    /**
     * Registra os ouvintes de fechamento da janela e do botão de cancelar, ajusta o tamanho e
     * centraliza o diálogo sobre a janela pai.
     */
    private void configureListeners() {
        // Closing the window counts as cancelling, the same as the button.
        addWindowListener(new ProgressDialogWindowListener(this));
        getCancelButton().addActionListener(new ProgressDialogCancelListener(this));
        // pack() must come before centering so that centering uses the final size.
        pack();
        setLocationRelativeTo(getParent());
    }

    /**
     * Synchronized so that both accessors use the dialog's monitor.
     */
    final synchronized boolean isClosed() {
        return closed;
    }

    synchronized void setClosed(boolean value) {
        closed = value;
    }

    /** {@inheritDoc} */
    public final void setIndeterminateMessage(String message) {
        // An indeterminate bar has no value, so its percentage text is turned off as well.
        getProgressBar().setIndeterminate(true);
        getProgressBar().setStringPainted(false);
        messageLabel.setText(message);
    }

    /** {@inheritDoc} */
    public final void disableCancel() {
        // The button is hidden as well as disabled; the dialog is not repacked.
        getCancelButton().setEnabled(false);
        getCancelButton().setVisible(false);
    }

    /** {@inheritDoc} */
    public void waitForResponse(){
        // Nada
    }

    public void startTransfer(){
        // Nada
    }

    public void showReceiptProgress(int value, int max){
        // Nada
    }
}
