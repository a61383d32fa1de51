/*
 * Builds a VIEW intent on the KEY_SCHEME URI; a non-null metsCode is appended as a query such as
 * ?areacode=123, otherwise the bare scheme is used.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import android.content.Intent;
import android.net.Uri;

public class OshareTenkiIntentManager {

    public static final String KEY_SCHEME = "osharetenki://";
    public static final String KEY_AREA_CODE = "areacode";

    public static Intent getOshareTenkiIntent(String metsCode){

        Intent intent;

        if(metsCode == null){
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KEY_SCHEME));

        }else{
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KEY_SCHEME + "?" + KEY_AREA_CODE + "=" + metsCode));
        }

        return intent;
    }
}
