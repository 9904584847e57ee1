/*
 * Immutable outcome handed to every listener. The codes used in this code are 0 for success, 65537
 * network error, 65538 HTTP or auth server error, and 196613 for an unreadable reply.
 */
package net.zalvovan;

/**
 * The outcome of an SDK call: a code (0 is success), a message and the domain that gave the code.
 */
public class Result {
    public static final String ZALVOVAN_DOMAIN = "ZALVOVAN_DOMAIN";

    private final String domain;
    private final int code;
    private final String message;

    public Result(int code, String message) {
        this(ZALVOVAN_DOMAIN, code, message);
    }

    public Result(String domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the code decides success and the domain is ignored, so code 0 from any domain counts as
     * success.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "Result{domain=" + domain + ", code=" + code + ", message=" + message + "}";
    }
}
