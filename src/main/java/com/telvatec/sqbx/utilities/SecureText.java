/*
 * Holds text as a char array and overwrites its buffers with zeros when they are replaced or
 * cleared. protectField ties an EditText to an instance: each edit is spliced into the stored
 * characters, and the field is rewritten with random characters of the same length unless it has
 * no transformation method. toBytes gives the UTF-8 encoding, and hash gives a lowercase hex SHA-1
 * of that encoding plus an optional secret. The arrays returned by getChars, toBytes and hash are
 * the instance's own fields, so a later clear or recomputation zeroes them.
 */
package com.telvatec.sqbx.utilities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.telvatec.receive.main.AppLogger;
import com.telvatec.sqbx.network.CharBufferPool;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

public class SecureText
{
    /**
     * chars holds the text; bytes holds the last toBytes result or the array given to the byte
     * constructor; hashHex holds the last hash result. clear zero-fills and resets all four
     * fields.
     */
    private char[] chars;
    private byte[] bytes;
    private char[] hashHex;
    private char[] scratch;

    /**
     * Decodes the UTF-8 input into chars but keeps the caller's array itself as bytes, so a later
     * toBytes or clear zeroes the caller's array.
     */
    public SecureText(byte[] chars)
    {
        clear();
        CharBuffer cb = Charset.forName("UTF-8").decode(ByteBuffer.wrap(chars));

        this.chars = new char[cb.limit()];
        cb.get(this.chars);
        this.bytes = chars;
    }

    /**
     * Keeps the given array itself rather than a copy, so a later clear or setChars zeroes it in
     * place.
     */
    public SecureText(char[] chars)
    {
        clear();
        this.chars = chars;
    }

    /**
     * Returns an instance that follows what is typed into the field. Long-click and text selection
     * are turned off.
     */
    public static SecureText protectField(final EditText field,
                                          final boolean allowPaste)
    {
        final SecureText secure = new SecureText(new char[0]);

        field.setLongClickable(false);
        field.setTextIsSelectable(false);

        field.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before,
                                      int count)
            {
                // More than two characters at once is treated as a paste and discarded unless pasting is allowed
                if(count > 2 && !allowPaste)
                {
                    Toast.makeText(field.getContext(), "Pasting a" +
                            " password is insecure and has been " +
                            "prevented", Toast.LENGTH_LONG).show();

                    applyMask(s);

                    return;
                }

                // Splices the edit into the stored text: start kept characters, then count new
                // ones from s, then the old tail after start+before. For example, with "abc"
                // stored and X typed at 1 (start 1, before 0, count 1), the result is a, X, b, c.
                int sLength = s.length();

                char[] old = secure.getChars();

                char[] update = new char[sLength];

                int count01 = 0;

                for(int i = 0; i < start; i++)
                {
                    update[count01] = old[count01];
                    count01++;
                }

                for(int i = 0; i < count; i++)
                {
                    update[count01] = s.charAt(count01);
                    count01++;
                }

                int count02 = 0;

                for(int i = count01; i < (old.length - start -
                        before) + count01; i++)
                {
                    update[i] = old[start + count02 + before];
                    count02++;
                }

                // setChars clears first, which zeroes old in place, and then copies update, so
                // wiping update below keeps the stored text.
                secure.setChars(update);
                applyMask(s);

                if(old.length > 0)
                {
                    Arrays.fill(old, Character.MIN_VALUE);
                }

                if(update.length > 0)
                {
                    Arrays.fill(update, Character.MIN_VALUE);
                }
            }

            private void applyMask(CharSequence s)
            {
                // Removed while setText runs, so writing the mask does not re-enter onTextChanged
                // and get spliced in as typing.
                field.removeTextChangedListener(this);

                int position = field.getSelectionStart();

                int length = secure.getChars().length;

                char[] mask;

                // The real characters are shown only when the field has no transformation
                if(field.getTransformationMethod() == null)
                {
                    mask = secure.getChars();
                }
                else
                {
                    mask = CharBufferPool.generateRandomKey(length).getChars();
                }

                field.setText(new String(mask));

                // Clamps the cursor to the new length so setSelection stays in range; for example,
                // position 5 with a 3-character mask becomes 3.
                if(position >= length)
                {
                    position = length;
                }

                field.setSelection(position);

                field.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        return secure;
    }

    public SecureText append(byte[] chars)
    {
        CharBuffer cb = Charset.forName("UTF-8").decode(ByteBuffer.wrap(chars));
        char[] newChars = new char[cb.limit()];
        cb.get(newChars);

        return append(newChars);
    }

    /**
     * Copies the current chars and then passField into a fresh array, so "ab" plus "c" gives
     * "abc". It returns this so calls can be chained.
     */
    public SecureText append(char[] passField)
    {
        char[] temp = new char[chars.length + passField.length];

        int count = 0;

        for(int i = 0; i < chars.length; i++)
        {
            temp[count] = chars[count];
            count++;
        }

        for(int i = 0; i < passField.length; i++)
        {
            temp[chars.length + i] = passField[i];
        }

        chars = new char[temp.length];

        for(int i = 0; i < temp.length; i++)
        {
            chars[i] = temp[i];
        }

        return this;
    }

    public void onMasked(String masked)
    {

    }

    public char[] getChars()
    {
        return chars;
    }

    /**
     * Clears first, so the result is a copy of the given chars alone; unlike the char constructor,
     * the passed array is not kept.
     */
    public SecureText setChars(char[] chars)
    {
        clear();

        return append(chars);
    }

    /**
     * Zeroes the previous encoding, encodes chars as UTF-8, copies out only the encoded range,
     * then zeroes the buffer's backing array.
     */
    public byte[] toBytes()
    {
        Arrays.fill(bytes, (byte) 0);
        CharBuffer cb = CharBuffer.wrap(chars);

        ByteBuffer bb = Charset.forName("UTF-8").encode(cb);
        bytes = Arrays.copyOfRange(bb.array(), bb.position(),
                bb.limit());

        Arrays.fill(bb.array(), (byte) 0);

        return bytes;
    }

    public void clear()
    {
        if(chars != null)
        {
            Arrays.fill(chars, Character.MIN_VALUE);
        }

        if(bytes != null)
        {
            Arrays.fill(bytes, (byte) 0);
        }

        if(hashHex != null)
        {
            Arrays.fill(hashHex, Character.MIN_VALUE);
        }

        if(scratch != null)
        {
            Arrays.fill(scratch, Character.MIN_VALUE);
        }

        chars = new char[0];
        bytes = new byte[0];
        hashHex = new char[0];
        scratch = new char[0];
    }

    /**
     * SHA-1 over toBytes(), followed by the UTF-8 bytes of secret when it is non-null and
     * non-empty. 20 digest bytes give 40 hex characters; a byte 0xAF (175) becomes 'a' then 'f'.
     * On failure the exception is logged, and the previous hashHex, already zero-filled, is
     * returned.
     */
    public char[] hash(char[] secret)
    {
        if(hashHex != null)
        {
            Arrays.fill(hashHex, Character.MIN_VALUE);
        }

        byte[] hash = new byte[0];
        final char[] hexLookupTable = "0123456789abcdef".toCharArray();

        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(this.toBytes());

            if(secret != null && secret.length > 0)
            {
                ByteBuffer b = Charset.forName("UTF-8").encode(
                        CharBuffer.wrap(secret));
                byte[] secretBytes = Arrays.copyOfRange(b.array(), b
                        .position(), b.limit());

                md.update(secretBytes);

                Arrays.fill(secretBytes, (byte) 0);
                Arrays.fill(b.array(), (byte) 0);
            }

            hash = md.digest();
            hashHex = new char[hash.length * 2];

            for(int i = 0; i < hash.length; i++)
            {
                int value = hash[i] & 255;
                hashHex[i * 2] = hexLookupTable[value >>> 4];
                hashHex[i * 2 + 1] = hexLookupTable[value &
                        15];
            }
        }
        catch(final Exception e)
        {
            AppLogger.logException(e);
        }
        finally
        {
            Arrays.fill(hash, (byte) 0);
        }

        return hashHex;
    }

    /**
     * Also true when every character has been overwritten with zero, not only for length 0.
     */
    public boolean isEmpty()
    {
        for(char c : chars)
        {
            if(c != 0)
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString()
    {
        // Returns null instead of the text, so string concatenation yields "null".
        return null;
    }
}
