/*
 * Shows a quick-entry dialog for a new event, placed at a given point over the calendar with a
 * balloon pointer. onCreateDialog reads the entity, position and balloon direction from the
 * arguments, onCreateView wires the title field and buttons, and onActivityCreated sets the window
 * width and the box's top margin. Edits go to the EventModificationListener: a title change on
 * each edit, a save on Enter, outside tap or the detail button, and a cancel from the cancel
 * button. Keyboard callbacks from SoftwareKeyboardDetectionLayout move the box above the keyboard
 * and back. The host must set the listener and CalendarMainFragment through the setters, because
 * they are plain fields and are not kept if the fragment is recreated.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.listener.EventModificationListener;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.Exclusive;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.view.BalloonView;
import jp.co.solnevan.mtl.pocketcalendar.view.SoftwareKeyboardDetectionLayout;

/**
 * Fragment which manages editing new event.
 */
public class NewEventDialogFragment extends DialogFragment implements SoftwareKeyboardDetectionLayout.SoftwareKeyboardVisibilityListener {

    /**
     * Arguments key
     */
    public static final String ARGUMENTS_KEY_EVENT_ENTITY                   = "EVENT_ENTITY";
    /**
     * X is passed to the balloon as its horizontal position. Y becomes the box's top margin,
     * reduced by the status bar height and, for direction 1, by the dialog height.
     */
    public static final String ARGUMENTS_KEY_POSITION_X                     = "POSITION_X";
    public static final String ARGUMENTS_KEY_POSITION_Y                     = "POSITION_Y";
    public static final String ARGUMENTS_KEY_BALLOON_DIRECTION              = "BALLOON_DIRECTION";
    public static final String ARGUMENTS_KEY_DAY_ENTITY                     = "DAY_ENTITY";

    /**
     * Reference to EventEntity.
     */
    private EventEntity mEventEntity;

    /**
     * Reference to {@link CalendarMainFragment}.
     */
    private CalendarMainFragment mFragment;

    /**
     * The EventModificationListener which listens to events modified on this DialogFragment.
     */
    private EventModificationListener mEventModificationListener;

    /**
     * Position of X axis in CalenderMainFragment.
     */
    private int mLeftMargin;

    /**
     * Position of Y axis in CalenderMainFragment.
     */
    private int mTopMargin;

    /**
     * Balloon direction on this dialog.
     */
    private int mBalloonDirection = 2;

    /**
     * Height of this dialog.
     */
    private int mHeight;

    /**
     * Whether the dialog is adjusting to opened software keyboard.
     */
    private boolean mIsAdjustedToKeyboard;

    /**
     * The view of balloon.
     */
    private BalloonView mBalloonView;

    /**
     * Soft input mode applied when the dialog is created and again on every resume. This undoes
     * the always-hidden mode that onPause sets.
     */
    private static final int SHOW_SOFT_INPUT = 21;

    /**
     * Set {@link EventModificationListener}. This listener is registered to view.
     *
     * @param listener
     */
    public void setEventModificationListener(EventModificationListener listener) {
        // Without a listener, title changes, saves and cancels are dropped silently.
        mEventModificationListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the theme is in place before onCreateDialog builds the dialog through
        // super.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_NewEventDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get arguments key
        Bundle args = getArguments();
        // The entity is required, because onCreateView dereferences it without a check. Missing
        // position or direction keys read as 0.
        mEventEntity = (EventEntity)args.getSerializable(ARGUMENTS_KEY_EVENT_ENTITY);
        mLeftMargin = args.getInt(ARGUMENTS_KEY_POSITION_X);
        mTopMargin = args.getInt(ARGUMENTS_KEY_POSITION_Y);
        mBalloonDirection = args.getInt(ARGUMENTS_KEY_BALLOON_DIRECTION);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setSoftInputMode(SHOW_SOFT_INPUT);
        return dialog;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_new_dialog, null);
        // The dialog already exists here, because DialogFragment builds it before inflating the
        // content view. It is captured final for the click handlers.
        final Dialog dialog = getDialog();

        final EditText editText = (EditText) view.findViewById(R.id.edit_event_name);
        editText.setTextColor(mEventEntity.titleColor);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Only the DOWN event of Enter acts, by saving with refresh and dismissing.
                // Returning true consumes the key so no newline is typed. Other keys return false
                // and are handled normally.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    //tap the ENTER key
                    // trigger like tap the button
                    finishEditNewEvent(true);
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        final NewEventDialogFragment fragment = this;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The entity is changed in place on every edit, and the listener receives that
                // same object.
                mEventEntity.title = editText.getText().toString();

                if (fragment.mEventModificationListener != null) {
                    fragment.mEventModificationListener.onEventTitleChanged(fragment.mEventEntity);
                }
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel leads to onCancel, which reports onEventEditCanceled, and then to
                // onDismiss, which notifies the main fragment.
                dialog.cancel();
                LocalyticsUtil.tagEvent(getActivity(), "main_cancel_tapped");
            }
        });

        Button btnDetail = (Button) view.findViewById(R.id.button_detail);
        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves without refresh, clears the main exclusive flag, then asks the main
                // fragment to open the full editor with the same entity before dismissing. The
                // analytics tag records "on" only when the title is non-empty.
                finishEditNewEvent(false);
                Exclusive.mOnClickExclusiveMainFlag = false;
                if(mFragment != null) {
                    mFragment.openEditEventDialog(mEventEntity, true);
                }
                dialog.dismiss();
                String strTitle = "off";
                if(mEventEntity.title != null && mEventEntity.title.length() > 0) {
                    strTitle = "on";
                }

                LocalyticsUtil.tagEvent(getActivity(), "main_full_tapped", "title", strTitle);
            }
        });

        ImageView imageEventIcon = (ImageView) view.findViewById(R.id.image_event_icon);
        if (mEventEntity.eventIcon != null) {
            imageEventIcon.setImageDrawable(mEventEntity.eventIcon.drawable(getActivity(), EventIconEntity.ICON_SIZE_LARGE));
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift.
            imageEventIcon.setVisibility(View.INVISIBLE);
        }

        // Tapping outside the dialog saves the new event and closes the dialog
        SoftwareKeyboardDetectionLayout outside = (SoftwareKeyboardDetectionLayout) view.findViewById(R.id.calendar_new_event_outside);
        outside.setActivity(this.getActivity());
        outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishEditNewEvent(true);
                dialog.dismiss();
            }
        });

        // The layout reports keyboard show, resize and hide to the three callbacks below.
        outside.setSoftwareKeyboardVisibilityListener(this);

        // Initialize balloon properties
        mBalloonView = (BalloonView) view.findViewById(R.id.calendar_event_balloon);
        mBalloonView.setBalloonDirection(mBalloonDirection);
        mBalloonView.setBalloonPositionX(mLeftMargin);
        return view;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The window takes the full screen width. For example, with a Y of 800, a height of 300
        // and a status bar of 60, direction 1 gives a top margin of 440 (the box ends at Y minus
        // the bar), and any other direction gives 740.
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        //Fix dialog width according to window width
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dialogWidth = dm.widthPixels;
        int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        lp.width = dialogWidth;
        dialog.getWindow().setAttributes(lp);

        RelativeLayout relativeView = (RelativeLayout) dialog.findViewById(R.id.calendar_new_event_inner_dialog);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeView.getLayoutParams();
        mHeight = getResources().getDimensionPixelSize(R.dimen.new_event_dialog_height);
        int topMargin = (mBalloonDirection == 1)
            ? mTopMargin - mHeight
            : mTopMargin;
        layoutParams.setMargins(layoutParams.leftMargin,
                topMargin - statusBarHeight, layoutParams.rightMargin, layoutParams.bottomMargin);
        relativeView.setLayoutParams(layoutParams);
    }

    /**
     * Fires event of saving new event
     *
     * @param refresh
     */
    public void finishEditNewEvent(boolean refresh) {
        // refresh is true for Enter and outside taps and false when handing off to the full
        // editor.
        if (mEventModificationListener != null) {
            mEventModificationListener.onEventSaved(mEventEntity, refresh);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The listener is told before super runs the standard cancel handling.
        if (mEventModificationListener != null) {
            mEventModificationListener.onEventEditCanceled(mEventEntity);
        }
        super.onCancel(dialogInterface);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onSoftwareKeyboardShown(int viewHeight) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onSoftwareKeyboardSizeChanged(int viewHeight) {
        // Keyboard callbacks can arrive after the fragment is detached or while the activity
        // finishes. They are ignored then, because getResources and getDialog would not be usable.
        if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Computes the box's bottom edge in the same coordinates as viewHeight. With Y 800, height
        // 300 and bar 60, direction 2 gives 1040, and direction 1 gives 740.
        int bottomMargin = mTopMargin;
        if (mBalloonDirection != 1) {
            bottomMargin += mHeight;
        }
        int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        bottomMargin -= statusBarHeight;

        // With a bottom edge of 1040 and a visible height of 900, the top margin becomes 600, so
        // the box ends at 900 and the balloon cursor is hidden. A later height of 1100 after such
        // a move restores 740 and shows the cursor. A move and a restore each happen only when the
        // state actually changes.
        if(viewHeight < bottomMargin) {
            // The keyboard covers the dialog: move it just above the keyboard
            Dialog dialog = getDialog();
            RelativeLayout relativeView = (RelativeLayout) dialog.findViewById(R.id.calendar_new_event_inner_dialog);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeView.getLayoutParams();
            // The bottom margin is set to 0 here and on restore, replacing whatever value the
            // layout had.
            layoutParams.setMargins(layoutParams.leftMargin, (viewHeight - mHeight), layoutParams.rightMargin, 0);
            relativeView.setLayoutParams(layoutParams);
            mIsAdjustedToKeyboard = true;
            hideBalloonCursor();
        } else if(mIsAdjustedToKeyboard) {
            // The dialog fits again: restore its original position
            Dialog dialog = getDialog();
            RelativeLayout relativeView = (RelativeLayout) dialog.findViewById(R.id.calendar_new_event_inner_dialog);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeView.getLayoutParams();
            // Same placement as in onActivityCreated, with the height read again from the
            // dimension resource.
            int topMargin = (mBalloonDirection == 1)
                            ? mTopMargin - getResources().getDimensionPixelSize(R.dimen.new_event_dialog_height)
                            : mTopMargin;

            layoutParams.setMargins(layoutParams.leftMargin, (topMargin - statusBarHeight), layoutParams.rightMargin, 0);
            relativeView.setLayoutParams(layoutParams);
            mIsAdjustedToKeyboard = false;
            showBalloonCursor();
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onSoftwareKeyboardHidden(int viewHeight) {
        // Restores the original placement whenever the keyboard hides, whether or not the box had
        // been moved.
        if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Dialog dialog = getDialog();
        int statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        RelativeLayout relativeView = (RelativeLayout) dialog.findViewById(R.id.calendar_new_event_inner_dialog);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeView.getLayoutParams();
        int topMargin = (mBalloonDirection == 1)
                        ? mTopMargin - getResources().getDimensionPixelSize(R.dimen.new_event_dialog_height)
                        : mTopMargin;
        layoutParams.setMargins(layoutParams.leftMargin, (topMargin - statusBarHeight), layoutParams.rightMargin, 0);
        relativeView.setLayoutParams(layoutParams);
    }

    /**
     * Optional. Without it, the detail button does not open the full editor, and dismissal is not
     * reported.
     */
    public void setCalendarMainFragment(CalendarMainFragment f) {
        mFragment = f;
    }

    /**
     * Show the cursor on balloon.
     */
    private void showBalloonCursor() {
        // Looks the balloon up through the dialog instead of using the stored mBalloonView field.
        Dialog dialog = getDialog();
        BalloonView balloonView = (BalloonView) dialog.findViewById(R.id.calendar_event_balloon);
        balloonView.setIsCursorVisible(true);
    }

    /**
     * Hide the cursor on balloon.
     */
    private void hideBalloonCursor() {
        Dialog dialog = getDialog();
        BalloonView balloonView = (BalloonView) dialog.findViewById(R.id.calendar_event_balloon);
        balloonView.setIsCursorVisible(false);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every way the dialog closes, including cancel, Enter, outside tap and the detail
        // button.
        if (mFragment != null) {
            mFragment.onDismissNewEventDialog();
        }

        super.onDismiss(dialog);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onResume() {
        super.onResume();

        // Show the dialog again if it exists
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Paired with onPause, which hides the dialog and the keyboard. Here the dialog is
            // shown again and the soft input mode is reapplied.
            dialog.show();
            dialog.getWindow().setSoftInputMode(SHOW_SOFT_INPUT);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onPause() {
        // Hide the dialog if it exists
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The keyboard is forced hidden and the dialog hidden, not dismissed, so it and its
            // state survive until onResume.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.hide();
        }

        super.onPause();
    }

}
