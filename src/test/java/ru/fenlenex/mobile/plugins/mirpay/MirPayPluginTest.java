/*
 * Tests MirPayPlugin against a wallet set up by Phone.installMirPay with the card numbers it
 * already holds and queued EnrollmentActivity answers. checkMirPayAvailability opens the
 * connection that isCardNotAdded and getWalletInfo need; before it, and after a failed check, both
 * answer MIR_CONNECTION_ERROR. WalletService holds the ids the wallet reports and its major
 * version.
 */
package ru.fenlenex.mobile.plugins.mirpay;

import android.util.Base64;

import com.jaldaro.mirpay.EnrollmentActivity;
import com.jaldaro.mirpay.WalletService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ru.zaldatia.dbo.Phone;
import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MirPayPluginTest {

    private static String answer(Web web, String action, String args) {
        return Web.describe(web.call("MirPayPlugin", action, args).get(0));
    }

    @Test
    public void connectAddCardAndReadTheWallet() throws Exception {
        Web web = Web.start(null);
        // The wallet starts with one card ending 5678; the first enrollment answers BACK and the
        // second OK.
        Phone.installMirPay(web, Collections.singletonList("2200000000005678"), EnrollmentActivity.Answer.BACK,
                EnrollmentActivity.Answer.OK);
        assertEquals("ERROR MIR_CONNECTION_ERROR", answer(web, "isCardNotAdded", "[\"2200 **** **** 1234\"]"));
        assertEquals("ERROR MIR_CONNECTION_ERROR", answer(web, "getWalletInfo", "[]"));

        assertEquals("OK OK", answer(web, "checkMirPayAvailability", "[\"bank\"]"));
        assertEquals("OK OK", answer(web, "isCardNotAdded", "[\"2200 **** **** 1234\"]"));
        // Masked numbers are matched to wallet cards: 2200 **** **** 5678 matches the stored
        // 2200000000005678, while 1234 is free.
        assertEquals("ERROR CARD_ALREADY_ADDED", answer(web, "isCardNotAdded", "[\"2200 **** **** 5678\"]"));
        // addCard takes Base64 of a JSON object carrying the pan; this pan ends 1234, so after a
        // successful add the 1234 check fails.
        String data = Base64.encodeToString("{\"pan\":\"2200123456781234\"}".getBytes("UTF-8"), Base64.NO_WRAP);
        // BACK answers CANCELLED, so the second addCard with the same data uses the OK answer.
        assertEquals("ERROR CANCELLED", answer(web, "addCard", "[\"" + data + "\"]"));
        assertEquals("OK OK", answer(web, "addCard", "[\"" + data + "\"]"));
        assertEquals("ERROR CARD_ALREADY_ADDED", answer(web, "isCardNotAdded", "[\"2200 **** **** 1234\"]"));

        // The wallet info message is a JSON object whose walletId and deviceId come from
        // WalletService.
        JSONObject info = new JSONObject(web.call("MirPayPlugin", "getWalletInfo", "[]").get(0).getMessage());
        assertEquals(WalletService.walletId, info.getString("walletId"));
        assertEquals(WalletService.deviceId, info.getString("deviceId"));
    }

    @Test
    public void notInstalledOrRefusedByTheWallet() {
        Web web = Web.start(null);
        assertEquals("ERROR MIR_PAY_APP_NOT_INSTALLED", answer(web, "isMirPayInstalled", "[]"));
        // Nothing is installed yet, so the availability check answers DISCONNECTED.
        assertEquals("ERROR DISCONNECTED", answer(web, "checkMirPayAvailability", "[\"bank\"]"));

        Phone.installMirPay(web, Collections.emptyList());
        // A major version of 2 makes the check fail with SDK_WRONG_VERSION and a single result;
        // the finally block puts 1 back for the other tests, since the field is static.
        WalletService.major = 2;
        try {
            assertEquals("ERROR SDK_WRONG_VERSION", answer(web, "checkMirPayAvailability", "[\"bank\"]"));
            assertEquals(0, web.calls.get(web.calls.size() - 1).dropped.size());
        } finally {
            WalletService.major = 1;
        }
        // The failed check left no connection, so queries still answer MIR_CONNECTION_ERROR.
        assertEquals("ERROR MIR_CONNECTION_ERROR", answer(web, "isCardNotAdded", "[\"2200 **** **** 1234\"]"));
    }
}
