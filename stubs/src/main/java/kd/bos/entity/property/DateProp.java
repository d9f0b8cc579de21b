/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity.property;

import java.math.*;
import java.util.*;

public class DateProp {


}
