/*
 * Maps an entity number and an operation type to a shared IPersonGenericStrategy that pairs an
 * optional validate service with an optional rule service for a generic person save. Callers reach
 * it through the lazily created singleton and getPersonGenericStrategy, which accepts only four
 * operation types and then passes the entity number to the private enum. The enum builds one
 * strategy per constant when it is first initialised, using the private static create methods.
 * Entity numbers it does not list fall back, by the entity's template type, to the time, non-time
 * or default strategy.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.factory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrpi.business.domian.service.generic.strategy.IPersonGenericStrategy;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiDepempGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiEmpentrelGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiEmployeeGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiEmporgrelallGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiEmpposorgrelGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiLaborRelRecordGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiPerBankCardGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiPernontspropGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiPerserlenGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiPersonGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiPersonrolerelGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HrpiReentryrelateGenericSaveRuleService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.HspmErmanfileGenericSaveRuleServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.PersonGenericSaveRuleNonTimeService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.rule.PersonGenericSaveRuleTimeService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.strategy.PersonGenericStrategy;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiDepempGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiEmpentrelGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiEmpjobrelGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiEmployeeGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiEmporgrelallGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiEmpposorgrelGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiLaborrelrecordGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiLanguageskillsGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiPercreGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiPereduexpGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiPernontspropGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiPerocpqualGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiPerregionGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiPreworkexpGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.HrpiReentryrelateGenericSaveValidateServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.validate.PersonGenericSaveTimeValidateServiceImpl;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * @Description 人员通用保存操作策略工厂类
 */
public class PersonGenericStrategyFactory {

    /**
     * Used only to record operation types that have no strategy.
     */
    private static final Log LOGGER = LogFactory.getLog(PersonGenericStrategyFactory.class);

    /**
     * Private so that the Holder instance is the only one.
     */
    private PersonGenericStrategyFactory() {

    }

    /**
     * Holder idiom: the JVM creates INSTANCE when Holder is first touched here, so creation is
     * lazy and happens once without explicit locking.
     */
    public static PersonGenericStrategyFactory getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Nested class whose static initialiser the JVM runs on first access; it keeps the instance
     * out of PersonGenericStrategyFactory's own class initialisation.
     */
    private static class Holder {
        static final PersonGenericStrategyFactory INSTANCE = new PersonGenericStrategyFactory();
    }

    /**
     * 获取策略
     *
     * @param entityNumber       实体编码
     * @param operateTypeEnums   操作类型
     * @return IPersonGenericStrategy
     */
    public IPersonGenericStrategy getPersonGenericStrategy(String entityNumber, PersonGenericOperateTypeEnums operateTypeEnums) {
        // 根据操作类型获取策略
        switch (operateTypeEnums) {
            // These four cases fall through to one lookup, so batch save, validate, standard batch
            // save and batch version revision all share the same strategy for a given entity. A
            // null operateTypeEnums makes the switch throw NullPointerException before any case
            // runs.
            case SAVEBATCH:
            case VALIDATE:
            case SAVEBATCHSTANDARD:
            case REVISEVERSIONBATCH:
                // The result is never null for these cases, because the enum lookup ends at the
                // def strategy when nothing else matches.
                return StrategyFactoryEnums.getPersonGenericStrategy(entityNumber);
            // Any other operation type, present now or added to the enum later, lands here, so a
            // new type needs its own case above before it can get a strategy.
            default: {
                LOGGER.info("PersonGenericService ==>" +
                        " PersonGenericStrategyFactory#getPersonGenericStrategy the operateTypeEnums: {} has not IPersonGenericStrategy. entityNumber: {}",
                        operateTypeEnums,
                        entityNumber);
                // Callers must handle null, since this is the only path that returns no strategy.
                return null;
            }
        }
    }

    /**
     * Sets only a rule service, so the person entity gets no entity-specific validation from this
     * strategy.
     */
    private static IPersonGenericStrategy createHrpiPersonGenericStrategy() {
        return new PersonGenericStrategy().setPersonGenericRuleService(HrpiPersonGenericSaveRuleServiceImpl.getInstance());
    }

    /**
     * Each create method builds a fresh PersonGenericStrategy and chains setters that return the
     * strategy itself; which services are set decides what the strategy will run.
     */
    private static IPersonGenericStrategy createHrpiPernontspropGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericValidateService(HrpiPernontspropGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(HrpiPernontspropGenericSaveRuleServiceImpl.getInstance());
    }

    private static IPersonGenericStrategy createHrpiEmployeeGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericValidateService(HrpiEmployeeGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(HrpiEmployeeGenericSaveRuleServiceImpl.getInstance());
    }

    private static IPersonGenericStrategy createHrpiLabRelRecordGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericValidateService(HrpiLaborrelrecordGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(HrpiLaborRelRecordGenericSaveRuleServiceImpl.getInstance());
    }

    private static IPersonGenericStrategy createHrpiEmpentrelGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericValidateService(HrpiEmpentrelGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(HrpiEmpentrelGenericSaveRuleServiceImpl.getInstance());
    }

    /**
     * Rule service only; no validate service is attached for this entity.
     */
    private static IPersonGenericStrategy createHrpiPerserlenGenericGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericRuleService(HrpiPerserlenGenericSaveRuleServiceImpl.getInstance());
    }

    /**
     * Pairs its own validator with the shared PersonGenericSaveRuleTimeService, the same rule
     * service the time fallback uses, rather than an entity-specific rule class.
     */
    private static IPersonGenericStrategy createHrpiEmpjobrelGenericGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericValidateService(HrpiEmpjobrelGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(PersonGenericSaveRuleTimeService.getInstance());
    }

    private static IPersonGenericStrategy createHrpiDepempGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericValidateService(HrpiDepempGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(HrpiDepempGenericSaveRuleServiceImpl.getInstance());
    }

    private static IPersonGenericStrategy createHrpiEmpposorgrelGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericValidateService(HrpiEmpposorgrelGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(HrpiEmpposorgrelGenericSaveRuleServiceImpl.getInstance());
    }

    private static IPersonGenericStrategy createHrpiEmporgrelallGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericValidateService(HrpiEmporgrelallGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(HrpiEmporgrelallGenericSaveRuleServiceImpl.getInstance());
    }

    private static IPersonGenericStrategy createHrpiPersonrolerelGenericGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericRuleService(HrpiPersonrolerelGenericSaveRuleServiceImpl.getInstance());
    }

    private static IPersonGenericStrategy createHspmErmanfileGenericGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericRuleService(HspmErmanfileGenericSaveRuleServiceImpl.getInstance());
    }

    /**
     * This and the next four entities each use their own validator but share the single
     * PersonGenericSaveRuleNonTimeService instance returned by getInstance.
     */
    private static IPersonGenericStrategy createHrpiPreworkexpGenericGenericStrategy() {
        return new PersonGenericStrategy().setPersonGenericValidateService(HrpiPreworkexpGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(PersonGenericSaveRuleNonTimeService.getInstance());
    }

    private static IPersonGenericStrategy createHrpiPerocpqualGenericGenericStrategy() {
        return new PersonGenericStrategy().setPersonGenericValidateService(HrpiPerocpqualGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(PersonGenericSaveRuleNonTimeService.getInstance());
    }

    private static IPersonGenericStrategy createHrpiLanguageskillsGenericGenericStrategy() {
        return new PersonGenericStrategy().setPersonGenericValidateService(HrpiLanguageskillsGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(PersonGenericSaveRuleNonTimeService.getInstance());
    }

    private static IPersonGenericStrategy createHrpiPereduexpGenericGenericStrategy() {
        return new PersonGenericStrategy().setPersonGenericValidateService(HrpiPereduexpGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(PersonGenericSaveRuleNonTimeService.getInstance());
    }

    private static IPersonGenericStrategy createHrpiPercreGenericGenericStrategy() {
        return new PersonGenericStrategy().setPersonGenericValidateService(HrpiPercreGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(PersonGenericSaveRuleNonTimeService.getInstance());
    }

    private static IPersonGenericStrategy createHrpiPerregionGenericGenericStrategy() {
        return new PersonGenericStrategy().setPersonGenericValidateService(HrpiPerregionGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(PersonGenericSaveRuleNonTimeService.getInstance());
    }

    /**
     * Rule service only, like the person, perserlen, personrolerel and ermanfile strategies.
     */
    private static IPersonGenericStrategy createHrpiPerBankCardGenericGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericRuleService(HrpiPerBankCardGenericSaveRuleServiceImpl.getInstance());
    }

    /**
     * Bare strategy with neither a validate service nor a rule service; it is what unmatched
     * entities of any other template type receive.
     */
    private static IPersonGenericStrategy createDefaultGenericStrategy() {
        return new PersonGenericStrategy();
    }

    /**
     * Non-time fallback: the shared non-time rule service with no validator.
     */
    private static IPersonGenericStrategy createNonTimeGenericStrategy() {
        return new PersonGenericStrategy().setPersonGenericRuleService(PersonGenericSaveRuleNonTimeService.getInstance());
    }

    /**
     * Time fallback: the generic time validator plus the time rule service, used for entities
     * whose template is the line time sequence one.
     */
    private static IPersonGenericStrategy createTimeGenericStrategy() {
        return new PersonGenericStrategy().setPersonGenericValidateService(PersonGenericSaveTimeValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(PersonGenericSaveRuleTimeService.getInstance());
    }

    /**
     * Keyed by the constant hrpi_reentryrelate_init below, so only that exact entity number
     * reaches this strategy.
     */
    private static IPersonGenericStrategy createHrpiReentryrelateInitGenericStrategy() {
        return new PersonGenericStrategy()
                .setPersonGenericValidateService(HrpiReentryrelateGenericSaveValidateServiceImpl.getInstance())
                .setPersonGenericRuleService(HrpiReentryrelateGenericSaveRuleService.getInstance());
    }


    /**
     * 策略工厂枚举类
     * 注：维护了兜底策略：时间、非时间、默认
     */
    private enum StrategyFactoryEnums {
        /**
         * Constant names double as entity numbers, because lookup compares name() with the
         * caller's string; renaming a constant changes which entity it serves. Each initialiser
         * runs once when the enum class loads, so every caller gets the same strategy object per
         * entity.
         */
        hrpi_person(createHrpiPersonGenericStrategy()),
        hrpi_pernontsprop(createHrpiPernontspropGenericStrategy()),
        hrpi_employee(createHrpiEmployeeGenericStrategy()),
        hrpi_laborrelrecord(createHrpiLabRelRecordGenericStrategy()),
        hrpi_empentrel(createHrpiEmpentrelGenericStrategy()),
        hrpi_perserlen(createHrpiPerserlenGenericGenericStrategy()),
        hrpi_empjobrel(createHrpiEmpjobrelGenericGenericStrategy()),
        hrpi_depemp(createHrpiDepempGenericStrategy()),
        hrpi_empposorgrel(createHrpiEmpposorgrelGenericStrategy()),
        hrpi_emporgrelall(createHrpiEmporgrelallGenericStrategy()),
        hrpi_personrolerel(createHrpiPersonrolerelGenericGenericStrategy()),
        hspm_ermanfile(createHspmErmanfileGenericGenericStrategy()),
        hrpi_preworkexp(createHrpiPreworkexpGenericGenericStrategy()),
        hrpi_perocpqual(createHrpiPerocpqualGenericGenericStrategy()),
        hrpi_languageskills(createHrpiLanguageskillsGenericGenericStrategy()),
        hrpi_pereduexp(createHrpiPereduexpGenericGenericStrategy()),
        hrpi_percre(createHrpiPercreGenericGenericStrategy()),
        hrpi_perregion(createHrpiPerregionGenericGenericStrategy()),
        /**
         * The name carries an _init suffix; an entity number without that suffix does not match
         * here and goes to the template fallback.
         */
        hrpi_reentryrelate_init(createHrpiReentryrelateInitGenericStrategy()),
        hrpi_perbankcard(createHrpiPerBankCardGenericGenericStrategy()),
        /**
         * The three fallback constants are also matched by name in the scan, so an entity number
         * equal to nontime, time or def would select them directly.
         */
        nontime(createNonTimeGenericStrategy()),
        time(createTimeGenericStrategy()),
        def(createDefaultGenericStrategy());

        /**
         * Set once in the constructor and returned as is; the same instance is handed to every
         * caller.
         */
        IPersonGenericStrategy personGenericStrategy;

        StrategyFactoryEnums(IPersonGenericStrategy personGenericStrategy) {
            this.personGenericStrategy = personGenericStrategy;
        }

        /**
         * Returns the prebuilt instance; no copy is made, so state set on it is seen by all users
         * of that constant.
         */
        public IPersonGenericStrategy getPersonGenericStrategy() {
            return personGenericStrategy;
        }

        /**
         * Linear scan over all constants in declaration order, returning the first whose name
         * equals entityNumber by HRStringUtils.equals. For example, hrpi_percre matches its
         * constant and gets its own validator with the non-time rule service, while an unlisted
         * number scans every constant and falls through.
         */
        public static IPersonGenericStrategy getPersonGenericStrategy(String entityNumber) {
            for (StrategyFactoryEnums strategyFactoryEnums : StrategyFactoryEnums.values()) {
                // Explicit constants win over the template check, so a listed entity keeps its own
                // strategy whatever its template type.
                if (HRStringUtils.equals(strategyFactoryEnums.name(), entityNumber)) {
                    return strategyFactoryEnums.getPersonGenericStrategy();
                }
            }
            // Reached only when no constant name matched; always yields one of the three fallback
            // strategies.
            return getDefPersonGenericStrategy(entityNumber);
        }

        /**
         * Chooses a fallback from the entity's template, checking the time template first, then
         * the non-time template, and otherwise def.
         */
        private static IPersonGenericStrategy getDefPersonGenericStrategy(String entityNumber) {
            // Asks HisCommonService which template the entity is based on; the returned value is
            // compared with template numbers below.
            String entityType = HisCommonService.getInstance().entityInhRelation(entityNumber);
            // The constant's number is on the left of equals, so a null entityType does not throw
            // and simply fails both checks.
            if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)) {
                return time.getPersonGenericStrategy();
            }
            // Reached only when the entity is not on the time template.
            if (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
                return nontime.getPersonGenericStrategy();
            }
            // Covers any other template type as well as a null or unrecognised entityType, giving
            // a strategy with no services set.
            return def.getPersonGenericStrategy();
        }

    }

}
