/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.metadata.clr;

import java.math.*;
import java.util.*;

public class DataEntityPropertyCollection extends ArrayList<kd.bos.dataentity.metadata.IDataEntityProperty> {

    public boolean containsKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty get(String arg0) {
        throw new UnsupportedOperationException();
    }
}
