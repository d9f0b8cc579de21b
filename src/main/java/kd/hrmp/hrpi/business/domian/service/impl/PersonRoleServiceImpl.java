/* SKELETON */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.math.*;
import java.util.*;

public class PersonRoleServiceImpl {

    public static kd.hrmp.hrpi.business.domian.service.IPersonRoleService getInstance() {
        throw new UnsupportedOperationException();
    }
}
