package serpro.receitanet;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import serpro.receitanet.gui.Imagens;

/**
 * Diálogo de progresso da transmissão de arquivos, com botão de cancelar.
 */
public final class FileProgressDialog extends ProgressDialog {


    /**
     * Retorna uma janela de progresso vinculada à janela especificada.
     *
     * @param owner
     *            Janela após quem esta janela deve ser centralizada
     * @return Uma instancia de {@link FileProgressDialog}, ou uma visão nula se a exibição do
     *         progresso estiver desabilitada.
     * @throws ErroPorta
     *             se {@code owner} nao for Frame, Dialog ou null.
     */
    public static ProgressView create(Window owner) {
        // The setting is read on every call, unlike ProgressMonitor, which reads it once when its
        // class loads.
        if (!Mensagens.obterBooleano("gui.progresso.exibir")) {
            return NullProgressView.getInstance();
        }
        ProgressView view;
        String title = "Receitanet - Transmissão de Arquivo";
        // A null owner goes through the Frame constructor, just as in ProgressMonitor.
        if (owner == null || Frame.class.isInstance(owner)) {
            view = new FileProgressDialog((Frame) owner, title);
        } else if (Dialog.class.isInstance(owner)) {
            view = new FileProgressDialog((Dialog) owner, title);
        } else {
            // Other Window types have no matching dialog constructor and are rejected.
            throw new ErroPorta("Janela pai deve ser null, Frame ou Dialog");
        }
        return view;
    }

    private FileProgressDialog(Frame owner, String title) {
        super(owner,title);
    }

    /**
     * Construtor.
     *
     * @param owner
     *            Janela que é responsável pela visualização deste diálogo.
     * @param title
     *            Título para ser afixado sobre a barra de progresso.
     */
    private FileProgressDialog(Dialog owner, String title) {
        super(owner, title);
    }

     /**
      * Called by the transmitting thread while it waits for the next server response.
      */
     public final void waitForResponse() {
        receiptLabel.setText("Aguardando uma resposta...");
        receiptProgressBar.setIndeterminate(true);
     }

     public final void startTransfer() {
        receiptLabel.setText("Conectado à Receita Federal.");
        receiptProgressBar.setIndeterminate(false);
        // Maximum 1 with value 1 shows the upper bar full while data is being transferred.
        receiptProgressBar.setMaximum(1);
        receiptProgressBar.setValue(1);
        // fileDescription is set only through setFileIndex, which transmit calls for batches only.
        receiptCountLabel.setText("Transferindo o arquivo " + fileDescription + " ...");
     }


    /**
     * Construção do layout e disposição lógica de componentes visuais do
     * diálogo.
     */
    protected final void buildLayout() {

        // Called from the ProgressDialog constructor before this class's field initializers run.
        // The receipt fields below have no initializers, so the components assigned here survive;
        // adding initializers would overwrite them.
        getContentPane().setLayout(new BorderLayout());
        Container cp = getContentPane();

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        JLabel imageReceitaLabel = new JLabel();
        imageReceitaLabel.setIcon(Imagens
            .obterIcone("imagem.logo.receita"));
        topPanel.add(imageReceitaLabel);

        cp.add(topPanel, BorderLayout.NORTH);

        Box imageBox = Box.createVerticalBox();
        imageBox.add(Box.createVerticalGlue());
        JLabel imageTransmissaoLabel = new JLabel();
        imageTransmissaoLabel.setIcon(Imagens
            .obterIcone("imagem.transmissao"));
        imageBox.add(imageTransmissaoLabel);

        imageBox.add(Box.createVerticalGlue());
        imageBox.setBorder(new EmptyBorder(5, 15, 5, 15));

        cp.add(imageBox, BorderLayout.WEST);

        Box progressBox = Box.createVerticalBox();
        progressBox.add(Box.createVerticalGlue());

        receiptLabel = new JLabel("Conectando...");
        progressBox.add(receiptLabel);

        progressBox.add(Box.createVerticalStrut(5));

        // The upper bar belongs to this dialog only and shows the connection state; it is not
        // bound to the monitor's model.
        receiptProgressBar = new JProgressBar();
        receiptProgressBar.setIndeterminate(true);
        progressBox.add(receiptProgressBar);

        progressBox.add(Box.createVerticalStrut(5));
        receiptCountLabel = new JLabel("Progresso da transmissão");
        progressBox.add(receiptCountLabel);
        progressBox.add(Box.createVerticalStrut(5));
        // The base bar is bound to the monitor's model and shows either the file bytes sent or the
        // receipts received.
        progressBox.add(getProgressBar());

        progressBox.add(Box.createVerticalGlue());
        progressBox.setBorder(new EmptyBorder(10, 10, 10, 10));

        cp.add(progressBox, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel();
        bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        bottomPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // This must be the button returned by getCancelButton, because configureListeners attaches
        // the cancel listener to that one.
        bottomPanel.add(getCancelButton());

        cp.add(bottomPanel, BorderLayout.SOUTH);
    }

    private String fileDescription = "";

    private JLabel receiptLabel;
    private JProgressBar receiptProgressBar;
    private JLabel receiptCountLabel;

    /**
     * Estabelece a posição do arquivo atual no lote sendo transmitido. Este valor é exibido na
     * mensagem de transferência do arquivo.
     *
     * @param cur
     *            Posição do arquivo atual.
     * @param count
     *            Quantidade total de arquivos.
     *
     */
    public final void setFileIndex(int cur, int count) {
        // setFileIndex(2, 3) gives "2/3".
        fileDescription = cur + "/" + count;
    }

    public final void showReceiptProgress(int current, int max) {
        // The left operand is already a String, so '/' is appended as a character, not added to
        // current as a number: (2, 5) gives "Recebendo o recibo 2/5 ...".
        receiptCountLabel.setText("Recebendo o recibo " + current + '/' + max + " ...");
    }
}
