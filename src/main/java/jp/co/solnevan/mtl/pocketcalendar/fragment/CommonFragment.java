/*
 * Base fragment that gives its subclasses several shared services: a material progress spinner
 * drawn into views of the host activity, slide transition animations, and page navigation
 * forwarded to a host that implements PagingFragmentListener. It also builds message dialogs from
 * numeric ids, opens the app's system settings page, and manages one static progress dialog.
 * onAttach captures the host activity and listener. The spinner views are looked up and built
 * lazily on the first showMaterialProgress and are released in onDestroy. Without a
 * PagingFragmentListener host, the navigation and title calls do nothing.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.HashMap;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.CalendarFragmentActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.view.MaterialProgressDrawableEx;
import jp.co.solnevan.mtl.pocketcalendar.view.ProgressDialogEx;

public class CommonFragment extends Fragment {

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /**
     * Implemented by the host activity and picked up in onAttach; it performs the page pushes,
     * pops and title changes that fragments request.
     */
    public interface PagingFragmentListener {
        void next(Fragment f, String stackName);

        void prev();

        void onChangeTitle(String title);
    }

    /**
     * Full opacity on the 0–255 alpha scale.
     */
    public static final int MAX_ALPHA = 255;

    /**
     * Color resource ids that showMaterialProgress turns into color ints for the spinner; it has
     * one entry here, so the spinner uses a single color.
     */
    public static final int[] TBL_MATERIAL_PROGRESS_COLORS = new int[] { R.color.actionbar_bg_color };

    /**
     * Static, so only one progress dialog exists at a time across all fragments and activities;
     * showing a new one cancels the previous one first.
     */
    private static ProgressDialogEx mProgressDialog;

    protected Activity mParentActivity;

    private PagingFragmentListener mPaging;
    private ImageView mProgressImageView;
    private View mParentView;
    private MaterialProgressDrawableEx mMaterialProgress;

    /**
     * プログレスを表示する
     */
    public void showMaterialProgress() {
        // Does nothing until the fragment has a live host and its view exists.
        if (getParentActivity() == null || getParentActivity().isFinishing()
                || getView() == null) {
            return;
        }

        // The drawable is built only once; later calls just make the layout visible and restart
        // the animation.
        if (mMaterialProgress == null) {

            final Context context = getParentActivity().getApplicationContext();
            mProgressImageView = (ImageView) getParentActivity().findViewById(
                    R.id.material_progress_imageview);
            // If the host layout has no spinner image view, mMaterialProgress stays null, so the
            // next call tries again.
            if (mProgressImageView == null) {
                return;
            }

            mParentView = getParentActivity().findViewById(R.id.material_progress_layout);
            mMaterialProgress = new MaterialProgressDrawableEx(getParentActivity()
                    .getApplicationContext(), mParentView);

            // ContextCompat.getColor resolves each resource id to an ARGB int, as
            // setColorSchemeColors expects.
            final int colorResIds[] = new int[TBL_MATERIAL_PROGRESS_COLORS.length];

            for (int i = 0; i < TBL_MATERIAL_PROGRESS_COLORS.length; i++) {
                colorResIds[i] = ContextCompat.getColor(context,
                        TBL_MATERIAL_PROGRESS_COLORS[i]);
            }
            mMaterialProgress.setColorSchemeColors(colorResIds);

            mProgressImageView.setImageDrawable(mMaterialProgress);

            mMaterialProgress.setAlpha(MAX_ALPHA);
        }
        mParentView.setVisibility(View.VISIBLE);
        mMaterialProgress.start();
    }

    /**
     * プログレスを非表示にする
     */
    public void hideMaterialProgress() {
        // mProgressImageView being non-null shows that showMaterialProgress completed setup; if it
        // never did, hiding is a no-op.
        if (getParentActivity() == null || getParentActivity().isFinishing()
                || mProgressImageView == null) {
            return;
        }

        mParentView.setVisibility(View.GONE);
        mMaterialProgress.stop();
    }

    @Override
    public void onAttach(Context ctxt) {
        super.onAttach(ctxt);
        // If the context is not an Activity, mParentActivity stays null and getParentActivity
        // falls back to getActivity().
        if (ctxt instanceof Activity) {
            mParentActivity = (Activity) ctxt;
        }
        // Without a listener-implementing host, mPaging stays null and the paging methods below
        // silently do nothing.
        if (ctxt instanceof PagingFragmentListener) {
            mPaging = (PagingFragmentListener) ctxt;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;

        // On open, the entering fragment slides in from the right and the leaving one slides out
        // to the left; on close, the directions are reversed.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fragment_slide_right_enter);
            } else {
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fragment_slide_left_exit);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fragment_slide_left_enter);
            } else {
                anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fragment_slide_right_exit);
            }
        }

        // Any other transit value gets the superclass animation.
        if (anim == null) {
            anim = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return anim;
    }

    /**
     * Prefers the activity captured in onAttach over the fragment's current getActivity().
     */
    protected Activity getParentActivity() {
        return (mParentActivity != null) ? mParentActivity : getActivity();
    }

    /**
     * Pushes the fragment with an empty back-stack name.
     */
    public void nextFragment(Fragment f) {
        nextFragment(f, "");
    }

    public void nextFragment(Fragment f, String stackName) {
        if (mPaging != null) {
            mPaging.next(f, stackName);
        }
    }

    public void prevFragment() {
        if (mPaging != null) {
            mPaging.prev();
        }
    }

    public void setTitle(String title) {
        if (mPaging != null) {
            mPaging.onChangeTitle(title);
        }
    }

    protected void finish() {
        if (getParentActivity() != null) {
            getParentActivity().finish();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Fills a Bundle for MessageFragmentDialog: dialog_id, a button count of 1 or 2, title,
     * message and button labels, plus list flags for list-style dialogs. An unknown id returns
     * null with nothing shown. If showing throws IllegalStateException because state was already
     * saved, that is swallowed and null is returned.
     */
    protected MessageFragmentDialog showFragmentDialog(int whichId,
            final MessageFragmentDialog.onClickDialogButtonListener listener) {
        MessageFragmentDialog ret = null;
        try {
            Bundle args = new Bundle();
            args.putInt("dialog_id", whichId);

            switch (whichId) {
            case 1000:
                args.putInt("dialog_buttons", 1);
                args.putString("dialog_title_text",
                        getString(R.string.label_dialog_how_to_launch_title));
                args.putString("dialog_message_text",
                        getString(R.string.label_dialog_how_to_launch_msg));
                args.putString("dialog_posi_text",
                        getString(R.string.ok));
                break;
            case 1001:
                args.putInt("dialog_buttons", 2);
                args.putString("dialog_title_text",
                        getString(R.string.label_dialog_not_set_weather_area_title));
                args.putString("dialog_message_text",
                        getString(R.string.label_dialog_not_set_weather_area_msg));
                args.putString(
                        "dialog_posi_text",
                        getString(R.string.label_dialog_title_not_set_weather_area_posi_text));
                args.putString("dialog_nega_text",
                        getString(R.string.cancel));
                break;
            case 1002:
                // The counter is read before it is incremented, so the analytics event reports how
                // many times the popup had been shown before this display.
                UserInfoManager info = UserInfoManager
                        .getInstance(getParentActivity());
                final int count = info.getRequestOshareTenkiPopupCnt();
                info.addRequestOshareTenkiPopupCnt();
                final HashMap<String, String> locaLyticsData = new HashMap<String, String>();
                locaLyticsData.put("count", String.valueOf(count));

                // LocaLyticsタグ
                LocalyticsUtil.tagEvent(getParentActivity(),
                        "schedule_osharetenki_pu_display", locaLyticsData);
                args.putInt("dialog_buttons", 2);
                args.putString("dialog_title_text",
                        getString(R.string.label_dialog_not_have_oshare_tenki_area_title));
                args.putString("dialog_message_text",
                        getString(R.string.label_dialog_not_have_oshare_tenki_area_msg));
                args.putString(
                        "dialog_posi_text",
                        getString(R.string.label_dialog_title_not_have_oshare_tenki_area_posi_text));
                args.putString("dialog_nega_text",
                        getString(R.string.cancel));
                break;
            case 1003:
                // LocaLyticsタグ
                LocalyticsUtil.tagEvent(getParentActivity(),
                        "location_reset_pu_display");
                args.putInt("dialog_buttons", 2);
                args.putString("dialog_title_text",
                        getString(R.string.label_dialog_disable_setting_pos_title));
                args.putString("dialog_message_text",
                        getString(R.string.label_dialog_disable_setting_pos_msg));
                args.putString("dialog_posi_text",
                        getString(R.string.ok));
                args.putString("dialog_nega_text",
                        getString(R.string.cancel));
                break;
            case 1015:
                args.putInt("dialog_buttons", 1);
                args.putString("dialog_title_text",
                        getString(R.string.label_dialog_title_current_pos));
                // List-style dialogs have no message text; their single positive button is labeled
                // cancel.
                args.putBoolean("dialog_have_list", true);
                args.putBoolean("dialog_visible_list_shadow", true);
                args.putString("dialog_posi_text",
                        getString(R.string.cancel));
                break;
            case 6001:
                args.putInt("dialog_buttons", 1);
                args.putString("dialog_title_text",
                        getString(R.string.label_dialog_title_appwidget_home_app_select));
                args.putBoolean("dialog_have_list", true);
                args.putBoolean("dialog_visible_list_shadow", true);
                args.putString("dialog_posi_text",
                        getString(R.string.cancel));
                break;
            case 1100:
                args.putInt("dialog_buttons", 1);
                args.putString("dialog_title_text",
                        getString(R.string.label_dialog_network_error_title));
                args.putString("dialog_message_text",
                        getString(R.string.label_dialog_device_not_connected_network_msg));
                args.putString("dialog_posi_text",
                        getString(R.string.ok));
                break;
            case 1101:
                args.putInt("dialog_buttons", 1);
                args.putString("dialog_title_text",
                        getString(R.string.label_dialog_network_error_title));
                args.putString("dialog_message_text",
                        getString(R.string.label_dialog_network_error_msg));
                args.putString("dialog_posi_text",
                        getString(R.string.ok));
                break;
            case 5001:
                args.putInt("dialog_buttons", 2);
                args.putString("dialog_title_text",
                        getString(R.string.popup_plans_needs_calendar_title));
                args.putString("dialog_message_text",
                        getString(R.string.popup_plans_needs_calendar_message));
                args.putString("dialog_posi_text",
                        getString(R.string.popup_plans_needs_calendar_button));
                args.putString("dialog_nega_text",
                        getString(R.string.cancel));
                break;
            case 5002:
                args.putInt("dialog_buttons", 2);
                args.putString("dialog_title_text",
                        getString(R.string.popup_area_needs_location_title));
                args.putString("dialog_message_text",
                        getString(R.string.popup_area_needs_location_message));
                args.putString("dialog_posi_text",
                        getString(R.string.popup_area_needs_location_button));
                args.putString("dialog_nega_text",
                        getString(R.string.cancel));
                break;
            case 5003:
                args.putInt("dialog_buttons", 2);
                args.putString("dialog_title_text",
                        getString(R.string.popup_export_needs_storage_title));
                args.putString("dialog_message_text",
                        getString(R.string.popup_export_needs_storage_message));
                args.putString("dialog_posi_text",
                        getString(R.string.popup_export_needs_storage_button));
                args.putString("dialog_nega_text",
                        getString(R.string.cancel));
                break;
            default:
                return null;
            }

            // Uses the child fragment manager, so the dialog is tied to this fragment rather than
            // to the activity.
            ret = MessageFragmentDialog.show(getChildFragmentManager(), args, listener);

        } catch (IllegalStateException e) {
            // Can not perform this action after onSaveInstanceState
        }
        return ret;
    }

    /**
     * -1 is not positive, so the settings page opens without waiting for a result.
     */
    protected void startGoToSettings() {
        startGoToSettings(-1);
    }

    /**
     * アプリ設定画面に遷移する
     */
    protected void startGoToSettings(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app's own details page.
        final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);

        // A positive request code sends the result to the activity's onActivityResult; zero or a
        // negative code starts the page plainly.
        if (requestCode > 0) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            getActivity().startActivity(intent);
        }
    }

    /**
     * アクションバーを取得する
     */
    protected ActionBar getActionBar() {
        final Activity activity = getParentActivity();
        // Returns null unless the host is a CalendarFragmentActivity.
        return (activity != null && activity instanceof CalendarFragmentActivity) ? ((CalendarFragmentActivity) activity)
                .getSupportActionBar() : null;
    }

    public static void showProgressDialog(final Activity activity, String message) {
        showProgressDialog(activity, message, null);
    }

    public static void showProgressDialog(final Activity activity, String message,
            DialogInterface.OnCancelListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Cancels any dialog already showing so the static field holds only the new one.
        dismissProgressDialog(activity);

        mProgressDialog = new ProgressDialogEx(activity);
        // The dialog can be cancelled (for example with back) only when a listener is given;
        // touching outside it never cancels it.
        mProgressDialog.setCancelable(listener != null);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnCancelListener(listener);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Reports whether a reference is held, not whether the dialog is visible.
     */
    public static boolean isShowingProgressDialog() {
        return mProgressDialog != null;
    }

    public static void dismissProgressDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // cancel() fires the OnCancelListener given at show time. The reference is cleared only
        // when the dialog is showing at the moment of the call.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    @Override
    public void onDestroy() {

        // プログレスを停止して参照を解放する
        if (mProgressImageView != null) {
            mMaterialProgress.stop();
            mMaterialProgress = null;
        }
        if (mProgressImageView != null) {
            // The image view belongs to the activity and outlives this fragment, so the drawable
            // is removed from it before the reference is dropped.
            mProgressImageView.setImageDrawable(null);
            mProgressImageView = null;
        }
        mParentView = null;

        super.onDestroy();
    }
}
