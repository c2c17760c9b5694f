/*
 * Turns a password and Base64 text back into clear text, using PBKDF2 to stretch the password into
 * 48 bytes that supply both the AES key and the CBC IV.
 */
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

// Decrypts a document: Base64 of AES-256-CBC, key and IV from PBKDF2-HMAC-SHA256 of the password.
public class QKeeperCrypt
{
	/**
	 * Salt and iteration count must match those used to encrypt, or the derived key differs and
	 * decryption fails.
	 */
	private static final byte[] SALT       = "QKSalt01".getBytes(StandardCharsets.US_ASCII);
	private static final int    ITERATIONS = 10000;

	private final String mPassword;

	public QKeeperCrypt(String password)
	{
		mPassword = password;
	}

	// Throws on a wrong password or damaged text.
	public String decrypt(String crypto) throws Exception
	{
		// The "BC" provider must be registered, or getInstance throws.
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "BC");
		// 384 bits give 48 bytes, so bytes 0 to 31 form the AES-256 key and bytes 32 to 47 the IV.
		byte[]           keyIv   = factory.generateSecret(new PBEKeySpec(mPassword.toCharArray(), SALT, ITERATIONS, 384)).getEncoded();
		Cipher           cipher  = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));

		// The MIME decoder skips line breaks in the text, and doFinal throws when the PKCS5
		// padding is invalid.
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(crypto)), StandardCharsets.UTF_8);
	}
}
