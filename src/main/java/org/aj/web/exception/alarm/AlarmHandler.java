package org.aj.web.exception.alarm;

/**
 * @Title: AlarmHandler.java
 * @Package org.aj.web.exception.alarm
 * <p>
 * 告警处理器
 * </p>
 */
public interface AlarmHandler {

    /**
     * Tells whether this handler is set up well enough to send anything at all.
     */
    boolean needSendAlarm();

    /**
     * Per-URI rate limit; false means skip this alarm.
     */
    boolean sendAlarmTimeIsRipe(String requestUri);


    void sendAlarm(String alarmMsg, String title);

}
