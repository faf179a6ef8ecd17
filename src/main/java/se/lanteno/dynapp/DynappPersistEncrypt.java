/*
 * Keeps byte arrays in the private "persdata" shared preferences, encrypted with AES in CBC mode,
 * and decrypts them on request. Each call derives the key with PBKDF2 from the installation id and
 * an 8-byte random salt. The salt is made once and kept under the preference key "a". store writes
 * two Base64 entries per key: the IV under key+"IV" and the ciphertext under key+"text". load
 * reads both back and decrypts with the same derived key. Any crypto failure is logged; load then
 * returns null, and store writes nothing.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DynappPersistEncrypt implements ByteStore
{
    private static final String TAG = DynappPersistEncrypt.class.getSimpleName();

    /**
     * Runs PBKDF2-HMAC-SHA1 with 65536 iterations and a 256-bit output, then rewraps the raw bytes
     * as an "AES" key so the Cipher accepts them. The same installation id and salt always give
     * the same key, which is how load can decrypt what store wrote. If either one changes, earlier
     * entries no longer decrypt to the bytes that were stored.
     */
    private SecretKey deriveKey(Context ctx, String installationId) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keyspec = new PBEKeySpec(installationId.toCharArray(), getSalt(ctx), 65536, 256);
        SecretKey tmp = factory.generateSecret(keyspec);
        return new SecretKeySpec(tmp.getEncoded(), "AES");
    }

    /**
     * Returns the salt shared by every key derivation, creating it on first use.
     */
    private byte[] getSalt(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("persdata", Context.MODE_PRIVATE);
        byte[] salt = null;
        // The first call generates and saves the salt, and later calls reuse it. A new salt would
        // derive a different key and orphan every stored value.
        if (!prefs.contains("a"))
        {
            try
            {
                SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
                salt = new byte[8];
                rnd.nextBytes(salt);
                String saltString = Base64.encodeToString(salt, Base64.NO_WRAP);
                // commit writes synchronously, so the salt is saved before the key that depends on
                // it is used.
                prefs.edit().putString("a", saltString).commit();
            } catch (NoSuchAlgorithmException nsae)
            {
                Log.e(TAG, "No algorithm", nsae);
            }
        } else
        {
            // Decodes the salt with the same NO_WRAP flag it was encoded with.
            salt = Base64.decode(prefs.getString("a", "thisiswrong"), Base64.NO_WRAP);
        }
        return salt;
    }

    /**
     * Returns the decrypted bytes stored under key, or null when nothing is stored or decryption
     * fails.
     */
    @Override
    public byte[] load(Context ctx, String key)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("persdata", Context.MODE_PRIVATE);
        // store puts the IV and ciphertext in one edit, so the presence of the IV entry stands for
        // a stored value.
        if (prefs.contains(key + "IV"))
        {
            String installationId = new DynappConfig(ctx).getInstallationId();
            String ivStr = prefs.getString(key + "IV", "dummy");
            String dataStr = prefs.getString(key + "text", "dummy");
            byte[] iv = Base64.decode(ivStr, Base64.NO_WRAP);
            byte[] data = Base64.decode(dataStr, Base64.NO_WRAP);
            try
            {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The IV must be the one saved at encryption time; CBC decryption of the first
                // block depends on it.
                cipher.init(Cipher.DECRYPT_MODE, deriveKey(ctx, installationId), new IvParameterSpec(iv));
                return cipher.doFinal(data);
            }
            catch (NoSuchAlgorithmException nsae)
            {
                Log.e(TAG, "No algorithm", nsae);
                return null;
            }
            catch (InvalidKeySpecException ikse)
            {
                Log.e(TAG, "Invalid KeySpec", ikse);
                return null;
            }
            catch (NoSuchPaddingException nspe)
            {
                Log.e(TAG, "No such padding", nspe);
                return null;
            }
            catch (InvalidKeyException ike)
            {
                Log.e(TAG, "Invalid Key", ike);
                return null;
            }
            catch (BadPaddingException bpe)
            {
                Log.e(TAG, "Bad padding", bpe);
                return null;
            }
            catch (IllegalBlockSizeException ibse)
            {
                Log.e(TAG, "Illegal block size", ibse);
                return null;
            }
            catch (InvalidAlgorithmParameterException iape)
            {
                Log.e(TAG, "Invalid algorithm parameter", iape);
                return null;
            }
        } else
        {
            // Nothing has been stored under this key.
            return null;
        }
    }

    /**
     * Encrypts data and saves it under key+"IV" and key+"text", replacing any earlier value for
     * that key.
     */
    @Override
    public void store(Context ctx, String key, byte[] data)
    {
        // The installation id is read on every call, so the key always follows the current id.
        String installationId = new DynappConfig(ctx).getInstallationId();
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Initialising without an IV lets the cipher pick a random one, so the same data
            // stored twice gives different ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(ctx, installationId));
            // Reads back the generated IV because load needs it to decrypt.
            byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
            byte[] encrypted = cipher.doFinal(data);
            String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);
            String dataStr = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // apply saves asynchronously, but both entries go into one edit, so they are written
            // together.
            ctx.getSharedPreferences("persdata", Context.MODE_PRIVATE).edit().putString(key + "IV", ivStr)
                    .putString(key + "text", dataStr).apply();
        } catch (NoSuchAlgorithmException nsae)
        {
            Log.e(TAG, "No algorithm", nsae);
        } catch (InvalidKeySpecException ikse)
        {
            Log.e(TAG, "Invalid KeySpec", ikse);
        } catch (NoSuchPaddingException nspe)
        {
            Log.e(TAG, "No such padding", nspe);
        } catch (InvalidKeyException ike)
        {
            Log.e(TAG, "Invalid Key", ike);
        } catch (InvalidParameterSpecException ipse)
        {
            Log.e(TAG, "Invalid parameter spec", ipse);
        } catch (BadPaddingException bpe)
        {
            Log.e(TAG, "Bad padding", bpe);
        } catch (IllegalBlockSizeException ibse)
        {
            Log.e(TAG, "Illegal block size", ibse);
        }
    }
}
