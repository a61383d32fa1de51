/*
 * A task ends in exactly one of three ways: a result, an error code, or cancellation.
 */
package calvizo.sds.ws.callback;

/**
 * What a web service task reports when it ends.
 */
public interface TaskCallback<T> {

	void onSuccess(T result);

	void onError(int errorCode);

	void onCancelled();
}
