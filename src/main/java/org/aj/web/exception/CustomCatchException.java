/*
 * Wraps every request in a servlet filter that runs once per request and turns an escaping
 * exception into a 500 answer, optionally raising an alarm. Before the chain runs, the parameter
 * map is stored as a JSON string and the start time as a Long in request attributes, under
 * configurable keys; the alarm text later reads both back. If an exception escapes the chain, it
 * is unwrapped to a configured depth and logged. It is then matched by substring against two
 * configured name lists, which decide whether it alarms and whether the client sees the custom 500
 * message. The response body itself is left to the container's error handling through sendError.
 */
package org.aj.web.exception;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.aj.web.exception.alarm.AlarmHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * @Title: CustomCatchException.java
 * @Package org.aj.web.exception
 * @Description: 捕获接口抛出的异常,返回自定义的错误提示信息,并发送告警
 */
public class CustomCatchException extends OncePerRequestFilter implements Ordered {

    private static final Logger log = LoggerFactory.getLogger(CustomCatchException.class);

    /**
     * Used only to turn the parameter map into the stored JSON string, e.g. a query of p=v becomes
     * {"p":["v"]}.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Lets the configured node id act as a property name: its resolved value goes into the alarm,
     * or the id itself when no such property exists.
     */
    private final Environment environment;

    private final CustomProperties customProperties;

    /**
     * 默认排在spring boot的字符编码过滤器(HIGHEST_PRECEDENCE)之后,读取请求参数时字符集已设置
     */
    private int order = Ordered.HIGHEST_PRECEDENCE + 1;

    /**
     * Optional; while null, the alarm text has no service address line.
     */
    private WebContainerInitListener webContainerInitListener;

    /**
     * Empty until setAlarmHandlers is called, so without handlers an exception is still logged and
     * answered but no alarm goes out.
     */
    private List<AlarmHandler> alarmHandlers = new ArrayList<>();

    public CustomCatchException(Environment environment, CustomProperties customProperties) {
        this.environment = environment;
        this.customProperties = customProperties;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // 执行前保存请求参数和请求开始时间,可通过request.getAttribute获取
        request.setAttribute(customProperties.getReqParamsKey(), objectMapper.writeValueAsString(request.getParameterMap()));
        // Recorded before the chain so the elapsed time in the alarm covers the whole downstream
        // handling; buildAlarmMsg uses it only if it is still a Long.
        request.setAttribute(customProperties.getRequestStartTimeKey(), System.currentTimeMillis());
        try {
            // Only Exception subclasses are caught here; an Error escaping the chain passes
            // through without logging, alarm or sendError.
            filterChain.doFilter(request, response);
        } catch (Exception e) {
            Throwable cause = getOriginalCause(e);
            log.error("接口异常:" + request.getRequestURI(), cause);

            String exceptionName = cause.getClass().getName();
            // Matching is a substring test on the fully qualified class name, so an entry
            // "IllegalStateException" matches java.lang.IllegalStateException; a match here also
            // suppresses the alarm, whatever the exclude list says.
            boolean useCustom500Msg = nameContainsAny(exceptionName, customProperties.getUseCustom500MsgExceptionList());
            if (!useCustom500Msg && !nameContainsAny(exceptionName, customProperties.getExcludeExceptionList())) {
                sendAlarm(request, cause);
            }

            // 由spring boot的/error和CustomErrorAttributes输出响应内容
            String msg = useCustom500Msg || customProperties.isEnableCustomMsgWhenServerError()
                    ? customProperties.getCustom500Msg() : cause.getMessage();
            // The message is the custom 500 text when the class is listed or the global flag is
            // on, otherwise the root cause's own message; spring boot's /error then renders it.
            response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), msg);
        }
    }

    /**
     * 沿getCause()最多查找tryGetExceptionCauseDepth次,获取原始异常
     */
    private Throwable getOriginalCause(Throwable e) {
        Throwable cause = e;
        // Walks at most the configured depth down the cause chain and stops early at a cause-less
        // throwable. With depth 2 and chain A→B→C→D it returns C; with depth 0 it returns the
        // caught exception itself.
        for (int i = 0; i < customProperties.getTryGetExceptionCauseDepth() && null != cause.getCause(); i++) {
            cause = cause.getCause();
        }
        return cause;
    }

    private boolean nameContainsAny(String exceptionName, List<String> names) {
        // A null list counts as no match.
        return null != names && names.stream().anyMatch(exceptionName::contains);
    }

    private void sendAlarm(HttpServletRequest request, Throwable cause) {
        // Text and title are built once and shared by every handler. Each handler then decides for
        // itself, through both checks, with the URI as key for its timing check.
        String alarmMsg = buildAlarmMsg(request, cause);
        String title = getAlarmTitle();
        for (AlarmHandler alarmHandler : alarmHandlers) {
            if (alarmHandler.needSendAlarm() && alarmHandler.sendAlarmTimeIsRipe(request.getRequestURI())) {
                // Caught per handler so one failing channel neither stops later handlers nor
                // replaces the 500 answer.
                try {
                    alarmHandler.sendAlarm(alarmMsg, title);
                } catch (Exception ex) {
                    // 告警发送失败不影响接口响应
                    log.error("发送告警失败:", ex);
                }
            }
        }
    }

    /**
     * 配置了告警邮件时使用其标题,否则使用mailTitle
     */
    private String getAlarmTitle() {
        // Both nesting levels may be absent; only when the mail section exists does its title win.
        if (null != customProperties.getAlarmProperties() && null != customProperties.getAlarmProperties().getMailProperties()) {
            return customProperties.getAlarmProperties().getMailProperties().getMailTitle();
        }
        return customProperties.getMailTitle();
    }

    private String buildAlarmMsg(HttpServletRequest request, Throwable cause) {
        StringBuilder msg = new StringBuilder();
        String cloudNodeId = customProperties.getCloudNodeId();
        msg.append("节点: ").append(environment.getProperty(cloudNodeId, cloudNodeId)).append('\n');
        if (null != webContainerInitListener) {
            msg.append("服务地址: ").append(webContainerInitListener.getServerAddress())
                    .append(':').append(webContainerInitListener.getServerPort()).append('\n');
        }
        // The parameters line reads the attribute stored before the chain, so it shows what the
        // request carried on entry.
        msg.append("请求: ").append(request.getMethod()).append(' ').append(request.getRequestURI()).append('\n');
        msg.append("请求参数: ").append(request.getAttribute(customProperties.getReqParamsKey())).append('\n');

        // 解码获取用户信息的请求头
        Charset charset = Charset.forName(customProperties.getDecodeReqHeadCharset());
        // Each configured header name is looked up; absent headers are skipped, present ones are
        // URL-decoded with the configured charset, so percent escapes and '+' become readable
        // text.
        for (String key : customProperties.getAuthorizationKey()) {
            String value = request.getHeader(key);
            if (null != value) {
                msg.append("请求头 ").append(key).append(": ").append(URLDecoder.decode(value, charset)).append('\n');
            }
        }

        Object startTime = request.getAttribute(customProperties.getRequestStartTimeKey());
        // Elapsed time is now minus the stored start, e.g. a start of 1000 and a now of 1250 gives
        // "250ms".
        if (startTime instanceof Long startMillis) {
            msg.append("耗时: ").append(System.currentTimeMillis() - startMillis).append("ms\n");
        }

        // 只截取异常堆栈头部的truncateStackTraceLength行
        StringWriter stackTrace = new StringWriter();
        cause.printStackTrace(new PrintWriter(stackTrace));
        msg.append("异常信息:\n");
        // Keeps only the first N lines of the printed trace; the first line is the class and
        // message, so a limit of 3 gives that line plus two frames.
        stackTrace.toString().lines().limit(customProperties.getTruncateStackTraceLength())
                .forEach(line -> msg.append(line).append('\n'));
        return msg.toString();
    }

    @Override
    public int getOrder() {
        // Lower values run earlier; the default places this filter right after one at
        // HIGHEST_PRECEDENCE.
        return order;
    }

    /**
     * Overrides the default order; the test sets 5 through a property.
     */
    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setWebContainerInitListener(WebContainerInitListener webContainerInitListener) {
        this.webContainerInitListener = webContainerInitListener;
    }

    /**
     * Replaces the whole list rather than adding to it.
     */
    public void setAlarmHandlers(List<AlarmHandler> alarmHandlers) {
        this.alarmHandlers = alarmHandlers;
    }
}
