/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.metadata;

import java.math.*;
import java.util.*;

public interface IDataEntityProperty extends IMetadata {

    Object getAlias();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    Object getValue(kd.bos.dataentity.entity.DynamicObject arg0);

    boolean isDbIgnore();

    boolean isEnableNull();
}
