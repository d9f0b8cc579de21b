/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.*;
import java.util.*;

public class DynamicProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {



    public boolean isEnableNull() {
        throw new UnsupportedOperationException();
    }

    public boolean isDbIgnore() {
        throw new UnsupportedOperationException();
    }

    public Object getValue(kd.bos.dataentity.entity.DynamicObject arg0) {
        throw new UnsupportedOperationException();
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        throw new UnsupportedOperationException();
    }

    public Object getAlias() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }
}
