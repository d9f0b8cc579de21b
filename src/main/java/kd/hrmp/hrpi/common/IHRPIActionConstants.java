/* SKELETON */
package kd.hrmp.hrpi.common;

import java.math.*;
import java.util.*;

public interface IHRPIActionConstants {

    String ADD_UPDATE = null;

    String DELETE = null;
}
