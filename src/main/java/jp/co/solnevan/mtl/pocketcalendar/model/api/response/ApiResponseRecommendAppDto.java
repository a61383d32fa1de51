/*
 * Holds an update date, a rating-dialog count and RecommendAppDto entries; it has no parcel code.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

import java.util.ArrayList;

public class ApiResponseRecommendAppDto extends ApiResponseDto {
	public String update_date;
	public int show_rating_dialog_cnt;
	public ArrayList<RecommendAppDto> apps;
}
