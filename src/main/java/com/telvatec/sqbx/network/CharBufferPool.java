/*
 * Static helpers for AES in CBC mode with PKCS5 padding, keyed by SecureText, plus a generator of
 * random alphanumeric strings. Encrypted streams carry a 16-byte IV first and the ciphertext after
 * it; decryptStream reads that layout back, and decryptString expects the same layout once its
 * Base64 is decoded. encryptStream takes its IV from generateRandomKey(16). Checked failures come
 * back as RuntimeException, and the stream methods close both streams when they succeed.
 */
package com.telvatec.sqbx.network;

import android.util.Base64;

import com.telvatec.sqbx.utilities.SecurityInit;
import com.telvatec.sqbx.utilities.SecureText;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CharBufferPool {
    /**
     * Draws keyLen characters, each chosen by a fresh SecureRandom from the 62-character alphabet;
     * a keyLen of zero or less yields empty text.
     */
    public static SecureText generateRandomKey(int keyLen) {
        SecureText key = new SecureText(new char[0]);
        SecurityInit.init();
        String validChars = "0123456789abcdefghijklmonpqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < keyLen; i++) {
            int pos = new SecureRandom().nextInt(validChars.length());
            key.append(new char[]{validChars.charAt(pos)});
        }
        return key;
    }

    public static SecureText decryptString(String ciphertext, SecureText key) {
        // If the decoded data is shorter than 16 bytes, copyOfRange throws
        // IllegalArgumentException here, outside the try, so it is not wrapped.
        byte[] decoded = Base64.decode(ciphertext, Base64.DEFAULT);
        byte[] iv = Arrays.copyOf(decoded, 16);
        byte[] data = Arrays.copyOfRange(decoded, 16, decoded.length);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // For AES getBlockSize() is 16, so all 16 leading bytes become the IV; a key that is
            // not 16, 24 or 32 bytes makes init fail, and that failure is wrapped.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.toBytes(), "AES"), new IvParameterSpec(iv, 0, cipher.getBlockSize()));
            return new SecureText(cipher.doFinal(data));
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void decryptStream(SecureText key, InputStream source, OutputStream dest) {
        try {
            byte[] iv = new byte[16];
            // readFully throws EOFException when the source holds fewer than 16 bytes.
            new DataInputStream(source).readFully(iv);
            int bytesRead;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.toBytes(), "AES"), new IvParameterSpec(iv, 0, cipher.getBlockSize()));
            byte[] buffer = new byte[4096];
            while (true) {
                bytesRead = source.read(buffer);
                if (bytesRead == -1)
                    break;
                // update can return null while it has less than a full block; doFinal then removes
                // the padding and fails if the padding is malformed.
                byte[] tmp = cipher.update(buffer, 0, bytesRead);
                if (tmp != null)
                    dest.write(tmp);
            }
            byte[] tmp = cipher.doFinal();
            if (tmp != null)
                dest.write(tmp);
            dest.flush();
            // Closing happens only on the success path, so callers must not reuse either stream.
            dest.close();
            source.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void encryptStream(SecureText key, InputStream source, OutputStream dest) {
        try {
            byte[] iv = generateRandomKey(16).toBytes();
            // The whole key array is written ahead of the ciphertext, but only its first
            // getBlockSize() bytes go into the IV.
            dest.write(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.toBytes(), "AES"), new IvParameterSpec(iv, 0, cipher.getBlockSize()));
            byte[] buffer = new byte[4096];

            int bytesRead;
            while (true) {
                bytesRead = source.read(buffer);
                if (bytesRead == -1)
                    break;
                byte[] tmp = cipher.update(buffer, 0, bytesRead);
                if (tmp != null)
                    dest.write(tmp);
            }
            // Output is 16 bytes plus the input rounded up to the next multiple of 16: 20 bytes
            // become 16 + 32 = 48, and exactly 16 bytes become 16 + 32 because a full padding
            // block is added.
            byte[] tmp = cipher.doFinal();
            if (tmp != null)
                dest.write(tmp);
            dest.flush();
            dest.close();
            source.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
