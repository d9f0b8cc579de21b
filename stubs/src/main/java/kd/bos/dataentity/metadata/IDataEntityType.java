/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.dataentity.metadata;

import java.math.*;
import java.util.*;

public interface IDataEntityType extends IMetadata {

    kd.bos.dataentity.entity.DynamicObject createInstance();

    String getExtendName();

    IDataEntityType getParent();

    kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties();
}
