/*
 * Captures, when the embedded web server has started, its port and this host's address, for alarm
 * texts to name the service. If the local host name cannot be resolved, the loopback address is
 * stored instead. Until the event arrives, the port reads 0 and the address null.
 */
package org.aj.web.exception;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;

/**
 * @Title: WebContainerInitListener.java
 * @Package org.aj.web.exception
 * @Description: web容器启动监听,记录服务启动的端口和本机地址,用于告警信息
 */
public class WebContainerInitListener implements ApplicationListener<WebServerInitializedEvent> {

    /**
     * 服务启动的端口
     */
    private int serverPort;

    /**
     * 本机地址
     */
    private String serverAddress;

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // The port the server actually bound to, so a random port shows its real value.
        this.serverPort = event.getWebServer().getPort();
        try {
            this.serverAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            this.serverAddress = InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerAddress() {
        return serverAddress;
    }
}
