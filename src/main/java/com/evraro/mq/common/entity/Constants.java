/*
 * Shared static settings for the message code: a worker thread count, a read interval, time spans
 * built from ONE_SECOND, status and error strings, a log template path, a default method name and
 * a text encoding.
 */
package com.evraro.mq.common.entity;

public class Constants {

    /** 默认可定时间执行线程数量 */
    public static final int THREAD_COUNT = 5;

    /** 磁盘每次读取记录间隔时间 */
    public static final int INTERVAL_MILS = 0;

    public static final int ONE_SECOND = 1000;

    /**
     * 60 * 1000 = 60000, one minute in the same unit in which ONE_SECOND counts 1000.
     */
    public static final int ONE_MINUTE = 60*1000;

    /**
     * Equals ONE_SECOND, so 1000.
     */
    public static final int RETRY_TIME_INTERVAL = ONE_SECOND ;

    /**
     * Equals ONE_MINUTE, so 60000.
     */
    public static final int VALID_TIME = ONE_MINUTE ;

    /** 写入队列并ACK返回成功 */
    public static final String JOIN_QUEUE_SUCCESS = "In Queue Success" ;

    /** 写入队列并ACK返回失败 */
    public static final String JOIN_QUEUE_FAIL = "In Queue Fail" ;

    /** 消费成功 */
    public static final String CONSUME_SUCCESS = "Consume Success" ;
    /** 消费失败-应该记录log */
    public static final String CONSUME_FAIL = "Consume Fail" ;
    /** 重新入队 */
    public static final String JOIN_QUEUE_AGAIN = "In Queue Again" ;

    /** 日志模板路径*/
    public static final String TEMPLATE_PATH = "/tpl/logTemplate.tpl";

    /** 找不到交换机*/
    public static final String NOT_FOUND_EXCHANGE = "Not Found Exchange";

    /** 消息异常状态-所有重试地址均失败*/
    public static final String ALL_RETRY_FAIL = "All-Retry-Fail";

    /** Class默认调用方法名称*/
    public static final String CLASS_PATH_METHOD = "process";

    /** 日志记录队列繁忙*/
    public static final String SERVER_BUSY = "Server Busy";

    /** 字符串编码*/
    public static final String BYTE_ENCODING = "UTF-8";
}
