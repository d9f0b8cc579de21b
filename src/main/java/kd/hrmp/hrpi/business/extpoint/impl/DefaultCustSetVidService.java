package kd.hrmp.hrpi.business.extpoint.impl;

import kd.sdk.hr.hrmp.hrpi.extpoint.ICustomUpdEmpposVid;

/**
 * @desc: 设置业务主键版本
 */
public class DefaultCustSetVidService implements ICustomUpdEmpposVid {

}
