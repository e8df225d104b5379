/*
 * Keeps small secrets in shared preferences, each encrypted under an RSA key pair held in the
 * Android keystore, using the same name for the key alias and the preference entry. storeSecret
 * generates a key pair under that alias, encrypts with its public key and saves the Base64
 * ciphertext; readSecret loads the matching private key and decrypts it. Failures never propagate:
 * reading yields an empty SecureText and storing only logs.
 */
package com.telvatec.sqbx.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.telvatec.receive.main.AppLogger;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

public class SecureStorage {

	/**
	 * An absent entry, a missing key or any decryption error gives an empty SecureText. Below API
	 * 18 obtainKey throws, so the result there is always empty.
	 */
	public static SecureText readSecret(Context context, String keyName) {
		try {
			SharedPreferences preferences = context.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
			String encryptedKeyB64 = preferences.getString(keyName, "");
			Key privKey = obtainKey(false, context, keyName);
			byte[] encryptedKey;
			if (!encryptedKeyB64.isEmpty()) {
				Cipher inCipher = createCipher(Cipher.DECRYPT_MODE, privKey);
				encryptedKey = Base64.decode(encryptedKeyB64.getBytes(), Base64.DEFAULT);
				byte[] decodedBytes = inCipher.doFinal(encryptedKey);
				return new SecureText(decodedBytes);
			}
		} catch (Exception e) {
			AppLogger.logException(e);
		}
		return new SecureText(new char[0]);
	}


	/*
 	 * Concatenates the chars into a String
	 */
	public static String charsToString(char[] charArr) {
		// An empty array gives the empty string.
		String str = "";

		for (int i = 0; i < charArr.length; i++)
			str += charArr[i];

		return str;
	}

	/**
	 * With create set, a new key pair is generated under the alias and only its public key is
	 * returned. Otherwise the private key is read from the keystore, which is null if the alias is
	 * absent.
	 */
	private static Key obtainKey(boolean create, Context context, String alias) throws Exception {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			throw new Exception("Android version is lower than 18");
		}

		if (create) {
			Calendar startDate = new GregorianCalendar();
			Calendar endDate = new GregorianCalendar();
			// The key's certificate is valid from now for ten years.
			endDate.add(Calendar.YEAR, 10);

			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
					.setAlias(alias)
					.setSubject(new X500Principal("CN=" + alias))
					.setSerialNumber(BigInteger.valueOf(1843544362))
					.setStartDate(startDate.getTime())
					.setEndDate(endDate.getTime())
					.build());
			KeyPair kp = kpg.generateKeyPair();
			return kp.getPublic();
		}

		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		// AndroidKeyStore must be loaded, with a null parameter, before keys can be read from it.
		ks.load(null);
		Key privKey = null;
		privKey = ks.getKey( alias, null);

		return privKey;
	}

	private static Cipher createCipher(int mode, Key key)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// Encryption and decryption must take the same branch: text stored while the SDK level was
		// on one side of 23 cannot be decrypted on the other, and readSecret then returns empty.
		if (Build.VERSION.SDK_INT >= 23 ) {
			OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
			cipher.init(mode, key, spec);
			return cipher;
		} else {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);
			return cipher;
		}
	}

	public static void storeSecret(Context context, String alias, SecureText secret) {
		try{
			Key publicKey = obtainKey(true, context, alias);
			// A single RSA operation encrypts the whole secret, so doFinal fails for secrets
			// longer than the key and padding allow, and storeSecret then only logs the error.
			String b64 = Base64.encodeToString(createCipher(Cipher.ENCRYPT_MODE, publicKey).doFinal(secret.toBytes()), Base64.DEFAULT);

			SharedPreferences preferences = context.getSharedPreferences("com.telvatec.sqbx", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(alias, b64);
			editor.apply();
		} catch (Exception e) {
			AppLogger.logInfo("couldn't store key: " + e.getClass() + " - " + e.getMessage());
		}
	}

	public static void storeSecret(Context context, String alias, String secret) {
		storeSecret(context, alias, new SecureText(secret.toCharArray()));
	}
}
