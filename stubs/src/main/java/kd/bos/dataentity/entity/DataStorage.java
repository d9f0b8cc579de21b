/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.entity;

import java.math.*;
import java.util.*;

public interface DataStorage {

    Object getLocalValue(kd.bos.dataentity.metadata.IDataEntityProperty arg0);
}
