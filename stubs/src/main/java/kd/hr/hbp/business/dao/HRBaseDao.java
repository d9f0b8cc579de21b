/*
 * Stand-in for the platform: SKELETON
 */
package kd.hr.hbp.business.dao;

import java.math.*;
import java.util.*;

public interface HRBaseDao {

    kd.bos.dataentity.entity.DynamicObject[] query(String arg0, kd.bos.orm.query.QFilter[] arg1);

    void save(kd.bos.dataentity.entity.DynamicObject[] arg0);

    void update(kd.bos.dataentity.entity.DynamicObject[] arg0);
}
