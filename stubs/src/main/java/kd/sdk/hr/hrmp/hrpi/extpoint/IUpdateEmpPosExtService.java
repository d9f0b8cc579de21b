/*
 * Stand-in for the platform: SKELETON
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import java.math.*;
import java.util.*;

public interface IUpdateEmpPosExtService {

    void updateEmpPosFilter(kd.sdk.hr.hrmp.hrpi.extpoint.dto.UpdateEmpPosExtDTO arg0);
}
