/*
 * Registers the exception-handling beans for web applications and binds the aj.web.exception
 * settings into CustomProperties. customCatchException is built from the environment and those
 * settings. It gets the container-init listener bean and the list of alarm handlers. When
 * needMailAlarm holds, a MailHandler built from the mail sender, the application context and the
 * alarm settings is appended to that list before it is handed over. CustomErrorAttributes is
 * registered alongside.
 */
package org.aj.web.exception;

import java.util.ArrayList;
import java.util.List;

import org.aj.web.exception.alarm.AlarmHandler;
import org.aj.web.exception.alarm.MailHandler;
import org.aj.web.exception.error.CustomErrorAttributes;
import org.aj.web.exception.prop.MailProperties;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * @Title: CustomAutoConfiguration.java
 * @Package org.aj.web.exception
 * @Description: 自定义自动配置类
 */
@Configuration
@ConditionalOnWebApplication
// 先于ErrorMvcAutoConfiguration,使CustomErrorAttributes代替DefaultErrorAttributes
@AutoConfigureBefore(ErrorMvcAutoConfiguration.class)
@EnableConfigurationProperties(CustomProperties.class)
public class CustomAutoConfiguration {

    private final CustomProperties customProperties;

    private final Environment environment;

    private final JavaMailSender javaMailSender;

    private final ApplicationContext applicationContext;

    private List<AlarmHandler> alarmHandlers = new ArrayList<>();

    /**
     * The mail sender, context and handler list are optional. With no AlarmHandler beans the field
     * keeps its empty ArrayList, so customCatchException can add to it without a null check.
     */
    public CustomAutoConfiguration(CustomProperties customProperties, Environment environment, @Nullable JavaMailSender javaMailSender, @Nullable ApplicationContext applicationContext, @Nullable List<AlarmHandler> alarmHandlers) {
        this.customProperties = customProperties;
        this.environment = environment;
        this.javaMailSender = javaMailSender;
        this.applicationContext = applicationContext;

        if(null != alarmHandlers){
            this.alarmHandlers = alarmHandlers;
        }
    }

    @Bean
    public CustomCatchException customCatchException() {
        CustomCatchException customCatchException = new CustomCatchException(environment, customProperties);
        // A null order leaves the order untouched; any configured value, negative ones included,
        // is applied.
        if(null != customProperties.getOrder()){
            customCatchException.setOrder(customProperties.getOrder());
        }
        // Inside a @Configuration class this call goes through the Spring proxy, so it yields the
        // same singleton that webContainerInitListener registers, not a second instance.
        customCatchException.setWebContainerInitListener(webContainerInitListener());


        // The mail handler is appended after any handler beans, so it is last in the list passed
        // on.
        if(needMailAlarm()){
            MailHandler mailHandler = new MailHandler(javaMailSender, applicationContext, customProperties.getAlarmProperties());
            // 需要邮件告警时,把mail handler添加到处理器list中
            alarmHandlers.add(mailHandler);
        }

        customCatchException.setAlarmHandlers(alarmHandlers);

        return customCatchException;
    }

    @Bean
    public WebContainerInitListener webContainerInitListener() {
        return new WebContainerInitListener();
    }

    @Bean
    public CustomErrorAttributes customErrorAttributes() {
        return new CustomErrorAttributes();
    }


    /**
     * True only when alarm settings exist, their mail settings exist, a JavaMailSender was
     * injected and at least one receiving address is set. For example, an empty receiveMailAddr
     * array gives false even with a sender present. checkArg runs whenever mail settings exist,
     * before the result is decided.
     */
    public boolean needMailAlarm(){
        if(null == customProperties.getAlarmProperties()){
            return false;
        }

        MailProperties mailProperties = customProperties.getAlarmProperties().getMailProperties();

        if(null != mailProperties){
            mailProperties.checkArg();
        }

        return null != javaMailSender && null != mailProperties && null != mailProperties.getReceiveMailAddr() && mailProperties.getReceiveMailAddr().length > 0;
    }

}
