/*
 * Declares syncing of person records to system users and lookup of person ids by field values;
 * instances come from ServiceFactory.
 */
package kd.hrmp.hrpi.business.domian.service.openapi;

import java.util.List;

import kd.hrmp.hrpi.business.application.ServiceFactory;

public interface ISyncSysUserService {

    static ISyncSysUserService getInstance() {
        return ServiceFactory.getService(ISyncSysUserService.class);
    }

    void syncSysUser(List<Long> personIds);

    List<Long> getPersonIdsByOts(List<Object> numbers,String number, String tableEntity);
}
