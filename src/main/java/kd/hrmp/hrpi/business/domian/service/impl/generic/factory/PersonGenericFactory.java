/*
 * Assembles a batch executor for a person-data entity and operation type through a builder whose
 * steps must run in the order used by createGenericService. The first step picks the thread flag
 * from the batch size and creates the executor, which every later step mutates. Next the context
 * is built from the entity and stored on the executor. Strategies are then preloaded for each
 * entity number read back from that context, and the data-operate service matching the operation
 * type is set. build returns the same executor instance those steps configured.
 */
package kd.hrmp.hrpi.business.domian.service.impl.generic.factory;

import java.util.List;

import kd.hrmp.hrpi.business.domian.service.generic.dataoperate.IPersonGenericDataOperateService;
import kd.hrmp.hrpi.business.domian.service.generic.execute.IPersonGenericExecuteService;
import kd.hrmp.hrpi.business.domian.service.generic.strategy.IPersonGenericStrategy;
import kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate.PersonGenericDataOperateDeleteServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate.PersonGenericDataOperateDiscardServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate.PersonGenericDataOperateReviseServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate.PersonGenericDataOperateSaveServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.dataoperate.PersonGenericDataOperateSaveStandardServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.execute.AbstractPersonGenericExecuteService;
import kd.hrmp.hrpi.business.domian.service.impl.generic.execute.PersonGenericExecuteDeleteBatchServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.execute.PersonGenericExecuteDiscardBatchServiceImpl;
import kd.hrmp.hrpi.business.domian.service.impl.generic.execute.PersonGenericExecuteSaveBatchServiceImpl;
import kd.hrmp.hrpi.common.generic.context.IPersonGenericContext;
import kd.hrmp.hrpi.common.generic.context.PersonGenericContext;
import kd.hrmp.hrpi.common.generic.entity.IPersonGenericEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDeleteEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericDiscardEntity;
import kd.hrmp.hrpi.common.generic.entity.PersonGenericSaveEntity;
import kd.hrmp.hrpi.common.generic.enums.PersonGenericOperateTypeEnums;

/**
 * 简介 人事信息业务中台(批量增删改)执行器工厂类
 */
public class PersonGenericFactory {

    /**
     * 通用服务创建
     *
     * @param operateTypeEnums  操作类型
     * @param personGenericEntity 业务数据
     * @return IPersonGenericExecuteService 执行服务
     */
    public static IPersonGenericExecuteService createGenericService(IPersonGenericEntity personGenericEntity,
                                                                    PersonGenericOperateTypeEnums operateTypeEnums) {
        // 构造器创建方式
        return Builder.create(operateTypeEnums)
                // 创建服务类
                .initGenericService(personGenericEntity)
                // 初始化上下文
                .initPersonGenericRequestContext(personGenericEntity)
                // 初始化策略接口
                .initPersonGenericStrategy()
                // 初始化数据操作类
                .initPersonDataOperateService(operateTypeEnums)
                // 构建通用服务
                .build();
    }

    /**
     * 构造器
     */
     static class Builder {

        /**
         * 最大实体数据总量
         */
        private static final Long MAX_TOTALDATASIZE = 1000L;
        /**
         * 执行服务
         */
        private AbstractPersonGenericExecuteService personGenericService;
        /**
         * 操作类型
         */
        private final PersonGenericOperateTypeEnums operateTypeEnums;
        /**
         * 是否采用多线程标识
         */
        private boolean useThread;

        /**
         * The operation type is fixed here and drives both the executor choice and the context.
         * The thread flag starts false until initGenericService checks the batch size.
         */
        public Builder(PersonGenericOperateTypeEnums operateTypeEnums) {
            this.operateTypeEnums = operateTypeEnums;
        }

        /**
         * 入口构造器
         *
         * @return 构造器
         */
        public static Builder create(PersonGenericOperateTypeEnums operateTypeEnums) {
            // Static entry point that lets createGenericService chain the remaining steps on one
            // builder.
            return new Builder(operateTypeEnums);
        }

        /**
         * 创建服务类
         */
        public Builder initGenericService(IPersonGenericEntity personGenericEntity) {
            // Threads are switched on only when the total exceeds 1000: 1000 rows stay
            // single-threaded, while 1001 rows use threads. The same flag is later handed to the
            // context, which the code-rule factory reads.
            long totalDataSize = personGenericEntity.getTotalDataSize();
            if (totalDataSize > MAX_TOTALDATASIZE) {
                //使用多线程
                this.useThread = true;
            }
            // 根据操作类型创建对应的服务类
            switch (operateTypeEnums) {
                // 保存
                case SAVEBATCH:
                // Save, standard save and revise version share one save executor; they differ only
                // in the data-operate service chosen in initPersonDataOperateService.
                case SAVEBATCHSTANDARD:
                case REVISEVERSIONBATCH:
                    this.personGenericService = new PersonGenericExecuteSaveBatchServiceImpl(useThread);
                    break;
                // Validation reuses the save executor, created with an extra true flag.
                case VALIDATE:
                    //校验服务
                    this.personGenericService = new PersonGenericExecuteSaveBatchServiceImpl(useThread, true);
                    break;
                case DELETEBATCH:
                    this.personGenericService = new PersonGenericExecuteDeleteBatchServiceImpl(useThread);
                    break;
                case DISCARDBATCH:
                    this.personGenericService = new PersonGenericExecuteDiscardBatchServiceImpl(useThread);
                    break;
                default:
                    break;
            }
            return this;
        }

        /**
         * 初始化上下文
         */
        public Builder initPersonGenericRequestContext(IPersonGenericEntity personGenericEntity) {
            // Picks the context's entity type from the entity's runtime class. Anything that is
            // neither a delete nor a discard entity is cast to a save entity, so it must be one or
            // the cast throws ClassCastException.
            if (personGenericEntity instanceof PersonGenericDeleteEntity) {
                IPersonGenericContext<PersonGenericDeleteEntity> context = new PersonGenericContext<>();
                context.init((PersonGenericDeleteEntity) personGenericEntity,
                        this.useThread, this.operateTypeEnums);
                // Relies on the executor created by initGenericService. Each context gets the same
                // thread flag and operation type as the builder.
                this.personGenericService.setContext(context);
            } else if (personGenericEntity instanceof PersonGenericDiscardEntity) {
                IPersonGenericContext<PersonGenericDiscardEntity> context = new PersonGenericContext<>();
                context.init((PersonGenericDiscardEntity) personGenericEntity,
                        this.useThread, this.operateTypeEnums);
                this.personGenericService.setContext(context);
            } else {
                IPersonGenericContext<PersonGenericSaveEntity> context = new PersonGenericContext<>();
                context.init((PersonGenericSaveEntity) personGenericEntity,
                        this.useThread, this.operateTypeEnums);
                this.personGenericService.setContext(context);
            }
            return this;
        }

        /**
         * 初始化策略类
         */
        public Builder initPersonGenericStrategy() {
            // Reads the entity numbers back from the context set in the previous step, so this
            // must follow initPersonGenericRequestContext. Each number gets a strategy for the
            // builder's operation type, and a repeated number simply overwrites its earlier entry.
            List<String> entityNumberList = this.personGenericService.getContext().getPersonGenericEntity().getEntityNumberList();
            for (String entityNumber : entityNumberList) {
                IPersonGenericStrategy personGenericStrategy =
                        PersonGenericStrategyFactory.getInstance().getPersonGenericStrategy(entityNumber, operateTypeEnums);
                this.personGenericService.putPersonGenericStrategyService(entityNumber, personGenericStrategy);
            }
            return this;
        }

        /**
         * 初始化数据操作类
         */
        public Builder initPersonDataOperateService(PersonGenericOperateTypeEnums operateTypeEnums) {
            // VALIDATE and any type without a case below keep null here. The delete and discard
            // executors reject a null service with a business exception when execute runs.
            IPersonGenericDataOperateService personGenericDataOperateService = null;
            switch (operateTypeEnums) {
                case SAVEBATCH:
                    personGenericDataOperateService = PersonGenericDataOperateSaveServiceImpl.getInstance();
                    break;
                case SAVEBATCHSTANDARD:
                    personGenericDataOperateService = PersonGenericDataOperateSaveStandardServiceImpl.getInstance();
                    break;
                case REVISEVERSIONBATCH:
                    personGenericDataOperateService = PersonGenericDataOperateReviseServiceImpl.getInstance();
                    break;
                case DELETEBATCH:
                    personGenericDataOperateService = PersonGenericDataOperateDeleteServiceImpl.getInstance();
                    break;
                case DISCARDBATCH:
                    personGenericDataOperateService = PersonGenericDataOperateDiscardServiceImpl.getInstance();
                    break;
                default:
                    break;

            }
            // Stored even when null, replacing any service the executor already held.
            this.personGenericService.setPersonGenericDataOperateService(personGenericDataOperateService);
            return this;
        }

        /**
         * 构建通用服务
         */
        public IPersonGenericExecuteService build() {
            // Returns the executor configured in place by the earlier steps. Calling build without
            // them returns null or a partly configured service.
            return this.personGenericService;
        }

    }

}
