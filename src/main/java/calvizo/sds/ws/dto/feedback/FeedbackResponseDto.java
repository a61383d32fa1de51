/*
 * Plain holder for the fields of a feedback web service response, with no logic of its own.
 */
package calvizo.sds.ws.dto.feedback;

/**
 * ご意見収集ＷＳのレスポンスです。
 */
public class FeedbackResponseDto {

	public String apiVersion;

	/**
	 * The three counts describe which part of a result set this response covers.
	 */
	public int resultsAvailable;

	public int resultsReturned;

	public int resultsStart;

	public String status;

	public String message;
}
