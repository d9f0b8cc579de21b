/*
 * Creates failed service results and merges extra error rows into an existing result, flattening
 * its errInfos into a single list.
 */
package kd.hrmp.hrpi.business.domian.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;

public class ServiceResultBuilder {

    public static Map<String, Object> fail(String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("message", msg);
        result.put("success", Boolean.FALSE);
        result.put("errInfos", new ArrayList<>());

        return result;
    }

    public static void wrapResult(Map<String, Object> genericResult,List<Map<String,Object>> errorMsg){
        Object errInfos = genericResult.get("errInfos");
        List<Map<String,Object>> errorDatas;
        if(errInfos != null){
            // When errInfos is present, it must be a list whose first element is a map holding
            // errorDatas. For example, errInfos [{errorDatas: [a]}] with errorMsg [b] becomes
            // errInfos [a, b], with success false and message fail.
            errorDatas = (List<Map<String, Object>>) ((Map<String,Object>)(((List)errInfos).get(0))).get("errorDatas");
        } else {
             errorDatas = new ArrayList<>();
        }

        if(!CollectionUtils.isEmpty(errorMsg)){
            genericResult.put("success",Boolean.FALSE);
            genericResult.put("message","fail");
            errorDatas.addAll(errorMsg);
        }
        genericResult.put("errInfos",errorDatas);
    }
}
