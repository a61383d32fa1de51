/*
 * Encrypts and decrypts strings with AES under a fixed built-in key and carries the ciphertext as
 * lowercase hex text. encrypt turns the string into bytes through CalStringUtil, encrypts them and
 * hex-encodes the result, and decrypt reverses each step. Any failure is rethrown as
 * R2SystemException.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import calvizo.core.exception.R2SystemException;
import calvizo.core.util.StringUtil;

/**
 * 暗号化共通関数クラス
 *
 */
public abstract class CalCipherUtil {
	
	// 暗号化アルゴリズム
	private static final String ALGORITHM = "AES";

	// 鍵
	private static final byte[] KEY = {
		0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0
	};

	/**
	 * <p>暗号化メソッド</p>
	 *
	 * @param 暗号化前のデータ
	 * @return 暗号化後のデータ
	 * @throws R2SystemException
	 */
	public static String encrypt(String data) throws R2SystemException {

		// Null or empty input is returned unchanged, without encryption.
		if (!StringUtil.isEmpty(data)) {
			// 暗号化
			try {
				// 暗号インスタンス生成
				Cipher cipher = Cipher.getInstance(ALGORITHM);
				// 鍵の生成
				Key key = new SecretKeySpec(getKey(), ALGORITHM);

				// "AES" with no mode or padding uses the provider's default transformation, and a
				// new Cipher is created on every call.
				cipher.init(Cipher.ENCRYPT_MODE, key);

				data = hex2String(
					cipher.doFinal(CalStringUtil.getBytes(data))
				);
			}
			catch (Exception e) {
				// The whole cause is wrapped here, while decrypt passes on only its message.
				throw new R2SystemException(e);
			}
		}
		return data;
	}

	/**
	 * <p>暗号化を解除するメソッド</p>
	 *
	 * @param 復号するデータ
	 * @return 復号後のデータ
	 * @throws R2SystemException
	 */
	public static String decrypt(String data) throws R2SystemException {

		if (!StringUtil.isEmpty(data)) {
			// 復号
			try {
				// 暗号インスタンス生成
				Cipher cipher = Cipher.getInstance(ALGORITHM);
				// 鍵の生成
				Key key = new SecretKeySpec(getKey(), ALGORITHM);

				cipher.init(Cipher.DECRYPT_MODE, key);

				// 復号化
				data = CalStringUtil.toString(
					cipher.doFinal(string2Hex(data))
				);
			}
			catch(NoSuchAlgorithmException e) {
				// 暗号化アルゴリズムの生成に失敗した
				throw new R2SystemException(e.getMessage());
			}
			catch(Exception e) {
				throw new R2SystemException(e.getMessage());
			}
		}
		return data;
	}

	/**
	 * 鍵の作成
	 * 
	 * @return 鍵
	 */
	private static byte[] getKey() {
		// Returns the shared static array itself, not a copy.
		return KEY;
	}

	/**
	 * <p>バイト配列を16進数の文字列に変換するメソッド</p>
	 * 
	 * @param 変換前
	 * @return 変換後
	 */
	private static String hex2String(byte data[]) {

		StringBuilder sb = new StringBuilder(128);
		for (byte b : data) {
			// Masking with 0xff prints each byte as two unsigned hex digits, so byte -1 becomes
			// "ff" and byte 10 becomes "0a".
			sb.append(String.format("%02x", b & 0xff));
		}

		return sb.toString();
	}

	/**
	 * <p>16進数の文字列をバイト配列に変換するメソッド</p>
	 * 
	 * @param 変換前
	 * @return 変換後
	 */
	private static byte[] string2Hex(String data) {

		// Each pair of characters makes one byte, so "0aff" gives {10, -1}. With an odd length the
		// last character is ignored, and a non-hex pair makes parseInt throw, which decrypt
		// rethrows.
		byte[] buff = new byte[data.length() / 2];

		for (int i = 0, index = 0; i < buff.length; i++, index += 2) {
			buff[i] = (byte) Integer.parseInt(data.substring(index, index + 2), 16);
		}

		return buff;
	}
}
