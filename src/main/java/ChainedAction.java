/**
 * Wraps an optional next listener and brackets each action on the owning controller: entering
 * calls beginAction first, and accepting or failing calls endAction first, before the call is
 * passed on.
 */
final class ChainedAction implements ActionListener {

    private final ActionListener proceed;
    private final AppController owner;

    public ChainedAction(AppController ownerParam, ActionListener proceedParam) {

        this.owner = ownerParam;
        proceed = proceedParam;
    }

    public final void onAccept() {
        owner.endAction();
        if (proceed != null) {
            proceed.onAccept();
        }
    }

    public final void onError(Exception e) {
        owner.endAction();
        if (proceed != null) {
            proceed.onError(e);
        } else {
            // With no next listener the error would go nowhere, so the owner shows it instead.
            owner.showError(e);
        }
    }

    public final void onEnter() {
        owner.beginAction();
        if (proceed != null) {
            proceed.onEnter();
        }
    }
}
