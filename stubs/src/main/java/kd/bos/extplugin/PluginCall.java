/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.extplugin;

import java.math.*;
import java.util.*;

public interface PluginCall<T,U> {

    U call(T arg0);
}
