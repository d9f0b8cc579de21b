/*
 * Provides helpers for opening platform forms and for writing audit-log entries when a person is
 * added to, removed from or edited on a blacklist. showFormParam builds a FormShowParameter that
 * showForm then opens on a view. saveBlackListLog builds a flat parameter map from the edited and
 * source records and hands it to the log service singleton. For edits, assembleModifyEntry walks
 * the person's fields and certificate entries through changedField and compareIsChange, which
 * append before/after rows only for values that differ. All instance methods keep no state between
 * calls, so the single shared instance can be reused.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.IBlackListLogService;
import kd.hrmp.hrpi.business.domian.service.impl.BlackListLogServiceImpl;
import kd.hrmp.hrpi.common.enums.BlackListPageEnum;

public class BlackListForPageUtils {
    private static final BlackListForPageUtils blackListUtils = new BlackListForPageUtils();
    /**
     * Accepts a word-character local part, optionally joined by runs of dots, backslashes or
     * hyphens, then "@", one to 63 dot-terminated labels and a final label; the bounded counts
     * keep every repetition finite.
     */
    private static final String MAIL_REG = "^\\w{1,500}([\\.\\\\-]{1,500}\\w{1,500}){0,500}@(\\w[\\w|\\-]{0,500}\\.){1,63}[\\w|\\-]+$";

    public static BlackListForPageUtils getInstance() {
        return blackListUtils;
    }

    /**
     * Compiled once from MAIL_REG; MAIL_REG is a compile-time constant, so it is already set when
     * this static field is initialised.
     */
    private static final Pattern PATTERN = Pattern.compile(MAIL_REG);

    /**
     * The close callback is attached only when it is non-empty, so a null callback opens the form
     * with no return handling.
     */
    public void showForm(FormShowParameter formShowParameter, IFormView view, CloseCallBack closeCallBack){
        if(!HRObjectUtils.isEmpty(closeCallBack)){
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(formShowParameter);
    }

    /**
     * The target key is applied only when non-empty, and each custom parameter entry is copied
     * onto the form parameter one by one; a null or empty map adds nothing.
     */
    public FormShowParameter showFormParam(ShowType showType,String formId,Map<String,Object> customParam,String targetKey){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(showType);
        // 设置tabKey
        if(HRStringUtils.isNotEmpty(targetKey)){
            formShowParameter.getOpenStyle().setTargetKey(targetKey);
        }
        // 设置参数
        if(!CollectionUtils.isEmpty(customParam)){
            Set<Map.Entry<String, Object>> entries = customParam.entrySet();
            entries.stream().forEach(entry -> formShowParameter.setCustomParam(entry.getKey(),entry.getValue()));
        }
        return formShowParameter;
    }


    /**
     * Returns whatever map the log service produces; this class only assembles the input.
     */
    public Map<String, Object> saveBlackListLog(String  operationType, DynamicObject dy, DynamicObject sourceDy) {
        Map<String, Object>  map = assembleLogParams(operationType ,dy , sourceDy);
        IBlackListLogService blackListLogService = BlackListLogServiceImpl.getInstance();
        Map<String, Object> resultMap = blackListLogService.saveBlackListLog(map);
        return resultMap;
    }

    public static boolean isEmail(String email) {
        Matcher m = PATTERN.matcher(email);
        return m.matches();
    }

    /**
     * Fields common to every operation come from dynamicObject, the record being worked on.
     * Operation "1" takes its reason from that record, "2" takes it from sourceDy, and "3" adds a
     * localized label, the modify reason and the list of changed fields; any other code leaves
     * only the common fields.
     */
    private Map<String, Object>  assembleLogParams(String operationType, DynamicObject dynamicObject,DynamicObject sourceDy) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("operation", operationType);
        paramMap.put("creator",RequestContext.get().getCurrUserId());
        paramMap.put("createtime",new Date());
        paramMap.put("personname",dynamicObject.getString("name"));
        paramMap.put("personnumber",dynamicObject.getString("number"));
        paramMap.put("issysperson",dynamicObject.getBoolean("issysperson"));
        paramMap.put("source",dynamicObject.getString("datasource"));
        paramMap.put("empnumber",dynamicObject.getString("empnumber"));
        switch (operationType) {
            case "1":
                paramMap.put("operationreason", dynamicObject.getString("toreason.name"));
                paramMap.put("description", dynamicObject.getString("reasondetail"));
                break;
            case "2":
                // Uses the removal reason's base-data name and falls back to the free-text
                // rmreasonstr when that name is empty.
                paramMap.put("operationreason", HRStringUtils.isEmpty(sourceDy.getString("removereason.name")) ?
                        sourceDy.getString("rmreasonstr") :  sourceDy.getString("removereason.name"));
                paramMap.put("description", sourceDy.getString("rmreasondetail"));
                break;
            case "3":
                paramMap.put("operationreason", ResManager.loadKDString("修改","BlackListForPageUtils_1", "hrmp-hrpi-business", new Object[0]));
                paramMap.put("description", dynamicObject.getString("modifyreason"));
                List<Map<String, String>> mapList = assembleModifyEntry(dynamicObject , sourceDy);
                paramMap.put("entryentity",mapList);
                break;
            default:
                break;
        }
        return paramMap;
    }

    /**
     * A system person is compared only on reason and reason detail; other people are compared on
     * every listed field and on certificates. Certificates are rendered as "type-number" with the
     * number trimmed, so extra spaces do not count as a change. The main card is compared alone
     * under "maincardtype"; non-main cards are concatenated in collection order, with no
     * separator, and compared as one string under "cardtype", so reordering the same cards also
     * counts as a change. Example: old ID-123 (main) plus Passport-X9, new ID-123 (main) plus
     * Passport-X8 gives one row: cardtype, before "Passport-X9", after "Passport-X8".
     */
    private List<Map<String, String>>  assembleModifyEntry(DynamicObject dataEntity , DynamicObject sourceDy) {
        List<Map<String,String>> resultList = new ArrayList<>();
        boolean isSysPerson = dataEntity.getBoolean("issysperson");
        if(isSysPerson){//系统人员情况;
            resultList = changedField("toreason",dataEntity,sourceDy,resultList,Boolean.TRUE);
            resultList = changedField("reasondetail",dataEntity,sourceDy,resultList,Boolean.FALSE);
        }
        if(!isSysPerson){//非系统人员比较所有字段;
            resultList = changedField("name",dataEntity,sourceDy,resultList,Boolean.FALSE);
            resultList = changedField("phone",dataEntity,sourceDy,resultList,Boolean.FALSE);
            resultList = changedField("email",dataEntity,sourceDy,resultList,Boolean.FALSE);
            resultList = changedField("gender",dataEntity,sourceDy,resultList,Boolean.TRUE);
            resultList = changedField("nation",dataEntity,sourceDy,resultList,Boolean.TRUE);
            resultList = changedField("toreason",dataEntity,sourceDy,resultList,Boolean.TRUE);
            resultList = changedField("reasondetail",dataEntity,sourceDy,resultList,Boolean.FALSE);
            //证件是单个分录，较复杂，拆分比较;
            DynamicObjectCollection oriEntryEntity = sourceDy.getDynamicObjectCollection("entryentity");
            StringBuilder oriCardInfo = new StringBuilder();
            StringBuilder newCardInfo = new StringBuilder();
            DynamicObjectCollection newEntryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // New entries are scanned inside this branch when the original main card is reached,
            // so the new non-main string is built here rather than in a separate pass.
            if(oriEntryEntity.size() != 0){//原人员证件不为空的场景;
                for(DynamicObject dy : oriEntryEntity){
                    if(dy.getBoolean("ismaincard")){//筛选出主证件做单独比较;
                        String mainCardType = dy.getString("cardtype.name");
                        String mainCardNum = dy.getString("cardnumber").trim();
                        String oriMainCardInfo = new StringBuilder(mainCardType).append("-").append(mainCardNum).toString();
                        if(newEntryEntity.size() != 0){
                            for(DynamicObject dynamicObject : newEntryEntity){
                                if(dynamicObject.getBoolean("ismaincard")){//主证件做单独比较
                                    String newMainCardType = dynamicObject.getString("cardtype.name");
                                    String newMainCardNum = dynamicObject.getString("cardnumber").trim();
                                    String newMainCardInfo = new StringBuilder(newMainCardType).append("-").append(newMainCardNum).toString();
                                    compareIsChange(oriMainCardInfo,newMainCardInfo,"maincardtype",resultList);
                                }else {
                                    //从证件信息拼接;
                                    String cardTypeName = dynamicObject.getString("cardtype.name");
                                    String cardNum = dynamicObject.getString("cardnumber").trim();
                                    String cardInfo = new StringBuilder(cardTypeName).append("-").append(cardNum).toString();
                                    newCardInfo.append(cardInfo);
                                }
                            }
                        }else{//原证件有值，更新后证件值为空;
                            // The original had a main card but the edit has no certificates, so
                            // the change is recorded with a null after-value.
                            compareIsChange(oriMainCardInfo,null,"maincardtype",resultList);
                        }
                    }else {
                        //从证件信息拼接;
                        String cardTypeName = dy.getString("cardtype.name");
                        String cardNum = dy.getString("cardnumber").trim();
                        String cardInfo = new StringBuilder(cardTypeName).append("-").append(cardNum).toString();
                        oriCardInfo.append(cardInfo);
                    }
                }
                //从证件做比较;
                compareIsChange(oriCardInfo.toString(),newCardInfo.toString(),"cardtype",resultList);
            }else {//原人员证件是空的，修改证件为不为空的情况;
                // With no original certificates, each new main card is recorded against a null
                // before-value.
                for(DynamicObject dynamicObject : newEntryEntity){
                    if(dynamicObject.getBoolean("ismaincard")){//主证件做单独比较
                        String newMainCardType = dynamicObject.getString("cardtype.name");
                        String newMainCardNum = dynamicObject.getString("cardnumber").trim();
                        String newMainCardInfo = new StringBuilder(newMainCardType).append("-").append(newMainCardNum).toString();
                        compareIsChange(null,newMainCardInfo,"maincardtype",resultList);
                    }else {
                        //从证件信息拼接;
                        String cardTypeName = dynamicObject.getString("cardtype.name");
                        String cardNum = dynamicObject.getString("cardnumber").trim();
                        String cardInfo = new StringBuilder(cardTypeName).append("-").append(cardNum).toString();
                        newCardInfo.append(cardInfo);
                    }
                }
                //从证件做比较;
                compareIsChange(null,newCardInfo.toString(),"cardtype",resultList);
            }
        }
        return resultList;
    }


    /**
     * For base-data fields ".name" is appended, so "gender" is read as "gender.name" and the
     * display names are compared rather than ids. The same list passed in is returned after any
     * row is appended.
     */
    private List<Map<String, String>> changedField(String field,DynamicObject dataEntity,DynamicObject sourceDy,List<Map<String, String>> list,Boolean isBaseData){
        StringBuilder fieldName = new StringBuilder(field);
        if(isBaseData){
            fieldName.append(".name");
        }
        //更新后的值;
        String afterName = dataEntity.getString(fieldName.toString());
        //更新前的值;
        String beforeName = sourceDy.getString(fieldName.toString());
        compareIsChange(beforeName,afterName,field,list);
        return list;
    }

    /**
     * A row is added only when HRStringUtils.equals reports a difference; fieldname holds the
     * label that BlackListPageEnum gives for the key, not the key itself.
     */
    private void compareIsChange(String oriValue, String updateValue, String field, List<Map<String, String>> list) {
        if (!HRStringUtils.equals(updateValue, oriValue)) {
            Map<String, String> map = new HashMap<>(3);
            map.put("fieldname", BlackListPageEnum.getValueByKey(field));
            map.put("updatebefore", oriValue);
            map.put("updateafter", updateValue);
            list.add(map);
        }
    }
}
