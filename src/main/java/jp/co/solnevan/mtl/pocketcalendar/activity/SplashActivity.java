/*
 * Launch screen that runs several startup jobs at once and opens the next screen only when all of
 * them have reported to startCalendar(). mTasks holds the number of expected reports: the base
 * count, plus one when the intent action is VIEW and a backup import runs. Each startCalendar call
 * raises mFinishedTasks, and the call that makes the two equal opens the passcode, calendar or
 * tutorial screen. The reports come from the calendar permission path (sync or direct), the
 * event-table update thread, startApis after the onResume delay, and the import dialog's positive
 * button. First-run permission results feed back into calendar sync and GPS search. The GPS search
 * looks up the area, stores it and fetches weather, announcing completion by broadcast.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.fragment.CommonFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.MessageFragmentDialog;
import jp.co.solnevan.mtl.pocketcalendar.manager.AsatokeiLocationManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestLocationByGpsDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseLocationDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseRecommendAppDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseWeatherDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.BackupImportTaskResultDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.LocationItemDto;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestLocationByGpsTask;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestRecommendAppTask;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestWeatherTask;
import jp.co.solnevan.mtl.pocketcalendar.task.BackupImportTask;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;


/**
 *　起動画面
 * 起動時の初期処理
 */
public class SplashActivity extends LocalyticsFragmentActivity
        implements BackupImportTask.BackupImportCallback, MessageFragmentDialog.onClickDialogButtonListener {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Base number of startCalendar reports expected on every launch: one from the calendar
     * permission path, one from the event-table update and one from startApis.
     */
    private static final int TASKS = 3;

    /**
     * Application context stored statically; the methods and callbacks check it, together with
     * mUserInfoManager, for null before doing work.
     */
    private static Context mContext = null;

    private static UserInfoManager mUserInfoManager = null;
    /**
     * Created on the main thread in onCreate, so runnables posted from onResume and startApis run
     * on the main thread.
     */
    private Handler mHandler;
    /**
     * Raised to 4 in onCreate when a backup import adds an extra report from the result dialog.
     */
    private int mTasks = TASKS;
    private int mFinishedTasks;
    /**
     * Delay in milliseconds before startApis; it is short by default and the long resource value
     * for actions other than MAIN and VIEW.
     */
    private long mDelayTimeOnResume;
    /**
     * Makes onResume post startApis only once per instance, so returning to this screen does not
     * run the APIs again or add an extra report.
     */
    private boolean mApisPosted;

    // 天気通信 TASK
    private static ApiRequestWeatherTask mWeatherTask;

    // バックアップインポート TASK
    private BackupImportTask mBackupImportTask;

    // ＧＰＳ登録地域情報取得 TASK
    private static ApiRequestLocationByGpsTask mLocationByGpsTask;

    // ＧＰＳ情報取得マネージャー
    private static AsatokeiLocationManager mLocationManager;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // スプラッシュ画面生成
        setContentView(R.layout.splash);
        // If the context or the user manager is null, none of the startup work below is set up and
        // no report is ever made.
        mContext = getApplicationContext();
        if (mContext != null) {
            // Userデータ管理クラスを生成
            mUserInfoManager = UserInfoManager.getInstance(mContext);
            if (mUserInfoManager != null) {
                // 画面遷移用のDelayTimeの設定
                mDelayTimeOnResume = getResources().getInteger(R.integer.splash_delay_time_on_resume_short);
                Intent intent = getIntent();
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equals(Intent.ACTION_VIEW)) {
                            // バックアップインポートタスクを発行.
                            Uri importUri = getIntent().getData();
                            // The extra expected report is supplied by onClickPositiveButton when
                            // the import succeeds (dialog id 3021).
                            mTasks++;
                            CommonFragment.showProgressDialog(this,
                                    getResources().getString(R.string.msg_importing));
                            mBackupImportTask = new BackupImportTask(getApplicationContext(), this);
                            mBackupImportTask.execute(importUri);
                        } else {
                            if (!action.equals(Intent.ACTION_MAIN)) {
                                mDelayTimeOnResume = getResources().getInteger(R.integer.splash_delay_time_on_resume_long);
                            }
                            // 既にカレンダー起動している場合は、終了
                            int num = CommonUtil.getNumberActivities(getApplicationContext());
                            // When more than one activity is already running, the splash just
                            // closes; super.finish() skips the fade in the overridden finish(),
                            // and the return skips all remaining startup.
                            if (num > 1) {
                                super.finish();
                                return;
                            }
                        }
                    }
                }

                // パーミッションチェック
                List<String> list = new LinkedList<String>();
                // 位置情報
                if (!mUserInfoManager.isRequestLocationPermissionsAfterFirstTime()) {
                    if (!CommonUtil.hasLocationPermissions(mContext)) {
                        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
                // カレンダー
                if (!mUserInfoManager.isRequestCalendarPermissionsAfterFirstTime()) {
                    // Both calendar permissions are requested, but onRequestPermissionsResult acts
                    // only on WRITE_CALENDAR, so the calendar path reports once per dialog.
                    if (!CommonUtil.hasCalendarPermissions(mContext)) {
                        list.add(Manifest.permission.READ_CALENDAR);
                        list.add(Manifest.permission.WRITE_CALENDAR);
                    }
                }
                if (list.size() > 0) {
                    CommonUtil.requestFirstTimePermissions(this, list.toArray(new String[list.size()]));
                }

                mFinishedTasks = 0;
                mHandler = new Handler();

                // カレンダー同期処理
                // カレンダー表示用にカレンダーを同期処理を呼び出す
                // パーミッションダイアログとの優先関係は以下とする
                // 　１．端末の設定からパーミッションが与えられている場合は "同期処理後のカレンダー表示"
                // 　２．一度でもカレンダーの許可ダイアログで処理されていて許可設定が取得されていない場合(未許可)は "カレンダー表示のみ"
                // 　３．一度もカレンダーの許可ダイアログで処理されていない場合は "パーミッション確認後"
                if (CommonUtil.hasCalendarPermissions(mContext)) {
                    syncCalendar();
                } else if (mUserInfoManager.isRequestCalendarPermissionsAfterFirstTime()) {
                    startCalendar();
                }

                // GoogleCalendarのイベントで最終変更日時(LAST_DATE)に現在日付が設定されている場合は
                // ユニークターゲット名(UNIQUE_TARGET)にキーカラムが設定されていないので、
                // ユニークターゲット名(UNIQUE_TARGET)にキーカラムを設定する
                updateEventTableUniqueTargetColumn();

                // ローカリティクスイベントを発行
                // Uriからpocketcalendarapp://が読み取れるかしらべる
                boolean schemeLaunch = false;
                if (intent != null) {
                    Uri schemeIntentData = intent.getData();
                    if (schemeIntentData != null) {
                        String scheme = schemeIntentData.getScheme();
                        // Only the custom scheme marks a push-style launch for the analytics
                        // event; any other data URI counts as a normal launch.
                        if ("pocketcalendarapp".equals(scheme)) {
                            schemeLaunch = true;
                        }
                    }
                }
                if (schemeLaunch) {
                    // スキームからの起動の場合
                    LocalyticsUtil.tagEvent(this, "launch_push");
                } else {
                    // 通常起動の場合
                    LocalyticsUtil.tagEvent(this, "launch_splash");
                }
            }
        }
    }

    @Override
    public void onFinishBackupImportTask(BackupImportTaskResultDto resultDto) {
        // 処理結果をダイアログ表示
        CommonFragment.dismissProgressDialog(this);
        // The import's report to startCalendar is deferred until the user presses the button on
        // this result dialog.
        showFragmentDialog(getSupportFragmentManager(), resultDto, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mApisPosted) {
            return;
        }
        mApisPosted = true;
        // お天気API/おすすめアプリAPIの起動処理
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // startApis always adds exactly one report, from either the offline or the online
                // branch.
                startApis();
            }
        }, mDelayTimeOnResume);
    }

    // 起動する時の処理
    private synchronized void startCalendar() {
        // Synchronized because it is called from the sync and update threads as well as the main
        // thread. For example, on a normal launch with mTasks 3, the first two calls only count,
        // and the third opens the next screen. Later calls push mFinishedTasks past mTasks, so
        // they never launch a second time.
        if ((mContext != null) && (mUserInfoManager != null)) {
            Intent intent = null;

            mFinishedTasks++;
            if (mFinishedTasks == mTasks) {

                // The guide flag chooses the tutorial for a first launch; after that, a set
                // passcode lock takes priority over going straight to the calendar.
                boolean readGuide = mUserInfoManager.getReadGuide();

                if (readGuide) {
                    // パスコードで利用
                    if (mUserInfoManager.isLockedPasscode()) {
                        intent = new Intent(getApplication(), PasscodeActivity.class);
                    } else {
                        // カレンダー画面へ遷移
                        intent = new Intent(getApplication(), CalendarFragmentActivity.class);
                    }
                } else {
                    // チュートリアル画面へ遷移
                    intent = new Intent(getApplication(), TutorialActivity.class);
                }

                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task
                // and removes the activities above it; the splash then closes itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    private void startApis() {
        if ((mContext != null) && (mUserInfoManager != null)) {
            // A null METS code means no area is registered yet, so weather display is switched off
            // in both branches.
            String metsCode = mUserInfoManager.getMetsCode();
            if (!CommonUtil.isConnected(this)) {
                // 現在未ネットワーク接続の場合は、天気取得APIとアプリのお勧め情報の取得をしない
                // カレンダー起動処理のみ
                if (metsCode == null) {
                    // METSコードが未登録の場合、天気表示を行わない
                    mUserInfoManager.setDisplayWeather(false);

                }
                // When offline, the only work is this report; no recommend-apps, GPS or weather
                // request is made.
                startCalendar();
            } else {
                // アプリお勧め情報の取得APIを起動
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startGetRecommendApps();
                    }
                });
                if (metsCode == null) {
                    // METSコードが未登録の場合、天気表示を行わない
                    mUserInfoManager.setDisplayWeather(false);

                    // ＧＰＳ情報のサーチ処理(GPS取得Mngr)
                    mLocationManager = new AsatokeiLocationManager(mContext, this);
                    // GPS search starts only when a location provider is active and location
                    // permission is held; otherwise no area is looked up on this launch.
                    if ((mLocationManager.hasActiveProvider()) && (CommonUtil.hasLocationPermissions(mContext))) { // ＧＰＳ機能が有効かつ位置情報取得許可が許諾されているとき
                        // GPS位置情報サーチ開始
                        startGpsSearch();
                    }
                } else {
                    // ＧＰＳ登録地域天気情報をAPIで取得
                    if (mUserInfoManager.getDisplayWeather()) {
                        // With a registered area, weather is fetched only if the stored display
                        // flag is on.
                        startGetWeekWeather(metsCode);
                    }
                }

                // カレンダー起動処理
                startCalendar();
            }
        }
    }

    // アプリのお勧め情報のインターネット通信 API(おすすめアプリ)
    private void startGetRecommendApps() {
        if ((mContext != null) && (mUserInfoManager != null)) {
            ApiRequestDto apiRequstDto = new ApiRequestDto();

            ApiRequestRecommendAppTask task = new ApiRequestRecommendAppTask(getApplicationContext(), new ApiRequestRecommendAppTask.TaskCallback() {
                public void onFinishTask(ApiResponseRecommendAppDto result) {
                    // Reads the recommend-apps data stored in the user manager rather than the
                    // callback's result, and copies its rating-dialog count; when nothing is
                    // stored, nothing changes.
                    if ((mContext != null) && (mUserInfoManager != null)) {
                        // 保存済みのおすすめアプリ情報からレーティングダイアログを表示するかのカウントを取得
                        ApiResponseRecommendAppDto dto = mUserInfoManager.getRecommendApps();
                        if (dto != null) {
                            mUserInfoManager.setShowRatingDialogCnt(dto.show_rating_dialog_cnt);
                        }
                    }
                }
            });
            task.execute(apiRequstDto);
        }
    }

    // ＧＰＳ登録地域天気情報のインターネット通信 API(お天気)
    private void startGetWeekWeather(String metsCode) {
        if ((mContext != null) && (mUserInfoManager != null)) {
            mWeatherTask = new ApiRequestWeatherTask(mContext, metsCode, new ApiRequestWeatherTask.TaskCallback() {
                public void onFinishTask(ApiResponseWeatherDto result) {
                    // Announces finished weather data by broadcast to whichever screen listens for
                    // this action; the static task reference is then cleared.
                    Intent intent = new Intent("jp.co.solnevan.mtl.pocketcalendar.WEATHER_TASK_FINISH");
                    sendBroadcast(intent);

                    mWeatherTask = null;
                }
            });
            mWeatherTask.executeCompatPararel();
        }
    }

    private void syncCalendar() {
        // Sync runs on a worker thread, and its report to startCalendar follows only after
        // syncCalendarList returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // カレンダーを同期します
                GoogleCalendarManager.syncCalendarList(mContext);
                // カレンダーを起動します
                startCalendar();
            }
        }).start();
    }

    /** GoogleCalendarのイベントで最終変更日時(LAST_DATE)に現在日付が設定されている場合は
     * ユニークターゲット名(UNIQUE_TARGET)にキーカラムが設定されていないので、ここで設定する.
     */
    private void updateEventTableUniqueTargetColumn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception from the update is swallowed so that the report below still
                // happens and the launch is never held back.
                try {
                    EventData eventData = new EventData(mContext);
                    eventData.updateUniqueTargetColumn();
                } catch (Exception e) {
                    // ユニークターゲット名(UNIQUE_TARGET)の更新は、エラーでも処理をスキップするだけとする.
                }
                // カレンダーを起動します
                startCalendar();
            }
        }).start();
    }

    // GPS位置情報サーチ開始
    private void startGpsSearch() {
        if (mLocationManager != null) {
            // Runs on the main thread, and does nothing while mLocationManager is still null,
            // which stays the case until startApis creates it. The GPS path never reports to
            // startCalendar, so the next screen can open before the area and weather arrive.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLocationManager.executeLocatioSearch(new AsatokeiLocationManager.OnAsatokeiLocationListener() {
                        @Override
                        public void onLocationSearchFailed() {
                        }

                        @Override
                        public void onLacationSettingAlert() {
                        }

                        @Override
                        public void onLocationManagerSuccess(Location location) {
                            // Search failure and the settings alert are ignored; on success the
                            // area is looked up only if the device is online, with latitude and
                            // longitude sent as decimal strings.
                            Context context = getApplicationContext();
                            // 現在未ネットワーク接続かの判定。
                            if (CommonUtil.isConnected(context)) {
                                ApiRequestLocationByGpsDto apiRequstDto = new ApiRequestLocationByGpsDto();
                                // GPSで取得した緯度と経度を設定
                                apiRequstDto.lat = String.valueOf(location.getLatitude());
                                apiRequstDto.lon = String.valueOf(location.getLongitude());

                                mLocationByGpsTask = new ApiRequestLocationByGpsTask(new ApiRequestLocationByGpsTask.TaskCallback() {
                                    public void onFinishTask(ApiResponseLocationDto result) {
                                        if ((mContext != null) && (mUserInfoManager != null)) {
                                            // 通信成功時のレスポンスを元に ＧＰＳ登録地域 ＜地方名: 都道府県名＞を設定
                                            if ((result != null)
                                                    && (result.result)
                                                    && (!result.itemList.isEmpty())
                                                    && (result.itemList.get(0) != null)
                                                    && (!TextUtils.isEmpty(result.itemList.get(0).metsCode))
                                                    && (!TextUtils.isEmpty(result.itemList.get(0).name))
                                                    && (!TextUtils.isEmpty(result.itemList.get(0).prefName))) {
                                                LocationItemDto info = null;

                                                // is_japanがtrue（日本）だけを対象とする
                                                for (LocationItemDto item : result.itemList) {
                                                    if (item.is_japan) {
                                                        info = item;
                                                        break;
                                                    }
                                                }

                                                if (info == null) {
                                                    mLocationByGpsTask = null;
                                                    return;
                                                }

                                                // ＧＰＳ登録地域登録 & 日本なので天気情報の取得開始　という流れ
                                                mUserInfoManager.seAreaInfo(info.prefName, info.name, info.metsCode);

                                                // 天気表示することをフラグで保持
                                                mUserInfoManager.setDisplayWeather(true);

                                                mWeatherTask = new ApiRequestWeatherTask(mContext, info.metsCode, new ApiRequestWeatherTask.TaskCallback() {
                                                    public void onFinishTask(ApiResponseWeatherDto result) {
                                                        // お天気取得結果受信BroadCast発行
                                                        Handler handler = new Handler();
                                                        handler.postDelayed(new Runnable() {
                                                            public void run() {
                                                                Intent intent = new Intent("jp.co.solnevan.mtl.pocketcalendar.WEATHER_TASK_FINISH");
                                                                sendBroadcast(intent);

                                                                mWeatherTask = null;
                                                            }
                                                        }, 0);
                                                    }
                                                });
                                                mWeatherTask.executeCompatPararel();
                                                mLocationByGpsTask = null;
                                            } else {
                                                mLocationByGpsTask = null;
                                            }
                                        }
                                    }
                                });
                                mLocationByGpsTask.execute(apiRequstDto);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * ステータスダイアログ表示
     * 
     * @param resultDto バックアップインポート処理結果
     */
    public void showFragmentDialog(FragmentManager fragmentManager, BackupImportTaskResultDto resultDto,
            MessageFragmentDialog.onClickDialogButtonListener listener) {
        // Returns early with no dialog when the manager is missing or the activity is finishing;
        // in that case the import's report never arrives.
        if ((fragmentManager == null) || (isFinishing())) {
            // 無効なFragmentManager、または実行しているActivityが破棄済みの場合は何もしない
            return;
        }
        Context context = getApplicationContext();
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                try {
                    int dialogId = resultDto.dialog_id;
                    Bundle args = new Bundle();
                    args.putInt("dialog_id", dialogId);
                    // dialog id別に入れるtitle,messageを決定
                    switch (dialogId) {
                    case 3021:
                        // インポートOK
                        args.putString("dialog_title_text",
                                resources.getString(R.string.label_dialog_title_backup_import_successful));
                        args.putString("dialog_message_text",
                                resources.getString(R.string.label_dialog_message_backup_import_successful));
                        break;
                    case 3022:
                    case 3023:
                    case 3024:
                    case 3025:
                    case 3026:
                        // タイトル
                        args.putString("dialog_title_text",
                                resources.getString(R.string.label_dialog_title_backup_import_failed));
                        // メッセージ
                        String messageText = getErrorMessage(resources, resultDto);
                        args.putString("dialog_message_text", messageText);
                        break;
                    default:
                        return;
                    }
                    // ボタンテキスト
                    args.putInt("dialog_buttons", 1);
                    args.putString("dialog_posi_text", resources.getString(R.string.ok));

                    MessageFragmentDialog.show(fragmentManager, args, listener);

                } catch (IllegalStateException e) {
                    // ignore
                }
            }
        }
        return;
    }

    /**
     * エラー種別に応じてダイアログ表示するメッセージを構築する.
     *
     * @param resources, プロセス RESOURCES
     * @param resultDto ,バックアップインポート結果
     * @return ユーザに表示するダイアログメッセージ.
     */
    private String getErrorMessage(Resources resources, BackupImportTaskResultDto resultDto) {
      // The message is the cause text for the id, a newline, the backup-confirm text, and the
      // failing CSV row when one is known. For example, id 3023 with csv_row 12 gives the version
      // text, a newline, the confirm text and "( 12 行目)". An unlisted id gives only the newline
      // and the confirm text.
      StringBuilder sb = new StringBuilder();

      switch (resultDto.dialog_id) {
      case 3022:
          // インポートNG：ファイル読み込み失敗
          sb.append(resources.getString(R.string.label_dialog_message_backup_import_file_broken));
          break;
      case 3023:
          // インポートNG：バージョン違い
          sb.append(resources.getString(R.string.label_dialog_message_backup_import_version_invalid));
          break;
      case 3024:
          // インポートNG：復元不可
          sb.append(resources.getString(R.string.label_dialog_message_backup_import_cant_be_used));
          break;
      case 3025:
          // インポートNG：端末異なる
          sb.append(resources.getString(R.string.label_dialog_message_backup_import_os_different));
          break;
      case 3026:
          // インポート失敗：ファイル無し
          sb.append(resources.getString(R.string.label_dialog_message_backup_import_file_not_found));
          break;
      default:
          break;
      }

      // メッセージ追加
      sb.append("\n").append(resources.getString(R.string.label_dialog_message_backup_import_confirm_backup));

      // 失敗した行の情報が有る場合は、行数情報を付加
      if (resultDto.csv_row > 0) {
          sb.append("( ").append(resultDto.csv_row).append(" 行目)");
      }

      return sb.toString();
  }

    @Override
    public void onClickPositiveButton(int id) {
        // Dialog IDに応じて処理を変更する
        switch (id) {
        // A successful import supplies the extra expected report, which can complete the count and
        // open the next screen.
        case 3021:
            startCalendar();
            break;
        case 3022:
        case 3023:
        case 3024:
        case 3025:
        case 3026:
            // カレンダー起動せずアプリ終了
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onClickNegativeButton(int id) {
    }

    @Override
    public void onClickNeutralButton(int id) {
    }

    @Override
    public void onCancel(int id) {
    }

    @Override
    public ListView createEventOperationsList(int id, ListView listView) {
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        // Fade on close, as on the other screens.
        overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 許可ダイアログの結果を処理
        if (permissions.length > 0) {
            switch (requestCode) {
            case 1:
                int idx = 0;
                for (String permission : permissions) {
                    // READ_CALENDAR is skipped on purpose so that the calendar path runs only once
                    // for the read/write pair.
                    if (Manifest.permission.WRITE_CALENDAR.equals(permission)) {
                        execCalendarPermissionsFirstTime(grantResults[idx]);
                    } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        execLocationPermissionsFirstTime(grantResults[idx]);
                    }
                    idx++;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private void execCalendarPermissionsFirstTime(int grantResults) {
        // Granted: sync, whose thread then reports. Denied: report immediately. Either way this
        // path gives exactly one report.
        if (grantResults == PackageManager.PERMISSION_GRANTED) {
            // 許可された場合は、カレンダー同期を行う
            syncCalendar();
        } else {
            // 許可されなかった場合は、カレンダー表示のみ
            startCalendar();
        }
        // Calendarの許可ダイアログ処理済みとして保持
        mUserInfoManager.setRequestCalendarPermissionsFirstTime(true);
    }

    private void execLocationPermissionsFirstTime(int grantResults) {
        // A grant only leads to a search if startGpsSearch finds mLocationManager already set; a
        // denial just records that the dialog was answered.
        if (grantResults == PackageManager.PERMISSION_GRANTED) {
            // GPS位置情報サーチ開始
            startGpsSearch();
        }
        // 位置情報取得の許可ダイアログ処理済みとして保持
        mUserInfoManager.setRequestLocationPermissionsFirstTime(true);
    }
}
