/*
 * Encrypts byte buffers with AES in ECB mode and PKCS7 padding, using a key built from the bytes
 * of a caller-supplied string. The constructor looks up the cipher and wraps the key once.
 * encryptBytes then re-initialises that shared Cipher on every call and returns raw ciphertext, or
 * null on failure, and encryptToString turns that result into one line of Base64.
 */
package feve.mobile.data;

import android.util.Base64;
import android.util.Log;

import feve.mobile.ui.UiUtils;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
	private Cipher cipher;
	private SecretKey secretKey;
	private IvParameterSpec ivSpec;

	private static String tipoCifrado = "AES/ECB/PKCS7Padding";
	private static String tipoKey = "AES";
	private static byte iv[] = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static String tipoDigest = "MD5";

	/**
	 * Returns the key string's bytes in the platform default charset, or null if the MD5 lookup
	 * fails; that byte count becomes the AES key size, so it must be 16, 24 or 32 for encryption
	 * to initialise.
	 */
	private byte[] derivedKey(String key)
	{

		byte[] result = null;

		try
		{
			MessageDigest digest = MessageDigest.getInstance(tipoDigest);
			result = key.getBytes();
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("", "No such algorithm " + tipoDigest, e);
		}
		return result;
	}

	
	/**
	 * @param key
	 *            Clave que se utilizara para encriptar
	 */
	public AesCipher(String key)
	{
		byte[] derivedKey;
		String errorMessage = "No such padding PKCS5";
		derivedKey = derivedKey(key);
		try
		{
			cipher = Cipher.getInstance(tipoCifrado);
		}
		catch (NoSuchAlgorithmException e)
		{
			errorMessage = "No such algorithm " + tipoKey;
			Log.e("", errorMessage, e);
		}
		catch (NoSuchPaddingException e)
		{
			Log.e("", errorMessage, e);
		}
		secretKey = new SecretKeySpec(derivedKey, tipoKey);
		ivSpec = new IvParameterSpec(iv);
	}

	/**
	 * @param buffer
	 *            Texto que se desea cifrar
	 * @return Cadena de texto con el cifrado del buffer introducido
	 */
	public String encryptToString(byte[] buffer)
	{
		byte[] result = encryptBytes(buffer);
		Log.i("Encriptado", UiUtils.toHex(result));
		// NO_WRAP keeps the Base64 text on a single line; a 16-byte ciphertext becomes 24
		// characters.
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	/**
	 * @param input
	 *            Texto que se desea encriptar
	 * @return Array de bytes con el texto encriptado
	 */
	public byte[] encryptBytes(byte[] input)
	{
		String DebugTag = "";
		String errorMessage;
		try
		{
			// No IV is passed because ECB uses none; a key of the wrong length fails here and the
			// method returns null.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			// Preset so the BadPaddingException branch below logs this text.
			errorMessage = "Bad padding";
		}
		catch (InvalidKeyException e)
		{
			errorMessage = "Invalid key";
			Log.e(DebugTag, errorMessage, e);
			return null;
		}
		try
		{
			// PKCS7 pads up to the next multiple of 16 bytes, so a 14-byte input gives 16 bytes
			// and a 16-byte input gives 32.
			return cipher.doFinal(input);
		}
		catch (IllegalBlockSizeException e)
		{
			errorMessage = "Illegal block size";
			Log.e(DebugTag, errorMessage, e);
		}
		catch (BadPaddingException e)
		{
			Log.e(DebugTag, errorMessage, e);
		}
		return null;
	}
}
