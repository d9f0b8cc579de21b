/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.mq;

import java.math.*;
import java.util.*;

public interface MessageAcker {


}
