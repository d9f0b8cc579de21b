/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.form;

import java.math.*;
import java.util.*;

public interface IFormView {

    void showForm(FormShowParameter arg0);
}
