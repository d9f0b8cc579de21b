/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.metadata;

import java.math.*;
import java.util.*;

public interface IMetadata {

    String getName();
}
