package app.config;

/*
 Callback run after a dialog has been dismissed.
 */
public interface OnActionListener {
    /**
     * Invoked to execute the action.
     */
    void onAction();
}
