/*
 * Stand-in for the platform: the licence check; this stand-in of the licence server refuses every request.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Licence checks. No licence server can be reached here, so no licence is held: every check is
 * refused with the {@link HRCertPromptInfoTypeEnum#FORBIDDEN} info type, whatever the count.
 */
public class HRCertCommonHelper {

    private static final Log LOG = LogFactory.getLog(HRCertCommonHelper.class);

    private HRCertCommonHelper() {
    }

    /**
     * Checks whether the licence of the application allows the given number of further records of
     * the entity. The result holds "infoType" (the name of an {@link HRCertPromptInfoTypeEnum}
     * constant) and "message"; here it is always FORBIDDEN.
     *
     * @param appId      id of the application whose licence is checked
     * @param entityName entity the licence counts
     * @param count      number of records asked for
     */
    public static Map<String, String> verifyCertCount(String appId, String entityName, int count) {
        String message = String.format(
                "没有可用的许可：无法为应用 %s 的 %s 校验 %d 条数据的许可数量，操作被禁止。", appId, entityName, count);
        LOG.warn("HRCertCommonHelper.verifyCertCount refused: app {}, entity {}, count {}", appId, entityName, count);
        Map<String, String> result = new HashMap<>(4);
        result.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        result.put("message", message);
        return result;
    }
}
