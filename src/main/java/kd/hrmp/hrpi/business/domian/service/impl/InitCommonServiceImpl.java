/*
 * Keeps one shared instance of the service, built lazily with double-checked locking on a volatile
 * field. It offers two checks: a count of records in the current batch for an execution task,
 * obtained from another application's service, and a licence check of such a count against the
 * certificate limits for a fixed application id and entity.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hrmp.hrpi.business.domian.service.IInitCommonService;

public class InitCommonServiceImpl implements IInitCommonService {
    private static final Log LOG = LogFactory.getLog(InitCommonServiceImpl.class);

    private static volatile IInitCommonService INITCOMMONSERVICE;

    private final static String APPID = "1WXBPN7+OHJZ";
    private final static String ENTITYNAME = "hspm_erfilequery";

    public static IInitCommonService getInstance() {
        try {
            if (null == INITCOMMONSERVICE) {
                synchronized (InitCommonServiceImpl.class) {
                    if (null == INITCOMMONSERVICE) {
                        try {
                            // If construction throws, the error is only logged and the field stays
                            // null, so callers of getInstance may receive null.
                            INITCOMMONSERVICE = new InitCommonServiceImpl();
                            LOG.info("HRPIServiceFactory-dependency-check,new-InitCommonServiceImpl()-success");
                        } catch (Throwable t) {
                            LOG.error("HRPIServiceFactory-dependency-check,new-InitCommonServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error("HRPIServiceFactory-dependency-check,InitCommonServiceImpl-getInstance()-fail", t);
        }
        return INITCOMMONSERVICE;
    }

    @Override
    public Long countByExecTaskId(Long id){
        // Delegates to IInitMidTableService in the hric application through the dispatch helper
        // and casts its return value to Long.
        final Long count = (Long) DispatchServiceHelper.invokeBizService("hrmp", "hric",
                "IInitMidTableService", "getCurrentBatchTotalCount", new Object[]{id});

        return count;
    }

    @Override
    public boolean hasEnoughLicense(Long count){
        // intValue truncates counts beyond the int range before they are verified.
        Map<String, String> verifyCertMap = HRCertCommonHelper.verifyCertCount(APPID, ENTITYNAME, count.intValue());
        String infoType = verifyCertMap.get("infoType");
        // Only the FORBIDDEN prompt type denies the licence; any other type, including a missing
        // "infoType" entry (null), counts as enough.
        return !HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoType);
    }
}
