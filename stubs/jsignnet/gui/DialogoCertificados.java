// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Action;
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

import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.erro.JSignException;

/**
 * Janela modal que lista os certificados do keystore indicado pelo configurador. O botão OK
 * escolhe o certificado selecionado; Cancelar ou fechar a janela não escolhe nenhum.
 */
public class DialogoCertificados extends JDialog {

    private static final String TITULO = "Certificados digitais";

    private final DefaultListModel descricoes = new DefaultListModel();
    private final JList lista = new JList(this.descricoes);
    private final List certificados = new ArrayList();
    private final JPanel painelBotoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private final JButton botaoOk = new JButton("OK");
    private final JButton botaoCancelar = new JButton("Cancelar");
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
        this.lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.botaoOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                escolher();
            }
        });
        this.botaoCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        this.painelBotoes.add(this.botaoOk);
        this.painelBotoes.add(this.botaoCancelar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(this.lista), BorderLayout.CENTER);
        getContentPane().add(this.painelBotoes, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(this.botaoOk);
    }

    private void escolher() {
        int indice = this.lista.getSelectedIndex();
        if (indice >= 0) {
            this.selecionado = (X509CertificadoWrapper) this.certificados.get(indice);
        }
        dispose();
    }

    /** Acrescenta um botão que executa a ação de ajuda, com o ícone informado. */
    public void setAjuda(Action p_acao, Icon p_icone) {
        JButton botaoAjuda = new JButton(p_acao);
        botaoAjuda.setIcon(p_icone);
        this.painelBotoes.add(botaoAjuda, 0);
    }

    public void setLogger(Logger p_logger) {
    }

    /** Mostra o logotipo no alto da janela. */
    public void setLogotipo(JLabel p_logotipo) {
        getContentPane().add(p_logotipo, BorderLayout.NORTH);
    }

    /** Troca o texto e o mnemônico do botão OK. */
    public void setBotaoOk(String p_texto, int p_mnemonico) {
        this.botaoOk.setText(p_texto);
        this.botaoOk.setMnemonic(p_mnemonico);
    }

    /**
     * Lê o keystore do configurador e lista os seus certificados (nome da entrada e titular).
     *
     * @throws JSignException quando o keystore não pode ser aberto.
     */
    public void setConfigurador(ConfiguradorCertificados p_configurador) throws JSignException {
        this.certificados.addAll(X509CertificadoWrapper.listar(p_configurador.getArquivo(), p_configurador.getSenha()));
        for (Iterator i = this.certificados.iterator(); i.hasNext();) {
            X509CertificadoWrapper certificado = (X509CertificadoWrapper) i.next();
            this.descricoes.addElement(certificado.getAlias() + " - " + certificado.getCertificado().getSubjectX500Principal().getName());
        }
        if (!this.certificados.isEmpty()) {
            this.lista.setSelectedIndex(0);
        }
    }

    /** @return o certificado escolhido com o botão OK, ou null. */
    public X509CertificadoWrapper getCertificadoSelecionado() {
        return this.selecionado;
    }
}
