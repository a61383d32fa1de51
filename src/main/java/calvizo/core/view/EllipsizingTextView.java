/*
 * Shows text cut to fit the maximum line count with a trailing "..." by keeping the caller's text
 * in mFullText and putting a shortened copy into the TextView itself. onTextChanged records new
 * text and marks it stale. onDraw then calls resetText, which measures candidate strings with
 * StaticLayout at the view's current width and line spacing and trims them until they fit.
 * mProgrammaticChange guards the view's own setText calls so they are not taken as new full text,
 * and listeners are called only when the ellipsized state flips.
 */
package calvizo.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import calvizo.core.R;
import calvizo.core.util.StringUtil;

@TargetApi(Build.VERSION_CODES.DONUT)
public class EllipsizingTextView extends TextView {

    /** テキストが省略されている事を表す文字列. */
    private static final String ELLIPSIS = "...";

    /** listeners. */
    private final List<EllipsizeListener> mListeners = new ArrayList<EllipsizeListener>();

    /** テキストが省略されているかどうか. */
    private boolean mIsEllipsized;

    /** テキストを潰せるかどうか. */
    private boolean mIsSqueezeSpace;

    /** 再計算が必要かどうか. */
    private boolean mIsStale;

    /** プログラムから変更操作中かどうか. */
    private boolean mProgrammaticChange;

    /** 最大行数. */
    private int mMaxLines;

    /** 行間倍率. */
    private float mLineSpacingMultiplier;

    /** 1行につけるパディング. */
    private float mLineAdditionalVerticalPadding;

    /** 表示するテキスト. */
    private String mFullText;

    /** 省略表示するテキスト. */
    private String mEllipsizedText;

    /**
     * Interface definition for a callback to be invoked when the ellipsize
     * state change.
     */
    public interface EllipsizeListener {
        /**
         * This method is called when the ellipsize state change.
         * 
         * @param isEllipsized
         *            {@code true} if text is ellipsized, otherwise
         *            {@code false}.
         */
        public abstract void ellipsizeStateChanged(boolean isEllipsized);

    }

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            属性
     * @param defStyle
     *            スタイル
     */
    public EllipsizingTextView(final Context context, final AttributeSet attrs,
                    final int defStyle) {
        super(context, attrs, defStyle);
        // Fields with no initializer keep whatever the superclass constructor left in them. If
        // that constructor already delivered text through onTextChanged, mFullText is set and the
        // view stays marked for recomputation; otherwise there is nothing to ellipsize yet.
        mIsStale = mFullText != null;
        mProgrammaticChange = false;
        // -1 means no line limit, and resetText then skips all measuring. parseAttrs overwrites it
        // when android:maxLines is given.
        mMaxLines = -1;
        mLineSpacingMultiplier = 1.0f;
        mLineAdditionalVerticalPadding = 0.0f;

        // ellipsize (親で省略されていしまうのでNULLを指定する)
        super.setEllipsize(null);

        parseAttrs(context, attrs);
    }

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     */
    public EllipsizingTextView(final Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ.
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            属性
     */
    public EllipsizingTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Set the attributes of the attribute set and enable the ellipsize
     * function.
     * 
     * @param context
     *            context
     * @param attrs
     *            attrs.
     */
    private void parseAttrs(final Context context, final AttributeSet attrs) {
        // Stays null when the attribute is absent, which leaves mMaxLines at -1.
        String maxLines = null;
        
        if (attrs != null) {
            TypedArray typedArray = null;
            try {
                typedArray = getContext().obtainStyledAttributes(attrs,
                                new int[] { android.R.attr.maxLines });

                maxLines = typedArray.getString(0);
            } finally {
                if (typedArray != null) {
                    typedArray.recycle();
                }
            }
            TypedArray a = null;
            try {
                a = context.obtainStyledAttributes(attrs,
                                R.styleable.EllipsizingTextView);
                // The styleable attribute wins; otherwise a plain squeezeSpace attribute with no
                // namespace is read, defaulting to false.
                if (a.hasValue(R.styleable.EllipsizingTextView_calvizo_squeezeSpace)) {
                    mIsSqueezeSpace = a.getBoolean(
                                    R.styleable.EllipsizingTextView_calvizo_squeezeSpace, false);
                } else {
                    mIsSqueezeSpace = attrs.getAttributeBooleanValue(null, "squeezeSpace", false);
                }
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        // A non-blank value that is not an integer makes Integer.parseInt throw
        // NumberFormatException from the constructor.
        if (StringUtil.isNotBlank(maxLines)) {
            final int tempMaxLines = Integer.parseInt(maxLines);
            mMaxLines = tempMaxLines;
        }
    }

    /**
     * Interface to callback when the ellipsis state fluctuates.
     * 
     * @param listener
     *            listener that <code>EllipsizeListener</code> is set
     */
    public void addEllipsizeListener(final EllipsizeListener listener) {
        // Null is rejected here so resetText can call each listener without a check. Duplicates
        // are kept, and each registration is notified once.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null.");
        }
        mListeners.add(listener);
    }

    public void removeEllipsizeListener(final EllipsizeListener listener) {
        // Removes the first matching registration; a listener that is not in the list is ignored.
        mListeners.remove(listener);
    }

    /**
     * Returns whether the text is currently ellipsized.
     * 
     * @return {@code true} if text is ellipsized, otherwise {@code false}.
     */
    public boolean isEllipsized() {
        return mIsEllipsized;
    }

    @Override
    public void setMaxLines(final int maxLines) {
        super.setMaxLines(maxLines);
        // Kept locally so getMaxLines and resetText see the limit; marking the text stale makes
        // the next onDraw recompute it.
        mMaxLines = maxLines;
        mIsStale = true;
    }

    @Override
    public int getMaxLines() {
        // Returns -1 when no limit was set through attributes or setMaxLines.
        return mMaxLines;
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        // Stored so createWorkingLayout measures with the same spacing the view draws with;
        // otherwise text that measured as fitting could wrap past the limit.
        mLineAdditionalVerticalPadding = add;
        mLineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                    final int after) {
        super.onTextChanged(text, start, before, after);
        // Changes made by resetText itself run with mProgrammaticChange set and skip this block;
        // otherwise the shortened text would replace mFullText.
        if (!mProgrammaticChange) {
            // 省略されたテキストに変更された場合
            if (mFullText != null && mFullText.equals(text)) {
                try {
                    if (mEllipsizedText != null && !mEllipsizedText.equals(text)) {
                        mProgrammaticChange = true;
                        setText(mEllipsizedText);
                    }
                } finally {
                    // Cleared in finally so an exception from setText cannot leave later edits
                    // ignored.
                    mProgrammaticChange = false;
                }
            } else {
                // New text from outside: the old shortened form is dropped and the next onDraw
                // measures the new text.
                mEllipsizedText = null;
                mFullText = text.toString();
                mIsStale = true;
            }
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Measuring waits until drawing because createWorkingLayout needs the laid-out width.
        if (mIsStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    @Override
    public void setEllipsize(final TextUtils.TruncateAt where) {
        // ignore this. we only support END
    }

    public void setSqueezeSpace(final boolean isSqueezeSpace) {
        mIsSqueezeSpace = isSqueezeSpace;
    }

    public boolean isSqueezeSp() {
        return mIsSqueezeSpace;
    }

    private SingleLineTransformationMethod getSingleLineTransformationMethod() {
        TransformationMethod tm = getTransformationMethod();

        // A null or different transformation yields null, which resetText treats as multi-line
        // mode.
        if (!(tm instanceof SingleLineTransformationMethod)) {
            tm = null;
        }

        return (SingleLineTransformationMethod) tm;
    }

    private void resetText() {
        final SingleLineTransformationMethod singleLineTransformationMethod;
        String text;
        int maxLines;

        // Squeezing goes through StringUtil; otherwise only leading and trailing whitespace is
        // removed.
        if (isSqueezeSp()) {
            text = StringUtil.squeezeSpace(mFullText);
        } else {
            text = mFullText.trim();
        }
        singleLineTransformationMethod = getSingleLineTransformationMethod();

        if (singleLineTransformationMethod == null) {
            maxLines = getMaxLines();
        } else {
            // Single-line mode always allows one line and measures the transformed text, so the
            // ellipsis is placed on what is actually shown.
            maxLines = 1;
            text = singleLineTransformationMethod.getTransformation(text, this).toString();
        }
        boolean workEllipsized = false;
        if (maxLines != -1) {
            // ボックスのサイズを求める
            final Layout layout = createWorkingLayout(text);
            // 行数をチェック
            if (layout.getLineCount() > maxLines) {
                // 最大行数の末尾までで切り詰める
                if (singleLineTransformationMethod == null) {
                    final int lineEnd = layout.getLineEnd(maxLines - 1);
                    text = text.substring(0, lineEnd).trim();
                }
                // 幅にフィットするまで文字を削る
                while (text != null && text.length() > 0
                                && createWorkingLayout(text + ELLIPSIS).getLineCount() > maxLines) {
                    // Removes one character per pass until the text plus "..." fits in maxLines.
                    // If nothing fits, text ends empty and only "..." is shown.
                    text = text.substring(0, text.length() - 1);
                }
                text = text + ELLIPSIS;
                workEllipsized = true;
            }
        }
        // An unchanged result skips setText and the onTextChanged call it triggers. getText
        // returns a CharSequence, so equals holds only if it is a String with the same characters.
        if (!text.equals(getText())) {
            mProgrammaticChange = true;
            try {
                setText(text);
                // Remembered so onTextChanged can restore this form when the full text is set
                // again.
                mEllipsizedText = text;
            } finally {
                mProgrammaticChange = false;
            }
        }
        mIsStale = false;

        // 状態が変更した場合のみリスナを実行
        if (workEllipsized != mIsEllipsized) {
            // Listeners run only when the state flips, for example from false to true the first
            // time text overflows, not on every redraw.
            mIsEllipsized = workEllipsized;
            for (final EllipsizeListener listener : mListeners) {
                listener.ellipsizeStateChanged(workEllipsized);
            }
        }
    }

    /**
     * 省略文字を使わない場合のレイアウトを作成.
     * 
     * @param workingText
     *            省略文字を使わない場合のテキスト
     * @return Layout インスタンス
     */
    private Layout createWorkingLayout(final String workingText) {
        // Lays text out at the view width minus the total left and right padding, with the spacing
        // saved by setLineSpacing, so line counts match what the view will draw.
        return new StaticLayout(workingText, getPaint(), getWidth() - getTotalPaddingLeft()
                        - getTotalPaddingRight(), Layout.Alignment.ALIGN_NORMAL, mLineSpacingMultiplier,
                        mLineAdditionalVerticalPadding, false /* includepad */);
    }
}
