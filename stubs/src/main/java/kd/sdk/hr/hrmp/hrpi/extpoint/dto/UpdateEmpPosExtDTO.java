/*
 * Stand-in for the platform: SKELETON
 */
package kd.sdk.hr.hrmp.hrpi.extpoint.dto;

import java.math.*;
import java.util.*;

public class UpdateEmpPosExtDTO {

    public UpdateEmpPosExtDTO(List<kd.bos.dataentity.entity.DynamicObject> arg0) {
    }
}
