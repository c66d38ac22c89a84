/*
 * AES/CBC/PKCS7Padding helpers used by the JSON bodies and by SeedHolder. encrypt turns text into
 * hex ciphertext and decrypt reverses it. Both use the first 16 bytes of the seed's bytes as the
 * key and also as the IV, so the same seed and text always give the same ciphertext. Failures are
 * logged and returned as null rather than thrown. The header builders add an encrypt-version
 * marker plus either the user id or a key token made from SeedHolder's seed.
 */
package com.evletix.fwatch.data.crypto;

import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.KeyTokenUtil;
import com.evletix.fwatch.util.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
	private final static String TAG =AesUtil.class.getName();

	/**
	 * 加密过程A(密钥，明文)
	 * 密钥必须为16位
	 * @param seed 密钥，必须为16位
	 * @param clearText 明文
	 * @return 十六进制密文
	 */
	public static String encrypt(String seed, String clearText) {
		String encrytedString = null;
		// A null seed or text is only logged, and the seed is masked as *** in the log.
		if (seed == null || clearText == null) {
			Logger.logError(TAG, "encrypt() seed="+(seed == null ? "null" : "***")+"");
		} else {
			try {
				// getBytes uses the platform default charset. A seed shorter than 16 bytes makes
				// SecretKeySpec throw, and the catch below then returns null.
				byte[] rawkey = seed.getBytes();
				byte[] result = encryptBytes(clearText.getBytes(), rawkey);
				encrytedString = CommonUtils2.bytesToHex(result);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logInfo(TAG, "encrypt() Exception:"+e.getMessage());
			}
		}
		return encrytedString;
	}

    /**
     * Same as encrypt, but it takes the clear bytes directly and hex-encodes them with the local
     * toHex, which writes uppercase digits.
     */
    public static String encryptRaw(String seed, byte[] clearText) {
        String encrytedString = null;
        if (seed == null || clearText == null) {
            Logger.logError(TAG, "encrypt() seed="+(seed == null ? "null" : "***")+"");
        } else {
            try {
                byte[] rawkey = seed.getBytes();
                byte[] result = encryptBytes(clearText, rawkey);
                encrytedString = toHex(result);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo(TAG, "encrypt() Exception:"+e.getMessage());
            }
        }
        return encrytedString;
    }
    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            byte b = buf[i];
            // Writes the high nibble, then the low nibble, each masked to 0..15 so negative bytes
            // work: byte -1 becomes "FF" and 10 becomes "0A".
            result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return result.toString();
    }
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Headers for requests made once a user id is known: the encrypt-version marker and
     * UserManager's current userId as text.
     */
    public static LinkedHashMap<String,String> buildEncryptHeaders(){
        LinkedHashMap<String, String> head = new LinkedHashMap<String, String>();
        head.put("encrypt-version", "2.0");
        head.put("app_userid", Integer.toString(UserManager.getInstance().userId));
        return head;

    }



    public static byte[] fromHex(String hex) {
        // Reads two hex digits per byte, in either case. An odd-length string loses its last
        // digit, so "0aF" gives the single byte 0x0A; a non-hex pair throws NumberFormatException.
        byte[] binary = new byte[hex.length() / 2];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return binary;
    }

public static byte[] decryptBytes(byte[] raw, byte[] clear) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
	// The key and IV both come from the first 16 bytes of clear, so clear must hold at least 16
	// bytes.
	Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
	IvParameterSpec iv = new IvParameterSpec(clear, 0, 16);
	mCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clear, 0, 16, "AES"), iv);
	// Ciphertext length is always a multiple of 16, so this gives raw.length + 16 (32 bytes gives
	// 48). That is more than the plaintext can need, and copyOf trims the result to the length
	// doFinal reports.
	int size = raw.length % 16 != 0 ? raw.length + 16 - (raw.length % 16) : raw.length + 16;
	byte[] result = new byte[size];
	int len = mCipher.doFinal(raw, 0, raw.length, result, 0);
	return Arrays.copyOf(result, len);
}
	/**
	 * 解密过程A(密钥，密文)
	 * 密钥必须为16位
	 * @param seed 密钥，必须为16位
	 * @param encrytedString 密文
	 * @return 明文
	 */
	public static String decrypt(String seed, String encrytedString) {
		String clearText = null;
		// There is no null check here: a null seed or hex string throws inside the try and is
		// logged, and the method returns null.
		try {
			byte[] rawkey = seed.getBytes();
			byte[] enc = fromHex(encrytedString);

			byte[] result = decryptBytes(enc,rawkey);

			// Decodes the plaintext bytes with the platform default charset.
			clearText = new String(result);
		}catch (Exception e){
			e.printStackTrace();
			Logger.logInfo(TAG, "decrypt():"+e.getMessage());
		}

		return clearText;
	}

	private static byte[] encryptBytes(byte[] raw, byte[] clear)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException,
			ShortBufferException {
		Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		IvParameterSpec iv = new IvParameterSpec ( clear, 0, 16 ) ;

		mCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(clear, 0, 16, "AES"),iv);

		// PKCS7 always adds between 1 and 16 bytes of padding, so this is exactly the ciphertext
		// length: 20 bytes gives 20+16-4 = 32, and 32 bytes gives 48. The buffer is returned
		// whole.
		int size = raw.length % 16 != 0 ? raw.length + 16 - ( raw.length % 16 ) : raw.length + 16;

		byte[] result = new byte[size];

		mCipher.doFinal(raw, 0, raw.length, result, 0);

		return result;
	}

	/**
	 * KeyTokenUtil.encryptToHex receives the bytes of the local seed. A key-token value later
	 * passed to SeedHolder.storeSeedFromPairs is decrypted with that same seed.
	 */
	public static LinkedHashMap<String, String> buildKeyHeaders() throws NoSuchAlgorithmException {
		LinkedHashMap<String, String> head = new LinkedHashMap<String, String>();
		head.put("encrypt-version", "2.0");
		head.put("key-token", KeyTokenUtil.encryptToHex(SeedHolder.getInstance().getSeed().getBytes()));
		return head;
	}

}
