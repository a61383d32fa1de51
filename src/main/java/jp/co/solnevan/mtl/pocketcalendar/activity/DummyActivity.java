/*
 * Chooses between two paths based on the intent action. With ACTION_APP_WIDGET_HOME_APP_SELECT it
 * shows MessageFragmentDialog 6001, which lists the installed home apps. Any other launch calls
 * CloseSystemDialogsReceiver.startSplashActivity and finishes at once. The dialog calls
 * createEventOperationsList to fill its list, and onItemClick stores the tapped app's package name
 * through TempPrefManager. onStop then refreshes the widget when a stored name exists. Item
 * selection, the positive button and cancel all end through finishActivity. mDialog and mItemList
 * are shared between showing the dialog, filling the list and handling a tap.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.appwidget.AppWidgetAlarmReceiver;
import jp.co.solnevan.mtl.pocketcalendar.fragment.MessageFragmentDialog;
import jp.co.solnevan.mtl.pocketcalendar.manager.TempPrefManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.receiver.CloseSystemDialogsReceiver;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

import calvizo.core.util.ToastUtil;

/**
 * テンプレ（ダミー）Activityクラス
 */
public class DummyActivity extends AppCompatActivity implements MessageFragmentDialog.onClickDialogButtonListener, AdapterView.OnItemClickListener {
    /**
     * Action string compared with the launching intent's action to pick the home-app selection
     * path.
     */
    public static final String ACTION_APP_WIDGET_HOME_APP_SELECT = "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_HOME_APP_SELECT";
    /**
     * Dialog returned by showFragmentDialog. It is null if showing failed and after an item has
     * been picked, and onItemClick only acts while it is non-null.
     */
    private MessageFragmentDialog mDialog;
    /**
     * Home apps in the same order as the list rows, so a row position from onItemClick indexes
     * straight into it.
     */
    private List<ResolveInfo> mItemList;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummy_layout);

        String action = null;
        // A missing intent or action leaves action null, which takes the splash path.
        if (getIntent() != null && getIntent().getAction() != null) {
            action = getIntent().getAction();
        }

        if (action != null && action.equals(ACTION_APP_WIDGET_HOME_APP_SELECT)) {

            overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
            mDialog = showFragmentDialog(6001, this);
        } else {
            CloseSystemDialogsReceiver.startSplashActivity(getApplicationContext());
            finishActivity();
        }
    }

    /**
     * Calling overridePendingTransition after finish makes the fade animations replace the default
     * closing animation.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
    }

    @Override
    protected void onResume() {
        UserInfoManager u = UserInfoManager.getInstance(getApplicationContext());
        if (u != null) {
            u.setIsForeground(true);
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        UserInfoManager u = UserInfoManager.getInstance(getApplicationContext());
        if (u != null) {
            u.setIsForeground(false);
        }

        // onStop runs after every finishActivity path. The widget update is sent only when
        // TempPrefManager returns a non-empty name, which onItemClick sets.
        String pkgName = TempPrefManager.getHomeAppPackageName(getApplicationContext());
        if (!TextUtils.isEmpty(pkgName)) {
            AppWidgetAlarmReceiver.updateAppWidget(getApplicationContext(), "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_HOME_APP_SELECTED");
        }

        super.onStop();
    }

    @Override
    public ListView createEventOperationsList(int id, ListView convertView) {
        ListView listView = convertView;
        switch (id) {
            case 6001:
            {
                // 保存領域クリア
                TempPrefManager.clearPreference(getApplicationContext(), "temp_app_widget_home_package_name");

                mItemList = CommonUtil.getHomeAppInfos(getApplicationContext());
                if (mItemList == null || mItemList.size() <= 0) {
                    // ホームアプリが取得できないときはその旨をトースト通知
                    ToastUtil.showToast(getApplicationContext(), R.string.label_toast_message_home_unknown_not_resized);
                    listView = null;
                } else {
                    // Uses the view-holder pattern: a row is inflated only when there is no
                    // recycled view, its child views are cached in the tag, and later calls reuse
                    // them.
                    ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(getApplicationContext(), R.layout.app_list_row, mItemList) {
                        @Override
                        @NonNull
                        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                            ViewHolder holder = null;
                            if (convertView == null) {
                                LayoutInflater inflater = LayoutInflater.from(getContext());
                                // inflate with a non-null root attaches the row to the new
                                // RelativeLayout and returns that RelativeLayout. The holder's
                                // findViewById calls therefore search inside this wrapper.
                                convertView = inflater.inflate(R.layout.app_list_row, new RelativeLayout(getContext()));
                                holder = new ViewHolder();
                                holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon_image);
                                holder.appNameView = (TextView) convertView.findViewById(R.id.app_name_text);
                                convertView.setTag(holder);
                            } else {
                                holder = (ViewHolder) convertView.getTag();
                            }

                            PackageManager pm = getPackageManager();
                            ResolveInfo item = getItem(position);
                            // A null item leaves a recycled row showing its previous icon and
                            // label.
                            if (item != null) {
                                holder.iconView.setImageDrawable(item.loadIcon(pm));
                                holder.appNameView.setText(item.loadLabel(pm));
                            }
                            return convertView;
                        }
                    };

                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(this);

                    // Sets a divider of 1dp converted to pixels and truncated. For example, a
                    // density of 2.0 gives 2 px, and 1.5 gives 1 px.
                    listView.setDividerHeight((int) (1.0f * getResources().getDisplayMetrics().density));
                }
                break;
            }
            default:
                listView = null;
        }
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position must be within mItemList. A tap that arrives after mDialog was cleared is
        // ignored, so at most one selection is stored.
        if (mDialog != null && mItemList != null && 0 <= position && position < mItemList.size()) {
            ResolveInfo selectedItem = mItemList.get(position);
            // 遷移先として選択されたホームアプリの表示パッケージ名を保持
            TempPrefManager.setHomeAppPackageName(getApplicationContext(), selectedItem.activityInfo.packageName);
            // ダイアログは閉じる
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
            finishActivity();
        }
    }

    @Override
    public void onClickPositiveButton(int id) {
        switch (id) {
            case 6001:
            {
                finishActivity();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClickNegativeButton(int id) {
        switch (id) {
            default:
                break;
        }
    }

    @Override
    public void onClickNeutralButton(int id) {
        switch (id) {
            default:
                break;
        }
    }

    @Override
    public void onCancel(int id) {
        switch (id) {
            case 6001:
            {
                finishActivity();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the dialog arguments for id 6001: one button, the title, a list with a shadow, and
     * the cancel text on the positive button. It returns null for any other id, or when
     * MessageFragmentDialog.show throws IllegalStateException.
     */
    private MessageFragmentDialog showFragmentDialog(int id, MessageFragmentDialog.onClickDialogButtonListener l) {
        MessageFragmentDialog df = null;
        try {
            Bundle b = new Bundle();
            b.putInt("dialog_id", id);
            switch (id) {
                case 6001:
                    b.putInt("dialog_buttons", 1);
                    b.putString("dialog_title_text", getString(R.string.label_dialog_title_appwidget_home_app_select));
                    b.putBoolean("dialog_have_list", true);
                    b.putBoolean("dialog_visible_list_shadow", true);
                    b.putString("dialog_posi_text", getString(R.string.cancel));
                    df = MessageFragmentDialog.show(getSupportFragmentManager(), b, l);
                    break;
                default:
                    break;
            }
        } catch (IllegalStateException e) {
        }
        return df;
    }

    /** ビューホルダー */
    private static class ViewHolder {
        TextView appNameView;
        ImageView iconView;
    }
}
