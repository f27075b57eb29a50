package serpro.receitanet.gui;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;

import javax.swing.AbstractAction;

import serpro.receitanet.Mensagens;
import serpro.receitanet.ReceitanetLog;

/**
 * Ação que abre no navegador a página de ajuda cujo endereço uma configuração define.
 */
public final class AcaoAjuda extends AbstractAction {

    private final String chaveUrl;
    private final String secao;

    /**
     * @param chaveUrl chave da configuração com o endereço da ajuda.
     * @param secao seção da página, acrescentada ao endereço após '#'; pode ser
     *            <code>null</code>.
     * @param comTexto se a ação exibe o texto "Ajuda".
     */
    public AcaoAjuda(final String chaveUrl, final String secao, final boolean comTexto) {
        super(comTexto ? "Ajuda" : null);
        this.chaveUrl = chaveUrl;
        this.secao = secao;
    }

    @Override
    public void actionPerformed(final ActionEvent evento) {
        String endereco = Mensagens.obterTexto(chaveUrl);
        if (secao != null) {
            endereco += '#' + secao;
        }
        try {
            Desktop.getDesktop().browse(new URI(endereco));
        }
        catch (Exception exc) {
            ReceitanetLog.SINGLETON.registrarAvisoExcecao("Ajuda indisponível: " + endereco, exc);
        }
    }
}
