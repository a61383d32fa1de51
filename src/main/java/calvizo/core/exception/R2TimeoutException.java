/*
 * Timeout-specific subtype of R2SystemException whose three constructors pass a message, a cause,
 * or both straight to the parent.
 */
package calvizo.core.exception;

import android.annotation.TargetApi;

@TargetApi(4)
public class R2TimeoutException extends R2SystemException {

    private static final long serialVersionUID = 1L;

    public R2TimeoutException(String msg) {
        super(msg);
    }
    public R2TimeoutException(Throwable t) {
        super(t);
    }
    
    public R2TimeoutException(String msg, Throwable t) {
        super(msg, t);
    }

}
