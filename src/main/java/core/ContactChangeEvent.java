package core;

import android.os.Handler;

/**
 * The server's answer to a ContactOperation, handed as message 15 to the handler that asked:
 * result 0 when the change was made, 1 when it was refused or failed (error says why).
 */
public class ContactChangeEvent {
    public static final int RESULT_DONE = 0;
    public static final int RESULT_FAILED = 1;

    public final ContactOperation operation;
    public final int result;
    public final String error;
    private final Handler handler;

    public ContactChangeEvent(Handler handler, ContactOperation operation, int result, String error) {
        this.handler = handler;
        this.operation = operation;
        this.result = result;
        this.error = error;
    }

    public Handler getHandler() {
        return handler;
    }
}
