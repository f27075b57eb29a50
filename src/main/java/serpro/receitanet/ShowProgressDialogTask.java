/*
 * Shows the dialog unless a hide task has already marked it closed, so an earlier hide is not
 * undone.
 */
package serpro.receitanet;

final class ShowProgressDialogTask implements Runnable {
    private ProgressDialog dialog;

    ShowProgressDialogTask(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        if (!dialog.isClosed()) {
            dialog.setVisible(true);
            dialog.setClosed(false);
        }
    }
}
