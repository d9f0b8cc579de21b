/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.privacy.service;

import java.math.*;
import java.util.*;

public class PrivacyCenterService {

    public Map<String, List<Map<String, Object>>> getDesensitizeValues(String arg0, String arg1, kd.bos.dataentity.entity.DynamicObject[] arg2) {
        throw new UnsupportedOperationException();
    }

    public Map<String, List<Map<String, Object>>> getDesensitizeValuesNoPlain(kd.bos.dataentity.entity.DynamicObject[] arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isDesensitizeField(kd.bos.dataentity.metadata.IDataEntityProperty arg0, String arg1, String arg2, kd.bos.dataentity.entity.DynamicObject arg3) {
        throw new UnsupportedOperationException();
    }
}
