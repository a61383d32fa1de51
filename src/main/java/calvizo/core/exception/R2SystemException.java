/*
 * A checked exception for system lookups that fail. It can carry a message, a wrapped cause, or
 * both, so callers can hand on the underlying error without losing it.
 */
package calvizo.core.exception;

public class R2SystemException extends Exception {

    private static final long serialVersionUID = 1L;

    public R2SystemException(String msg) {
        super(msg);
    }

    public R2SystemException(Throwable t) {
        super(t);
    }

    public R2SystemException(String msg, Throwable t) {
        super(msg, t);
    }

}
