/*
 * Holds the sender, recipients and subject used for alarm mails. checkArg must be called before
 * mail is used, to reject a configuration with no sender or no recipient.
 */
package org.aj.web.exception.prop;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @ClassName MailProperties
 * @Description 指定邮件收发人、标题等
 */
public class MailProperties {

    // 收件人
    private String[] receiveMailAddr;

    // 发件人
    private String sendMailAddr;

    // 邮件标题
    private String mailTitle = "接口异常";

    public String[] getReceiveMailAddr() {
        return receiveMailAddr;
    }

    public void setReceiveMailAddr(String[] receiveMailAddr) {
        this.receiveMailAddr = receiveMailAddr;
    }

    public String getSendMailAddr() {
        return sendMailAddr;
    }

    public void setSendMailAddr(String sendMailAddr) {
        this.sendMailAddr = sendMailAddr;
    }

    public String getMailTitle() {
        return mailTitle;
    }

    public void setMailTitle(String mailTitle) {
        this.mailTitle = mailTitle;
    }

    /**
     * Throws when sendMailAddr is null or receiveMailAddr is null or has zero length; an
     * empty-string sender still passes.
     */
    public void checkArg(){
        if (null == sendMailAddr || ObjectUtils.isEmpty(receiveMailAddr)) {
            throw new IllegalArgumentException(" if you want to enable mail. please receiveMailAddr sendMailAddr must not empty.");
        }
    }
}
