/*
 * An AlertDialog showing a spinning MaterialProgressDrawableEx, colored from CommonFragment's
 * color table, with a message beside it. A message set before onCreate is held and applied once
 * the views exist, the spinner runs between onStart and onStop, and dismiss drops the drawable
 * before closing.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.fragment.CommonFragment;

/**
 * プログレスダイアログ(theme_material用)
 */
public class ProgressDialogEx extends AlertDialog {

	/** プログレス */
	private ImageView mProgressImageView;
	/** メッセージ */
	private TextView mMessageView;
	/** 回転アニメーションを行うプログレス(theme_material用) */
	private MaterialProgressDrawableEx mMaterialProgress;
	/** メッセージ */
	private CharSequence mMessage;

	public ProgressDialogEx(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog_ex, null);
		mProgressImageView = (ImageView) view.findViewById(R.id.progress_imageview);
		mMessageView = (TextView) view.findViewById(R.id.message);

		final View parentView = view.findViewById(R.id.body);
		mMaterialProgress = new MaterialProgressDrawableEx(getContext(), parentView);
		// カラーリング
		int[] colorRes = new int[CommonFragment.TBL_MATERIAL_PROGRESS_COLORS.length];
		// Each color resource id in the table is resolved to a color value at the same index.
		for (int i=0; i<CommonFragment.TBL_MATERIAL_PROGRESS_COLORS.length; i++) {
			colorRes[i] = ContextCompat.getColor(getContext(), CommonFragment.TBL_MATERIAL_PROGRESS_COLORS[i]);
		}
		mMaterialProgress.setColorSchemeColors(colorRes);
		mProgressImageView.setImageDrawable(mMaterialProgress);
		// alpha
		mMaterialProgress.setAlpha(255);

		setView(view);

		// Applies a message passed to setMessage before the views were inflated.
		if (mMessage != null) setMessage(mMessage);

        super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		// スピナーの回転を開始
		if (mMaterialProgress != null) {
			mMaterialProgress.start();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// スピナーの回転を終了
		if (mMaterialProgress != null) {
			mMaterialProgress.stop();
		}
		super.onStop();
	}

	@Override
	public void setMessage(CharSequence message) {
		// A non-null image view shows that onCreate has run and dismiss has not; otherwise the
		// text is only stored for the next onCreate.
		if (mProgressImageView != null) {
			mMessageView.setText(message);
		} else {
			mMessage = message;
		}
	}

	@Override
	public void dismiss() {
		// Nulling the image view also makes later setMessage calls only store the text.
		if (mProgressImageView != null) {
			// 画像クリア
			mProgressImageView.setImageDrawable(null);
			mProgressImageView = null;
		}
		if (mMaterialProgress != null) {
			mMaterialProgress.stop();
			mMaterialProgress = null;
		}
		// An IllegalArgumentException from the base dismiss is caught and ignored, so this method
		// never passes that exception on to callers.
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			// 無視する
		}
	}

}
