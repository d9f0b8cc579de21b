/*
 * Stand-in for the platform: where a form is shown.
 */
package kd.bos.form;

/**
 * Where the host shows a form.
 */
public enum ShowType {

    /** In a new tab of the main page. */
    MainNewTabPage
}
