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
        Window tmp = owner;
        // A null owner goes through the Frame constructor, just as in ProgressMonitor.
        if (tmp == null || Frame.class.isInstance(tmp)) {
            view = new FileProgressDialog((Frame) tmp, title);
        } else if (Dialog.class.isInstance(tmp)) {
            view = new FileProgressDialog((Dialog) tmp, title);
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

        Container cp2 = getContentPane();

        Box b4 = Box.createVerticalBox();
        b4.add(Box.createVerticalGlue());
        JLabel imageTransmissaoLabel = new JLabel();
        imageTransmissaoLabel.setIcon(Imagens
            .obterIcone("imagem.transmissao"));
        b4.add(imageTransmissaoLabel);

        b4.add(Box.createVerticalGlue());
        b4.setBorder(new EmptyBorder(5, 15, 5, 15));

        cp2.add(b4, BorderLayout.WEST);

        Container cp3 = getContentPane();

        Box b5 = Box.createVerticalBox();
        b5.add(Box.createVerticalGlue());

        receiptLabel = new JLabel("Conectando...");
        b5.add(receiptLabel);

        b5.add(Box.createVerticalStrut(5));

        // The upper bar belongs to this dialog only and shows the connection state; it is not
        // bound to the monitor's model.
        receiptProgressBar = new JProgressBar();
        receiptProgressBar.setIndeterminate(true);
        b5.add(receiptProgressBar);

        b5.add(Box.createVerticalStrut(5));
        receiptCountLabel = new JLabel("Progresso da transmissão");
        b5.add(receiptCountLabel);
        b5.add(Box.createVerticalStrut(5));
        // The base bar is bound to the monitor's model and shows either the file bytes sent or the
        // receipts received.
        b5.add(getProgressBar());

        b5.add(Box.createVerticalGlue());
        b5.setBorder(new EmptyBorder(10, 10, 10, 10));

        cp3.add(b5, BorderLayout.CENTER);

        Container cp5 = getContentPane();

        JPanel bottomPanel = new JPanel();
        bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        bottomPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        // This must be the button returned by getCancelButton, because configureListeners attaches
        // the cancel listener to that one.
        bottomPanel.add(getCancelButton());

        cp5.add(bottomPanel, BorderLayout.SOUTH);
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
