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

    /**
     * @param chaveUrl chave da configuração com o endereço da ajuda.
     */
    public AcaoAjuda(final String chaveUrl, final String secao, final boolean comTexto) {
        this.chaveUrl = chaveUrl;
    }

    @Override
    public void actionPerformed(final ActionEvent evento) {
        String endereco = Mensagens.obterTexto(chaveUrl);
        try {
            Desktop.getDesktop().browse(new URI(endereco));
        }
        catch (Exception exc) {
            ReceitanetLog.SINGLETON.registrarAvisoExcecao("Ajuda indisponível: " + endereco, exc);
        }
    }
}
