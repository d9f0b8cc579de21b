/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.entity;

import java.math.*;
import java.util.*;

public class BillEntityType extends MainEntityType {

    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getBillNo() {
        throw new UnsupportedOperationException();
    }
}
