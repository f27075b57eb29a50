package serpro.receitanet;

import javax.swing.BoundedRangeModel;

/**
 * Display side of a progress monitor; NullProgressView is the form with no display.
 */
public interface ProgressView {

    /**
     * Polled about every 100 ms by ProgressMonitor.run on the monitor's own thread.
     */
    public boolean isCancelled();

    /**
     * Show the whole panel - make it visible.
     */
    public void showView();

    /**
     * Hide the panel.
     */
    public void hideView();

    /**
     * Set the message to be displayed.
     *
     * @param message
     */
    public void setMessage(String message);

    /**
     * Put the progress bar in indeterminate mode and set the message to be displayed.
     *
     * @param message
     */
    public void setIndeterminateMessage(String message);

    /**
     * Disable the cancel button.
     */
    public void disableCancel();

    /**
     * Set the model of the progress bar.
     */
    public void setProgressModel(BoundedRangeModel model);

    /**
     * Set the title of the panel.
     *
     * @param title
     */
    public void setTitle(String title);

    /**
     * TransmissionController calls startTransfer and waitForResponse alternately around each
     * server response.
     */
    public void startTransfer();

    public void waitForResponse();

    /**
     * value is the 1-based number of the receipt now awaited, and max is the total.
     */
    public void showReceiptProgress(int value, int max);

}
