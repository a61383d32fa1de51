/*
 * Shows at most one message dialog per FragmentManager, found by its class-name tag, and builds it
 * entirely from a Bundle keyed by BundleKey. show adds the fragment and stores the caller's
 * listener in a static field. onCreateDialog picks a layout from the button count and orientation,
 * fills the views, and wires each button to dismiss through hide and then post the listener
 * callback with the dialog id. Listener, buttons and the back-cancel flag are static, so they are
 * shared by every instance and overwritten by the latest one. onDestroyView resets the Exclusive
 * dialog flag.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.util.Exclusive;

import calvizo.core.util.DisplayUtil;

/**
 * Dialog fragment whose look and behaviour come from its arguments. It is meant to be created
 * through show, which also supplies the listener.
 */
public class MessageFragmentDialog extends DialogFragment {
    private static final String TAG = MessageFragmentDialog.class.getSimpleName();

    /**
     * Shared listener set by show and cleared by the dialog's dismiss listener. Callbacks pass the
     * dialog id so one listener can serve several dialogs.
     */
    private static onClickDialogButtonListener mListener;
    /**
     * Reassigned by every onCreateDialog. The negative and neutral fields stay null when the
     * chosen layout lacks those buttons.
     */
    private static Button mPosiBtnView = null;
    private static Button mNegaBtnView = null;
    private static Button mNeutralBtnView = null;
    /**
     * Set from KEY_CANCELED_BACK on each onCreateDialog and read by the back-key listener.
     */
    private static boolean mCanceledBack = true;

    /**
     * Runs after onCreateDialog, so the window exists. The width is 90% of the display, for
     * example 1080 px gives 972 px.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        //Fix dialog width 90% of device display
        lp.width = (int) (DisplayUtil.getDisplayWidth(getActivity()) * 0.9);

        //Fix wrap view height
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.SettingMessageDialog);
        Bundle bundle = getArguments();
        final int dialogId = bundle.getInt(BundleKey.KEY_ID);
        String titleTxt = bundle.getString(BundleKey.KEY_TITLE);
        String messageTxt = bundle.getString(BundleKey.KEY_MESSAGE);
        // A missing positive or negative text falls back to the yes or no string resource. A
        // missing neutral text also falls back to the no string.
        String posiBtnTxt = bundle.getString(BundleKey.KEY_POSI_TEXT, getString(R.string.yes));
        String negaBtnTxt = bundle.getString(BundleKey.KEY_NEGA_TEXT, getString(R.string.no));
        String neutralBtnTxt = bundle.getString(BundleKey.KEY_NEUTRAL_TEXT, getString(R.string.no));
        boolean outsideCancel = bundle.getBoolean(BundleKey.KEY_CANCELED_OUTSIDE, false);
        mCanceledBack = bundle.getBoolean(BundleKey.KEY_CANCELED_BACK, true);
        boolean cancelable = bundle.getBoolean(BundleKey.KEY_CANCELABLE, true);
        boolean isList = bundle.getBoolean(BundleKey.KEY_HAVE_LIST, false);
        boolean enableShadow = bundle.getBoolean(BundleKey.KEY_VISIBLE_LIST_SHADOW, false);

        // A missing KEY_BUTTONS reads as 0, matches no case and keeps the one-button layout. A
        // missing orientation reads as 0, which equals HORIZONTAL. For example, 3 buttons with
        // VERTICAL (1) selects the 3-button vertical layout, and any orientation value other than
        // HORIZONTAL counts as vertical.
        int buttonNum = bundle.getInt(BundleKey.KEY_BUTTONS);
        int orientation = bundle.getInt(BundleKey.KEY_BTN_ORIENTATION);
        int layoutId = R.layout.message_dialog_1_btn_layout;
        switch (buttonNum) {
            case 1:
                layoutId = R.layout.message_dialog_1_btn_layout;
                break;
            case 2:
                if (orientation == BtnOrientation.HORIZONTAL) {
                    layoutId = R.layout.message_dialog_2_btn_h_layout;
                } else {
                    layoutId = R.layout.message_dialog_2_btn_v_layout;
                }
                break;
            case 3:
                if (orientation == BtnOrientation.HORIZONTAL) {
                    layoutId = R.layout.message_dialog_3_btn_h_layout;
                } else {
                    layoutId = R.layout.message_dialog_3_btn_v_layout;
                }
                break;
        }
        dialog.setContentView(layoutId);
        dialog.setCanceledOnTouchOutside(outsideCancel);
        // Set on the fragment rather than the dialog. The back-key listener reads it through
        // isCancelable.
        setCancelable(cancelable);

        // back key disable
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the UP event is acted on. Returning true there keeps the back press from
                // closing the dialog, when back cancel is off or the dialog isn't cancelable.
                // Otherwise onCancel is reported and false lets normal back handling cancel the
                // dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (!mCanceledBack || !isCancelable()) {
                            return true;
                        } else {
                            if (mListener != null) {
                                mListener.onCancel(dialogId);
                            }
                        }
                    }
                }
                return false;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // onDismiss後にlistenerをnullにする
                mListener = null;
            }
        });

        TextView titleView = (TextView)dialog.findViewById(R.id.message_dialog_title_view);
        TextView messageView = (TextView)dialog.findViewById(R.id.message_dialog_message_view);
        LinearLayout parentView = (LinearLayout)dialog.findViewById(R.id.parent_layout);
        View topShadow = (View)dialog.findViewById(R.id.top_shadow);
        View bottomShadow = (View)dialog.findViewById(R.id.bottom_shadow);
        View dividerView = (View)dialog.findViewById(R.id.divider_view);
        View dividerTopView = (View)dialog.findViewById(R.id.event_operations_divider_top);
        View dividerBottomView = (View)dialog.findViewById(R.id.event_operations_divider_bottom);
        // The positive button is used below without a null check, so every layout must contain it.
        // The other two are looked up by id and come back null in layouts that lack them, hence
        // their checks.
        mPosiBtnView = (Button)dialog.findViewById(R.id.message_dialog_posibtn_view);
        mNegaBtnView = (Button)dialog.findViewById(R.id.message_dialog_negabtn_view);
        mNeutralBtnView = (Button)dialog.findViewById(R.id.message_dialog_neutralbtn_view);

        titleView.setText(titleTxt);
        // The list path requires the chosen layout to hold the shadow, divider and list views,
        // because each of these is used without a check. A dialog restored in a new process has no
        // listener, so its list stays empty.
        if(isList) {
            messageView.setVisibility(View.GONE);
            parentView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.GONE);
            // シャドー表示の際はdividerを削除、シャドーを表示
            if(enableShadow) {
                topShadow.setVisibility(View.VISIBLE);
                bottomShadow.setVisibility(View.VISIBLE);
                dividerTopView.setVisibility(View.GONE);
                dividerBottomView.setVisibility(View.GONE);
            } else {
                dividerBottomView.setVisibility(View.VISIBLE);
            }
            ListView listView = (ListView)dialog.findViewById(R.id.event_operations_listview);
            if (mListener != null) {
                mListener.createEventOperationsList(dialogId, listView);
            }
        } else {
            // A null or empty message hides the message view instead of showing a blank line.
            if(TextUtils.isEmpty(messageTxt)) {
                messageView.setVisibility(View.GONE);
            } else {
                messageView.setText(messageTxt);
            }
        }
        mPosiBtnView.setText(posiBtnTxt);
        // The dialog is dismissed first, then the callback is posted to a Handler on the current
        // thread's looper. The callback therefore runs after this click handling returns, and it
        // reads mListener at that later moment. dialogId is captured from the arguments when the
        // dialog is built.
        mPosiBtnView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                hide(getFragmentManager());
                if (mListener != null) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onClickPositiveButton(dialogId);
                        }
                    });
                }
            }
        });

        if (mNegaBtnView != null) {
            mNegaBtnView.setText(negaBtnTxt);
            mNegaBtnView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    hide(getFragmentManager());
                    if (mListener != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onClickNegativeButton(dialogId);
                            }
                        });
                    }
                }
            });
        }

        if (mNeutralBtnView != null) {
            mNeutralBtnView.setText(neutralBtnTxt);
            mNeutralBtnView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    hide(getFragmentManager());
                    if (mListener != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onClickNeutralButton(dialogId);
                            }
                        });
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Acts on the static positive button from the most recent onCreateDialog. It must be called
     * after the dialog has been built, or the field is still null.
     */
    public void setPosiBtnEnabled(boolean enable) {
        mPosiBtnView.setEnabled(enable);
    }

    /**
     * If a dialog with this tag already exists, it is returned unchanged and l is not stored. If
     * none exists and bundle is null, nothing is shown and null is returned.
     * commitAllowingStateLoss lets the add go through even after state is saved.
     * executePendingTransactions applies the add at once, so an immediate second call finds the
     * dialog by tag. Any exception from that call is ignored.
     */
    public static MessageFragmentDialog show(FragmentManager fm, Bundle bundle, onClickDialogButtonListener l) {
        MessageFragmentDialog newFragment = getDialog(fm);
        if (newFragment == null && bundle != null) {
            newFragment = new MessageFragmentDialog();
            newFragment.setArguments(bundle);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(newFragment, TAG);
            ft.commitAllowingStateLoss();
            mListener = l;
            try{
                fm.executePendingTransactions();
            } catch (Exception e){}
        }

        return newFragment;
    }

    /**
     * Does nothing when no dialog with this tag is attached. Otherwise it dismisses, allowing
     * state loss, so it can run from click handlers at any lifecycle point.
     */
    public static void hide(FragmentManager fm) {
        MessageFragmentDialog dialog = getDialog(fm);
        if (dialog != null && dialog instanceof MessageFragmentDialog) {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // フラグはここで戻す
        Exclusive.mOnClickExclusiveDialogFlag = false;
    }

    /**
     * Returns null when the tag is absent or names a fragment of another class.
     */
    private static MessageFragmentDialog getDialog(FragmentManager fm) {
        MessageFragmentDialog dialog = null;
        Fragment diagFrag = fm.findFragmentByTag(TAG);
        if (diagFrag instanceof MessageFragmentDialog) {
            dialog = (MessageFragmentDialog)diagFrag;
        }
        return dialog;
    }

    /**
     * Callbacks for one dialog, identified by its KEY_ID value. createEventOperationsList is
     * called only for list dialogs, and this class ignores its return value.
     */
    public interface onClickDialogButtonListener {
        public void onClickPositiveButton(int dialogId);

        public void onClickNegativeButton(int dialogId);

        public void onClickNeutralButton(int dialogId);

        public void onCancel(int dialogId);

        public ListView createEventOperationsList(int dialogId, ListView listView);
    }

    public static class ListPos {
        public final static int ONLY_THIS = 0;
        public final static int ALL_THIS_LATER = 1;
    }

    /**
     * Values for KEY_BTN_ORIENTATION. Only HORIZONTAL is tested; every other value gives the
     * vertical layout.
     */
    public static class BtnOrientation {
        public final static int HORIZONTAL = 0;
        public final static int VERTICAL = 1;
    }

    /**
     * Argument keys read in onCreateDialog. When missing, the booleans default to outside-cancel
     * off, back-cancel on, cancelable on, list off and shadow off.
     */
    public static class BundleKey {
        public final static String KEY_ID = "dialog_id";
        public final static String KEY_TITLE = "dialog_title_text";
        public final static String KEY_MESSAGE = "dialog_message_text";
        public final static String KEY_POSI_TEXT = "dialog_posi_text";
        public final static String KEY_NEGA_TEXT = "dialog_nega_text";
        public final static String KEY_NEUTRAL_TEXT = "dialog_neutral_text";
        public final static String KEY_CANCELED_OUTSIDE = "dialog_canceled_outside";
        public final static String KEY_CANCELED_BACK = "dialog_canceled_back";
        public final static String KEY_CANCELABLE = "dialog_cancelable";
        public final static String KEY_HAVE_LIST = "dialog_have_list";
        public final static String KEY_BUTTONS = "dialog_buttons";
        public final static String KEY_BTN_ORIENTATION = "dialog_buttons_orientation";
        public final static String KEY_VISIBLE_LIST_SHADOW = "dialog_visible_list_shadow";
    }

}
