package se.lanteno.dynapp.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A data file is read only when its signature matches the certificate the app ships. */
@RunWith(RobolectricTestRunner.class)
public class VerifyingInputStreamTest {

    private static byte[] sign(byte[] data) throws Exception {
        String pem = new String(Files.readAllBytes(Paths.get("stubs/backend/content-signer-key.pem")), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[7];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void signedFileReadsAndAlteredFileIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = "{\"title\":\"Menu\"}".getBytes(StandardCharsets.UTF_8);
        SignatureBytes signature = new SignatureBytes(sign(data));

        assertArrayEquals(data, readAll(new VerifyingInputStream(context, new ByteArrayInputStream(data), signature)));

        byte[] altered = "{\"title\":\"Menu!\"}".getBytes(StandardCharsets.UTF_8);
        assertThrows(VerificationException.class,
                () -> readAll(new VerifyingInputStream(context, new ByteArrayInputStream(altered), signature)));
    }
}
