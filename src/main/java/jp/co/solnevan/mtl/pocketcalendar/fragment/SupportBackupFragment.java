/*
 * Runs the backup export screen: a tap on the mail button checks or requests storage permission,
 * then starts a BackupExportTask behind a cancellable progress dialog, and on success attaches the
 * exported file to a mail intent. The shared static Exclusive.mOnClickExclusiveBackupFlag is
 * raised on the tap and lowered on failure, cancel, refusal or onResume, so one flow at a time can
 * run. The runtime-permission path returns through onRequestPermissionsResult and the settings
 * path through dialog 5003 and onFragmentResult with code 20003, and both end in
 * executeBackupExport. A non-null mBackupExportTask marks an export in progress, and onBackPressed
 * and onFinishBackupExportTask test it.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.SettingActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.BackupExportTaskResultDto;
import jp.co.solnevan.mtl.pocketcalendar.receiver.CloseSystemDialogsReceiver;
import jp.co.solnevan.mtl.pocketcalendar.task.BackupExportTask;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.Exclusive;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.SendMailUtil;

import calvizo.core.util.ToastUtil;

public class SupportBackupFragment extends CommonFragment
    implements View.OnClickListener, BackupExportTask.BackupExportCallback,
                MessageFragmentDialog.onClickDialogButtonListener, CommonFragment.OnBackPressedListener,
                SettingActivity.OnFragmentResultListener
{
    public static final String TAG = SupportBackupFragment.class.getSimpleName();

    /**
     * Non-null from executeBackupExport until the export finishes or the cancel listener releases
     * it after a short delay; other methods read it as the export-in-progress marker.
     */
    private BackupExportTask mBackupExportTask = null;
    /**
     * Filled from resources in init on each view creation; being static, these strings are shared
     * by all instances.
     */
    private static String mMailSubject = null;
    private static String mMailBody = null;
    private static String mMsgExporting = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // localytics
        LocalyticsUtil.tagScreen(getParentActivity(), "backup");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle(getString(R.string.label_support_menu_backup));

        View view = inflater.inflate(R.layout.support_backup_fragment, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        view.findViewById(R.id.backup_mail_btn   ).setOnClickListener(this);

        mMailSubject	= getResources().getString(R.string.label_support_backup_export_mail_subject);
        mMailBody		= getResources().getString(R.string.label_support_backup_export_mail_body   );
        mMsgExporting	= getResources().getString(R.string.msg_exporting);
    }

    @Override
    public void onResume() {
        // Lowers the shared click guard whenever the screen comes back to the front, including
        // after returning from the mail app, since the success path in onFinishBackupExportTask
        // leaves it raised.
        Exclusive.mOnClickExclusiveBackupFlag = false;
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // The lock plus the flag let only the first tap start a flow; later taps are ignored until
        // something lowers the flag again.
        synchronized (Exclusive.mOnClickExclusiveLock) {
            if (!Exclusive.mOnClickExclusiveBackupFlag) {
                int viewId  = view.getId();

                // The flag is raised before dispatch; the default branch lowers it again so a view
                // other than the mail button leaves no lock behind.
                Exclusive.mOnClickExclusiveBackupFlag = true;

                switch (viewId) {
                case R.id.backup_mail_btn:
                    // localytics
                    LocalyticsUtil.tagEvent(getParentActivity(), "backup_mail_tapped");
                    // With permission the export starts at once; without it, dialog 5003 is shown
                    // or the runtime request is made, and the flow resumes in
                    // onClickPositiveButton or onRequestPermissionsResult.
                    if (CommonUtil.hasStoragePermissions(getContext())) {
                        executeBackupExport();
                    } else {
                        if (CommonUtil.needsSettingsStoragePermissions(getActivity())) {
                            showFragmentDialog(5003, this);
                        } else {
                            CommonUtil.requestStoragePermissions(this);
                        }
                    }
                    break;
                default:
                    Exclusive.mOnClickExclusiveBackupFlag = false;
                    break;
                }
            }
        }
    }

    /**
     * The progress dialog carries the cancel listener and is shown before the task starts, so a
     * cancel during export reaches mOnCancelListener; the task reports back through
     * onFinishBackupExportTask.
     */
    private void executeBackupExport() {
        showProgressDialog(getParentActivity(), mMsgExporting, mOnCancelListener);
        mBackupExportTask = new BackupExportTask(getContext(), this);
        mBackupExportTask.execute();
    }

    @Override
    public void onFinishBackupExportTask(BackupExportTaskResultDto resultDto) {
        // On failure the dialog id carried by the result picks the message in showFragmentDialog,
        // and both the guard and the task reference are cleared so the user can try again.
        if(resultDto.result == false) {
            dismissProgressDialog(getParentActivity());
            showFragmentDialog(getChildFragmentManager(), resultDto.dialog_id, this);
            Exclusive.mOnClickExclusiveBackupFlag = false;

            mBackupExportTask = null;

        } else {
            // A success is acted on only while a task reference is still held, so an export that
            // was cancelled and already released sends no mail.
            if(mBackupExportTask != null) {
                // Builds the mail intent from the subject and body loaded in init, then attaches
                // the exported file at resultDto.file_path.
                Intent intent = SendMailUtil.createSendMailIntent("", mMailSubject, mMailBody);

                if(mBackupExportTask != null) {
                    SendMailUtil.addFile(getContext(), intent, resultDto.file_path);
                    if (mBackupExportTask != null) {
                        try {
							// The mail app is started only while the fragment is attached to a
							// live, non-finishing activity; the receiver call follows the launch.
							if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
								startActivity(intent);
								CloseSystemDialogsReceiver.setOtherAppsAndWaitEnd(getContext(), true);
							}
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getParentActivity().getApplicationContext(), "Mail app not found.", Toast.LENGTH_SHORT).show();
						}

						// The progress dialog is dismissed and the task released whether the mail
						// app opened, was missing or was skipped; the guard stays raised until
						// onResume.
						dismissProgressDialog(getParentActivity());
						mBackupExportTask = null;
                    }
                }
            }
        }
    }

    /**
     * エクスポート中にエラーが発生した場合、エラーダイアログを表示させます。
     * @param manager
     * @param id
     * @param listener
     */
    public void showFragmentDialog(FragmentManager manager, int id,
            MessageFragmentDialog.onClickDialogButtonListener listener) {
        Activity parentActivity = getParentActivity();
        // Any missing piece (manager, live activity, context or resources) returns silently, so no
        // dialog appears.
        if(manager == null || parentActivity.isFinishing()) {
            return;
        }

        Context context = parentActivity.getApplicationContext();
        if(context == null) {
            return;
        }

        Resources resources = context.getResources();
        if(resources == null) {
            return;
        }

        try {
            Bundle extraBundle = new Bundle();
            extraBundle.putInt("dialog_id", id);
            // Only ids 2011 to 2014 have a message here; any other id returns without showing
            // anything, and the four share the title and OK text set below.
            switch(id) {
                case 2011:
                    extraBundle.putString("dialog_message_text",
                            resources.getString(R.string.label_dialog_message_backup_export_sd_card_removed));
                    break;
                case 2012:
                    extraBundle.putString("dialog_message_text",
                            resources.getString(R.string.label_dialog_message_backup_export_free_space_not_enough));
                    break;
                case 2013:
                    extraBundle.putString("dialog_message_text",
                            resources.getString(R.string.label_dialog_message_backup_export_folder_read_only));
                    break;
                case 2014:
                    extraBundle.putString("dialog_message_text",
                            resources.getString(R.string.label_dialog_message_backup_export_write_failed));
                    break;
                default:
                    return;
            }
            extraBundle.putString("dialog_title_text",
                    resources.getString(R.string.label_dialog_title_backup_export_failed));
            extraBundle.putInt("dialog_buttons", 1);
            extraBundle.putString("dialog_posi_text",
                    resources.getString(R.string.ok));
            MessageFragmentDialog.show(manager, extraBundle, listener);

        } catch (IllegalStateException e) {
            // ダイアログを表示できない状態の例外は無視
        }
    }

    @Override
    public void onClickPositiveButton(int id) {
        // The positive button of dialog 5003 calls startGoToSettings with request code 20003,
        // which onFragmentResult handles.
        switch(id) {
        case 5003:
            startGoToSettings(20003);
            break;
        default:
            break;
        }
    }

    @Override
    public void onClickNegativeButton(int id) {
        // Declining dialog 5003 ends the flow with the cancelled toast, which also lowers the
        // guard.
        switch(id) {
        case 5003:
            showExportCancelledToast();
            break;
        default:
            break;
        }

    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Back from request 20003 the permission is checked again instead of reading resultCode:
        // granted starts the export, otherwise the flow ends with the cancelled toast.
        switch (requestCode) {
        case 20003:
            if (CommonUtil.hasStoragePermissions(getContext())) {
                executeBackupExport();
            } else {
                showExportCancelledToast();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public ListView createEventOperationsList(int id, ListView listview) {
        return null;
    }

    @Override
    public void onCancel(int id) {
        switch(id) {
        case 5003:
            showExportCancelledToast();
            break;
        default:
            break;
        }
    }

    @Override
    public void onClickNeutralButton(int id) {
	}

    @Override
    public boolean onBackPressed() {
        // True only while a task reference is held, between executeBackupExport and the task's
        // finish or the delayed release after cancel.
        if (mBackupExportTask != null) {
            return true;
        }
        return false;
    }

    /**
     * The refusal paths (dialog 5003 declined or cancelled, permission denied) end here, so it
     * lowers the click guard before showing the toast.
     */
    private void showExportCancelledToast() {
        Exclusive.mOnClickExclusiveBackupFlag = false;
        ToastUtil.showToast(getParentActivity().getApplicationContext(),
                R.string.label_toast_message_backup_export_cancelled);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch(requestCode) {
            case 4:
                    // An empty grantResults counts as a refusal; only the first entry is checked.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        executeBackupExport();
                    } else {
                        showExportCancelledToast();
                    }
                    // The first-time flag is set after a granted and a refused answer alike, when
                    // the manager is available.
                    UserInfoManager infoManager = UserInfoManager.getInstance(getContext());
                    if (infoManager != null){
                        infoManager.setRequestStoragePermissionsFirstTime(true);
                    }
                    break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Cancelling the progress dialog lowers the guard and cancels the task but keeps the reference
     * for another 100 ms, so until then onBackPressed still returns true and an
     * onFinishBackupExportTask call in that window still sees a non-null task.
     */
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // 排他制御フラグを解除
            Exclusive.mOnClickExclusiveBackupFlag = false;

            if(mBackupExportTask != null) {
                mBackupExportTask.cancelCompat(true);
                // 少し遅らせてタスクの参照を解放
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBackupExportTask = null;
                    }
                }, 100);
            }
        }
    };
}
