/*
 * Treats closing the dialog window like pressing cancel by setting the same volatile flag that
 * isCancelled reads.
 */
package serpro.receitanet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ProgressDialogWindowListener extends WindowAdapter {

    private ProgressDialog dialog;

    ProgressDialogWindowListener(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public final void windowClosing(WindowEvent e) {
        dialog.cancelRequested = true;
    }
}
