// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * Janela modal que lista os certificados do keystore indicado pelo configurador. O botão OK
 * escolhe o certificado selecionado; Cancelar ou fechar a janela não escolhe nenhum.
 */
public class DialogoCertificados extends JDialog {

    private static final String TITULO = "Certificados digitais";

    private final DefaultListModel<String> descricoes = new DefaultListModel<>();
    private final JList<String> lista = new JList<>(this.descricoes);
    private final List<X509CertificadoWrapper> certificados = new ArrayList<>();
    private final JPanel painelBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final JButton botaoOk = new JButton("OK");
    private final JButton botaoCancelar = new JButton("Cancelar");
    private JButton botaoAjuda;
    private JLabel logotipo;
    private Logger logger = Logger.getLogger("jsignnet");
    private X509CertificadoWrapper selecionado;

    public DialogoCertificados(JDialog p_pai) {
        super(p_pai, TITULO, true);
        montar();
    }

    public DialogoCertificados(JFrame p_pai) {
        super(p_pai, TITULO, true);
        montar();
    }

    private void montar() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.lista.setVisibleRowCount(8);
        this.lista.addListSelectionListener(e -> this.botaoOk.setEnabled(this.lista.getSelectedIndex() >= 0));
        this.botaoOk.setEnabled(false);
        this.botaoOk.addActionListener(e -> escolher());
        this.botaoCancelar.addActionListener(e -> dispose());
        this.painelBotoes.add(this.botaoOk);
        this.painelBotoes.add(this.botaoCancelar);

        JScrollPane rolagem = new JScrollPane(this.lista);
        rolagem.setBorder(BorderFactory.createTitledBorder("Selecione o certificado"));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(rolagem, BorderLayout.CENTER);
        getContentPane().add(this.painelBotoes, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(this.botaoOk);
        reorganizar();
    }

    private void escolher() {
        int indice = this.lista.getSelectedIndex();
        if (indice >= 0) {
            this.selecionado = this.certificados.get(indice);
            this.logger.log(Level.FINE, "Certificado escolhido: {0}", this.selecionado.getAlias());
        }
        dispose();
    }

    private void reorganizar() {
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** Acrescenta um botão que executa a ação de ajuda, com o ícone informado. */
    public void setAjuda(Action p_acao, Icon p_icone) {
        if (this.botaoAjuda != null) {
            this.painelBotoes.remove(this.botaoAjuda);
        }
        this.botaoAjuda = new JButton(p_acao);
        if (p_icone != null) {
            this.botaoAjuda.setIcon(p_icone);
        }
        boolean semTexto = this.botaoAjuda.getText() == null || this.botaoAjuda.getText().isEmpty();
        if (semTexto && p_icone == null) {
            this.botaoAjuda.setText("Ajuda");
        }
        this.painelBotoes.add(this.botaoAjuda, 0);
        reorganizar();
    }

    public void setLogger(Logger p_logger) {
        this.logger = p_logger;
    }

    /** Mostra o logotipo no alto da janela. */
    public void setLogotipo(JLabel p_logotipo) {
        if (this.logotipo != null) {
            getContentPane().remove(this.logotipo);
        }
        this.logotipo = p_logotipo;
        getContentPane().add(p_logotipo, BorderLayout.NORTH);
        reorganizar();
    }

    /** Troca o texto e o mnemônico do botão OK. */
    public void setBotaoOk(String p_texto, int p_mnemonico) {
        this.botaoOk.setText(p_texto);
        this.botaoOk.setMnemonic(p_mnemonico);
        reorganizar();
    }

    /**
     * Lê o keystore do configurador e lista os seus certificados (nome da entrada e titular).
     *
     * @throws JSignException quando o keystore não pode ser aberto.
     */
    public void setConfigurador(ConfiguradorCertificados p_configurador) throws JSignException {
        this.certificados.clear();
        this.descricoes.clear();
        this.selecionado = null;
        try {
            this.certificados.addAll(X509CertificadoWrapper.listar(p_configurador.getArquivo(), p_configurador.getSenha()));
        } catch (JSignException erro) {
            this.logger.log(Level.WARNING, erro.getMessage(), erro);
            throw erro;
        }
        for (X509CertificadoWrapper certificado : this.certificados) {
            this.descricoes.addElement(certificado.getAlias() + " - " + certificado.getCertificado().getSubjectX500Principal().getName());
        }
        this.logger.log(Level.FINE, "{0} certificado(s) em {1}", new Object[] {this.certificados.size(), p_configurador.getArquivo()});
        if (!this.certificados.isEmpty()) {
            this.lista.setSelectedIndex(0);
        }
        reorganizar();
    }

    /** @return o certificado escolhido com o botão OK, ou null. */
    public X509CertificadoWrapper getCertificadoSelecionado() {
        return this.selecionado;
    }
}
