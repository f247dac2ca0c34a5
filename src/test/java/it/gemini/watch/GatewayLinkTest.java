/*
 * Checks the Wi-Fi link's cipher against a phone-side implementation written here: blocks the app
 * encrypts must decrypt there and the reverse, encrypting the same text twice must give different
 * blocks, and an altered byte or another secret must make decryption throw.
 */
package it.gemini.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi link's AES-GCM: key = SHA-256 of the Base64 secret, block = 12-byte IV + ciphertext + 16-byte tag. */
@RunWith(RobolectricTestRunner.class)
public class GatewayLinkTest {
    /**
     * The decoded secret is hashed, so its length never sets the key size: SHA-256 always gives a
     * 32-byte AES key.
     */
    static final String SECRET = Base64.getEncoder().encodeToString("segreto condiviso di prova 12345".getBytes(StandardCharsets.UTF_8));

    /** The phone's side of the rule, written here without the app's code. */
    public static byte[] phoneCipher(int mode, byte[] block, String secret) throws Exception {
        SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(secret)), "AES");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        if (mode == Cipher.DECRYPT_MODE) {
            // The first 12 bytes are the IV; doFinal checks the 128-bit tag at the end and throws
            // if the IV, ciphertext or tag was changed.
            c.init(mode, key, new GCMParameterSpec(128, block, 0, 12));
            return c.doFinal(block, 12, block.length - 12);
        }
        byte[] iv = new byte[12];
        new java.security.SecureRandom().nextBytes(iv);
        c.init(mode, key, new GCMParameterSpec(128, iv));
        byte[] enc = c.doFinal(block);
        // copyOf makes the full-length array with the IV in front; arraycopy then places
        // ciphertext plus tag after it.
        byte[] out = Arrays.copyOf(iv, 12 + enc.length);
        System.arraycopy(enc, 0, out, 12, enc.length);
        return out;
    }

    @Test
    public void encryptsForThePhoneAndDecryptsWhatThePhoneSends() throws Exception {
        byte[] plain = "{\"op\":\"list\",\"testo\":\"perché\"}".getBytes(StandardCharsets.UTF_8);
        byte[] block = GatewayLink.encrypt(plain, SECRET);
        // The length counts UTF-8 bytes, where "é" is two bytes; the block adds 12 IV bytes and 16
        // tag bytes, 28 in all.
        assertEquals(12 + plain.length + 16, block.length);
        assertArrayEquals(plain, phoneCipher(Cipher.DECRYPT_MODE, block, SECRET));
        // A fresh IV each time: the same text never gives the same block.
        assertFalse(Arrays.equals(block, GatewayLink.encrypt(plain, SECRET)));
        assertArrayEquals(plain, GatewayLink.decrypt(phoneCipher(Cipher.ENCRYPT_MODE, plain, SECRET), SECRET));
    }

    @Test
    public void tamperedBlockOrOtherSecretIsRefused() throws Exception {
        byte[] block = GatewayLink.encrypt("{\"ok\":true}".getBytes(StandardCharsets.UTF_8), SECRET);
        // Flips one bit in the IV, in the first ciphertext byte and in the last tag byte; the
        // tag-check exception in each case is a subclass of BadPaddingException.
        for (int i : new int[] {0, 12, block.length - 1}) {
            byte[] bad = block.clone();
            bad[i] ^= 1;
            try {
                GatewayLink.decrypt(bad, SECRET);
                fail("byte " + i + " changed and still accepted");
            } catch (BadPaddingException expected) { }
        }
        try {
            // Another secret hashes to another key, so the tag check fails just as for an altered
            // block.
            GatewayLink.decrypt(block, Base64.getEncoder().encodeToString("un altro segreto".getBytes(StandardCharsets.UTF_8)));
            fail("another secret accepted");
        } catch (BadPaddingException expected) { }
    }
}
