/*
 * Tests FingerprintPlugin: a PIN and a confirm code stored behind fingerprint prompts, cancel and
 * lockout reaching JS, and the isAvailable checks. Phone.fingerprint takes three flags, which the
 * last test shows to be hardware present, a fingerprint enrolled and a screen lock set, followed
 * by the touch outcomes to replay in order. Every call is expected to answer exactly once.
 */
package ru.fenlenex.mobile.plugins.fingerprint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaldatia.dbo.Phone;
import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FingerprintPluginTest {
    private static final String FINGERPRINT = "android.permission.USE_FINGERPRINT";

    /**
     * Fails the test unless the call produced exactly one result and dropped none, then returns
     * that result as text.
     */
    private static String answer(Web web, String action, String args) {
        Web.Callback call = callOf(web, action, args);
        assertEquals(1, call.results.size());
        assertTrue(call.dropped.isEmpty());
        return Web.describe(call.results.get(0));
    }

    /**
     * The callback record is the newest entry of web.calls, since the list returned by call holds
     * only results.
     */
    private static Web.Callback callOf(Web web, String action, String args) {
        web.call("FingerprintPlugin", action, args);
        return web.calls.get(web.calls.size() - 1);
    }

    @Test
    public void savedPinAndCodeComeBackApart() {
        Web web = Web.start(null);
        // Six right touches are queued, as many as the calls below apart from deletePIN.
        Phone.fingerprint(web, true, true, true, "right", "right", "right", "right", "right", "right");
        assertEquals("OK OK", answer(web, "savePIN", "[{\"pin\":\"1234\"}]"));
        assertEquals("OK 1234", answer(web, "checkFingerprint", "[{}]"));
        assertEquals("OK OK", answer(web, "saveConfirmFingerprintCode", "[{\"code\":\"777\"}]"));
        assertEquals("OK 777", answer(web, "getConfirmFingerprintCode", "[{}]"));
        // Saving the confirm code leaves the PIN unchanged, so the two are stored apart.
        assertEquals("OK 1234", answer(web, "checkFingerprint", "[{}]"));
        // The result of deletePIN is not checked; once the PIN is gone checkFingerprint fails with
        // ERROR_SECURITY.
        web.call("FingerprintPlugin", "deletePIN", "[]", 0);
        assertEquals("ERROR ERROR_SECURITY", answer(web, "checkFingerprint", "[{}]"));
    }

    @Test
    public void cancelAndLockoutReachJs() {
        Web web = Web.start(null);
        // The first prompt is cancelled by the button (CANCELLED); on the second savePIN five
        // wrong touches in a row end in ERROR_LOCKOUT, and the last queued outcome is not reached.
        Phone.fingerprint(web, true, true, true, "button", "wrong", "wrong", "wrong", "wrong", "wrong", "button");
        assertEquals("ERROR CANCELLED", answer(web, "savePIN", "[{\"pin\":\"1\"}]"));
        assertEquals("ERROR ERROR_LOCKOUT", answer(web, "savePIN", "[{\"pin\":\"1\"}]"));
    }

    @Test
    public void availabilityAnswers() {
        Web web = Web.start(null);
        // The permission is checked before the flags: with it refused, isAvailable fails although
        // all three flags are true.
        web.permissions.put(FINGERPRINT, false);
        Phone.fingerprint(web, true, true, true);
        assertEquals("ERROR ERROR_FINGERPRINT_PERMISSION_DENIED", answer(web, "isAvailable", "[]"));
        web.permissions.put(FINGERPRINT, true);
        assertEquals("OK OK", answer(web, "isAvailable", "[]"));
        Phone.fingerprint(web, true, false, true);
        assertEquals("ERROR ERROR_NOT_ENROLLED", answer(web, "isAvailable", "[]"));
        Phone.fingerprint(web, true, true, false);
        assertEquals("ERROR ERROR_PASSCODE_NOT_SET", answer(web, "isAvailable", "[]"));
        Phone.fingerprint(web, false, true, true);
        assertEquals("ERROR ERROR_NOT_AVAILABLE", answer(web, "isAvailable", "[]"));
    }
}
