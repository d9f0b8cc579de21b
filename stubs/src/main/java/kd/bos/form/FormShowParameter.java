/*
 * Stand-in for the platform: what is asked to be shown when a form is opened.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request to show a form: the form id, how to open it, custom parameters for the form, and
 * the callback wanted when it closes. It keeps everything set on it, so whoever receives it in
 * {@link IFormView#showForm(FormShowParameter)} can read what was asked.
 */
public class FormShowParameter {

    private String formId;

    private final OpenStyle openStyle = new OpenStyle();

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private CloseCallBack closeCallBack;

    public FormShowParameter() {
    }

    /**
     * Returns the id of the form to show, or null when not set.
     */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Returns the open style of this request; changes made to it are part of the request.
     */
    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    /**
     * Sets one custom parameter for the shown form, replacing any earlier value.
     */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /**
     * Returns the custom parameters, in the order they were set; the map is live, so entries put
     * into it are part of the request.
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * Returns the callback wanted when the shown form closes, or null when none.
     */
    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[formId=" + formId + ", " + openStyle + ", customParams="
                + customParams + ", closeCallBack=" + closeCallBack + "]";
    }
}
