/*
 * Checks that decryp, applied to what encryp returns, gives the Base64.DEFAULT encoding of the
 * UTF-8 plaintext (with its trailing newline), not the plaintext itself.
 */
package com.galverio.tut.app.utils.helpers;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptorTest {

    @Test
    public void descifraLoQueCifra() {
        String cifrado = Cryptor.encryp("secreto1");
        assertEquals(Base64.encodeToString("secreto1".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT),
                Cryptor.decryp(cifrado));
    }
}
