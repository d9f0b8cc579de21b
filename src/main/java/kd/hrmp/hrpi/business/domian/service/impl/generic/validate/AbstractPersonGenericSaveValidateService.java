/*
 * Validates the rows of one entity before a generic person save and records failures in the shared
 * context rather than throwing. validate pulls the entity's rows from the save entity and runs
 * three stages in a fixed order: commonValidate, then the abstract dbValidate and specialValidate
 * that subclasses supply. commonValidate checks each row against the required and scope validators
 * declared by its field metadata. It then applies fixed rules for id and for the person, employee,
 * cmpemp and depemp fields. Errors for one row are joined in a StringBuilder and stored once under
 * that row's key.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.IScopeCheck;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.entity.validate.ScopeValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.LogPrivacyUtil;
import kd.hrmp.hrpi.business.domian.service.generic.validate.IPersonGenericValidateService;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.util.HRPIDynamicObjectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 校验服务
 *
 */
public abstract class AbstractPersonGenericSaveValidateService implements IPersonGenericValidateService {

    private static final Log LOGGER = LogFactory.getLog(AbstractPersonGenericSaveValidateService.class);
    /**
     * Separator in the current language tag, which mustInputAndScopeValidate swaps for '_'. For
     * example, a tag "zh-CN" becomes "zh_CN".
     */
    private static final char SPLIT_LEVEL_CHAR = '-';

    @Override
    public void validate(String entityNumber, IPersonGenericContext<?> personGenericContext) {
        // The context must carry a PersonGenericSaveEntity, otherwise this cast throws
        // ClassCastException before any stage runs.
        PersonGenericSaveEntity personGenericEntity = (PersonGenericSaveEntity) personGenericContext.getPersonGenericEntity();
        // commonValidate catches exceptions per row and only records messages, so dbValidate and
        // specialValidate still run on rows that already failed.
        DynamicObjectCollection dyColl = personGenericEntity.getHisDyns(entityNumber);
        // 1. 基础校验
        this.commonValidate(entityNumber, dyColl, (IPersonGenericContext<PersonGenericSaveEntity>) personGenericContext);
        // 2. 与数据库判重校验
        this.dbValidate(entityNumber, dyColl, (IPersonGenericContext<PersonGenericSaveEntity>) personGenericContext);
        // 3. 特殊校验
        this.specialValidate(entityNumber, dyColl, (IPersonGenericContext<PersonGenericSaveEntity>) personGenericContext);
    }

    /**
     * 基础校验
     *
     * @param entityNumber         ep的基础区分
     * @param dyColl               数据
     * @param personGenericContext 上下文
     */
    protected void commonValidate(String entityNumber,
                                  DynamicObjectCollection dyColl,
                                  IPersonGenericContext<PersonGenericSaveEntity> personGenericContext) {
        // Each row gets its own builder, so messages from one row never leak into another row's
        // error entry.
        for (DynamicObject dynamicObject : dyColl) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            try {
                // 1. 必录字段、范围
                this.mustInputAndScopeValidate(entityNumber, dynamicObject, errorMsgBuilder);

                // 2. 自定义校验
                this.customValidate(entityNumber, dynamicObject, errorMsgBuilder);

            } catch (Exception e) {
                // An exception from the checks is logged with privacy-filtered row data and its
                // message joins the row's errors. The loop therefore goes on with the remaining
                // rows.
                LOGGER.error("PersonGenericService ==> AbstractPersonGenericValidateService#commonValidate error, the dynamicObject is {}",
                        LogPrivacyUtil.filterPrivacyPropForDynamicObj(dynamicObject));
                LOGGER.error("PersonGenericService ==> AbstractPersonGenericValidateService#commonValidate occur exception", e);
                errorMsgBuilder.append(e.getMessage());
            }

            // An error is recorded only when something was appended. The row is identified by the
            // value of the field that the context names as the error key for this entity.
            if (errorMsgBuilder.length() > 0) {
                LOGGER.info("PersonGenericService ==> AbstractPersonGenericValidateService#commonValidate the entityNumber: {} has validate error.",
                        entityNumber);
                ((IPersonGenericContext) personGenericContext).addErrorMsg(entityNumber, dynamicObject.get(personGenericContext.getErrorKey(entityNumber)), errorMsgBuilder.toString());
            }
        }
    }

    /**
     * Walks every property of the row's type and applies the RequiredValidator and ScopeValidator
     * instances of properties that implement IValidatorHanlder. Other properties are read but not
     * checked, and messages are appended to the builder rather than returned.
     */
    protected void mustInputAndScopeValidate(String entityNumber, DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        DataEntityPropertyCollection dataEntityProperties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
            boolean enableNull = dataEntityProperty.isEnableNull();
            boolean dbIgnore = dataEntityProperty.isDbIgnore();
            // Non-basedata fields marked dbIgnore are skipped, but basedata fields are checked
            // even when dbIgnore is set. Basedata values are read through
            // HRPIDynamicObjectUtil.getBasicDataValue and all others through getValue.
            if (!(dataEntityProperty instanceof BasedataProp) && dbIgnore) {
                continue;
            }
            LOGGER.info("mustInputAndScopeValidate#dataEntityProperty {}", dataEntityProperty);
            // 获取字段值
            Object value = dataEntityProperty instanceof BasedataProp
                    ? HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, (BasedataProp) dataEntityProperty) : dataEntityProperty.getValue(dynamicObject);
            if (dataEntityProperty instanceof IValidatorHanlder) {
                IValidatorHanlder validatorHanlder = (IValidatorHanlder) dataEntityProperty;
                // 获取校验器
                List<AbstractValidator> validators = validatorHanlder.getValidators();
                // Computed once per field and shared by both validator kinds; see isNotEmpty for
                // how enableNull changes its meaning.
                boolean isNotEmpty = this.isNotEmpty(enableNull, validatorHanlder, value);
                for (AbstractValidator validator : validators) {
                    // 必录校验
                    if (validator instanceof RequiredValidator) {
                        RequiredValidator requiredValidator = (RequiredValidator) validator;
                        // A non-multilingual field that counts as empty goes to the else branch
                        // and gets a plain required message. A non-empty one passes with no
                        // further check, while multilingual fields always go through the
                        // per-language checks.
                        if ((dataEntityProperty instanceof MuliLangTextProp) || isNotEmpty) {
                            if (dataEntityProperty instanceof MuliLangTextProp) {
                                List<String> mustInputLang = null == requiredValidator.getValidateContext()
                                        ? new ArrayList<>() : requiredValidator.getValidateContext().getMustInputLang();
                                List<String> mustInputLan = new ArrayList<>();
                                // Expects the value to be an ILocaleString. If this cast or call
                                // fails, commonValidate's catch turns the exception message into
                                // the row's error.
                                String defaultLanValue = ((ILocaleString) value).getLocaleValue();
                                if (StringUtils.isBlank(defaultLanValue)) {
                                    // A blank value in the current language marks that language as
                                    // missing, whatever languages the validator context lists.
                                    mustInputLan.add(Lang.get().getLangTag().replace(SPLIT_LEVEL_CHAR, '_'));
                                }
                                // When the validator context lists must-input languages, each one
                                // missing from the value is added once, and a wholly blank value
                                // marks every listed language. Example: the list is en_US and
                                // zh_CN, the current language is zh_CN and only zh_CN text is
                                // filled, so the missing list ends as [en_US].
                                if (CollectionUtils.isNotEmpty(mustInputLang)) {
                                    for (String lan : mustInputLang) {
                                        if (StringUtils.isBlank(value)) {
                                            if (!mustInputLan.contains(lan)) {
                                                mustInputLan.add(lan);
                                            }
                                        } else {
                                            String valuelan = (String) ((ILocaleString) value).get(lan);
                                            if (StringUtils.isBlank(valuelan) && !mustInputLan.contains(lan)) {
                                                mustInputLan.add(lan);
                                            }
                                        }
                                    }
                                    if (!mustInputLan.isEmpty()) {
                                        String errorMsg = this.buildIsMustErrorMessage(dataEntityProperty, mustInputLan);
                                        errorMsgBuilder.append(errorMsg);
                                    }
                                } else {
                                    // Without listed languages, an error is raised only when nulls
                                    // are disallowed and the comparator reports the whole value
                                    // empty. The message names the missing current language if one
                                    // was found, otherwise only the field.
                                    if (!enableNull && this.isEmpty(validatorHanlder, value)) {
                                        String errorMsg = !mustInputLan.isEmpty() ? buildIsMustErrorMessage(dataEntityProperty, mustInputLan) : buildIsMustErrorMessage(dataEntityProperty);
                                        errorMsgBuilder.append(errorMsg);
                                    }
                                }
                            }
                        } else {
                            String errorMsg = this.buildIsMustErrorMessage(dataEntityProperty);
                            errorMsgBuilder.append(errorMsg);
                        }
                    } else if (validator instanceof ScopeValidator) {
                        // A scope message is added only for a non-empty value. checkScope returns
                        // false only for IScopeCheck properties, so the cast below holds whenever
                        // it is reached.
                        boolean checkScope = this.checkScope(dataEntityProperty, value);
                        if (isNotEmpty && !checkScope) {
                            IScopeCheck scopeCheck = (IScopeCheck) dataEntityProperty;
                            String errMessage = scopeCheck.getDataScopeMessage(value);
                            errorMsgBuilder.append(errMessage);
                        }

                    }
                }
            }
        }
    }

    /**
     * Reads the must-input flag from whichever of the three property kinds applies, testing
     * BasedataProp first; any other property kind yields false.
     */
    protected boolean isMustInput(IDataEntityProperty dataEntityProperty) {
        boolean mustInput = false;
        if (dataEntityProperty instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) dataEntityProperty;
            mustInput = basedataProp.isMustInput();
        } else if (dataEntityProperty instanceof FieldProp) {
            FieldProp fieldProp = (FieldProp) dataEntityProperty;
            mustInput = fieldProp.isMustInput();
        } else if (dataEntityProperty instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) dataEntityProperty;
            mustInput = entryProp.isEntryMustInput();
        }
        return mustInput;
    }

    /**
     * Returns the value comparator's result as is, and the required checks treat true as the field
     * being empty.
     */
    protected boolean isEmpty(IValidatorHanlder validatorHanlder, Object value) {
        return validatorHanlder.getValueComparator().compareValue(value);
    }

    /**
     * With enableNull true this reduces to value != null, and with enableNull false it is the
     * negation of isEmpty. Example: with enableNull true a value of 0 counts as not empty even if
     * the comparator treats 0 as empty.
     */
    protected boolean isNotEmpty(boolean enableNull, IValidatorHanlder validatorHanlder, Object value) {
        return (enableNull || !validatorHanlder.getValueComparator().compareValue(value)) && (!enableNull || value != null);
    }

    /**
     * 范围校验
     *
     * @param dataEntityProperty 属性
     * @param value              属性值
     * @return true 表示校验通过, false 表示校验不通过
     */
    protected boolean checkScope(IDataEntityProperty dataEntityProperty, Object value) {
        // Properties that do not implement IScopeCheck always pass.
        boolean checkScope = true;
        if (dataEntityProperty instanceof IScopeCheck) {
            IScopeCheck scopeCheck = (IScopeCheck) dataEntityProperty;
            checkScope = scopeCheck.checkScope(value);
        }
        return checkScope;
    }

    /**
     * 一些自定义的校验规则
     *
     * @param entityNumber     实体标识
     * @param dynamicObject    单据
     * @param errorMsgBuilder  错误消息
     */
    protected void customValidate(String entityNumber, DynamicObject dynamicObject, StringBuilder errorMsgBuilder) {
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();

        // id 必录
        long id = dynamicObject.getLong("id");
        // A zero id counts as missing and is reported with the id property's display name.
        if (id == 0) {
            errorMsgBuilder.append(this.buildIsMustErrorMessage(properties.get("id")));
        }

        // person
        if (properties.containsKey("person")) {
            // Each of the four reference fields is checked only when the row's type declares it.
            // Its value is read as basedata and tested with the property's own comparator. The
            // property must implement IValidatorHanlder, otherwise the cast throws and
            // commonValidate records that exception's message.
            IValidatorHanlder validatorHanlder = (IValidatorHanlder) properties.get("person");
            if (this.isEmpty(validatorHanlder, HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "person"))) {
                errorMsgBuilder.append(this.buildIsMustErrorMessage(properties.get("person")));
            }
        }

        // employee
        if (properties.containsKey("employee")) {
            IValidatorHanlder validatorHanlder = (IValidatorHanlder) properties.get("employee");
            if (this.isEmpty(validatorHanlder, HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "employee"))) {
                errorMsgBuilder.append(this.buildIsMustErrorMessage(properties.get("employee")));
            }
        }

        // cmpemp
        if (properties.containsKey("cmpemp")) {
            IValidatorHanlder validatorHanlder = (IValidatorHanlder) properties.get("cmpemp");
            if (this.isEmpty(validatorHanlder, HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "cmpemp"))) {
                errorMsgBuilder.append(this.buildIsMustErrorMessage(properties.get("cmpemp")));
            }
        }

        // depemp
        if (properties.containsKey("depemp")) {
            IValidatorHanlder validatorHanlder = (IValidatorHanlder) properties.get("depemp");
            if (this.isEmpty(validatorHanlder, HRPIDynamicObjectUtil.getBasicDataValue(dynamicObject, "depemp"))) {
                errorMsgBuilder.append(this.buildIsMustErrorMessage(properties.get("depemp")));
            }
        }

    }

    /**
     * Loads the localized required-field template from the hrmp-hrpi-business resources and fills
     * in the property's display name.
     */
    protected String buildIsMustErrorMessage(IDataEntityProperty dataEntityProperty) {
        return String.format(
                ResManager.loadKDString("请填写“%s”。", "AbstractPersonGenericValidateService_0", "hrmp-hrpi-business", new Object[0]),
                dataEntityProperty.getDisplayName());
    }

    /**
     * ValidateContext.switchLang turns the missing language codes into one display string that
     * fills the second placeholder after the field name.
     */
    protected String buildIsMustErrorMessage(IDataEntityProperty dataEntityProperty, List<String> langBillParams) {
        String promptLang = ValidateContext.switchLang(langBillParams);
        return String.format(
                ResManager.loadKDString("请填写“%1$s”的“%2$s”值。", "AbstractPersonGenericValidateService_1", "hrmp-hrpi-business", new Object[0]),
                dataEntityProperty.getDisplayName(), promptLang);
    }

    /**
     * Same pattern as the required message, using the out-of-range template.
     */
    protected String buildComboScopeErrorMessage(IDataEntityProperty dataEntityProperty) {
        return String.format(ResManager.loadKDString("字段“%s”输入值不在范围内。", "AbstractPersonGenericValidateService_3", "hrmp-hrpi-business", new Object[0]),
                dataEntityProperty.getDisplayName());
    }

    /**
     * 与数据库判重校验
     *
     * @param entityNumber         当前需要校验的实体
     * @param dyColl               需要校验的数据
     * @param personGenericContext 人员通用服务的上下文
     */
    protected abstract void dbValidate(String entityNumber,
                                       DynamicObjectCollection dyColl,
                                       IPersonGenericContext<PersonGenericSaveEntity> personGenericContext);

    /**
     * 特殊校验
     *
     * @param entityNumber         当前需要校验的实体
     * @param dyColl               需要校验的数据
     * @param personGenericContext 人员通用服务的上下文
     */
    protected abstract void specialValidate(String entityNumber,
                                            DynamicObjectCollection dyColl,
                                            IPersonGenericContext<PersonGenericSaveEntity> personGenericContext);


}
