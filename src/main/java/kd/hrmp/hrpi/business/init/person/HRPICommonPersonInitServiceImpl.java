/*
 * Runs the shared validate, save and rollback flow for initializing person master data from
 * imported rows, and leaves per-scenario checks and field changes to abstract hooks.
 * businessValidate checks dates and phone numbers row by row and fills numberToMidKey with each
 * row's number and id. It then flags numbers already stored as persons and calls
 * customValidateAfter, which may read that map, so the per-row loop must come first. businessSave
 * walks the raw maps and the dynamic objects in parallel by index, builds a person plus its
 * non-staged, staged, contact and region records for each row that passes checkDateStatus, and
 * saves them in one batch call. changeStatus and rollbackAll extend the base class to the extra
 * person tables, and rollback first asks the subclass to confirm that dependent records are gone.
 */
package kd.hrmp.hrpi.business.init.person;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.i18n.api.model.TelephoneParseResult;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.repository.HRPIPersonRepository;
import kd.hrmp.hrpi.business.infrastructure.utils.DynamicTransformUtil;
import kd.hrmp.hrpi.business.init.HRPICommonInitService;
import kd.hrmp.hrpi.business.init.common.CommonServiceUtil;
import kd.hrmp.hrpi.common.util.InitValidateUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 人员初始化公共服务实现类
 */
public abstract class HRPICommonPersonInitServiceImpl extends HRPICommonInitService {
    private static final Log LOG = LogFactory.getLog(HRPICommonPersonInitServiceImpl.class);
    private final String[] regionProps = new String[]{"politicalstatus", "party", "religion", "regresidencenature", "joinpartydate", "nativeplace", "birthplace"};
    /**
     *  工号to中间表主键id的映射关系数据
     */
    protected Map<String, Long> numberToMidKey = null;


    /**
     * 业务校验
     */
    @Override
    public void businessValidate(Map<String, Object> map, Map<String, Object> dysMap) {
        // Both maps carry the rows under "data"; dysMap also carries "idmapping", which this
        // method only hands on to wrapSuccessPkIds at the end.
        List<Map<String, Object>> data =(List<Map<String, Object>>) map.get("data");
        Map<Long, HashSet<Long>> idMap = (Map<Long, HashSet<Long>>) dysMap.get("idmapping");
        // 1、出生日期应早于当前日期。身故日期必须早于系统当前日期，且必须晚于出生日期。结婚登记日期必须晚于出生日期。手机号码、其他手机号码需有效。
        Set<String> numbers = Sets.newHashSetWithExpectedSize(data.size());
        // Rebuilt on every call, so it holds only the current batch; if two rows share a number,
        // the later row's id overwrites the earlier one, and only that later row can receive the
        // duplicate-number messages here and in subclasses.
        numberToMidKey = Maps.newHashMapWithExpectedSize(data.size());
        data.forEach(item -> {
            // midId is the import row's own id and is the key under which every error for that row
            // is recorded.
            Long midId = (Long) item.get("id");
            StringBuilder errorMsg = new StringBuilder();
            Date birthday = (Date) item.get("birthday");
            // Set to false when the birthday is today or later; the death and marriage checks
            // below are then skipped, so a row with a bad birthday reports only that one date
            // error.
            Boolean birthDayFlag = Boolean.TRUE;
            // The current day comes from InitValidateUtil.getCurrentDay, and because the test uses
            // !before, a birthday equal to that day also fails.
            if(Objects.nonNull(birthday) && !birthday.before(InitValidateUtil.getCurrentDay())){
                CommonServiceUtil.addErrorMsg(errorMsg,ResManager.loadKDString("\u51fa\u751f\u65e5\u671f\u5e94\u65e9\u4e8e\u5f53\u524d\u65e5\u671f\u3002", "HRPICommonPersonInitServiceImpl_0", "hrmp-hrpi-business"));
                birthDayFlag = Boolean.FALSE;
            }
            Date deathDate = (Date) item.get("deathdate");
            // Rejects a death date on or after the current day, or on or before the birthday when
            // one is given. Example: a birthday and a death date both on 1990-01-01 fail, because
            // !after is true for equal dates; with no birthday only the current-day bound applies.
            if(deathDate != null && birthDayFlag && (!deathDate.before(InitValidateUtil.getCurrentDay()) || (birthday != null && !deathDate.after(birthday)))){
                CommonServiceUtil.addErrorMsg(errorMsg,ResManager.loadKDString("\u8eab\u6545\u65e5\u671f\u5fc5\u987b\u65e9\u4e8e\u7cfb\u7edf\u5f53\u524d\u65e5\u671f\uff0c\u4e14\u5fc5\u987b\u665a\u4e8e\u51fa\u751f\u65e5\u671f\u3002", "HRPICommonPersonInitServiceImpl_1", "hrmp-hrpi-business"));
            }
            Date marryDate = (Date) item.get("marriageregistdate");
            // Marriage registration must fall strictly after the birthday; when there is no
            // birthday, this date is not checked at all.
            if(marryDate != null && birthDayFlag && birthday != null && !marryDate.after(birthday)){
                CommonServiceUtil.addErrorMsg(errorMsg,ResManager.loadKDString("\u7ed3\u5a5a\u767b\u8bb0\u65e5\u671f\u5fc5\u987b\u665a\u4e8e\u51fa\u751f\u65e5\u671f\u3002", "HRPICommonPersonInitServiceImpl_4", "hrmp-hrpi-business"));
            }
            String phoneNumber = (String) item.get("phone");
            if(StringUtils.isNotBlank(phoneNumber)){
                // Blank or missing numbers are skipped, so the phone is optional; each failure is
                // prefixed with its own label so that faults in the two phone fields can be told
                // apart within one message.
                validatePhone(phoneNumber, ResManager.loadKDString("\u624b\u673a\u53f7\u7801\uff1a","HRPIOnboardPersonInitServiceImpl_1","hrmp-hrpi-business"),errorMsg);
            }
            String otherPhoneNumber = (String) item.get("otherphone");
            if(StringUtils.isNotBlank(otherPhoneNumber)){
                validatePhone(otherPhoneNumber,ResManager.loadKDString("\u5176\u4ed6\u624b\u673a\u53f7\u7801\uff1a","HRPIOnboardPersonInitServiceImpl_4","hrmp-hrpi-business"),errorMsg);
            }
            // 个性化校验
            customValidate(item, errorMsg);
            // The built-in checks and customValidate write into one builder, so each row gets at
            // most one combined message from this loop.
            if(StringUtils.isNotBlank(errorMsg.toString())){
                // 保存错误信息
                getInitOutParam().addErrorMsg(midId, errorMsg.toString());
            }
            // Numbers are collected for every row, including rows that already failed, so a row
            // can carry both date errors and duplicate errors.
            String number = (String) item.get("number");
            numbers.add(number);
            numberToMidKey.put(number, midId);
        });

        // 2、(业务要求的)校验不能重复的数据
        // 工号在基础信息表已唯一存在，则标记错误信息
        DynamicObject[] collection = HRPIPersonRepository.getPersonsByNumber("number", numbers, null);
        // Each stored person whose number appears in this import marks the matching row, found
        // through numberToMidKey; a row whose number is new gets nothing here.
        if(collection != null && collection.length > 0){
            String errorMsg = ResManager.loadKDString("\u5de5\u53f7\u5df2\u5b58\u5728\uff0c\u8bf7\u5224\u65ad\u662f\u5426\u4e3a\u5de5\u53f7\u590d\u7528\u7684\u518d\u5165\u804c\u5458\u5de5\u3002", "HRPICommonPersonInitServiceImpl_3", "hrmp-hrpi-business")+ "\n";
            for (int k = 0; k < collection.length; k++) {
                DynamicObject item = collection[k];
                String number = item.getString("number");
                Long midKey = numberToMidKey.get(number);
                // 保存错误信息
                InitOutParam param = getInitOutParam();
                InitValidateUtil.addMsg(param, midKey, errorMsg);
            }
        }
        // 3、后续个性化校验（校验不能重复数据）
        customValidateAfter(map);

        // 4、保存导入数据id到初始化输出参数
        List<DynamicObject> dysData = (List<DynamicObject>) dysMap.get("data");
        // Runs after every check has had the chance to record errors, including the checks in
        // customValidateAfter.
        CommonServiceUtil.wrapSuccessPkIds(idMap, dysData, getInitOutParam());
    }

    /**
     * Parses the number first, then verifies its format against the countries the parser returned;
     * each of the three failure paths appends tipInfo and a reason and stops, so at most one
     * message is added per number.
     */
    private void validatePhone(String phoneDy, String tipInfo, StringBuilder errorMsg) {
        // 解析电话号码并获取对应的国家语言
        TelephoneParseResult telephoneParseResult = I18nServiceHelper.parseTelephone(phoneDy);
        if (!telephoneParseResult.isSuccess()) {
            CommonServiceUtil.addErrorMsg(errorMsg,tipInfo.concat(telephoneParseResult.getErrorMsg()));
            return;
        }
        List<String> countryList = telephoneParseResult.getCountryList();
        // The verification uses the telephone value returned by the parser, not the raw input
        // string.
        Map<String, String> result = I18nServiceHelper.verifyTelephoneNumberFormat(telephoneParseResult.getTelephone(), countryList.toArray(new String[0]));
        // An empty verification result is treated as a format error rather than as a pass.
        if (HRObjectUtils.isEmpty(result)) {
            CommonServiceUtil.addErrorMsg(errorMsg,tipInfo.concat(ResManager.loadKDString("\u683c\u5f0f\u6709\u8bef", "HRPIOnboardPersonInitServiceImpl_5","hrmp-hrpi-business")));
            return;
        }
        // Success is reported as the string "true" under "code"; any other value, including a
        // missing code, appends the service's own message.
        if (!HRStringUtils.equals(Boolean.TRUE.toString(), result.get("code"))) {
            CommonServiceUtil.addErrorMsg(errorMsg,tipInfo.concat(result.get("message")));
        }

    }

    /**
     * 业务校验-- 各自个性化校验
     * @param item 当前校验数据
     * @param msg 错误信息
     */
    public abstract void customValidate(Map<String, Object> item, StringBuilder msg);

    /**
     * 业务校验-- 唯一性校验之后的个性化校验
     * @param dysMap 提供各自业务实现类所需要的数据，共通逻辑无需关注
     */
    public abstract void customValidateAfter(Map<String, Object> dysMap);


    /**
     * 业务保存
     * @param data map
     * @param dysmap dynamic
     * @return boolean
     */
    @Override
    public boolean businessSave(Map<String, Object> data, Map<String, Object> dysmap) {
        // maps and dys must have the same length and order, because row i of one is paired with
        // row i of the other in the loop below.
        List<Map<String, Object>> maps = (List<Map<String, Object>>) data.get("data");
        List<DynamicObject> dys = (List<DynamicObject>) dysmap.get("data");
        Map<Long, HashSet<Long>> idmapping = (Map<Long, HashSet<Long>>) dysmap.get("idmapping");
        // 校验失败的数据不可导入
        Map<Long, InitOutMessage> outMessageMap = getInitOutParam().getData();
        // 1、构造操作人员基本信息数据对象
        DynamicObjectType personType = EntityMetadataCache.getDataEntityType("hrpi_person");
        DynamicObjectCollection personCollection = new DynamicObjectCollection(personType, null);
        // 模型人非暂存个人信息
        DynamicObjectType perNonTsType = EntityMetadataCache.getDataEntityType("hrpi_pernontsprop");
        DynamicObjectCollection perNonTsCollection = new DynamicObjectCollection(perNonTsType, null);
        // Ids are reserved for every row up front and indexed by row position, so a row skipped by
        // validation leaves its reserved ids unused; the person record reuses the imported row's
        // own id instead.
        long[] perNonTsIds = ORM.create().genLongIds(perNonTsType, dys.size());
        // 模型人暂存信息
        DynamicObjectType perTsType = EntityMetadataCache.getDataEntityType("hrpi_pertsprop");
        DynamicObjectCollection perTsCollection = new DynamicObjectCollection(perTsType, null);
        long[] perTsIds = ORM.create().genLongIds(perTsType, dys.size());
        // 模型人联系方式信息
        DynamicObjectType contactType = EntityMetadataCache.getDataEntityType("hrpi_percontact");
        DynamicObjectCollection contactCollection = new DynamicObjectCollection(contactType, null);
        long[] contactIds = ORM.create().genLongIds(contactType, dys.size());
        // 模型人敏感信息
        DynamicObjectType regionType = EntityMetadataCache.getDataEntityType("hrpi_perregion");
        DynamicObjectCollection regionCollection = new DynamicObjectCollection(regionType, null);
        long[] regionIds = ORM.create().genLongIds(regionType, dys.size());


        // Only rows that pass checkDateStatus against the recorded messages and idmapping produce
        // records; the five records of a row are built together, and the child records point at
        // the person through the shared id.
        for(int i=0; i<dys.size(); i++){
            Map<String, Object> mapItem = maps.get(i);
            DynamicObject item = dys.get(i);
            // 校验数据
            if(InitValidateUtil.checkDateStatus(outMessageMap, idmapping, item)){
                // 构造模型人基本信息
                String number = (String) mapItem.get("number");
                DynamicObject personDy = buildPersonDy(personType, number, item);
                personCollection.add(personDy);
                // 构造模型人员非暂存个人信息
                DynamicObject perNonTs = buildPerNonTsDy(perNonTsType, perNonTsIds[i], item);
                perNonTsCollection.add(perNonTs);
                // 构造模型人员暂存个人信息
                DynamicObject perTs = buildPerTsDy(perTsType, perTsIds[i], item);
                perTsCollection.add(perTs);
                // 构造模型人员联系方式
                DynamicObject contact = buildContact(contactType, contactIds[i], item);
                contactCollection.add(contact);
                // 构造模型敏感信息
                DynamicObject region = buildRegion(regionType, regionIds[i], item);
                if(Objects.nonNull(region)){
                    regionCollection.add(region);
                }
            }
        }
        // When no row survives validation, nothing is saved and the method returns true; otherwise
        // it returns whatever the batch save reports under "success".
        if(CollectionUtils.isNotEmpty(personCollection)){
            Map<String, Object> paramMap = buildDatasByCollection(personCollection, perNonTsCollection, perTsCollection, contactCollection, regionCollection);
            Map<String, Object> result = personGenericService.saveBatch(paramMap);
            boolean success = (boolean)result.get("success");
            return success;
        }return true;
    }



    /**
     * 构建人员基本信息数据
     *
     * @param item 导入的数据
     * @return hrpi_person
     */
    private DynamicObject buildPersonDy(DynamicObjectType type, String number, DynamicObject item) {
        // Fields are set in a fixed order: same-named fields copied from the source, then id,
        // number and batch, then the subclass hook, then the common init fields. The hook can
        // therefore replace copied values, and wrapCommonFieldInit always has the last word.
        DynamicObject person =  (DynamicObject) type.createInstance();
        // 共通赋值
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(person, item);
        // 变更主键
        person.set( "id", item.get("id"));
        // 赋值工号
        person.set("number", number);
        person.set("initbatch", this.getInitInParam().getBatchNumber());

        // 初始化字段赋值
        cusBuildPersonDy(person, item);

        // 公共的数据信息赋值
        InitValidateUtil.wrapCommonFieldInit(person);

        return person;
    }

    /**
     * 构建初始化人员基本信息---业务个性化数据
     *
     * @param person hrpi_person
     * @param item   sourceDy
     */
    public abstract void cusBuildPersonDy(DynamicObject person, DynamicObject item);

    /**
     * 构建人员非暂存类信息
     *
     * @param id hrpi_pernontsprop
     * @return hrpi_pernontsprop
     */
    private DynamicObject buildPerNonTsDy(DynamicObjectType type, Long id, DynamicObject item) {
        // Follows the same steps as buildPersonDy, except that the id is a freshly reserved one
        // and "person" links back to the imported row's id, which is also the person record's id.
        DynamicObject perNonTs = (DynamicObject) type.createInstance();
        // 共通赋值
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(perNonTs, item);
        // 变更主键
        perNonTs.set("id", id);
        // 赋值人员
        perNonTs.set("person", item.get("id"));
        perNonTs.set("initbatch",getInitInParam().getBatchNumber());

        // 初始化字段赋值
        cusBuildPerNonTsDy(perNonTs, item);

        InitValidateUtil.wrapCommonFieldInit(perNonTs);
        return perNonTs;
    }

    /**
     * 构建hrpi_pernontsprop,初始化个性化字段数据
     *
     * @param perNonTs hrpi_pernontsprop
     * @param item     sourceDy
     */
    public abstract void cusBuildPerNonTsDy(DynamicObject perNonTs, DynamicObject item);

    /**
     * 构建人员暂存信息
     *
     * @param id hrpi_pertsprop
     * @return dy
     */
    private DynamicObject buildPerTsDy(DynamicObjectType type, Long id, DynamicObject item) {
        DynamicObject perTs =  (DynamicObject) type.createInstance();
        // 共通赋值
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(perTs, item);
        // 设置主键
        perTs.set("id", id);
        // 设置人员id
        perTs.set("person", item.get("id"));
        // The staged record takes the current time as its bsed value, which none of the other
        // builders here set.
        perTs.set("bsed", new Date());
        perTs.set("initbatch",getInitInParam().getBatchNumber());

        // 初始化字段赋值
        cusBuildPerTsDy(perTs, item);

        InitValidateUtil.wrapCommonFieldInit(perTs);

        return perTs;
    }

    /**
     * 构建hrpi_pertsprop,初始化个性化字段数据
     *
     * @param perTs hrpi_pertsprop
     * @param item  sourceDy
     */
    public abstract void cusBuildPerTsDy(DynamicObject perTs, DynamicObject item);

    /**
     * 构建人员联系方式
     *
     * @param id id
     * @return dy
     */
    private DynamicObject buildContact(DynamicObjectType type, Long id, DynamicObject item) {
        // Uses the same order as the other builders: copy, key, person link, batch, subclass hook,
        // then common fields.
        DynamicObject contact =  (DynamicObject) type.createInstance();
        // 共通赋值
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(contact, item);
        // 设置主键
        contact.set("id", id);
        // 设置人员
        contact.set("person", item.get("id"));
        contact.set("initbatch",getInitInParam().getBatchNumber());
        // 初始化字段赋值
        cusBuildContact(contact, item);

        InitValidateUtil.wrapCommonFieldInit(contact);

        return contact;
    }

    /**
     * 构建hrpi_percontact,处理初始化个性化字段
     *
     * @param contact hrpi_percontact
     * @param item    sourceDy
     */
    public abstract void cusBuildContact(DynamicObject contact, DynamicObject item);

    /**
     * 构建人员敏感信息
     *
     * @param id id
     * @return dy
     */
    private DynamicObject buildRegion(DynamicObjectType type, Long id, DynamicObject item) {
        // Always returns a new instance after the same steps as the other builders.
        DynamicObject region = (DynamicObject) type.createInstance();
        // 共通赋值
        DynamicTransformUtil.wrapSameFieldFromSourceForInit(region,item);
        // 设置主键
        region.set("id", id);
        // 设置人员
        region.set("person", item.get("id"));
        region.set("initbatch",getInitInParam().getBatchNumber());

        // 初始化字段赋值
        cusBuildRegion(region, item);

        InitValidateUtil.wrapCommonFieldInit(region);

        return region;

    }

    /**
     * 构建hrpi_perregion,初始化个性化字段数据
     *
     * @param region hrpi_perregion
     * @param item   sourceDy
     */
    public abstract void cusBuildRegion(DynamicObject region, DynamicObject item);

    /**
     * 变更导入的数据的状态以及初始化批次信息
     */
    @Override
    public void changeStatus(){
        // The base class changes its own status first; the four named person tables are then
        // handled by changeOtherTableStatus.
        super.changeStatus();
        changeOtherTableStatus("hrpi_person", "hrpi_pertsprop", "hrpi_percontact", "hrpi_perregion");
    }

    /**
     * 重写回滚逻辑
     */
    @Override
    protected void rollbackAll() {
        // The subclass check runs before anything is rolled back, so if it throws, neither the
        // base data nor the person tables are touched.
        validateRollbackEmp(ResManager.loadKDString("\u56de\u6eda\u5931\u8d25\uff0c\u672c\u6b21\u4efb\u52a1\u7684\u4efb\u804c\u7ecf\u5386\u6570\u636e\u3001\u6240\u5c5e\u7ba1\u7406\u8303\u56f4\u6570\u636e\u3001\u804c\u4e1a\u4fe1\u606f\u6570\u636e\u5fc5\u987b\u5168\u90e8\u56de\u6eda\u6210\u529f\uff0c\u624d\u53ef\u6267\u884c\u57fa\u672c\u4fe1\u606f\u6570\u636e\u7684\u56de\u6eda\u3002","HRPICommonPersonInitServiceImpl_5", "hrmp-hrpi-business"));
        super.rollbackAll();
        rollbackOtherTableAll("hrpi_person", "hrpi_pertsprop", "hrpi_percontact", "hrpi_perregion");
    }


    /**
     * 回滚任务，是否有存在的子任务未回滚
     */
    public abstract void validateRollbackEmp(String msg);
}
