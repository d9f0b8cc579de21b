/*
 * Collects the person-domain services as interface constants, so code can call, for example,
 * HRPIServiceFactory.depempService.getDepemp(id) without any wiring of its own. Every field is
 * implicitly public static final and is assigned once, in declaration order, when the interface is
 * first initialized by a read of any field; after that, all callers share those references. If any
 * getInstance call throws during that step, the JVM marks the interface as failed, and every later
 * access to any field raises an error. Beyond the set in HRPIFakeServiceFactory, it adds user
 * sync, charge, blacklist log, re-entry, ermanfile and attachment revision services.
 */
package kd.hrmp.hrpi.business.domian.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrpi.business.domian.service.attachrevision.IAttachRevisionService;
import kd.hrmp.hrpi.business.domian.service.attachrevision.impl.AttachRevisionServiceImpl;
import kd.hrmp.hrpi.business.domian.service.generic.IPersonGenericService;
import kd.hrmp.hrpi.business.domian.service.impl.ApplyServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.BlackListLogServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.ChargeServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.CmpempServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.DepempServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.EmployeeServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.ErmanfileServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.HRPIOperationServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.HRPositionServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.InitCommonServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.PerBankCardServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.PersonRoleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.PersonServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.QueryByOrgServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.SynChargeToUserService;
import kd.hrmp.hrpi.business.domian.service.impl.SyncPersonToUserServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.WorkFlowServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.PersonGenericServiceImpl;
import kd.hrmp.hrpi.business.domian.service.initcenterparamconfig.IInitCenterParamConfigService;
import kd.hrmp.hrpi.business.domian.service.initcenterparamconfig.impl.InitCenterParamConfigServiceImpl;
import kd.hrmp.hrpi.business.domian.service.reentry.IReEntryService;
import kd.hrmp.hrpi.business.domian.service.reentry.impl.ReEntryServiceImpl;

public interface HRPIServiceFactory {

    IPersonService<DynamicObject> personService = PersonServiceImpl.getInstance();

    IDepempService<DynamicObject> depempService = DepempServiceImpl.getInstance();

    ICmpempService<DynamicObject> cmpempService = CmpempServiceImpl.getInstance();

    /**
     * Obtained through getInstance(), while HRPIFakeServiceFactory.employeeService builds its own
     * object with new.
     */
    IEmployeeService<DynamicObject> employeeService = EmployeeServiceImpl.getInstance();

    /**
     * HRPIFakeServiceFactory has no field for this service, so code that needs person-to-user sync
     * has to go through this factory.
     */
    ISyncPersonToUserService syncService = SyncPersonToUserServiceImpl.getInstance();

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

    IChargeService chargeService = ChargeServiceImpl.getInstance();

    /**
     * Blacklist log writes go through saveBlackListLog, which takes and returns a plain map.
     */
    IBlackListLogService blackListLogService = BlackListLogServiceImpl.getInstance();

    IReEntryService reEntryService = ReEntryServiceImpl.getInstance();

    /**
     * Maps a depemp id to an ermanfile id through getErmanfileId.
     */
    IHRPIErmanfileService hrpiErmanfileService = ErmanfileServiceImpl.getInstance();
    IAttachRevisionService attachRevisionService = AttachRevisionServiceImpl.getInstance();
}
