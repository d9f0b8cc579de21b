/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.metadata.entity.commonfield;

import java.math.*;
import java.util.*;

public class Field extends kd.bos.metadata.entity.EntityItem {


}
