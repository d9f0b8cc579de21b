/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.inte.api;

import java.math.*;
import java.util.*;

public interface IInteService {

    List<EnabledLang> getEnabledLang();
}
