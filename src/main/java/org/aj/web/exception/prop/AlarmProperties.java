/*
 * Holds the alarm settings bound from configuration: how many mails the same exception may trigger
 * and how far apart, the bean name of the thread pool used to send them asynchronously, and the
 * nested mail settings.
 */
package org.aj.web.exception.prop;

import java.time.Duration;

import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * @ClassName AlarmProperties
 * @Description 指定邮件内容、间隔等
 */
public class AlarmProperties {

    // 同样异常最大发送次数
    private Integer sendMaxCount = 5;

    // 同样异常发送邮件的间隔,默认两个小时
    private Duration sendInterval = Duration.ofHours(2);

    // 异步线程池的Bean名称
    private String alarmThreadPoolExecutorBeanName;

    /**
     * Stays null unless configured; the annotation makes Spring Boot treat MailProperties' fields
     * as a nested property group.
     */
    @NestedConfigurationProperty
    private MailProperties mailProperties;

    public Integer getSendMaxCount() {
        return sendMaxCount;
    }

    public void setSendMaxCount(Integer sendMaxCount) {
        this.sendMaxCount = sendMaxCount;
    }

    /**
     * Spring Boot binds Duration from values such as "2h" or ISO-8601 text.
     */
    public Duration getSendInterval() {
        return sendInterval;
    }

    public void setSendInterval(Duration sendInterval) {
        this.sendInterval = sendInterval;
    }

    public String getAlarmThreadPoolExecutorBeanName() {
        return alarmThreadPoolExecutorBeanName;
    }

    public void setAlarmThreadPoolExecutorBeanName(String alarmThreadPoolExecutorBeanName) {
        this.alarmThreadPoolExecutorBeanName = alarmThreadPoolExecutorBeanName;
    }

    public MailProperties getMailProperties() {
        return mailProperties;
    }

    public void setMailProperties(MailProperties mailProperties) {
        this.mailProperties = mailProperties;
    }

}
