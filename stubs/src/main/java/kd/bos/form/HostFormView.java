/*
 * Stand-in for the platform: the view of the host form that calls the module, recording what it
 * is asked to show.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * There is no client here to open a form in, so the view keeps each request it gets, in order, and
 * logs it; whoever handed the view in reads the requests back.
 */
public class HostFormView implements IFormView {

    private static final Log LOGGER = LogFactory.getLog(HostFormView.class);

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    @Override
    public void showForm(FormShowParameter parameter) {
        LOGGER.info("The host view shows {}", parameter);
        shownForms.add(parameter);
    }

    /**
     * The requests to show a form that this view got, oldest first.
     */
    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }
}
