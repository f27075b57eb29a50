package serpro.receitanet.gui;

import javax.swing.Icon;

import serpro.receitanet.Mensagens;
import serpro.receitanet.util.Imagem;

/**
 * Ícones cujos caminhos estão em <code>gui.properties</code>.
 */
public final class Imagens {

    private Imagens() {
    }

    /** @return o ícone cujo caminho a chave informada define. */
    public static Icon obterIcone(final String chave) {
        return Imagem.criar(Mensagens.obterTexto(chave));
    }
}
