/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.init;

import java.math.*;
import java.util.*;

public class CommonInitConsumer {


}
