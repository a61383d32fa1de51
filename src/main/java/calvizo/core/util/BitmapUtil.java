package calvizo.core.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import calvizo.core.cache.FileCache;

/**
 * ビットマップ操作ユーティリティ。
 */
@TargetApi(4)
public class BitmapUtil {

    // =========================================================================
    // コンストラクタ

    /**
     * インスタンス化防止
     */
    protected BitmapUtil() {
    }

    /**
     * 指定サイズに対する縮小サンプルサイズ算出。
     * @param option Options サイズ取得済みオプション
     * @param width int 幅
     * @param height int 高さ
     * @return int サンプルサイズ
     */
    private static int calcSampleSize(final BitmapFactory.Options option,
            final int width, final int height) {
        int sampleSize = 1;
        if (0 < width && 0 < height
                && width < option.outWidth && height < option.outHeight) {
            sampleSize = Math.min(option.outWidth / width, option.outHeight / height);
        }
        return sampleSize;
    }

    // =========================================================================
    // 公開static関数

    //
    // decode
    //

    /**
     * リソースからオプション無しでBitmap取得。
     * <pre>
     * ■概要
     * リソースからオプション無しでBitmap取得。
     * </pre>
     * @param res Resources
     * @param resId int リソースID
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final Resources res, final int resId) {
        // Every decode overload locks on the class, so only one decode runs at a time here. Any
        // Throwable, OutOfMemoryError included, is swallowed and yields null.
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeResource(res, resId);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * リソースからオプション無しで任意のサイズにデコードをして、Bitmap取得。
     * <pre>
     * ■概要
     * リソースからオプション無しで任意のサイズにデコードをして、Bitmap取得。
     * </pre>
     * @param res Resources
     * @param resId int リソースID
     * @param width int 幅
     * @param height int 高さ
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final Resources res, final int resId,
            final int width, final int height) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(res, resId, option);
                option.inSampleSize = calcSampleSize(option, width, height);
                option.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeResource(res, resId, option);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * オプションを指定してリソースからBitmap取得。
     * <pre>
     * ■概要
     * オプションを指定してリソースからBitmap取得。
     * </pre>
     * @param res Resources
     * @param resId int リソースID
     * @param option Options オプション
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final Resources res, final int resId,
            final BitmapFactory.Options option) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                // The option object is passed through as given, and the decode fills its out
                // fields, so callers can read the source size afterwards.
                bitmap = BitmapFactory.decodeResource(res, resId, option);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * ファイルからオプション無しでBitmap取得。
     * <pre>
     * ■概要
     * ファイルからオプション無しでBitmap取得。
     * </pre>
     * @param pathName String ファイルパス
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final String pathName) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                // A missing or undecodable file also yields null, because the decoder returns null
                // for it.
                bitmap = BitmapFactory.decodeFile(pathName);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * ファイルから任意のサイズにデコードをして、Bitmap取得。
     * <pre>
     * ■概要
     * ファイルから任意のサイズにデコードをして、Bitmap取得。
     * </pre>
     * @param pathName String ファイルパス
     * @param width int 幅
     * @param height int 高さ
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final String pathName,
            final int width, final int height) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pathName, option);
                option.inSampleSize = calcSampleSize(option, width, height);
                option.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(pathName, option);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * オプションを指定してファイルからBitmap取得。
     * <pre>
     * ■概要
     * オプションを指定してファイルからBitmap取得。
     * </pre>
     * @param pathName String ファイルパス
     * @param option Options オプション
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final String pathName,
            final BitmapFactory.Options option) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(pathName, option);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * byte配列からオプション無しでBitmap取得。
     * <pre>
     * ■概要
     * byte配列からオプション無しでBitmap取得。
     * </pre>
     * @param image byte[] バイト配列
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final byte[] image) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                // A null array throws NullPointerException at image.length inside the try, so the
                // result is null.
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * byte配列から任意のサイズにデコードをして、Bitmap取得。
     * <pre>
     * ■概要
     * byte配列から任意のサイズにデコードをして、Bitmap取得。
     * </pre>
     * @param image byte[] バイト配列
     * @param width int 幅
     * @param height int 高さ
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final byte[] image,
            final int width, final int height) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(image, 0, image.length, option);
                option.inSampleSize = calcSampleSize(option, width, height);
                option.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, option);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * オプションを指定してbyte配列からBitmap取得。
     * <pre>
     * ■概要
     * オプションを指定してbyte配列からBitmap取得。
     * </pre>
     * @param image byte[] バイト配列
     * @param option Options オプション
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final byte[] image,
            final BitmapFactory.Options option) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, option);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * ストリームからオプション無しでBitmap取得。
     * <pre>
     * ■概要
     * ストリームからオプション無しでBitmap取得。
     * </pre>
     * @param stream InputStream ストリーム
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final InputStream stream) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                // The stream is left open, and closing it stays with the caller.
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * ストリームから任意のサイズにデコードをして、Bitmap取得。
     * <pre>
     * ■概要
     * ストリームから任意のサイズにデコードをして、Bitmap取得。
     * </pre>
     * @param stream InputStream ストリーム
     * @param width int 幅
     * @param height int 高さ
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final InputStream stream,
            final int width, final int height) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options option = new BitmapFactory.Options();
                // The stream is read twice, so what the size pass reads is kept for the reset.
                BufferedInputStream buffered = new BufferedInputStream(stream);
                buffered.mark(Integer.MAX_VALUE);
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(buffered, null, option);
                option.inSampleSize = calcSampleSize(option, width, height);
                option.inJustDecodeBounds = false;
                buffered.reset();
                // The null second argument means no padding rectangle is wanted.
                bitmap = BitmapFactory.decodeStream(buffered, null, option);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    /**
     * オプションを指定してストリームからBitmap取得。
     * <pre>
     * ■概要
     * オプションを指定してストリームからBitmap取得。
     * </pre>
     * @param stream InputStream ストリーム
     * @param option Options オプション
     * @return Bitmap ビットマップ
     */
    public static Bitmap getBitmap(final InputStream stream,
            final BitmapFactory.Options option) {
        synchronized (BitmapUtil.class) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeStream(stream, null, option);
            } catch (Throwable ignoreError) {
            }
            return bitmap;
        }
    }

    //
    // image process
    //

    /**
     * リサイズ。
     * <pre>
     * ■概要
     * リサイズ。
     *
     * ■補足
     * ・メモリを大量に使用する処理なのでタイミングには細心の注意を払うこと。
     *   （画像の表示（setContentsとか）やbitmap解放と同じ処理内でコールするなど）
     *
     * ・終わったら空いたBitmapインスタンスを解放しておくこと。
     *   <code>
     *   bmp1.recycle();
     *   </code>
     * </pre>
     * @param originalImage Bitmap 元ビットマップ
     * @param width int リサイズ幅
     * @param height int リサイズ高さ
     * @return Bitmap ビットマップ
     */
    public static Bitmap resize(final Bitmap originalImage,
            final int width, final int height) {
        // Filtering is on for smoother scaling. This is not synchronized and nothing is caught, so
        // an OutOfMemoryError reaches the caller. The source bitmap is not recycled.
        return Bitmap.createScaledBitmap(originalImage, width, height, true);
    }

    /**
     * 変換。
     * <pre>
     * ■概要
     * 変換。
     *
     * ■補足
     * ・メモリを大量に使用する処理なのでタイミングには細心の注意を払うこと。
     *   （画像の表示（setContentsとか）やbitmap解放と同じ処理内でコールするなど）
     *
     * ・終わったら空いたBitmapインスタンスを解放しておくこと。
     *   <code>
     *   bmp1.recycle();
     *   </code>
     * </pre>
     * @param originalImage Bitmap 元ビットマップ
     * @param x int 起点X座標
     * @param y int 起点Y座標
     * @param width int 領域幅
     * @param height int 領域高さ
     * @param scaleWidth float 拡大率幅
     * @param scaleHeight float 拡大率高さ
     * @param degrees float 回転角度（度）
     * @return Bitmap ビットマップ
     */
    public static Bitmap transform(final Bitmap originalImage,
            final int x, final int y, final int width, final int height,
            final float scaleWidth, final float scaleHeight,
            final float degrees) {
        Matrix m = new Matrix();
        // The post calls append, so the region is rotated first and then scaled along the rotated
        // axes. Example: 90 degrees with scaleWidth 2 stretches what was the source height.
        m.postRotate(degrees);
        m.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(originalImage, x, y, width, height, m, true);
    }

    /**
     * 回転。
     * <pre>
     * ■概要
     * 回転。
     *
     * ■補足
     * ・メモリを大量に使用する処理なのでタイミングには細心の注意を払うこと。
     *   （画像の表示（setContentsとか）やbitmap解放と同じ処理内でコールするなど）
     *
     * ・終わったら空いたBitmapインスタンスを解放しておくこと。
     *   <code>
     *   bmp1.recycle();
     *   </code>
     * </pre>
     * @param originalImage Bitmap 元ビットマップ
     * @param degrees float 回転角度（度）
     * @return Bitmap ビットマップ
     */
    public static Bitmap rotate(final Bitmap originalImage, final float degrees) {
        // This uses the whole image at unit scale, and a 90 or 270 degree turn swaps width and
        // height in the result.
        return transform(originalImage, 0, 0,
                originalImage.getWidth(), originalImage.getHeight(),
                1.0F, 1.0F, degrees);
    }


    //
    // get info

    /**
     * ビットマップのバイト数取得。
     * <pre>
     * ■概要
     * ビットマップのバイト数取得。
     * </pre>
     * @param bitmap ビットマップ
     * @return バイト数
     */
    @SuppressLint("NewApi")
	public static int getByteCount(final Bitmap bitmap) {
        // Bitmap.getByteCount exists from API 12. Before that, row stride times height gives the
        // same value. Example: 100x50 ARGB_8888 has 400 row bytes, so 20000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * 画像サイズの取得。
     * <pre>
     * ■概要
     * 画像サイズの取得。
     * </pre>
     * @param file 対象ファイル
     * @return BitmapFactory.Options 画像サイズ
     */
    public static BitmapFactory.Options getSize(final File file) {

        // オプション指定
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Only the header is read. No pixels are allocated, just outWidth, outHeight and
        // outMimeType are filled, and outWidth is -1 if decoding fails. Nothing is caught here.
        option.inJustDecodeBounds = true;

        // BitMapとしてファイルを読み込むが即座に終わる
        BitmapFactory.decodeFile(file.getAbsolutePath(), option);

        // サイズ取得用オプションを返す
        return option;
    }

    /**
     * 画像サイズの取得。
     * <pre>
     * ■概要
     * 画像サイズの取得。
     * </pre>
     * @param bytes 対象データ
     * @return BitmapFactory.Options 画像サイズ
     */
    public static BitmapFactory.Options getSize(final byte[] bytes) {

        // オプション指定
        BitmapFactory.Options option = new BitmapFactory.Options();
        // This is the same bounds-only read as the file overload. A null array throws
        // NullPointerException, since nothing is caught.
        option.inJustDecodeBounds = true;

        // BitMapとしてバイト配列を読み込むが即座に終わる
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, option);

        // サイズ取得用オプションを返す
        return option;
    }


    /**
     * ディスク容量節約のための幅に対するスケールダウンサンプルサイズ取得。
     * <pre>
     * −｜概要
     * ディスク容量節約のための幅に対するスケールダウンサンプルサイズ取得。
     * </pre>
     * @param file ビットマップ
     * @param width 幅
     * @return スケールダウンサンプルサイズ
     */
    public static int getWidthScaleDownSampleSize(final File file,
            final int width) {
        // バイナリ読み込み（サイズチェックのみ）
        BitmapFactory.Options option = getSize(file);

        // 必要なら縮小スケールの算出
        int scaleDownSampleSize = 1;
        // A width of zero or below, or an image not wider than it, keeps 1. Integer division
        // truncates: 1000 wide for 300 gives 3, not rounded to a power of two. A failed read
        // leaves outWidth at -1 and so gives 1.
        if (0 < width && width < option.outWidth) {
            scaleDownSampleSize = option.outWidth / width;
        }

        return scaleDownSampleSize;
    }


    /**
     * ディスク容量節約のための幅に対するスケールダウンサンプルサイズ取得。
     * <pre>
     * −｜概要
     * ディスク容量節約のための幅に対するスケールダウンサンプルサイズ取得。
     * </pre>
     * @param bytes 配列データ
     * @param width 幅
     * @return スケールダウンサンプルサイズ
     */
    public static int getWidthScaleDownSampleSize(final byte[] bytes,
            final int width) {
        // バイナリ読み込み（サイズチェックのみ）
        BitmapFactory.Options option = getSize(bytes);

        // 必要なら縮小スケールの算出
        int scaleDownSampleSize = 1;
        // This follows the same rule as the file overload, so 1000 for 300 gives 3.
        if (0 < width && width < option.outWidth) {
            scaleDownSampleSize = option.outWidth / width;
        }

        return scaleDownSampleSize;
    }

    /**
     * ファイル書き込み.
     * <pre>
     * ■概要
     * キャッシュエントリーをバイト配列に圧縮してファイル書き込み。
     * </pre>
     * @param entry BitmapCacheEntry
     * @param file File ファイル
     * @throws IOException ファイル書き込み失敗で発行される例外
     */
    public static void write(final FileCache.BitmapCacheEntry entry, final File file) throws IOException {
        // This stays null if FileOutputStream fails to open the file, hence the check before
        // close.
        BufferedOutputStream bos = null;
        try {
            // ファイルアクセス
            bos = new BufferedOutputStream(new FileOutputStream(file), 8192);

            // 圧縮
            entry.mBitmap.compress(entry.mCompressFormat, entry.mQuality, bos);
            // Flush before close so buffered compressed bytes reach the file. Closing in finally
            // releases the file even when compress throws. Quality is ignored by lossless formats
            // such as PNG.
            bos.flush();
        } finally {
            // クローズ
            if (bos != null) {
                bos.close();
            }
        }
    }
}
