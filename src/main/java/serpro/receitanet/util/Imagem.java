package serpro.receitanet.util;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Carrega imagens do class path.
 */
public final class Imagem {

    private Imagem() {
    }

    /**
     * @param caminho caminho da imagem no class path, como
     *            <code>serpro/receitanet/recursos/ajuda.png</code>.
     * @return o ícone, ou <code>null</code> se a imagem não existir.
     */
    public static ImageIcon criar(final String caminho) {
        URL endereco = Imagem.class.getClassLoader().getResource(caminho);
        return endereco == null ? null : new ImageIcon(endereco);
    }
}
