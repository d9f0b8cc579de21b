/*
 * Stand-in for the platform: the view of an open form, handed in by the form that calls the module.
 */
package kd.bos.form;

/**
 * The view of the form the user works in. The module only asks it to show further forms; the host
 * form that calls the module supplies the implementation.
 */
public interface IFormView {

    /**
     * Shows the form described by the parameter (a {@link FormShowParameter} or a subclass such as
     * a list show parameter).
     */
    void showForm(FormShowParameter parameter);
}
