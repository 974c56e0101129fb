package security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

    public static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String sign(KeyPair keys, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void acceptsOnlyDataSignedWithTheKeysPair() throws Exception {
        KeyPair keys = keys(), other = keys();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"premium_subscription\",\"purchaseToken\":\"t-1\",\"purchaseState\":0}";
        String signature = sign(keys, data);

        assertTrue(SignatureVerifier.verifyPurchase(key, data, signature));
        assertFalse(SignatureVerifier.verifyPurchase(key, data.replace("t-1", "t-2"), signature));
        assertFalse(SignatureVerifier.verifyPurchase(key, data, sign(other, data)));
        assertFalse(SignatureVerifier.verifyPurchase("", data, signature));
        assertFalse(SignatureVerifier.verifyPurchase("bm90IGEga2V5", data, signature));
        assertFalse(SignatureVerifier.verifyPurchase(key, "", signature));
    }
}
