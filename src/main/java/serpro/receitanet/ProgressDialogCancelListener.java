/*
 * Handles the cancel button by setting the dialog's volatile cancel flag, which isCancelled
 * reports to the polling monitor.
 */
package serpro.receitanet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ProgressDialogCancelListener implements ActionListener {

    private ProgressDialog dialog;

    ProgressDialogCancelListener(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e) {
        dialog.cancelRequested = true;
    }

}
