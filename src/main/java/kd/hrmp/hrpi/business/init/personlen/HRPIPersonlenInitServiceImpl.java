/*
 * In-service variant: saved records get businessstatus "1", and isQuit returns false.
 */
package kd.hrmp.hrpi.business.init.personlen;

import kd.bos.dataentity.entity.DynamicObject;

public class HRPIPersonlenInitServiceImpl extends HRPIPersonlenCommonInitServiceImpl {
	@Override
	public void cusDynamicObject(DynamicObject item) {
		item.set("businessstatus", "1");
	}

	@Override
	public boolean isQuit() {
		return false;
	}
}
