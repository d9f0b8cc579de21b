/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.property;

import java.math.*;
import java.util.*;

public class ComboProp {

    public String getItemByName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isExistItem(String arg0) {
        throw new UnsupportedOperationException();
    }
}
