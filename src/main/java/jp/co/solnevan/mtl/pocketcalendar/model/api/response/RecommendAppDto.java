/*
 * Plain holder of one recommended app's package, icon, name, URL scheme, description and date
 * strings.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api.response;

public class RecommendAppDto {
	public String package_name;
	public String icon_image;
	public String app_name;
	public String url_scheme;
	public String description;
	public String publish_date;
	public String end_date;

	public RecommendAppDto() {
	}
}
