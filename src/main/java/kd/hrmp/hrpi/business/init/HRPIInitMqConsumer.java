package kd.hrmp.hrpi.business.init;

import kd.hr.hbp.business.init.CommonInitConsumer;

/**
 * 初始化mq消费者
 */
public class HRPIInitMqConsumer extends CommonInitConsumer {

}
