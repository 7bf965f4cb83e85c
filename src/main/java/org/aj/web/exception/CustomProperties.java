/*
 * Holds the settings bound under the aj.web.exception prefix. These cover the client message on
 * server errors, mail addresses and limits, request attribute keys, header decoding, exception
 * filter lists, stack trace truncation, cause lookup depth and a nested alarm block. Defaults live
 * in the field initializers, so a property never set keeps them: sendMailMaxCount stays 5,
 * sendMailInterval two hours, authorizationKey a one-element array. The class only stores values.
 * CustomAutoConfiguration reads order and alarmProperties from it, and MailHandler takes its
 * limits from the nested alarm block.
 */
package org.aj.web.exception;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.aj.web.exception.prop.AlarmProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * @Title: CustomProperties.java
 * @Package org.aj.web.exception
 * @Description: 自定义配置参数类
 */
@ConfigurationProperties(prefix = "aj.web.exception")
public class CustomProperties {

    /**
     * 接口系统异常,自定义的错误提示信息,直接返回到客户端
     */
    private String custom500Msg = "系统繁忙";

    /**
     * 接口系统异常,是否启用自定义的错误提示信息
     */
    private boolean enableCustomMsgWhenServerError = true;

    /**
     * 接收邮件信息的邮箱地址
     */
    private String[] receiveMailAddr;

    /**
     * 发送邮件信息的邮箱地址
     */
    private String sendMailAddr;


    /**
     * 发送邮件的标题
     */
    private String mailTitle = "接口异常";

    /**
     * 过滤器顺序号,该值越小越优先执行
     */
    private Integer order;

    /**
     * 通过request.setAttribute可以获取
     * 可通过自定义配置覆盖,替换自定义原始请求参数的key值,不是客户端传递的参数key
     */
    private String reqParamsKey = "REQUEST_PARAMS";


    /**
     * 解码请求头的字符集编码
     */
    private String decodeReqHeadCharset = "UTF-8";


    /**
     * 获取用户信息的请求头的key值(可以自定义多个key,分别获取)
     */
    private String[] authorizationKey = new String[]{"Authorization"};

    /**
     * 当开启eureka服务注册与发现时,此配置可以配置成 :eureka.instance.instance-id,
     * 也可以写成 @eureka.instance.instance-id@与配置中心配置的 eureka.instance.instance-id保持一致
     * 以此便能通过Eureka控制面板查找到相关的服务信息
     */
    private String cloudNodeId = "eureka.instance.instance-id";

    /**
     * 发送邮件的最大次数
     */
    private Integer sendMailMaxCount = 5;

    /**
     * 发送邮件的次数大于等于设置时:增加此配置值后,最后发送邮件时间大于这个配置时间后,会重置发送最大次数和发送间隔时间
     */
    private Duration sendMailInterval = Duration.ofHours(2);





    /**
     * 自定义参数参数,异步发送邮件是否需要使用异步线程池(需要自定义@Async),需要提供线程池类的spring的bean名称。
     */
    private String sendMailUseAsyThreadPoolExecutorBeanName;



    /**
     * 存request请求开始时间的key
     * 设置后,可以通过request.getAttribute 获取
     */
    private String requestStartTimeKey = "REQUEST_START_TIME";


    /**
     * 异常过滤:当异常信息名称包含List集合中的一个,就不发送邮件
     */
    private List<String> excludeExceptionList = new ArrayList<>();

    /**
     * 截取异常堆栈,只获取堆栈头部部分前面统计长度,然后进行邮件通知
     */
    private Integer truncateStackTraceLength = 100;

    /**
     * 当出现为List集合中包含配置的异常任意一种类型时,提示信息系统繁忙,返回500状态码,并且不发送邮件
     */
    private List<String> useCustom500MsgExceptionList = new ArrayList<>();

    /**
     * 尝试获取原始异常对象的次数
     */
    private int tryGetExceptionCauseDepth = 20;


    /**
     * Has no default and stays null unless properties under alarm-properties (relaxed binding) are
     * set. While null, needMailAlarm returns false and no MailHandler is created.
     */
    @NestedConfigurationProperty
    private AlarmProperties alarmProperties;

    public String getSendMailUseAsyThreadPoolExecutorBeanName() {
        return sendMailUseAsyThreadPoolExecutorBeanName;
    }

    public void setSendMailUseAsyThreadPoolExecutorBeanName(String sendMailUseAsyThreadPoolExecutorBeanName) {
        this.sendMailUseAsyThreadPoolExecutorBeanName = sendMailUseAsyThreadPoolExecutorBeanName;
    }

    public String getDecodeReqHeadCharset() {
        return decodeReqHeadCharset;
    }

    /**
     * Setters of this kind return this so calls can be chained, e.g. new
     * CustomProperties().setOrder(1).setMailTitle(title). The void setters further down cannot be
     * chained.
     */
    public CustomProperties setDecodeReqHeadCharset(String decodeReqHeadCharset) {
        this.decodeReqHeadCharset = decodeReqHeadCharset;
        return this;
    }

    /**
     * Null by default, and CustomAutoConfiguration passes it on only when non-null.
     */
    public Integer getOrder() {
        return order;
    }

    public CustomProperties setOrder(Integer order) {
        this.order = order;
        return this;
    }

    public String getReqParamsKey() {
        return reqParamsKey;
    }

    public CustomProperties setReqParamsKey(String reqParamsKey) {
        this.reqParamsKey = reqParamsKey;
        return this;
    }

    public String getMailTitle() {
        return mailTitle;
    }

    public CustomProperties setMailTitle(String mailTitle) {
        this.mailTitle = mailTitle;
        return this;
    }

    public String getSendMailAddr() {
        return sendMailAddr;
    }

    public CustomProperties setSendMailAddr(String sendMailAddr) {
        this.sendMailAddr = sendMailAddr;
        return this;
    }

    /**
     * Returns the stored array itself, so a caller's changes to its elements are seen here too. It
     * is null until configured.
     */
    public String[] getReceiveMailAddr() {
        return receiveMailAddr;
    }

    public CustomProperties setReceiveMailAddr(String[] receiveMailAddr) {
        this.receiveMailAddr = receiveMailAddr;
        return this;
    }

    public String getCustom500Msg() {
        return custom500Msg;
    }

    public CustomProperties setCustom500Msg(String custom500Msg) {
        this.custom500Msg = custom500Msg;
        return this;
    }

    public boolean isEnableCustomMsgWhenServerError() {
        return enableCustomMsgWhenServerError;
    }

    public CustomProperties setEnableCustomMsgWhenServerError(boolean enableCustomMsgWhenServerError) {
        this.enableCustomMsgWhenServerError = enableCustomMsgWhenServerError;
        return this;
    }

    public String getCloudNodeId() {
        return cloudNodeId;
    }

    public void setCloudNodeId(String cloudNodeId) {
        this.cloudNodeId = cloudNodeId;
    }

    /**
     * Boxed Integer, so a setter call with null stores null, unlike the primitive depth below.
     */
    public Integer getSendMailMaxCount() {
        return sendMailMaxCount;
    }

    public void setSendMailMaxCount(Integer sendMailMaxCount) {
        this.sendMailMaxCount = sendMailMaxCount;
    }

    /**
     * Spring Boot binds Duration from strings such as 2h or ISO-8601 forms like PT2H.
     */
    public Duration getSendMailInterval() {
        return sendMailInterval;
    }

    public void setSendMailInterval(Duration sendMailInterval) {
        this.sendMailInterval = sendMailInterval;
    }

    public String getRequestStartTimeKey() {
        return requestStartTimeKey;
    }

    public void setRequestStartTimeKey(String requestStartTimeKey) {
        this.requestStartTimeKey = requestStartTimeKey;
    }

    /**
     * Starts as an empty mutable list, never null unless a setter stores null. The setter replaces
     * the list object rather than adding to it.
     */
    public List<String> getExcludeExceptionList() {
        return excludeExceptionList;
    }

    public void setExcludeExceptionList(List<String> excludeExceptionList) {
        this.excludeExceptionList = excludeExceptionList;
    }

    public Integer getTruncateStackTraceLength() {
        return truncateStackTraceLength;
    }

    public void setTruncateStackTraceLength(Integer truncateStackTraceLength) {
        this.truncateStackTraceLength = truncateStackTraceLength;
    }

    /**
     * Same empty-list default and replace-on-set rule as the exclude list.
     */
    public List<String> getUseCustom500MsgExceptionList() {
        return useCustom500MsgExceptionList;
    }

    public void setUseCustom500MsgExceptionList(List<String> useCustom500MsgExceptionList) {
        this.useCustom500MsgExceptionList = useCustom500MsgExceptionList;
    }

    /**
     * Primitive int, so it always has a value; 20 unless configured.
     */
    public int getTryGetExceptionCauseDepth() {
        return tryGetExceptionCauseDepth;
    }

    public void setTryGetExceptionCauseDepth(int tryGetExceptionCauseDepth) {
        this.tryGetExceptionCauseDepth = tryGetExceptionCauseDepth;
    }


    /**
     * Returns the stored array without copying, default {"Authorization"}.
     */
    public String[] getAuthorizationKey() {
        return authorizationKey;
    }

    public void setAuthorizationKey(String[] authorizationKey) {
        this.authorizationKey = authorizationKey;
    }

    public AlarmProperties getAlarmProperties() {
        return alarmProperties;
    }

    /**
     * Setting null here turns mail alarms off at configuration time, since needMailAlarm checks it
     * first.
     */
    public void setAlarmProperties(AlarmProperties alarmProperties) {
        this.alarmProperties = alarmProperties;
    }
}
