/*
 * Collects user feedback (an opinion text, an optional 0–10 rating and up to five extra key/value
 * items) into request objects and sends them, keeping unsent ones in a serialized file in app
 * storage. The public send overloads end in the five-argument one, which reads the saved list,
 * appends the new entry, and either writes everything back when there is no application or stamps
 * device and app values onto each entry and starts sending. Only the first entry is sent directly;
 * the full list, file and URL go to FeedbackCallback. readFeedback deletes the file whenever it
 * exists, so the saved queue is consumed on every read.
 */
package calvizo.sds.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.AtomicFile;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import calvizo.core.exception.R2SystemException;
import calvizo.core.util.ConfigUtil;
import calvizo.core.util.IdUtil;
import calvizo.core.util.StringUtil;
import calvizo.sds.ws.callback.feedback.FeedbackCallback;
import calvizo.sds.ws.callback.feedback.FeedbackParser;
import calvizo.sds.ws.dto.feedback.FeedbackRequestDto;
import calvizo.sds.ws.task.feedback.FeedbackSendingTask;

/**
 * フィードバック送信UTIL
 * <p>
 *     フィードバック送信。
 *     バージョンアップなどアプリケーション起動時に送信失敗時のフィードバック再送付もサポート。
 * </p>
 */
public class FeedbackUtil {

    /** フィードバックデータのバイナリファイル名のデフォルト */
    private static final String R2FEEDBACKUTIL_SERIALIZED_FILE = "R2FEEDBACK.txt";

    /** 送信データの文字エンコーディング */
    private static final String DATA_ENC = "UTF-8";

    /** 送信データの上限バイトサイズ */
    public static final int MAX_BYTE_OPINION_INFO = 8000;
    /**
     * Byte cap for each extension item value, applied through substringByByteSize just like the
     * opinion cap above.
     */
    public static final int MAX_BYTE_EX_ITEM = 1000;

    /**
     * フィードバック送信。
     * 可能な場合には、過去送信失敗したフィードバックをともに送信する。
     *
     * @param application アプリケーション
     * @param opinionInfo ユーザ入力の意見・感想テキスト
     */
    public static void send(Application application, String opinionInfo) {
        send(application, opinionInfo, null);
    }

    /**
     * フィードバック送信。
     * 可能な場合には、過去送信失敗したフィードバックをともに送信する。
     *
     * @param application アプリケーション
     * @param opinionInfo ユーザ入力の意見・感想テキスト
     * @param rate    ユーザ入力の絵文字評価 this field allow 0 to 10 value. that if you want to exclude use null.
     */
    public static void send(Application application, String opinionInfo, Integer rate) {
        send(application, opinionInfo, rate, null);
    }

    /**
     * フィードバック送信。
     * 可能な場合には、過去送信失敗したフィードバックをともに送信する。
     *
     * @param application アプリケーション
     * @param opinionInfo ユーザ入力の意見・感想テキスト
     * @param rate    ユーザ入力の絵文字評価 this field allow 0 to 10 value. that if you want to exclude use null.
     * @param exItems     フィールド拡張項目
     */
    public static void send(Application application, String opinionInfo, Integer rate, Map<String, String> exItems) {
        // getFileStreamPath resolves the default name inside the app's private files directory, so
        // application must be non-null here; the null-application branch below is reached only by
        // calling the five-argument overload directly.
        send(application, opinionInfo, rate, exItems, application.getFileStreamPath(R2FEEDBACKUTIL_SERIALIZED_FILE));
    }

    /**
     * フィードバック送信。
     * 可能な場合には、過去送信失敗したフィードバックをともに送信する。
     *
     * @param application アプリケーション
     * @param opinionInfo ユーザ入力の意見・感想テキスト
     * @param rate    ユーザ入力の絵文字評価 this field allow 0 to 10 value. that if you want to exclude use null.
     * @param exItems     フィールド拡張項目
     * @param feedbackFile  フィードバック退避ファイル
     */
    public static void send(Application application, String opinionInfo, Integer rate, Map<String, String> exItems, File feedbackFile) {
        // Reading also deletes the file, so from here on earlier unsent entries exist only in this
        // list until something writes it back.
        List<FeedbackRequestDto> params = readFeedback(feedbackFile);
        if (params == null) {
            params = new ArrayList<>();
        }

        try {
            // Only an encoding failure is caught, in which case the new entry is dropped but any
            // restored entries still go on; more than five extension items throws
            // IllegalArgumentException out to the caller.
            FeedbackRequestDto param = FeedbackUtil.createFeedbackRequestDto(opinionInfo, rate, exItems);
            params.add(param);
        } catch (UnsupportedEncodingException e) {
            if (ConfigUtil.isDebug()) {
                Log.e("r2core", "フィードバック内容の整形失敗", e);
            }
        }

        // With no application there is no context for system values or the URL, so the whole list,
        // old entries plus the new one, is stored again for a later resendIfNeeded.
        if (application == null) {
            // 送信できないので退避ファイルに出力
            printFeedback(feedbackFile, params);
        } else {
            // 送信処理
            try {
                send(application, params, feedbackFile);
            } catch (PackageManager.NameNotFoundException e) {
                if (ConfigUtil.isDebug()) {
                    Log.e("r2core", "フィードバック送信失敗", e);
                }
            } catch(R2SystemException e) {
                if (ConfigUtil.isDebug()) {
                    Log.e("r2core", "フィードバック送信失敗", e);
                }
            }
        }
    }


    /**
     * フィードバック送信。システム情報の取得などして、送信するための各種情報を整形
     *
     * @param application アプリケーション
     * @param params        送信リクエストオブジェクト
     * @param feedbackFile  フィードバック退避ファイル
     * @throws PackageManager.NameNotFoundException パッケージ情報取得失敗
     * @throws R2SystemException システムエラー
     */
    private static void send(Application application, List<FeedbackRequestDto> params, File feedbackFile)
            throws PackageManager.NameNotFoundException, R2SystemException {

        // 送信パラメータの付与
        FeedbackUtil.appendSystemParams(params, application);

        // System values are added before the URL is built, so a missing package throws
        // NameNotFoundException before anything is sent.
        final String url = FeedbackUtil.buildUrl(application);

        // 最初のリクエストを送信 => 成功時に2番目以降の送信開始へ
        FeedbackUtil.sendFirstParam(application, params, feedbackFile, url);
    }

    /**
     * フィードバック送信。
     * 最初のリクエストを送信。
     * リクエスト送信成功時に2番目以降の送信開始となる。
     *
     * @param application アプリケーション
     * @param params        送信リクエストオブジェクト
     * @param feedbackFile  フィードバック退避ファイル
     * @param url           送信URL
     */
    public static void sendFirstParam(Application application, List<FeedbackRequestDto> params, File feedbackFile, String url) {
        // An empty list sends nothing; otherwise only element 0 is posted here, and the callback
        // receives that element together with the full list, so it can tell which one finished.
        if (params.size() >= 1) {
            FeedbackRequestDto param = params.get(0);
            FeedbackSendingTask task = new FeedbackSendingTask(
                    new FeedbackCallback(application, feedbackFile, param, params, url),
                    new FeedbackParser())
                    .addParams(param.toParam());
            task.execute(url);
        }
    }

    /**
     * フィードバック再送信。
     * 可能な場合には、過去送信失敗したフィードバックを送信する。
     *
     * @param application アプリケーション
     */
    public static void resendIfNeeded(Application application) {
        // Uses the same default file name as send, so entries saved by either path are picked up
        // here.
        resendIfNeeded(application, application.getFileStreamPath(R2FEEDBACKUTIL_SERIALIZED_FILE));
    }

    /**
     * フィードバック再送信。
     * 可能な場合には、過去送信失敗したフィードバックを送信する。
     *
     * @param application アプリケーション
     * @param feedbackFile  フィードバック退避ファイル
     */
    public static void resendIfNeeded(Application application, File feedbackFile) {
        List<FeedbackRequestDto> params = readFeedback(feedbackFile);
        // Null means no file or an unreadable one; either way there is nothing to resend, and a
        // bad file has already been deleted by readFeedback.
        if (params != null) {
            // 再送信処理
            try {
                send(application, params, feedbackFile);
            } catch (PackageManager.NameNotFoundException e) {
                if (ConfigUtil.isDebug()) {
                    Log.e("r2core", "フィードバック再送信失敗", e);
                }
            } catch(R2SystemException e) {
                if (ConfigUtil.isDebug()) {
                    Log.e("r2core", "フィードバック再送信失敗", e);
                }
            }
        }
    }

    //------------------------------------------------------------
    // フィードバック退避処理
    //------------------------------------------------------------
    /**
     * フィードバック退避
     *
     * @param feedbackFile  フィードバック退避ファイル
     * @param param         退避要求パラメータオブジェクト
     */
    public static void appendFeedback(File feedbackFile, FeedbackRequestDto param) {
        // Read-then-add keeps earlier entries: the read deletes the file and the write below
        // recreates it with the longer list.
        List<FeedbackRequestDto> params = readFeedback(feedbackFile);
        if (params == null) {
            params = new ArrayList<>();
        }
        params.add(param);
        printFeedback(feedbackFile, params);
    }

    /**
     * フィードバック退避
     *
     * @param feedbackFile  フィードバック退避ファイル
     * @param params        退避要求パラメータオブジェクトリスト
     */
    public static void printFeedback(File feedbackFile, List<FeedbackRequestDto> params) {
        // AtomicFile writes to a separate file and replaces the target only on finishWrite; on
        // failure failWrite discards the partial output, and the error is logged in debug builds
        // rather than thrown.
        AtomicFile file = new AtomicFile(feedbackFile);
        FileOutputStream fos = null;
        try {
            fos = file.startWrite();
            final ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(params);
            file.finishWrite(fos);
        } catch (IOException e) {
            if (ConfigUtil.isDebug()) {
                Log.e("r2core", "フィードバック書き出し失敗", e);
            }
            if (fos != null) {
                file.failWrite(fos);
            }
        }
    }

    /**
     * フィードバック読み出し
     *
     * @param feedbackFile  フィードバック退避ファイル
     * @return 送信リクエストオブジェクトリスト
     */
    private static List<FeedbackRequestDto> readFeedback(File feedbackFile) {
        // A missing file returns null without touching anything, which callers treat the same as
        // an empty queue.
        if (!feedbackFile.exists()) {
            return null;
        }
        AtomicFile file = new AtomicFile(feedbackFile);
        FileInputStream fis = null;
        try {
            fis = file.openRead();
            final ObjectInputStream ois = new ObjectInputStream(fis);

            // Only the cast to List is checked here; a stored object that is not a List raises
            // ClassCastException and is discarded like any other read failure.
            final List<FeedbackRequestDto> params =
                    (List<FeedbackRequestDto>) ois.readObject();
            return params;
        } catch (FileNotFoundException e) {
            if (ConfigUtil.isDebug()) {
                Log.e("r2core", "前回のフィードバックファイル無し", e);
            }
        } catch (IOException e) {
            if (ConfigUtil.isDebug()) {
                Log.e("r2core", "フィードバック読み込み失敗", e);
            }
        } catch (ClassNotFoundException e) {
            if (ConfigUtil.isDebug()) {
                Log.e("r2core", "フィードバックファイルのオブジェクト復元失敗", e);
            }
        } catch (ClassCastException e) {
            if (ConfigUtil.isDebug()) {
                Log.e("r2core", "フィードバックファイルのオブジェクトの型が違うので破棄します", e);
            }
        } finally {
            closeQuietly(fis);
            // Runs on success and on every failure once the file existed, so a corrupt file is
            // never retried and a good one must be rewritten by printFeedback if its entries are
            // still needed.
            file.delete();
        }
        return null;
    }

    /**
     * True only for a non-null file that exists; it does not check whether the contents can be
     * read.
     */
    public static boolean isRequiredResending(File feedbackFile) {
        return feedbackFile != null && feedbackFile.exists();
    }

    /** 送信URLの構築 */
    private static String buildUrl(Context context) throws PackageManager.NameNotFoundException {
        String url = null;

        // AndroidManifestの値を取得
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
        // The base URL comes from the manifest meta-data key R2_SDS_SERVER_URL; without meta-data
        // or that key a built-in default is used.
        if (info.metaData != null) {
            url = info.metaData.getString("R2_SDS_SERVER_URL");
        }

        if (url == null) {
            url = "https://dev.feedback-server.example/sds-api";
        }
        //URLの構築
        url = Uri.withAppendedPath(Uri.parse(url), "opinion/").toString();
        return url;
    }

    /** ベースアプリ等システムから取得すべき情報の設定 */
    private static void appendSystemParams(List<FeedbackRequestDto> params, Context context)
            throws PackageManager.NameNotFoundException, R2SystemException {
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // If the package manager, package name or package info is missing, the entries are
            // left without system values and no error is raised.
            if (pm != null && packageName != null) {
                PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
                if (pInfo != null) {
                    String appKey = ReportUtil.createAppKey(pInfo.packageName);
                    final String uuid = IdUtil.getUUID(context);
                    final String osVersion = Integer.toString(Build.VERSION.SDK_INT);
                    // Every entry, including ones restored from the file, gets the current app
                    // key, version, UUID, SDK level, device and model, so resent entries report
                    // the device state at resend time.
                    for(FeedbackRequestDto dto : params) {
                        dto.addSystemValues(appKey, pInfo.packageName, pInfo.versionName,
                                uuid, osVersion, Build.DEVICE, Build.MODEL);
                    }
                }
            }
        }
    }

    /** 送信オブジェクトの生成 byteサイズチェックなどの実行 */
    private static FeedbackRequestDto createFeedbackRequestDto(String opinionInfo, Integer rate, Map<String, String> exItems) throws UnsupportedEncodingException {
        // フィールド拡張項目の整形
        Map<String, String> exItemsTmp = null;
        if (exItems != null) {
            final int maxEx = 5;
            // A map of six or more entries is rejected outright rather than trimmed; five or fewer
            // are copied with each value cut to MAX_BYTE_EX_ITEM bytes.
            if (exItems.size() > maxEx) {
                throw new IllegalArgumentException("拡張項目は6以上設定できません。");
            }
            exItemsTmp = new HashMap<>(maxEx);
            for (Map.Entry<String, String> entry : exItems.entrySet()) {
                exItemsTmp.put(entry.getKey(), substringByByteSize(entry.getValue(), MAX_BYTE_EX_ITEM));
                if (exItemsTmp.size() >= maxEx) {
                    break;
                }
            }
        }

        return new FeedbackRequestDto(
                StringUtil.isEmpty(opinionInfo) ? "" : substringByByteSize(opinionInfo, MAX_BYTE_OPINION_INFO),
                adjustIntegerValueWithin(rate, 0, 10),
                exItemsTmp
        );
    }

    private static String substringByByteSize(final String str, int maxLengthByteSize) throws UnsupportedEncodingException {
        // Null and empty strings are returned unchanged, so a null extension value stays null.
        if (StringUtil.isEmpty(str)) {
            return str;
        }

        // 置き換え前後でマルチバイト文字付近の切り取りサイズが変化し、意図したサイズより多く切り取られるため
        // 繰り返しサイズチェックを行う
        String tmp = str;
        while(true) {
            // Each pass removes ceil(excess / 3) chars and measures again: ten 3-byte chars (30
            // bytes) with a cap of 20 have excess 10, lose 4 chars and end at 18 bytes; 25 ASCII
            // chars with a cap of 20 shrink 25→23→22→21→20 over four passes.
            int exceededByteSize = tmp.getBytes(DATA_ENC).length - maxLengthByteSize;
            if (exceededByteSize <= 0) {
                if (ConfigUtil.isDebug() && !StringUtil.equals(str, tmp)) {
                    Log.d("r2core", "文字列が超過していたので減らしました。 : " + tmp);
                }
                return tmp;
            }

            // 1文字あたりの最大バイト数を3として、超過バイト数/3 の文字数を削る
            tmp = tmp.substring(0, tmp.length() - (int) Math.ceil(exceededByteSize / 3.0F));
        }
    }

    private static Integer adjustIntegerValueWithin(Integer val, int min, int max) {
        // A null rating means the user gave none, and it passes through as null.
        if (val == null) {
            return null;
        }
        if (val < min || val > max) {
            if (ConfigUtil.isDebug()) {
                Log.d("r2core", "評価の値が0-10以外だったので送信しません。");
            }
            return null;
        }
        return val;
    }
    @Deprecated
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignore this exception.
        }
    }
}
