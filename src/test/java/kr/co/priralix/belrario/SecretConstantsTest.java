package kr.co.priralix.belrario;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretConstantsTest {

    @Test
    public void initSecretsFillsTheSlotsAndTheNamedUrlsThroughTheNativeLibrary() {
        SecretConstants.initSecrets();
        assertEquals("", SecretConstants.primarySecret);
        assertEquals("premium_subscription", SecretConstants.secret1);
        assertEquals("http://127.0.0.1:18080/cadastral", SecretConstants.secret9);
        assertEquals("http://127.0.0.1:18080/page/search", SecretConstants.secret30);
        assertEquals(SecretConstants.secret10, SecretConstants.regionUrl);
        assertEquals(SecretConstants.secret27, SecretConstants.qrLoginUrl);
        assertEquals("c2Vzc2lvbi0x", SecureConstants.encodeString("session-1"));
    }
}
