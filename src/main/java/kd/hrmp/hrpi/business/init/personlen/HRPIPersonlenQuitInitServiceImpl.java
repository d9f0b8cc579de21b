/*
 * Quit variant: saved records get businessstatus "2", and isQuit returns true for the shared
 * initialization.
 */
package kd.hrmp.hrpi.business.init.personlen;

import kd.bos.dataentity.entity.DynamicObject;

public class HRPIPersonlenQuitInitServiceImpl extends HRPIPersonlenCommonInitServiceImpl {
	@Override
	public void cusDynamicObject(DynamicObject item) {
		item.set("businessstatus", "2");
	}

	@Override
	public boolean isQuit() {
		return true;
	}
}
