/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.metadata.dao;

import java.math.*;
import java.util.*;

public class MetaCategory {

    public static final MetaCategory Entity = null;
}
