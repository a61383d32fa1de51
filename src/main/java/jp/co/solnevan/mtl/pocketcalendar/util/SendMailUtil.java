package jp.co.solnevan.mtl.pocketcalendar.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * メール送信用のIntentを作る.
 */
public class SendMailUtil {

    /** AndroidManifestのFileProviderのauthority. */
    private static final String FILE_PROVIDER_AUTHORITY = "jp.co.solnevan.mtl.pocketcalendar.fileprovider";

    public static Intent createSendMailIntent(String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (!TextUtils.isEmpty(to)) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * Attaches the file through the app's FileProvider, readable by the app that sends the mail.
     */
    public static void addFile(Context context, Intent intent, String path) {
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(path));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/csv");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
