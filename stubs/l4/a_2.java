package l4;

/**
 * Stand-in for the form-post client's error: d() is the HTTP code (0 without a response), c() its
 * detail (the response body or the transport error).
 */
public class a_2 extends Exception {
    private final int code;
    private final String detail;

    public a_2(int code, String detail) {
        super(code + ": " + detail);
        this.code = code;
        this.detail = detail;
    }

    public int d() {
        return code;
    }

    public String c() {
        return detail;
    }
}
