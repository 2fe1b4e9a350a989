/*
 * Immutable pair of a success flag and a text; asynchronous sends answer In Queue Success, and
 * synchronous ones carry the consumer's reply text.
 */
package com.evraro.mq.common.entity;

/**
 * 发送结果
 */
public class ReturnMessage {

    /** 是否成功 */
    private boolean success;

    /** 结果说明 */
    private String message;

    public ReturnMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
