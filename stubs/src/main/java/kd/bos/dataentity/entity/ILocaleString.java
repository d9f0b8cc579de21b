/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.entity;

import java.math.*;
import java.util.*;

public interface ILocaleString {

    Object get(String arg0);

    String getLocaleValue();

    Object getOrDefault(String arg0, String arg1);

    Set<String> keySet();
}
