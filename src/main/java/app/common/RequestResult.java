package app.common;

import android.os.Handler;

/**
 * The outcome of a request to the server for the screen that asked (its handler): code 0 when it
 * went through, else the error.
 */
public class RequestResult {
    public final int code;
    private final Handler handler;
    private final String errorMessage;

    public RequestResult(Handler handler, int code, String errorMessage) {
        this.handler = handler;
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public Handler getHandler() {
        return handler;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
