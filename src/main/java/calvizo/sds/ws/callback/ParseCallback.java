/*
 * Two-step contract: parse returns the DTO, or signals failure, and getErrorCode then reports why.
 * A caller reads the code after parse.
 */
package calvizo.sds.ws.callback;

/**
 * Turns a web service response into its DTO and keeps the error it found.
 */
public interface ParseCallback<T> {

	T parse(String response);

	int getErrorCode();
}
