/*
 * Four-digit passcode keypad that runs in one of two modes, picked by the FROM_PASSCODE_ACTIVITY
 * argument. In unlock mode, onCreate decrypts the saved passcode into mPasscodeSource, and the
 * user's digits fill mPasscodeDestination; a match opens CalendarFragmentActivity and finishes. In
 * setup mode, the first four digits fill the source and the next four fill the destination as a
 * confirmation; a match encrypts and saves the passcode, turns the lock on, and shows a dialog
 * offering to mail it. Each key runs onClick, then setPasscode, then setStatePasscode, which
 * redraws the message, its color and the digit circles from the buffer lengths alone. The buffers,
 * the error flag and the dialog are static and are reset in onCreate.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.CalendarFragmentActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.receiver.CloseSystemDialogsReceiver;
import jp.co.solnevan.mtl.pocketcalendar.util.CalCipherUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

import calvizo.core.exception.R2SystemException;

/**
 * パスコード アプリ内設定画面
 * 
 * passcode
 * 
 */
public class SettingPasscodeFragment extends CommonFragment implements View.OnClickListener, MessageFragmentDialog.onClickDialogButtonListener {
	/**
	 * パスコードロック画面から呼ばれたかを示す引数キー
	 */
	public static final String FROM_PASSCODE_ACTIVITY = "from_passcode_activity";

    /**
     * One indicator view per digit, shown once that digit is entered; it stays null until
     * initViews runs, and the guards in setStatePasscode and setPasscode depend on that.
     */
    private View[] mPasscodeCircles;
    private static final int NUM_DIGITS = 4;

    /**
     * Format patterns for resource names: circle i+1 becomes, for example,
     * "setting_passcode_2_circle", and the delete key becomes "setting_passcode_ten_key_x".
     */
    private static final String RESOURCE_NAME_PASSCODE_CIRCLE= "setting_passcode_%1$d_circle";
    private static final String RESOURCE_NAME_TEN_KEY_TEXTVIEW = "setting_passcode_ten_key_%1$s";
    private static final String DEL_KEY = "x";

    private TextView mMessageTextView;

    /**
     * This flag and the buffers below are static, so all instances share them; onCreate resets
     * them so that a new screen starts with empty buffers and no error.
     */
    private static boolean mPasscodeError = false;

    /**
     * The second entry: the confirmation in setup mode, or the attempt being typed in unlock mode.
     */
    private static StringBuffer mPasscodeDestination;
    
    private static String mMailSubject = null;
    private static String mMailBody = null;
    /**
     * A non-null value records that the success dialog was already shown, so later passes through
     * setStatePasscode neither save again nor reopen the dialog.
     */
    private static MessageFragmentDialog mDialog;
    
    private boolean mIsFromPasscodeActivity = false;
    
    private String mMsgPleaseEnter;
    private String mMsgDifferent;

    /**
     * In setup mode this is the first entry; in unlock mode it holds the decrypted saved passcode
     * from onCreate.
     */
    private static StringBuffer mPasscodeSource;

    private String mMsgLockPleaseEnter;
    private String mMsgLockDidNotMatchAgain;
    private String mMsgLockPleaseEnterAgain;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		Bundle bungle = getArguments();
		if(bungle != null){
			// Without arguments the flag stays false, so the screen runs in setup mode.
			mIsFromPasscodeActivity = bungle.getBoolean(FROM_PASSCODE_ACTIVITY, false);
		}

		mPasscodeSource = new StringBuffer();
		mPasscodeDestination = new StringBuffer();
		mPasscodeError = false;
		mDialog = null;
		
		if(mIsFromPasscodeActivity) {
			// パスコードロック中
			UserInfoManager info = UserInfoManager.getInstance(getParentActivity());
			
			try {
				// If decryption throws, only the stack trace is printed and the source buffer
				// stays empty.
				mPasscodeSource.append(CalCipherUtil.decrypt(info.getPasscodeEncrypt()));
			} catch (R2SystemException e) {
				e.printStackTrace();
			}
		}else{
			// パスコードロック未使用
	        LocalyticsUtil.tagScreen(getParentActivity(), "pass");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Both strings are cached for onClickPositiveButton; the body is used as a format string
		// with the passcode as its argument.
		mMailSubject = getResources().getString(R.string.label_setting_passcode_mail_subject);
		mMailBody = getResources().getString(R.string.label_setting_passcode_mail_body);
		
		
		View view = inflater.inflate(R.layout.setting_passcode_layout, container, false);
		initViews(view);
		
		return view;
	}

	/**
	 * ビューの初期化
	 * @param view
	 */
	private void initViews(View view) {
		if(view != null) {
			String message = "";
			
			// Unlock mode loads its own prompt and mismatch texts and sets no title; setup mode
			// loads three texts for first entry, confirmation and mismatch.
			if(mIsFromPasscodeActivity){
				mMsgPleaseEnter = getResources().getString(R.string.label_passcode_please_enter);
				message = mMsgPleaseEnter;
				mMsgDifferent = getResources().getString(R.string.label_passcode_different);
			}else{
				setTitle(getString(R.string.label_setting_passcode_lock_title));
				
				mMsgLockPleaseEnter = getResources().getString(R.string.label_setting_passcode_lock_please_enter);
				message = mMsgLockPleaseEnter;
				mMsgLockPleaseEnterAgain = getResources().getString(R.string.label_setting_passcode_lock_please_enter_again);
				mMsgLockDidNotMatchAgain = getResources().getString(R.string.label_setting_passcode_lock_did_not_match_again);
			}
			
			mMessageTextView = (TextView)view.findViewById(R.id.setting_passcode_message_text);
			mMessageTextView.setText(message);
			
			// digit keys 0-9 and delete key
			for(int i = 0; i <= 10; i++) {
				// When i is 10 the loop wires the delete key; each key's tag holds its own string
				// ("0" to "9" or "x"), which onClick reads back.
				String key = (i == 10) ? DEL_KEY : String.valueOf(i);
				String resName = String.format(RESOURCE_NAME_TEN_KEY_TEXTVIEW, key);
				int resId = CommonUtil.getResourceId(getContext(), resName);
				view.findViewById(resId).setOnClickListener(this);
				view.findViewById(resId).setTag(key);
			}
			
			// create passcode circles
			mPasscodeCircles = new View[NUM_DIGITS];
			for(int i = 0; i < mPasscodeCircles.length; i++) {
				String resName = String.format(RESOURCE_NAME_PASSCODE_CIRCLE, i + 1);
				int resId = CommonUtil.getResourceId(getContext(), resName);
				mPasscodeCircles[i] = view.findViewById(resId);
				// Every circle starts hidden; onResume then calls setStatePasscode to show the
				// right count.
				mPasscodeCircles[i].setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		setStatePasscode();
	}
	
	/**
	 * 入力状態に応じてメッセージと入力済みの丸の表示を更新する
	 */
	private void setStatePasscode() {
		// This returns early until onCreate has made the buffers and initViews has made the
		// circles.
		if(mPasscodeSource == null || mPasscodeDestination == null || mPasscodeCircles == null) return;
		
		// The circles still showing from the previous draw are counted before all of them are
		// hidden; this count tells whether the fourth digit was just typed.
		int countVisible = 0;
		for(int i = 0; i < NUM_DIGITS; i++) {
			if(mPasscodeCircles[i].getVisibility() == View.VISIBLE) countVisible+=1;
			mPasscodeCircles[i].setVisibility(View.GONE);
		}
		
		// This branch catches the moment a fourth digit was just typed: three circles were
		// showing, and either only the source is full or both buffers are full. Example: setup
		// source "123" shows three circles; typing "4" gives "1234" with an empty destination, so
		// all four light up; 150 ms later the rerun counts four, takes the else branch, and shows
		// the confirmation prompt with zero circles.
		if(countVisible == NUM_DIGITS-1
				&& ((mPasscodeSource.length() == NUM_DIGITS && mPasscodeDestination.length() <= 0)
						|| (mPasscodeSource.length() == NUM_DIGITS && mPasscodeDestination.length() == NUM_DIGITS))) {
			
			for(int i = 0; i < NUM_DIGITS; i++) {
				mPasscodeCircles[i].setVisibility(View.VISIBLE);
			}
			
			// The no-argument Handler posts to the looper of the calling thread, here the UI
			// thread, so the delayed redraw runs on it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setStatePasscode();
				}
			}, 150);
		}else{
			String message = null;

			if(mIsFromPasscodeActivity){
				// While fewer than four digits are typed, the prompt is shown, or the mismatch
				// text if an earlier attempt failed.
				if(mPasscodeDestination.length() < NUM_DIGITS) {
					message = (mPasscodeError) ? mMsgDifferent : mMsgPleaseEnter;
					
				} else {
					if(mPasscodeDestination.toString().equals(mPasscodeSource.toString())) {
						// UnLock Passcode 
				        Intent intent = new Intent(getParentActivity(), CalendarFragmentActivity.class);
						// CLEAR_TOP with SINGLE_TOP brings an existing calendar activity in the
						// task to the front and closes the activities above it, rather than
						// stacking a new instance.
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
				        
						this.finish();
						
					} else {
						// Description for error.
						mPasscodeError = true;
						message = mMsgDifferent;
						// mPasscodeError is not cleared again after this, so later prompts keep
						// the mismatch text and the error color until onCreate runs.
						mPasscodeDestination.setLength(0);	// Reset a param of last of the registration.
						
					}
				}
			}else{
				// The stage is decided only by buffer lengths: a source under four digits means
				// first entry, and a destination under four means confirmation.
				if(mPasscodeSource.length() < NUM_DIGITS) {
					// Description for set passcode.
					message = mMsgLockPleaseEnter;
					
				} else if(mPasscodeDestination.length() < NUM_DIGITS) {
					// Description for regist passcode.
					message = (mPasscodeError) ? mMsgLockDidNotMatchAgain : mMsgLockPleaseEnterAgain;
					
				} else {
					if(mPasscodeDestination.toString().equals(mPasscodeSource.toString())) {
						
						// The first time a matching pair is seen, the passcode is saved and the
						// dialog opens. A later pass, for example from onResume, takes the else
						// branch instead.
						if(mDialog == null) {
							// for setting passcode
							UserInfoManager info = UserInfoManager.getInstance(getParentActivity());
							
							try {
								// If encryption throws, nothing is saved and no dialog appears.
								info.setPasscodeEncrypt(CalCipherUtil.encrypt(mPasscodeSource.toString()));
								info.setPasscodeLocked(true);
								// Success Set passcode.
								showFragmentDialog(1010, this);
								
							} catch (R2SystemException e) {
								e.printStackTrace();
							}
							
						}else{
							// The screen finishes only once the dialog object reports no attached
							// dialog.
							if(mDialog.getDialog() == null) {
								// 登録メール起動後に戻ってきた時に処理
						        this.finish();
									
							}
						}
						
					} else {
						// Description for error.
						mPasscodeError = true;
						message = mMsgLockDidNotMatchAgain;
						mPasscodeDestination.setLength(0);	// Reset a param of last of the registration.
						
					}
				}
			}
			
			// message is still null on the save, unlock and return-from-mail paths, which empties
			// the text view.
			mMessageTextView.setText(message);
			
			int resColorId = (mPasscodeError) 
					? R.color.setting_passcode_error_message_text_color
					: R.color.setting_passcode_message_text_color;
			mMessageTextView.setTextColor(ContextCompat.getColor(getContext(), resColorId));
			
			// The circles show the buffer being filled: the source while it is short, otherwise
			// the destination. For example, a full source with a destination of "12" shows two
			// circles.
			StringBuffer buffer = (mPasscodeSource.length() < NUM_DIGITS)
					? mPasscodeSource
					: mPasscodeDestination;
			
			for(int i = 0; i < buffer.length(); i++) {
				mPasscodeCircles[i].setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// Only views tagged with a String, the keypad keys set up in initViews, act on a click.
		if(view.getTag() != null && view.getTag() instanceof String) {
			String key = (String)view.getTag();
			setPasscode(key);
		}
	}
	
	private void setPasscode(String key) {
		if(key == null || key.length() <= 0 || mPasscodeSource == null || mPasscodeDestination == null || mPasscodeCircles == null) return;
		
		StringBuffer passcode = null;
		// The buffer is chosen by the same length rule as setStatePasscode; when both buffers hold
		// four digits, passcode stays null and further keys are ignored.
		if (mPasscodeSource.length() < NUM_DIGITS) {
			// Step1. input passcode.
			passcode = mPasscodeSource;
			
		} else if (mPasscodeDestination.length() < NUM_DIGITS) {
			// Step2. Re-enter passcode.
			passcode = mPasscodeDestination;
			
		}
		
		if(passcode != null) {
			if(key.equals(DEL_KEY)) {
				if(passcode.length() > 0) {
					// Delete on an empty buffer does nothing, and it never steps back from the
					// confirmation into the first entry.
					passcode.setLength(passcode.length()-1);
				}
			}else{
				// No length cap is needed, because a buffer is chosen only while it has fewer than
				// four digits.
				passcode.append(key);
			}
			
			setStatePasscode();
		}
	}
	
	@Override
	protected MessageFragmentDialog showFragmentDialog(int dialog_id, MessageFragmentDialog.onClickDialogButtonListener listener) {
		MessageFragmentDialog dialog = null;
		
		try {
			Bundle bundle = new Bundle();
			bundle.putInt("dialog_id", dialog_id);
			
			switch(dialog_id) {
			case 1010:
				// アプリ内設定 > Passcode 画面 --> パスコードを登録後に出るダイアログ。
				LocalyticsUtil.tagEvent(getParentActivity(), "pass_save_pu_display");
				
				// Button
				bundle.putInt("dialog_buttons", 2);
				// Title/Message text
				bundle.putString("dialog_title_text", getString(R.string.label_dialog_title_setting_passcode));
				bundle.putString("dialog_message_text", getString(R.string.label_dialog_message_setting_passcode));
				// Button text
				bundle.putString("dialog_posi_text", getString(R.string.yes));
				bundle.putString("dialog_nega_text", getString(R.string.no));
				// Show
				mDialog = MessageFragmentDialog.show(getChildFragmentManager(), bundle, listener);
				
				// The dialog is kept in mDialog so that setStatePasscode can tell it was already
				// shown.
				return mDialog;
			}
		} catch (IllegalStateException e) {
		}
		
		return dialog;
	}
	
	@Override
	public ListView createEventOperationsList(int dialog_id, ListView listView) {
		// This screen supplies no operations list for any dialog.
		return null;
	}
	
	/**
	 * パスパスコード登録メールを送信
	 */
	@Override
	public void onClickPositiveButton(int dialog_id) {
		try {
			LocalyticsUtil.tagEvent(getParentActivity(), "pass_save_yes_tapped");
			
			// メールアプリ（送信用）のURI
			Uri sendUri = Uri.parse("mailto:");
			// メールアプリ（送信用）のIntent作成
			Intent intentSend = new Intent(Intent.ACTION_SENDTO, sendUri);
            // The mailto: SENDTO intent sends no recipient; the body carries the four digits from
            // mPasscodeSource, inserted through String.format.
            intentSend.putExtra(Intent.EXTRA_SUBJECT, mMailSubject);
            intentSend.putExtra(Intent.EXTRA_TEXT, String.format(mMailBody, mPasscodeSource.toString()));
			// メールアプリ（送信用）のIntent起動
			startActivity(intentSend);
			
			// 他アプリ起動を待つ設定
			CloseSystemDialogsReceiver.setOtherAppsAndWaitEnd(getContext(), true);
			
		} catch (ActivityNotFoundException e) {
			// If no app handles the mail intent, only a toast appears; the dialog is dismissed
			// below in either case.
			Toast.makeText(getParentActivity().getApplicationContext(), "Mail app not found.", Toast.LENGTH_SHORT).show();
		}
		
        if (mDialog != null) {
            mDialog.dismiss();
        }
	}

	@Override
	public void onClickNegativeButton(int dialog_id) {
		LocalyticsUtil.tagEvent(getParentActivity(), "pass_save_no_tapped");
		// The passcode was already saved before the dialog appeared, so declining only closes the
		// screen.
		finish();
	}

	@Override
	public void onClickNeutralButton(int dialog_id) {}

	@Override
	public void onCancel(int dialog_id) {
		// Cancelling closes the screen like the negative button, but logs no event.
		finish();
	}
	
}
