/*
 * Swaps the dialog's progress bar model on the event thread, where setProgressModel queues it.
 */
package serpro.receitanet;

import javax.swing.BoundedRangeModel;

final class SetProgressModelTask implements Runnable {

    private BoundedRangeModel model;
    private ProgressDialog dialog;

    SetProgressModelTask(ProgressDialog dialog, BoundedRangeModel model) {
        this.dialog = dialog;
        this.model = model;
    }

    public final void run() {
        dialog.getProgressBar().setModel(model);
    }
}
