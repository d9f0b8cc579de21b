/* SKELETON */
package kd.hrmp.hrpi.common.generic.entity;

import java.math.*;
import java.util.*;

public interface IPersonGenericEntity {

    List<String> getEntityNumberList();

    long getTotalDataSize();

    boolean isMustAllSuccess();
}
