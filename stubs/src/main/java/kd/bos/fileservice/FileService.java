/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.fileservice;

import java.math.*;
import java.util.*;

public interface FileService {

    void delete(String arg0);

    boolean exists(String arg0);
}
