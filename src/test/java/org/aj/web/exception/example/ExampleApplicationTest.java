/*
 * Runs the starter inside the example app on a random port, with alarm mail going to an in-process
 * SMTP server. Its tests cover the filter's order, the error body, the alarm mail's content,
 * per-URI send limits, the request attributes, and custom alarm handlers. A context runner builds
 * the auto-configuration alone to check startup with other property sets. Nested classes each
 * change a few properties and look at the answer message and the mail count.
 */
package org.aj.web.exception.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.BDDMockito.given;
import static org.mockito.Mockito.verify;

import java.util.Map;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.internet.MimeMessage;
import org.aj.web.exception.CustomAutoConfiguration;
import org.aj.web.exception.CustomCatchException;
import org.aj.web.exception.WebContainerInitListener;
import org.aj.web.exception.alarm.AlarmHandler;
import org.aj.web.exception.error.CustomErrorAttributes;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.ApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * One short test a job of the starter, through the example app on a real port, GreenMail as its
 * SMTP server. MailHandler's counts are shared by the JVM, so each test throws on its own URI. A
 * nested class has a context of its own: its tests take their TestRestTemplate as a parameter.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    /**
     * The extension's default gives each test a fresh SMTP server, so received-message counts
     * start at zero in every test.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @Autowired
    TestRestTemplate rest;

    @Autowired
    ApplicationContext context;

    /**
     * Unstubbed, the mock answers false to needSendAlarm, so it sends nothing except where a test
     * stubs it.
     */
    @MockitoBean
    AlarmHandler appAlarmHandler;

    /**
     * Builds small contexts from the auto-configurations alone, apart from the running app; the
     * mail host lets the mail sender auto-configuration create a sender.
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(CustomAutoConfiguration.class, MailSenderAutoConfiguration.class))
            .withPropertyValues("spring.mail.host=127.0.0.1");

    @Test
    void autoConfigurationRegistersFilterListenerErrorAttributesAndMail() {
        // Exactly one ErrorAttributes bean, the custom one, so spring boot's default is replaced.
        assertThat(context.getBeansOfType(ErrorAttributes.class).values()).singleElement().isInstanceOf(CustomErrorAttributes.class);
        assertThat(context.getBean(CustomCatchException.class).getOrder()).isEqualTo(Ordered.HIGHEST_PRECEDENCE + 1);
        // A positive port shows the listener received the server-initialized event.
        assertThat(context.getBean(WebContainerInitListener.class).getServerPort()).isPositive();
        assertThat(context.getBean(CustomAutoConfiguration.class).needMailAlarm()).isTrue();
    }

    @Test
    void withoutAlarmSectionNoMailAndOrderFromProperties() {
        runner.withPropertyValues("aj.web.exception.order=5").run(ctx -> {
            assertThat(ctx).hasNotFailed();
            assertThat(ctx.getBean(CustomAutoConfiguration.class).needMailAlarm()).isFalse();
            assertThat(ctx.getBean(CustomCatchException.class).getOrder()).isEqualTo(5);
        });
    }

    @Test
    void mailSectionWithoutSenderFailsStartUp() {
        // A receiver without a sender makes startup fail, with an IllegalArgumentException as root
        // cause.
        runner.withPropertyValues("aj.web.exception.alarm-properties.mail-properties.receive-mail-addr=a@example.org")
                .run(ctx -> assertThat(ctx).getFailure().rootCause().isInstanceOf(IllegalArgumentException.class));
    }

    @Test
    void serverErrorAnswersCustom500Msg() {
        // With the custom message in force, the body holds the custom 500 text under msg, next to
        // code and the usual status, path and timestamp.
        ResponseEntity<Map> answer = rest.getForEntity("/boom/answer", Map.class);
        assertThat(answer.getStatusCode().value()).isEqualTo(500);
        assertThat(answer.getBody()).containsEntry("status", 500).containsEntry("path", "/boom/answer")
                .containsEntry("code", 500).containsEntry("msg", "系统繁忙").containsKey("timestamp");
    }

    @Test
    void errorBodyCarriesCodeAndMsg() {
        ResponseEntity<Map> notFound = rest.getForEntity("/nowhere", Map.class);
        // Errors not raised by a controller also go through the custom attributes: code and msg
        // replace error and message.
        assertThat(notFound.getBody()).containsEntry("status", 404).containsEntry("code", 404)
                .containsEntry("msg", "Not Found").doesNotContainKeys("error", "message");
        // POST on a GET-only mapping gives 405 with the framework's own message.
        ResponseEntity<Map> notAllowed = rest.postForEntity("/boom/post", null, Map.class);
        assertThat(notAllowed.getBody()).containsEntry("code", 405).containsEntry("msg", "Method 'POST' is not supported.");
    }

    @Test
    void alarmMailNamesTheRequestAndTheException() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // The header is percent-encoded; the mail check below expects its decoded form, which
        // proves the header decoding.
        headers.set("Authorization", "Bearer%20tok%E4%B8%AD");
        rest.exchange("/boom/mail?p=v", HttpMethod.GET, new HttpEntity<>(headers), Map.class);

        MimeMessage[] mails = greenMail.getReceivedMessages();
        // Two messages for one alarm: the server stores one copy per recipient, and the mail has
        // two recipients.
        assertThat(mails).hasSize(2);
        assertThat(mails[0].getFrom()[0]).hasToString("alarm@example.org");
        assertThat(mails[0].getAllRecipients()).extracting(Object::toString).containsExactly("dev1@example.org", "dev2@example.org");
        assertThat(mails[0].getSubject()).isEqualTo("Example API error");
        // Checks node name, method and URI, the parameter JSON, the decoded header, and the first
        // stack trace line.
        assertThat((String) mails[0].getContent()).contains("example-node", "GET /boom/mail", "{\"p\":[\"v\"]}",
                "Authorization: Bearer tok中", "java.lang.IllegalStateException: boom mail");
    }

    @Test
    void alarmMailsPerUriStopAtSendMaxCount() {
        for (int i = 0; i < 5; i++) {
            rest.getForEntity("/boom/limit", Map.class);
        }
        // Five failures on one URI yield three alarms, the configured per-URI maximum, times two
        // recipients.
        assertThat(greenMail.getReceivedMessages()).hasSize(3 * 2);
    }

    @Test
    void requestCarriesParamsAndStartTime() {
        long before = System.currentTimeMillis();
        Map<?, ?> attributes = rest.getForObject("/attributes?q=1", Map.class);
        assertThat(attributes.get("REQUEST_PARAMS")).isEqualTo("{\"q\":[\"1\"]}");
        // The start time lies between the instants taken around the call, so it is set during this
        // request.
        assertThat(((Number) attributes.get("REQUEST_START_TIME")).longValue()).isBetween(before, System.currentTimeMillis());
    }

    @Test
    void appAlarmHandlerGetsTheAlarm() {
        // Both gates are opened for this URI only, so the handler must receive the built text and
        // the mail title.
        given(appAlarmHandler.needSendAlarm()).willReturn(true);
        given(appAlarmHandler.sendAlarmTimeIsRipe("/boom/app")).willReturn(true);
        rest.getForEntity("/boom/app", Map.class);
        verify(appAlarmHandler).sendAlarm(contains("GET /boom/app"), eq("Example API error"));
    }

    /**
     * With the flag off, the answer carries the exception's own message; mail goes through the
     * named executor, so it arrives asynchronously.
     */
    @Nested
    @TestPropertySource(properties = {"aj.web.exception.enable-custom-msg-when-server-error=false",
            "aj.web.exception.alarm-properties.alarm-thread-pool-executor-bean-name=applicationTaskExecutor"})
    class OwnMessage {

        @Test
        void answersTheExceptionsMessageAndMailsOnTheExecutor(@Autowired TestRestTemplate rest) throws InterruptedException {
            assertThat(rest.getForObject("/boom/own", Map.class)).containsEntry("code", 500).containsEntry("msg", "boom own");
            // Polls up to 100 × 50 ms, about five seconds, for both copies of the alarm.
            for (int i = 0; i < 100 && greenMail.getReceivedMessages().length < 2; i++) {
                Thread.sleep(50);
            }
            assertThat(greenMail.getReceivedMessages()).hasSize(2);
        }
    }

    /**
     * One alarm per URI per second.
     */
    @Nested
    @TestPropertySource(properties = {"aj.web.exception.alarm-properties.send-max-count=1",
            "aj.web.exception.alarm-properties.send-interval=1s"})
    class OneMailAnInterval {

        @Test
        void mailsAgainAfterEachInterval(@Autowired TestRestTemplate rest) throws InterruptedException {
            // In each round, the second failure is over the limit, so each round adds exactly two
            // copies; the 1200 ms pause outlasts the one-second interval and reopens the limit.
            for (int round = 1; round <= 3; round++) {
                rest.getForEntity("/boom/once", Map.class);
                rest.getForEntity("/boom/once", Map.class);
                assertThat(greenMail.getReceivedMessages()).hasSize(round * 2);
                Thread.sleep(1200);
            }
        }
    }

    /**
     * Listing the class forces the custom text despite the flag being off, and also skips the
     * alarm.
     */
    @Nested
    @TestPropertySource(properties = {"aj.web.exception.enable-custom-msg-when-server-error=false",
            "aj.web.exception.use-custom500-msg-exception-list=IllegalStateException"})
    class Custom500List {

        @Test
        void answersCustom500MsgAndSendsNoMail(@Autowired TestRestTemplate rest) {
            assertThat(rest.getForObject("/boom/listed", Map.class)).containsEntry("msg", "系统繁忙");
            assertThat(greenMail.getReceivedMessages()).isEmpty();
        }
    }

    @Nested
    @TestPropertySource(properties = "aj.web.exception.exclude-exception-list=IllegalStateException")
    class Excluded {

        /**
         * Excluding stops only the alarm; the message stays the custom text because the global
         * flag keeps its configured value.
         */
        @Test
        void sendsNoMail(@Autowired TestRestTemplate rest) {
            assertThat(rest.getForObject("/boom/excluded", Map.class)).containsEntry("msg", "系统繁忙");
            assertThat(greenMail.getReceivedMessages()).isEmpty();
        }
    }
}
