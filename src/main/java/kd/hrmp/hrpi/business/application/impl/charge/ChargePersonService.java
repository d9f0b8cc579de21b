/*
 * Strategy contract: process a batch of charge-person parameter rows, returning affected record
 * ids.
 */
package kd.hrmp.hrpi.business.application.impl.charge;

import java.util.List;
import java.util.Map;

import kd.hrmp.hrpi.common.HRPIChargePersonConstants;

public interface ChargePersonService extends HRPIChargePersonConstants {

    List<Long> setChargePerson(List<Map<String, Object>> chargePersonParam);
}
