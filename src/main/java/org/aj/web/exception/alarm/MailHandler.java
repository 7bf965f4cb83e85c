/*
 * Sends alarm messages by email and caps how many go out per request URI within a time window.
 * sendAlarmTimeIsRipe only decides and updates the per-URI counters; it sends nothing. sendAlarm
 * builds a SimpleMailMessage and sends it on the calling thread or through a named Executor bean.
 * A URI with no recorded time is counted. Once its count reaches sendMaxCount the time is
 * recorded, and further calls return false until sendInterval has passed.
 */
package org.aj.web.exception.alarm;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.aj.web.exception.prop.AlarmProperties;
import org.aj.web.exception.prop.MailProperties;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * @Title: MailHandler.java
 * @Package org.aj.web.exception.alarm
 * @Description: 邮件告警处理类
 * Both maps are static, so the limits are shared by every MailHandler in the JVM.
 */
public class MailHandler implements AlarmHandler {

    private static final Logger log = LoggerFactory.getLogger(MailHandler.class);

    /**
     * 存储每个接口的发送邮件次数
     */
    private static final Map<String, AtomicInteger> URI_SEND_MAIL_COUNT = new ConcurrentHashMap<>();

    /**
     * 存储每个接口的最后一次发送邮件时间
     */
    private static final Map<String, Long> URI_LAST_SENT_MAIL_TIME = new ConcurrentHashMap<>();

    /**
     * 用来进行发送邮件信息
     */
    private JavaMailSender javaMailSender;

    private ApplicationContext applicationContext;

    private AlarmProperties alarmProperties;


    public MailHandler(JavaMailSender javaMailSender, ApplicationContext applicationContext,
                       AlarmProperties alarmProperties) {
        this.javaMailSender = javaMailSender;
        this.applicationContext = applicationContext;
        this.alarmProperties = alarmProperties;
    }


    @Override
    public boolean needSendAlarm() {

        // Reads the mail settings on each call, so alarmProperties must be non-null here.
        MailProperties mailProperties = alarmProperties.getMailProperties();

        return null != javaMailSender && null != mailProperties && null != mailProperties.getReceiveMailAddr() && mailProperties.getReceiveMailAddr().length > 0;
    }

    /**
     * 根据配置参数,判断是否可以发送邮件
     */
    @Override
    public boolean sendAlarmTimeIsRipe(String requestUri) {
        // With sendMaxCount 3, the first call stores count 1 and the second and third raise it to
        // 2 and 3, all returning true. The third also records the time. A fourth call within
        // sendInterval finds that time and returns false.
        boolean needSendMail = false;

        if (!URI_LAST_SENT_MAIL_TIME.containsKey(requestUri)) {

            if (URI_SEND_MAIL_COUNT.containsKey(requestUri)) {
                needSendMail = isNeedSendMail(requestUri);
            } else {

                // putIfAbsent lets only one of several concurrent first calls create the counter;
                // the others take the increment path.
                if (null == URI_SEND_MAIL_COUNT.putIfAbsent(requestUri, new AtomicInteger(1))) {
                    needSendMail = true;
                    // 最大次数为1时,这封即是最后一封,记录发送时间
                    recordLastSentTimeIfLast(requestUri, 1);
                } else {
                    needSendMail = isNeedSendMail(requestUri);
                }
            }
        } else {
            /**
             * 当前时间相比于上次发送邮件时间,大于设置的时间间隔后,重置值
             */
            if (null != URI_LAST_SENT_MAIL_TIME.get(requestUri)
                    && (System.currentTimeMillis() - URI_LAST_SENT_MAIL_TIME.get(requestUri)) > alarmProperties.getSendInterval().toMillis()) {
                // compareAndSet checks this value again. If another thread changed the count in
                // between, the swap fails and the count is incremented instead.
                int currentCount = URI_SEND_MAIL_COUNT.get(requestUri).intValue();

                // 此处使用原子操作,使数据保持最终一致
                // 原理,保存上次次数的值,如果此处能比较成功,并把次数修改为1,更新成功的话,就移除最后发送邮件信息和最后次数为初始化 原子类的值1
                if (URI_SEND_MAIL_COUNT.get(requestUri).compareAndSet(currentCount, 1)) {
                    // Removing the time puts the URI back on the counting path for the next call (a limit
                    // of 1 records it again below).
                    URI_LAST_SENT_MAIL_TIME.remove(requestUri);
                    URI_SEND_MAIL_COUNT.get(requestUri).set(1);
                    // 最大次数为1时,重置后的这封即是最后一封,重新记录发送时间
                    recordLastSentTimeIfLast(requestUri, 1);
                } else {
                    // 失败则次数累加
                    URI_SEND_MAIL_COUNT.get(requestUri).incrementAndGet();
                }

                // Once the interval has passed, this call allows a mail whichever branch above
                // ran.
                needSendMail = true;
            }

        }


        return needSendMail;
    }

    @Override
    public void sendAlarm(String alarmMsg, String title) {

        SimpleMailMessage mesg = new SimpleMailMessage();
        mesg.setSubject(title);

        mesg.setFrom(alarmProperties.getMailProperties().getSendMailAddr());

        mesg.setText(alarmMsg);

        // 接收邮件的邮箱
        mesg.setTo(alarmProperties.getMailProperties().getReceiveMailAddr());

        mesg.setSentDate(Calendar.getInstance().getTime());


        // StringUtils.isEmpty is true for null or "". Without a bean name the mail goes out on the
        // calling thread and send exceptions reach the caller; with one, they occur on the
        // executor's thread.
        if (!StringUtils.isEmpty(alarmProperties.getAlarmThreadPoolExecutorBeanName())) {
            Executor asyncBean = applicationContext.getBean(alarmProperties.getAlarmThreadPoolExecutorBeanName(), Executor.class);

            if (null == asyncBean) {
                log.error("根据配置的类路径并没有从spring容器里面找到对应的bean,故无法进行异步发送。。。");
                return;
            }

            if (!(asyncBean instanceof Executor)) {
                log.error("根据配置的类路径从spring容器里面找到的bean,不是java.util.concurrent.Executor的子类。。。");
                return;
            }

            asyncBean.execute(new Runnable() {
                @Override
                public void run() {
                    log.info("开始发送邮件。。。。");
                    javaMailSender.send(mesg);
                    log.info("开始发送邮件结束。。。。");
                }
            });
        } else {
            log.info("开始发送邮件。。。。");
            javaMailSender.send(mesg);
            log.info("开始发送邮件结束。。。。");
        }
    }


    private boolean isNeedSendMail(String requestUri) {

        // The increment comes before the limit check, so a call past the limit also raises the
        // count.
        int count = URI_SEND_MAIL_COUNT.get(requestUri).incrementAndGet();
        if (count <= alarmProperties.getSendMaxCount()) {

            // 记录最后一次发送邮件的时间
            recordLastSentTimeIfLast(requestUri, count);

            return true;
        } else {
            // Past the limit the counter is replaced by a new one holding sendMaxCount: max 3 and
            // count 4 stores 3 and returns false.
            URI_SEND_MAIL_COUNT.put(requestUri, new AtomicInteger(alarmProperties.getSendMaxCount()));
            return false;
        }
    }

    /**
     * 第count封即是最大次数的最后一封时,记录最后一次发送邮件的时间
     */
    private void recordLastSentTimeIfLast(String requestUri, int count) {
        // Only a count equal to sendMaxCount records the time; lower counts leave the URI on the
        // counting path.
        if (count == alarmProperties.getSendMaxCount()) {
            URI_LAST_SENT_MAIL_TIME.put(requestUri, System.currentTimeMillis());
        }
    }

}
