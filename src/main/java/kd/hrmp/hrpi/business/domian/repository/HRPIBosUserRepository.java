/*
 * Static query and save helpers over three entities: platform users (bos_user), person-to-user
 * relations (hrpi_personuserrel) and sync logs (hrpi_synclog). Most lookups add status conditions
 * on enable or isforbidden that depend on the caller's status or sync type. Callers can also get
 * the raw helpers through the getters.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hrpi.business.infrastructure.utils.QFilterUtil;

public class HRPIBosUserRepository {
    
    private static final Log logger = LogFactory.getLog(HRPIBosUserRepository.class);
    
    protected static final HRBaseServiceHelper bosUserServiceHelper = new HRBaseServiceHelper("bos_user");
    protected static final HRBaseServiceHelper personUserRelServiceHelper = new HRBaseServiceHelper("hrpi_personuserrel");
    protected static final HRBaseServiceHelper syncLogServiceHelper = new HRBaseServiceHelper("hrpi_synclog");
    
    public static HRBaseServiceHelper getSyncLogHelper() { return syncLogServiceHelper; }
    public static HRBaseServiceHelper getPersonUserRelHelper() { return personUserRelServiceHelper; }
    public static HRBaseServiceHelper getBosUserHelper() { return bosUserServiceHelper; }
    
    /**
     * Writes to the person-user relation entity, not to bos_user, and returns whatever the
     * helper's save returns.
     */
    public static Object[] saveUser(DynamicObjectCollection dys){
    	return personUserRelServiceHelper.save(dys);
    }

    /**
     * Matches users by number that are not forbidden ("0") and enabled ("1"). A non-null qFilter
     * is both ANDed into qf and passed as its own array element.
     */
    public static DynamicObject[] getBosUser(String selectProperties,List<String> numbers, QFilter qFilter) {
        QFilter qf = new QFilter("number", "in", numbers);
        QFilter statusQf = new QFilter("isforbidden", "=", "0");
        QFilter statusFilter = new QFilter("enable", "=", "1");
        if (qFilter!=null){
            qf.and(qFilter);
        }
        return bosUserServiceHelper.query(selectProperties, new QFilter[]{qf, qFilter, statusQf ,statusFilter});
    }

    public static DynamicObject[] getBosUserById(String selectProperties,List<Long> pkId){
        QFilter qf = new QFilter("id", "in", pkId);
        QFilter statusQf = new QFilter("enable", "=", "1");
        return bosUserServiceHelper.query(selectProperties, new QFilter[]{qf, statusQf});
    }
    
    public static DynamicObject[] getBosUserAllInfoById(List<Long> pkId){
        QFilter qf = new QFilter("id", "in", pkId);
        return bosUserServiceHelper.loadDynamicObjectArray(new QFilter[]{qf});
    }
    
    //通过用户数据查询用户
    public static DynamicObject[] getBosUserAllInfoByCustomerFilter(QFilter customerQFilter){
    	return bosUserServiceHelper.loadDynamicObjectArray(new QFilter[]{customerQFilter});
    }

    /**
     * type names the relation field to match, either "person" or "user". For the four listed
     * status types, relations are loaded whatever their enable value; for any other status type,
     * only enabled ones are loaded.
     */
    public static DynamicObject[] getPersonUserRel(String type,List<Long> personIds,String statusType) {
        QFilter qf=null;
        if("person".equals(type)){
            qf = new QFilter(type, "in", personIds);
        }else if("user".equals(type)){
            qf = new QFilter(type, "in", personIds);
        }
        //获取所有人员关系信息
        if("disableupdate".equals(statusType) || "userupdate".equals(statusType)|| "userdisable".equals(statusType) || "personuserreldisable".equals(statusType)){
        	return personUserRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qf});
        }else {
        	QFilter statusFilter = new QFilter("enable", "=", "1");
        	return personUserRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qf,statusFilter});
        }
    }

    /**
     * The three listed sync types look for disabled relations (enable "0"); every other sync type
     * looks for enabled ones.
     */
    public static DynamicObject[] getPersonUserRelBySynType(String type,List<Long> personIds,String synType) {
        QFilter qf = null;
        if("person".equals(type)){
            qf = new QFilter(type, "in", personIds);
        }else if("user".equals(type)){
            qf = new QFilter(type, "in", personIds);
        }
        QFilter statusFilter = null;
        if("back_quit".equals(synType) ||"enble_bos_user".equals(synType)||
                "disble_bos_user".equals(synType)) {
            statusFilter = new QFilter("enable", "=", "0");
        }else{
            statusFilter = new QFilter("enable", "=", "1");
        }
        return personUserRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qf,statusFilter});
    }

     /**
      * Only the "back_join" sync type limits the result to enabled users.
      */
     public static DynamicObject[] getBosUserByIdAndSyn(String selectProperties,List<Long> pkId,String synType){
        QFilter qf = new QFilter("id", "in", pkId);
         if ("back_join".equals(synType)) {
             qf.and(new QFilter("enable", "=", "1"));
         }
        return bosUserServiceHelper.query(selectProperties, new QFilter[]{qf});
    }

    /**
     * Returns raw rows with the listed columns for relations of the given users, filtered further
     * by the enable condition from QFilterUtil.
     */
    public static DynamicObject[] getPersonIdsByUserId(List<Long> userId) {
        QFilter qf = new QFilter("user", "in", userId);
        QFilter enableQF = QFilterUtil.getEnable();
        return personUserRelServiceHelper.queryOriginalArray("personindexid,mid,user,employee,person,cmpemp,createtime", new QFilter[]{qf, enableQF});
    }

    public static DynamicObject[] getRelByPersonIds(List<Long> personIds) {
        QFilter qf = new QFilter("person", "in", personIds);
        QFilter statusFilter = new QFilter("enable", "=", "1");
        return personUserRelServiceHelper.queryOriginalArray("personindexid,mid,user,employee,person,cmpemp", new QFilter[]{qf,statusFilter});
    }

	//根据过滤条件获取人员用户关系信息
	public static DynamicObject[] getUserIdByPersonInfo(QFilter qFilter) {
		return personUserRelServiceHelper.queryOriginalArray("id,personindexid,mid,user,employee,person,cmpemp", new QFilter[]{qFilter});
	}
	
	public static DynamicObject[] getUserRelateByPersonInfo(QFilter qFilter) {
		return personUserRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
	}

    public static void saveSyncLog(DynamicObjectCollection dynamicObjects){
        syncLogServiceHelper.save(dynamicObjects);
    }

    /**
     * Pages by key through pending sync logs (status "0") with trytime at most 2, so trytime 0, 1
     * or 2 is returned and 3 is not. It returns up to batchCount rows with id above the given id,
     * ordered by id.
     */
    public static DynamicObject[] getSyncLog(long id,int batchCount){
        QFilter qFilter = new QFilter("id", ">", id);
        QFilter qf = new QFilter("trytime", "<=", 2);
        QFilter statusFilter = new QFilter("status", "=", "0");
        return syncLogServiceHelper.query("id,creatorid,createtime,number,trytime,status,param,rtparam,modifierid,modifytime,name,synctype", new QFilter[]{qf,statusFilter,qFilter},"id",batchCount);
    }

    public static DynamicObject[] getSyncLogByFilter(List<String> nameList,List<String> numberList){
        QFilter numberFilter = new QFilter("number", "in", numberList);
        QFilter nameFilter = new QFilter("name", "in", nameList);
        // The window starts four days before the current time, and both lists must match.
        Date date=HRDateTimeUtils.addDay(new Date(),-4L);
        QFilter qFilter = new QFilter("createtime", ">=", date);
        return syncLogServiceHelper.loadDynamicObjectArray(new QFilter[]{numberFilter,nameFilter,qFilter});
    }

    public static DynamicObject[] getSyncLogByIds(List<Long> pkIds){
        QFilter qf = new QFilter("id", "in", pkIds);
        return syncLogServiceHelper.loadDynamicObjectArray(new QFilter[]{qf});
    }

    public static DynamicObject[] getBosUserInfo(QFilter[] filters){
        return bosUserServiceHelper.query("number,idcard,phone,email,name,isforbidden",filters);
    }

    public static DynamicObject[] getBosUserInfoOrig(QFilter[] filters){
        return bosUserServiceHelper.queryOriginalArray("number,id",filters);
    }

    //通过一部分人员信息，如编号，身份证号，手机号等信息，进行用户查询
    public static DynamicObject[] getBosUserByTerm(String selectProperties,List<String> numbers, List<String > nameList, String filterField, String otherFilterField) {
        QFilter qf = new QFilter(filterField, "in", numbers);
        QFilter nameFilter = new QFilter(otherFilterField,"in",nameList);
        QFilter statusQf = new QFilter("enable", "=", "1");
        return bosUserServiceHelper.query(selectProperties, new QFilter[]{qf, nameFilter, statusQf});
    }
}
