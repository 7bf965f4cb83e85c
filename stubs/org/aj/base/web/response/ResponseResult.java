package org.aj.base.web.response;

/**
 * Stand-in for the base library's response type, which no registry serves: only what
 * CustomErrorAttributes uses, an error result whose code and message Jackson writes.
 */
public class ResponseResult {

    private final int code;

    private final String msg;

    private ResponseResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static ResponseResult error(String msg, int code) {
        return new ResponseResult(code, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
