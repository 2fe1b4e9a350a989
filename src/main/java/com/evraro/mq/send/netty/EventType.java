/*
 * The three event kinds; MessageConverter matches JSON eventType text to these names exactly.
 */
package com.evraro.mq.send.netty;

public enum  EventType {
    
    RABBIT_EVENT,
    REPLY_EVENT,
    OTHER_EVENT
}
