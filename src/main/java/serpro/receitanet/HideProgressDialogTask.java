/*
 * Closes a progress dialog on the event thread; marking it closed makes any show task that runs
 * later do nothing.
 */
package serpro.receitanet;

final class HideProgressDialogTask implements Runnable {
    private ProgressDialog dialog;

    HideProgressDialogTask(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        dialog.setVisible(false);
        dialog.setClosed(true);
        dialog.dispose();
    }

}
