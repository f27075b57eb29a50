/*
 * Progress view that shows nothing. Each method is empty and isCancelled always returns false, so
 * this view never asks for a cancel.
 */
package serpro.receitanet;

import javax.swing.BoundedRangeModel;

public final class NullProgressView implements ProgressView {

    /**
     * Shared instance handed out by getInstance; the private constructor stops other instances.
     */
    private static final ProgressView INSTANCE = new NullProgressView();

    public static ProgressView getInstance() {
        return INSTANCE;
    }

    private NullProgressView() {
        // Nada
    }

    public final void waitForResponse() {

    }

    public final boolean isCancelled() {
        return false;
    }

    public final void startTransfer() {

    }

    public final void showView() {

    }

    public final void hideView() {

    }

    public final void setProgressModel(BoundedRangeModel model) {

    }

    public final void setIndeterminateMessage(String message) {

    }

    public final void disableCancel() {

    }

    public final void setMessage(String message) {

    }

    public final void setTitle(String title) {

    }

    public final void showReceiptProgress(int value, int max) {

    }

}
