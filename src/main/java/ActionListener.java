/**
 * Callbacks for the three stages of an action: entering it, accepting it and failing.
 */
interface ActionListener {
    void onEnter();
    void onAccept();
    void onError(Exception exception);
}
