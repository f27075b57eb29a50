/*
 * Drives the Swing progress dialog through two tasks and checks when it is on screen. One task is
 * an MD5 hash reported to a ProgressMonitor. The other is a signing over an endless stream,
 * cancelled by clicking the dialog's button.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.swing.JButton;

import jsignnet.aplicacao.Hash;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import serpro.receitanet.util.Misc;

/** O diálogo de progresso aparece, some e cancela. Roda sob xvfb-run. */
class ProgressoTest {

    private static boolean dialogoVisivel() {
        for (Window janela : Window.getWindows()) {
            if (janela instanceof ProgressDialog && janela.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void esperar(final boolean visivel) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about five seconds, then asserts, so a dialog
        // that never shows or never hides fails here.
        for (int i = 0; i < 100 && dialogoVisivel() != visivel; i++) {
            Thread.sleep(50);
        }
        assertTrue(dialogoVisivel() == visivel);
    }

    @Test
    void exibeEEscondeEmVoltaDoHash() throws Exception {
        byte[] dados = new byte[100000];
        ProgressMonitor monitor = ProgressMonitor.create(null, "Processamento", dados.length);
        byte[] hash = Misc.calcularHash("MD5", new ByteArrayInputStream(dados), monitor);
        assertArrayEquals(Apoio.md5(dados), hash);
        // The dialog is still visible after the hash ends, and leaves only once stop is called.
        esperar(true);
        monitor.stop();
        esperar(false);
    }

    @Test
    @Timeout(30)
    void cancelarEncerraComCancelException() throws Exception {
        // Each bulk read waits 10 ms and returns up to 1024 bytes, never -1 unless interrupted, so
        // only the cancel ends the signing.
        InputStream semFim = new InputStream() {
            @Override
            public int read() {
                return 0;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException exc) {
                    return -1;
                }
                return Math.min(len, 1024);
            }
        };
        // Registered before signing starts, so the dialog's first button is clicked as soon as the
        // dialog shows.
        Apoio.quandoVisivel(janela -> janela instanceof ProgressDialog,
            janela -> Apoio.procurar((ProgressDialog) janela, JButton.class).doClick());
        assertThrows(CancelException.class,
            () -> new Assinador(null).assinarStream(semFim, Hash.SHA1));
        esperar(false);
    }
}
