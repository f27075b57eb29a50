package serpro.receitanet.gui;

import java.awt.Window;

/**
 * Ajustes comuns das janelas da biblioteca.
 */
public final class Janelas {

    private Janelas() {
    }

    /** Dimensiona a janela pelo seu conteúdo e a centraliza sobre a janela dona. */
    public static void ajustar(final Window janela) {
        janela.pack();
        janela.setLocationRelativeTo(janela.getOwner());
    }
}
