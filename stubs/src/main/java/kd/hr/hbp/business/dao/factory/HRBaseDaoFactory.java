/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.dao.factory;

import java.math.*;
import java.util.*;

public class HRBaseDaoFactory {

    public static kd.hr.hbp.business.dao.HRBaseDao getInstance(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
