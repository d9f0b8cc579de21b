/*
 * Turns lists of parameter maps into blacklist records in the hrpi_blacklist entity, either as new
 * blank objects (mode "1") or as records loaded by number and edited in place (mode "3"). Both
 * paths go through assembleDyByMap, which copies the non-empty scalar fields, sets audit fields
 * and hands the card rows to the mode-specific card logic. Nothing is saved while assembling;
 * callers persist the returned objects themselves. A single eagerly built instance is shared
 * through getInstance, and all methods use the one static helper.
 */
package kd.hrmp.hrpi.business.domian.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRPIBlackListRepository {
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("hrpi_blacklist");
    /**
     * Created when the class loads; the private constructor keeps this as the only instance.
     */
    private static final HRPIBlackListRepository REPOSITORY = new HRPIBlackListRepository();
    private static final Log LOGGER = LogFactory.getLog(HRPIBlackListRepository.class);

    private HRPIBlackListRepository() {
    }

    public static HRPIBlackListRepository getInstance() {
        return REPOSITORY;
    }

    public DynamicObject generateEmptyDy() {
        return SERVICE_HELPER.generateEmptyDynamicObject();
    }

    /**
     * For each map, loads the record whose number matches, keeps a copy of it in dyMap under its
     * number as it was before the edit, and then edits the loaded object. A number that fails is
     * dropped from rightSet and gets a message in operateMap. The returned list keeps input order
     * and omits failures.
     */
    public List<DynamicObject> assembleDyEdit(List<Map<String, Object>> paramList, Map<String, String> operateMap, Set<String> rightSet, Map<String, DynamicObject> dyMap) {
        List<DynamicObject> dyList = new ArrayList<>(paramList.size());
        for (Map<String, Object> paramMap : paramList) {
            // A missing number becomes the text "null" through String.valueOf, and the lookup runs
            // with that text.
            String number = String.valueOf(paramMap.get("number"));
            QFilter numFilter = new QFilter("number", "=", number);
            try {
                // The load expects at most one match; any exception thrown in this block ends up
                // in the catch below.
                DynamicObject dynamicObject = SERVICE_HELPER.loadDynamicObject(new QFilter[]{numFilter});
                if (HRObjectUtils.isEmpty(dynamicObject)) {
                    operateMap.put(number, "according to the number,can not find data in db");
                    rightSet.remove(number);
                } else {
                    // Builds a snapshot with its own entry collection: the cloned collection is
                    // emptied and refilled with one clone per row, then attached to a clone of the
                    // header.
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    DynamicObjectCollection cloneEntry = (DynamicObjectCollection) HRObjectUtils.clone(entryentity);
                    cloneEntry.clear();
                    for (DynamicObject dy : entryentity) {
                        DynamicObject clone = (DynamicObject) HRObjectUtils.clone(dy);
                        cloneEntry.add(clone);
                    }
                    DynamicObject cloneDy = (DynamicObject) HRObjectUtils.clone(dynamicObject);
                    cloneDy.set("entryentity", cloneEntry);
                    dyMap.put(dynamicObject.getString("number"), cloneDy);
                    // Edit mode: creator and create time stay as loaded, and card rows are
                    // replaced or updated rather than appended.
                    assembleDyByMap(paramMap, dynamicObject, "3");
                    dyList.add(dynamicObject);
                }
            } catch (Exception ex) {
                LOGGER.error("HRPIBlackListRepository.assembleDy(List, Map, Map).error", ex);
                operateMap.put(number, "according to the number,find more than one data in db");
                rightSet.remove(number);
            }
        }
        return dyList;
    }

    /**
     * Fills dynamicObject from paramMap; operateType "1" means create and "3" means edit, and any
     * other value skips both the creation fields and the card rows.
     */
    private void assembleDyByMap(Map<String, Object> paramMap, DynamicObject dynamicObject, String operateType) {
        // With no number supplied, the code rule of "hpfs_blacklist" generates one from the
        // object's current state.
        if (HRObjectUtils.isEmpty(paramMap.get("number"))) {
            String number = CodeRuleServiceHelper.getNumber("hpfs_blacklist", dynamicObject, null);
            LOGGER.info("coderule.generate.number.for.HRPIBlackListRepository.assembleDyByMap.is={}={}", number, new Date());
            dynamicObject.set("number", number);
        } else {
            String number = String.valueOf(paramMap.get("number"));
            LOGGER.info("HRPIBlackListRepository.assembleDyByMap.number={}={}", number, new Date());
            dynamicObject.set("number", number);
        }
        setField(dynamicObject, paramMap, "empnumber");
        setField(dynamicObject, paramMap, "name");
        setField(dynamicObject, paramMap, "phone");
        setField(dynamicObject, paramMap, "email");
        setField(dynamicObject, paramMap, "reasondetail");
        setField(dynamicObject, paramMap, "datasource");
        setField(dynamicObject, paramMap, "toreason");
        setField(dynamicObject, paramMap, "nation");
        setField(dynamicObject, paramMap, "gender");
        setField(dynamicObject, paramMap, "employee");
        setField(dynamicObject, paramMap, "adminororg");
        setField(dynamicObject, paramMap, "adminorg");
        setField(dynamicObject, paramMap, "position");
        setField(dynamicObject, paramMap, "job");
        setField(dynamicObject, paramMap, "quitreason");
        setField(dynamicObject, paramMap, "quittype");
        setField(dynamicObject, paramMap, "quitdate");
        // The modifier is set to the current user in every mode.
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        // Only new records get creation data, defaulting to the current time and user when the map
        // has none.
        if ("1".equals(operateType)) {
            dynamicObject.set("createtime", HRObjectUtils.isEmpty(paramMap.get("createtime")) ? new Date() : paramMap.get("createtime"));
            dynamicObject.set("creator", HRObjectUtils.isEmpty(paramMap.get("creator")) ? Long.valueOf(RequestContext.get().getCurrUserId()) : paramMap.get("creator"));
        }
        // True only when the value's text is exactly "1": "1" or the integer 1 gives TRUE, while
        // "true" or 2 gives FALSE, and so does a missing value.
        dynamicObject.set("issysperson", (!HRObjectUtils.isEmpty(paramMap.get("issysperson")) && "1".equals(String.valueOf(paramMap.get("issysperson")))) ? Boolean.TRUE : Boolean.FALSE);
        setCardInfo(dynamicObject, paramMap, operateType);
    }

    /**
     * Creates one blank object per map in create mode, with no database lookup, and keeps input
     * order.
     */
    public List<DynamicObject> assembleDy(List<Map<String, Object>> paramList) {
        List<DynamicObject> dyList = new ArrayList<>(paramList.size());
        for (Map<String, Object> paramMap : paramList) {
            DynamicObject dynamicObject = SERVICE_HELPER.generateEmptyDynamicObject();
            assembleDyByMap(paramMap, dynamicObject, "1");
            dyList.add(dynamicObject);
        }
        return dyList;
    }

    /**
     * An empty select list loads whole objects; otherwise only the named fields are queried.
     */
    public DynamicObject[] queryByFilter(String selectProperties, QFilter[] filters) {
        if (HRStringUtils.isEmpty(selectProperties)) {
            return SERVICE_HELPER.loadDynamicObjectArray(filters);
        }
        return SERVICE_HELPER.query(selectProperties, filters);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        if (HRStringUtils.isEmpty(selectProperties)) {
            return SERVICE_HELPER.loadDynamicObject(filters);
        }
        return SERVICE_HELPER.queryOne(selectProperties, filters);
    }

    /**
     * Deletes the hrpi_blacklist records matching the filters.
     */
    public void delAttment(QFilter[] filters) {
        SERVICE_HELPER.deleteByFilter(filters);
    }

    public void saveAtt(DynamicObject[] atts) {
        SERVICE_HELPER.save(atts);
    }

    /**
     * Empty or absent values are skipped, so on edit the field keeps its loaded value. The two
     * quit keys are written with an "id" suffix, for example "quittype" goes to "quittypeid".
     */
    private void setField(DynamicObject dy, Map<String, Object> paramMap, String fieldKey) {
        if (!HRObjectUtils.isEmpty(paramMap.get(fieldKey))) {
            if ("quitreason".equals(fieldKey) || "quittype".equals(fieldKey)) {
                dy.set(fieldKey + "id", paramMap.get(fieldKey));
                return;
            }
            dy.set(fieldKey, paramMap.get(fieldKey));
        }
    }

    private void setCardInfo(DynamicObject dynamicObject, Map<String, Object> paramMap, String operateType) {
        switch (operateType) {
            case "1":
                setCardInfoForNew(dynamicObject, paramMap);
                break;
            case "3":
                setCardInfoForEdit(dynamicObject, paramMap);
                break;
            default:
        }
    }

    /**
     * Appends up to two entry rows, one for the main card and one for the secondary card. Each is
     * added only when its type is a DynamicObject or Long and its number is a String.
     */
    private void setCardInfoForNew(DynamicObject dynamicObject, Map<String, Object> paramMap) {
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        //如果包含主证件的参数，设置主证件
        Object maincardtype = paramMap.get("maincardtype");
        Object maincardnumber = paramMap.get("maincardnumber");
        if (!HRObjectUtils.isEmpty(maincardtype) && !HRObjectUtils.isEmpty(maincardnumber)
                && (maincardtype instanceof DynamicObject || maincardtype instanceof Long) && maincardnumber instanceof String) {
            DynamicObject mainCardDy = entryentity.addNew();
            mainCardDy.set("cardtype", paramMap.get("maincardtype"));
            mainCardDy.set("cardnumber", paramMap.get("maincardnumber"));
            mainCardDy.set("ismaincard", Boolean.TRUE);
        }
        //如果包含副证件的参数，则设置副证件
        Object cardtype = paramMap.get("cardtype");
        Object cardnumber = paramMap.get("cardnumber");
        if (!HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber)
                && (cardtype instanceof DynamicObject || cardtype instanceof Long) && cardnumber instanceof String) {
            DynamicObject cardDy = entryentity.addNew();
            cardDy.set("cardtype", cardtype);
            cardDy.set("cardnumber", cardnumber);
            cardDy.set("ismaincard", Boolean.FALSE);
        }
    }

    /**
     * A valid main card first removes every row flagged as main and then appends the new one. A
     * secondary card must be a DynamicObject type here, since Long is not accepted in this path.
     */
    private void setCardInfoForEdit(DynamicObject dynamicObject, Map<String, Object> paramMap) {
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entryentity.iterator();
        //如果包含主证件的参数，设置主证件
        Object maincardtype = paramMap.get("maincardtype");
        Object maincardnumber = paramMap.get("maincardnumber");
        if (!HRObjectUtils.isEmpty(maincardtype) && !HRObjectUtils.isEmpty(maincardnumber)
                && (maincardtype instanceof DynamicObject || maincardtype instanceof Long) && maincardnumber instanceof String) {
            while (iterator.hasNext()) {
                DynamicObject entryDy = iterator.next();
                if (entryDy.getBoolean("ismaincard")) {
                    iterator.remove();
                }
            }
            DynamicObject mainCardDy = entryentity.addNew();
            mainCardDy.set("cardtype", paramMap.get("maincardtype"));
            mainCardDy.set("cardnumber", paramMap.get("maincardnumber"));
            mainCardDy.set("ismaincard", Boolean.TRUE);
        }
        //如果包含副证件的参数，则设置副证件
        Object cardtype = paramMap.get("cardtype");
        Object cardnumber = paramMap.get("cardnumber");
        if (!HRObjectUtils.isEmpty(cardtype) && !HRObjectUtils.isEmpty(cardnumber)
                && cardtype instanceof DynamicObject && cardnumber instanceof String) {
            // A fresh iterator is needed because the first one may already be exhausted; this pass
            // includes the main card row just added.
            iterator = entryentity.iterator();
            while (iterator.hasNext()) {
                DynamicObject entryDy = iterator.next();
                DynamicObject cardTypeDy = (DynamicObject) cardtype;
                // Compares the primary key of each row's card type with the given type; the first
                // match is overwritten.
                if (entryDy.getLong("cardtype.id") ==
                        cardTypeDy.getLong("id")) {
                    entryDy.set("cardtype", cardtype);
                    entryDy.set("cardnumber", cardnumber);
                    entryDy.set("ismaincard", Boolean.FALSE);
                    // Returning after an update means no extra row is appended for that card type.
                    return;
                }
            }
            // No row had this card type, so a new secondary row is added.
            DynamicObject cardDy = entryentity.addNew();
            cardDy.set("cardtype", cardtype);
            cardDy.set("cardnumber", cardnumber);
            cardDy.set("ismaincard", Boolean.FALSE);
        }
    }

}
