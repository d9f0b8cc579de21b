/*
 * Assembles the parameter map for a batch history save made by the initialize caller, carrying the
 * success policy and a newly generated hrpi_event id.
 */
package kd.hrmp.hrpi.business.domian.builder;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;

public class GenericParamBuilder {

    public static Map<String, Object> buildDatasByCollection(boolean isMustAllSuccess, DynamicObjectCollection... collections) {
        Map<String, Object> paramMap = new HashMap<>();
        List<Map<String, Object>> datas = Lists.newArrayListWithExpectedSize(collections.length);
        for (int i = 0; i < collections.length; i++) {
            // Null or empty collections are skipped, so data can hold fewer entries than there are
            // arguments, each entry wrapping one collection under hisDyns.
            if (!CollectionUtils.isEmpty(collections[i])) {
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(1);
                item.put("hisDyns", collections[i]);
                datas.add(item);
            }
        }
        paramMap.put("data", datas);
        paramMap.put("caller", "initialize");
        paramMap.put("mustAllSuccess", isMustAllSuccess);
        // Each call draws a new id from the ORM generator for hrpi_event.
        Long eventId = ORM.create().genLongId("hrpi_event");
        paramMap.put("eventId", eventId);
        return paramMap;
    }

}
