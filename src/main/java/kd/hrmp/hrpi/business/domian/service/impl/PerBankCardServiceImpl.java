/*
 * Creates, deletes and versions personal bank card records from lists of field maps, where each
 * map lines up by index with one record object. Adds build empty objects carrying the caller's
 * ids, fill them through setDynamicObjectArray and run the "save" operation. Deletes load the
 * stored rows by id and run "donothing_delete". Modifications copy each stored row into a new
 * object with a freshly generated id, refill it from the map and gather the stored attachments.
 * They then submit a version change to the history model, uploading those attachments only on a
 * "200" response. Attachment maps in the input are rewritten in place before upload.
 */
package kd.hrmp.hrpi.business.domian.service.impl;

import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelAttachController;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.IPerBankCardService;

public class PerBankCardServiceImpl implements IPerBankCardService {
    private static Log LOGGER = LogFactory.getLog(PerBankCardServiceImpl.class);

    /**
     * Volatile so that double-checked locking in getInstance never publishes a half-built instance
     * to another thread.
     */
    private static volatile IPerBankCardService PERBANKCARDSERVICE;

    private final static String HRPI_PERBANKCARD = "hrpi_perbankcard";

    public static IPerBankCardService getInstance() {
        try {
            if (null == PERBANKCARDSERVICE) {
                synchronized (PerBankCardServiceImpl.class) {
                    if (null == PERBANKCARDSERVICE) {
                        try {
                            PERBANKCARDSERVICE = new PerBankCardServiceImpl();
                            LOGGER.info("HRPIServiceFactory-dependency-check,new-PerBankCardServiceImpl()-success");
                        } catch (Throwable t) {
                            LOGGER.error("HRPIServiceFactory-dependency-check,new-PerBankCardServiceImpl()-fail", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("HRPIServiceFactory-dependency-check,PerBankCardServiceImpl-getInstance()-fail", t);
        }
        // Null is returned when construction failed, since that failure is only logged.
        return PERBANKCARDSERVICE;
    }

    @Override
    public boolean deletePerBankCard(Boolean isHasRight, List<Map<String, Object>> mapList) {
        // Ids with no stored row are simply absent from the loaded array, so the delete runs only
        // on the rows that exist.
        DynamicObject[] perBankCardObjs = getPerBankCardDeleteObjs(mapList);
        OperateOption operateOption = OperateOption.create();
        // The flag is passed as text, so true gives "true" and a null Boolean gives "null".
        operateOption.setVariableValue("ishasright", String.valueOf(isHasRight));
        OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_delete", HRPI_PERBANKCARD,
                perBankCardObjs,
                operateOption);
        return operationResult.isSuccess();
    }

    @Override
    public boolean addPerBankCard(List<Map<String, Object>> mapList) {
        // Objects carry the ids given by the caller; fields are filled afterwards by matching list
        // positions.
        DynamicObject[] perBankCardObjs = getPerBankCardObjs(mapList);
        // Attachments are uploaded here, before the save runs, each upload inside a new
        // transaction of its own.
        setDynamicObjectArray(perBankCardObjs, mapList);
        OperateOption operateOption = OperateOption.create();
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", HRPI_PERBANKCARD,
                perBankCardObjs,
                operateOption);
        return operationResult.isSuccess();
    }

    @Override
    public boolean modifyPerBankCard(List<Map<String, Object>> mapList) {
        // Success comes from the history model's response code, not from a form operation.
        OperationResult operationResult = getHisVersionChangeResult(mapList);
        return operationResult.isSuccess();
    }

    @Override
    public boolean addPerBankCardNoPer(List<Map<String, Object>> mapList) {
        DynamicObject[] perBankCardObjs = getPerBankCardObjs(mapList);
        setDynamicObjectArray(perBankCardObjs, mapList);
        OperateOption operateOption = OperateOption.create();
        // Unlike deletePerBankCard, this path always sends "true" for the right flag.
        operateOption.setVariableValue("ishasright", "true");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", HRPI_PERBANKCARD,
                perBankCardObjs,
                operateOption);
        return operationResult.isSuccess();
    }

    @Override
    public Map<String, Object> addPerBankCardResult(Map<String, Object> param) {
        if (param == null) {
            return ApiResult.toMap(ApiResult.fail("param is null"));
        }
        // "dataList" must hold field maps in the same shape as the other add methods receive.
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) param.get("dataList");
        DynamicObject[] perBankCardObjs = getPerBankCardObjs(mapList);
        setDynamicObjectArray(perBankCardObjs, mapList);
        OperateOption operateOption = OperateOption.create();
        // The value is cast to String, so a Boolean stored under "ishasright" would fail the cast.
        operateOption.setVariableValue("ishasright", (String) param.getOrDefault("ishasright", "true"));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", HRPI_PERBANKCARD,
                perBankCardObjs,
                operateOption);
        // The API result is always a success wrapper; whether the save itself succeeded is carried
        // in the wrapped OperationResult.
        return ApiResult.toMap(ApiResult.success(operationResult));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> modifyPerBankCardResult(Map<String, Object> param) {
        if (param == null) {
            return ApiResult.toMap(ApiResult.fail("param is null"));
        }
        List<Map<String, Object>> mapList = (List<Map<String, Object>>) param.get("dataList");
        OperationResult operationResult = getHisVersionChangeResult(mapList);
        return ApiResult.toMap(ApiResult.success(operationResult));
    }


    /**
     * Builds the new version objects, gathers attachments for their ids, submits the version
     * change, and on code "200" uploads the attachments and reports success; otherwise it returns
     * the history model's error message.
     */
    private OperationResult getHisVersionChangeResult(List<Map<String, Object>> mapList) {
        DynamicObject[] perBankCardObjs = getPerBankCardModifyObjs(mapList);
        setDynamicObjectArray(perBankCardObjs, mapList);
        // These are the ids assigned in getPerBankCardModifyObjs, that is, the newly generated
        // ones rather than the ids sent in.
        Set<Long> idSet = Arrays.stream(perBankCardObjs).map(data -> (Long) data.get("id")).collect(Collectors.toSet());
        HisAttachmentDataBo attachmentBos = getAttachmentBos(idSet);
        HisResponse<VersionChangeRespData> hisResponse = modifyPerBankCardByHisModel(perBankCardObjs, attachmentBos.getMapHisAttachmentBos());
        OperationResult operationResult = new OperationResult();
        if ("200".equals(hisResponse.getCode())) {
            uploadHisAttachment(attachmentBos);
            operationResult.setSuccess(true);
        } else {
            operationResult.setSuccess(false);
            operationResult.setMessage(hisResponse.getErrorMessage());
        }
        return operationResult;
    }

    private DynamicObject[] getPerBankCardModifyObjs(List<Map<String, Object>> mapList) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
        List<Object> id = mapList.stream().map(map -> map.get("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", id);
        DynamicObject[] perBankcardArray = perBankCardServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        // Keys are the string form of the primary key so that a lookup matches any input id with
        // the same text, e.g. 123L and "123" both find key "123".
        Map<String, DynamicObject> perBankcardMap = Arrays.stream(perBankcardArray)
                .collect(Collectors.toMap(obj -> String.valueOf(obj.getPkValue()), obj -> obj));

        List<DynamicObject> perBankcardList = new ArrayList<>(mapList.size());
        // One new id is generated per input map, and the index of each id matches the index of its
        // map.
        long[] bankCardIds = DB.genLongIds(HRPI_PERBANKCARD, mapList.size());

        for (int index = 0; index < mapList.size(); index++) {
            DynamicObject perBankcard = perBankcardMap.get(String.valueOf(mapList.get(index).get("id")));
            // One unknown id aborts the whole modification before any version is submitted.
            if (perBankcard == null) {
                throw new KDBizException("perbankcard not found: " + mapList.get(index).get("id"));
            }
            //设置不复制字段
            Set<String> ignoreField = Sets.newHashSet();
            // The copy must not keep the stored row's id; a new one is set below.
            ignoreField.add("id");
            ignoreField.add("sourcevid");

            DynamicObject perBankcardNew = perBankCardServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(perBankcard, perBankcardNew, ignoreField, true);

            // The copy gets the generated id for the same index.
            perBankcardNew.set("id", bankCardIds[index]);
            perBankcardList.add(perBankcardNew);
        }
        return perBankcardList.toArray(new DynamicObject[0]);
    }

    private DynamicObject[] getPerBankCardDeleteObjs(List<Map<String, Object>> mapList) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
        List<Object> id = mapList.stream().map(map -> map.get("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", "in", id);
        DynamicObject[] objs = perBankCardServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        return objs;
    }

    private DynamicObject[] getPerBankCardObjs(List<Map<String, Object>> mapList) {
        HRBaseServiceHelper perBankCardServiceHelper = new HRBaseServiceHelper(HRPI_PERBANKCARD);
        // The array has exactly one slot per map; an id missing from a map is set as null.
        DynamicObject[] objs = new DynamicObject[mapList.size()];
        for (int i = 0; i < mapList.size(); i++) {
            DynamicObject obj = perBankCardServiceHelper.generateEmptyDynamicObject();
            obj.set("id", mapList.get(i).get("id"));
            objs[i] = obj;
        }
        return objs;
    }


    /**
     * objs must have at least as many entries as mapList, matched by index.
     */
    private void setDynamicObjectArray(DynamicObject[] objs, List<Map<String, Object>> mapList) {
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, Object> map = mapList.get(i);
            objs[i].set("username", map.get("username"));
            // Reference ids must arrive as Long; null or 0 yields a null reference, which clears
            // the field.
            objs[i].set("bankdeposit", getDynamicObjectById("bd_bebank", (Long) map.get("bankdeposit.id")));

            List<Long> list = (List<Long>) map.get("cardpurpose.id");
            // A missing or empty purpose list stores an empty collection, clearing any purposes
            // already copied onto the object.
            if (CollectionUtils.isEmpty(list)) {
                objs[i].set("cardpurpose", new DynamicObjectCollection());
            } else {
                objs[i].set("cardpurpose", getMulBaseDataDyColl(
                        HRPI_PERBANKCARD, (List<Long>) map.get("cardpurpose.id"),
                        "cardpurpose", "hbss_bankpurpose"));

            }
            objs[i].set("accountrelation", getDynamicObjectById("hbss_payrollacrelation", (Long) map.get("accountrelation.id")));
            objs[i].set("bankcardnum", map.get("bankcardnum"));
            objs[i].set("description", map.get("description"));
            objs[i].set("person", getDynamicObjectById("hrpi_person", (Long) map.get("person.id")));
            objs[i].set("employee", getDynamicObjectById("hrpi_employee", (Long) map.get("employee.id")));
            // The modifier is always the current request user, not a value from the map.
            objs[i].set("modifier", RequestContext.get().getCurrUserId());
            // Fixed markers "0" and "2" overwrite whatever the map or a copied row held.
            objs[i].set("initdatasource", "0");
            objs[i].set("initstatus", "2");
            objs[i].set("boid", map.get("boid"));
            List<Map<String, Object>> attachmentData = (List<Map<String, Object>>) map.get("attachment");
            if (!CollectionUtils.isEmpty(attachmentData)) {
                // uploadAttachment first rewrites each attachment map in place (url, uid, owner
                // keys), and the rewritten list is then uploaded.
                uploadAttachment(attachmentData, objs[i].getLong("id"));
                // requiresNew runs the upload in a transaction separate from the caller's, so it
                // commits on its own.
                try (TXHandle txHandle = TX.requiresNew()) {
                    Map<String, Object> attachemnts = new HashMap<>(16);
                    attachemnts.put("attachmentpanel", attachmentData);
                    AttachmentServiceHelper.upload(HRPI_PERBANKCARD, objs[i].get("id"), "attachmentpanel", attachmentData);
                }
            }
        }
    }

    private HisAttachmentDataBo getAttachmentBos(Set<Long> idSet) {
        HisAttachmentParamBo attachmentParamBo = new HisAttachmentParamBo();
        attachmentParamBo.setEntityNumber(HRPI_PERBANKCARD);
        attachmentParamBo.setIdSet(idSet);
        // Asks the history attachment controller for the attachments of each id, keyed by id in
        // getMapHisAttachmentBos.
        HisResponse<HisAttachmentDataBo> attachmentDataBo = HisModelAttachController.getInstance().generateAttachmentMap(attachmentParamBo);
        return attachmentDataBo.getData();
    }

    private HisResponse<VersionChangeRespData> modifyPerBankCardByHisModel(DynamicObject[] perBankCardObjs, Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        IHisModelController hisModelController = new HisModelController();
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEntityNumber(HRPI_PERBANKCARD);
        // The new version takes effect at once and uses the save type that has no time line.
        hisVersionParamBo.setEffImmediately(true);
        hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(perBankCardObjs);
        hisVersionParamBo.setMapHisAttachmentBos(mapHisAttachmentBos);
        return hisModelController.noLineTimeHisVersionChange(hisVersionParamBo);
    }

    private void uploadHisAttachment(HisAttachmentDataBo attachmentDataBo) {
        // Runs only after the version change answered "200".
        HisModelAttachController.getInstance().uploadAttachmentMap(attachmentDataBo);
    }

    private void uploadAttachment(List<Map<String, Object>> attachmentData, Long id) {
        if (CollectionUtils.isEmpty(attachmentData)) {
            return;
        }
        for (int index = 0; index < attachmentData.size(); index++) {
            Map<String, Object> attach = attachmentData.get(index);
            // A missing "url" or "name" becomes the text "null" through String.valueOf.
            String url = String.valueOf(attach.get("url"));
            String name = String.valueOf(attach.get("name"));
            // Temporary-download URLs are saved into the file service under the hrpi application,
            // this entity and the record id, and the returned URL replaces the temporary one.
            if (url.contains("tempfile/download.do?configKey")) {
                url = AttachmentServiceHelper.saveTempToFileService(url, "hrpi", HRPI_PERBANKCARD, id, name);
            }
            attach.put("url", url);
            // A hyphen-free UUID has 32 characters and is cut to 30; adding "-" and the index
            // gives e.g. 30 characters + "-0" = 32, unique per position.
            String uId = UUID.randomUUID().toString();
            uId = uId.replace("-", "");
            uId = uId.length() > 30 ? uId.substring(0, 30) : uId;
            attach.put("uid", uId + "-" + index);
            attach.put("entityNum", HRPI_PERBANKCARD);
            attach.put("fattachmentpanel", "attachmentpanel");
            attach.put("billPkId", String.valueOf(id));
            attach.put("lastModified", System.currentTimeMillis());
            // Converts both url and previewurl to relative paths before upload.
            setAttachmentData(attach);
        }
    }

    private void setAttachmentData(final Map<String, Object> attachmentData) {
        final String url = String.valueOf(attachmentData.get("url"));
        // A missing previewurl stays null rather than becoming "null", and getRelativePath returns
        // null unchanged.
        final String previewUrl = Objects.toString(attachmentData.get("previewurl"), null);
        attachmentData.put("url", getRelativePath(url));
        attachmentData.put("previewurl", getRelativePath(previewUrl));
    }

    /**
     * Takes the text after "path=" up to "&kdedcba" or the end, URL-decodes it and trims leading
     * doubled slashes, e.g. "x?path=%2F%2Fa%2Fb.png&kdedcba=1" gives "%2F%2Fa%2Fb.png", then
     * "//a/b.png", then "/a/b.png".
     */
    private String getRelativePath(final String url) {
        if (HRStringUtils.isEmpty(url)) {
            return url;
        }
        String decode;
        if (url.contains("path=")) {
            int endIndex = url.indexOf("&kdedcba");
            decode = url.substring(url.indexOf("path="), endIndex < 0 ? url.length() : endIndex);
            if (decode.startsWith("path=")) {
                decode = decode.replaceFirst("path=", "");
            }
        } else {
            // A URL without "path=" is only decoded and trimmed.
            decode = url;
        }
        try {
            decode = URLDecoder.decode(decode, "UTF-8");
            // Removes one character at a time until just one leading slash is left.
            while (decode.startsWith("//")) {
                decode = decode.substring(1);
            }
            return decode;
        } catch (final UnsupportedEncodingException e) {
            LOGGER.error("saveAttachment error:", e);
            return decode;
        }
    }

    /**
     * 通过用户选择的数据 构造多选基础资料类型字段存储值 DynamicObjectCollection结构
     *
     * @param entityName
     * @param fieldValueIds
     * @param fieldName
     * @param mulBasedataEntity
     * @return
     */
    private DynamicObjectCollection getMulBaseDataDyColl(String entityName, List<Long> fieldValueIds,
                                                         String fieldName, String mulBasedataEntity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        // The empty object is used only to obtain the collection and its element type for this
        // field; nothing is saved.
        DynamicObject dyObj = helper.generateEmptyDynamicObject();

        DynamicObjectCollection dyColl = dyObj.getDynamicObjectCollection(fieldName);
        if (CollectionUtils.isEmpty(fieldValueIds)) {
            return dyColl;
        }

        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        for (Long fieldValueId : fieldValueIds) {
            DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
            // Only an object holding the id is built; a null or zero id leaves the element's
            // reference null.
            DynamicObject personDy = getDynamicObjectById(mulBasedataEntity, fieldValueId);
            // Each element of the multi-select collection points at its base data through the
            // "fbasedataid" property.
            mulBasedataDy.set("fbasedataid", personDy);
            dyColl.add(mulBasedataDy);
        }

        return dyColl;
    }

    /**
     * 根据单据实体和id 生成单据 dynamicobject。
     *
     * @param entityName
     * @param id
     * @return
     */
    private DynamicObject getDynamicObjectById(String entityName, Long id) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // Null and 0 both mean no reference; otherwise the object is built in memory holding only
        // its primary key, with nothing read here.
        return (id == null || id == 0L) ? null : new DynamicObject(type, id);
    }


}
