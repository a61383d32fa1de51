package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

/**
 * The head every API answer carries: result is true when the answer's result code is 0.
 */
public class BaseDto {
	public boolean result;
	public ErrorDto error;
}
