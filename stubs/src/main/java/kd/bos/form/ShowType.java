/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.form;

import java.math.*;
import java.util.*;

public class ShowType {

    public static final ShowType MainNewTabPage = null;
}
