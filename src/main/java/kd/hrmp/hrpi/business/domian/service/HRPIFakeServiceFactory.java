/*
 * Holds one shared instance of each person-domain service as an interface constant, so callers
 * reach them as HRPIFakeServiceFactory.personService and so on without building objects
 * themselves. The fields are implicitly public static final, and all of them are assigned in the
 * order written the first time any one of them is read. An exception from any getInstance call at
 * that moment fails the initialization of the whole interface, not just that one field. It exposes
 * a smaller set of services than HRPIServiceFactory.
 */
package kd.hrmp.hrpi.business.domian.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.domian.service.impl.ApplyServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.CmpempServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.DepempServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.EmployeeServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.HRPositionServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.InitCommonServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.PerBankCardServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.PersonRoleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.PersonServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.QueryByOrgServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.SynChargeToUserService;
import kd.hrmp.hrpi.business.domian.service.impl.WorkFlowServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericServiceImpl;
import kd.hrmp.hrpi.business.domian.service.initcenterparamconfig.IInitCenterParamConfigService;
import kd.hrmp.hrpi.business.domian.service.initcenterparamconfig.impl.InitCenterParamConfigServiceImpl;

/**
 * 提供【仿冒服务】
 */
public interface HRPIFakeServiceFactory {

    IPersonService<DynamicObject> personService = PersonServiceImpl.getInstance();

    IDepempService<DynamicObject> depempService = DepempServiceImpl.getInstance();

    ICmpempService<DynamicObject> cmpempService = CmpempServiceImpl.getInstance();

    /**
     * Built with the constructor rather than getInstance(), so this field holds its own
     * EmployeeServiceImpl object, created when this interface is initialized.
     */
    IEmployeeService<DynamicObject> employeeService = new EmployeeServiceImpl();

    ISynChargeToUserService synChargeToUserService = SynChargeToUserService.getInstance();

    IHRPIOperationService operationService = HRPIOperationServiceImpl.getInstance();

    IQueryByOrgService orgQueryService = QueryByOrgServiceImpl.getInstance();

    IPersonRoleService roleService = PersonRoleServiceImpl.getInstance();

    IPerBankCardService perBankCardService = PerBankCardServiceImpl.getInstance();

    IWorkFlowService workFlowService = WorkFlowServiceImpl.getInstance();

    IPersonGenericService personGenericService = PersonGenericServiceImpl.getInstance();

    IApplyService applyService = ApplyServiceImpl.getInstance();

    IHRPositionService positionService = HRPositionServiceImpl.getInstance();

    IInitCommonService initService = InitCommonServiceImpl.getInstance();

    IInitCenterParamConfigService initCenterParam = InitCenterParamConfigServiceImpl.getInstance();

}
