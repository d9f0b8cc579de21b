/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.service.ext;

import java.math.*;
import java.util.*;

public interface ISyncUserService {

    void updateSyncUserParam(kd.hr.hbp.common.ext.SyncParamModel arg0);
}
