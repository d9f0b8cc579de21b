/*
 * Stand-in for the platform: names the callback a form gets when a form it opened closes.
 */
package kd.bos.form;

/**
 * Asks the host to call back the opening form when the shown form closes. The action id tells the
 * opening form which of its shown forms closed.
 */
public class CloseCallBack {

    private final String actionId;

    /**
     * Creates a close callback with the given action id.
     */
    public CloseCallBack(String actionId) {
        this.actionId = actionId;
    }

    /**
     * Returns the action id the opening form is called back with.
     */
    public String getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return "CloseCallBack[" + actionId + "]";
    }
}
