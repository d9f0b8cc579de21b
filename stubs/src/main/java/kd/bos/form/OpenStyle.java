/*
 * Stand-in for the platform: how a form is to be opened.
 */
package kd.bos.form;

/**
 * How the host opens a form: where it is shown and, optionally, the key of the tab or container
 * it goes into.
 */
public class OpenStyle {

    private ShowType showType;

    private String targetKey;

    /**
     * Returns where the form is shown, or null when not set.
     */
    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    /**
     * Returns the key of the tab or container the form goes into, or null when not set.
     */
    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    @Override
    public String toString() {
        return "OpenStyle[showType=" + showType + ", targetKey=" + targetKey + "]";
    }
}
