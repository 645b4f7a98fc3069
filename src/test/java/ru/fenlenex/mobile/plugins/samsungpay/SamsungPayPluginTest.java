/*
 * Tests SamsungPayPlugin, where Phone.samsungPay sets the device model and the wallet app's state
 * (none, update or ready) and setSPayServiceParams gives the service id and issuer. The first test
 * shows which model and state combinations count as available and that adding a card fails while
 * the app still needs an update. The second runs update, activate, the add check, the add, and the
 * check again, then reads wallet info from WalletApp.
 */
package ru.fenlenex.mobile.plugins.samsungpay;

import android.util.Base64;

import com.samsung.android.sdk.samsungpay.v2.WalletApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaldatia.dbo.Phone;
import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SamsungPayPluginTest {
    private static final String PARAMS = "[{\"sPayServiceId\":\"svc-1\",\"issuerNames\":\"Bank\"}]";

    private static String answer(Web web, String action, String args) {
        return Web.describe(web.call("SamsungPayPlugin", action, args).get(0));
    }

    /**
     * Builds addToSamsungPay arguments for a MIR card whose payload is Base64 of a JSON object
     * holding the pan; getBytes uses the default charset, which does not matter for digits.
     */
    private static String card(String pan) {
        String payload = Base64.encodeToString(("{\"pan\":\"" + pan + "\"}").getBytes(), Base64.NO_WRAP);
        return "[{\"cardType\":\"MIR\",\"provider\":\"NSPK\",\"payload\":\"" + payload + "\"}]";
    }

    @Test
    public void availabilityFollowsTheAppAndTheModel() {
        Web web = Web.start(null);
        assertEquals("OK OK", answer(web, "setSPayServiceParams", PARAMS));
        Phone.samsungPay("SM-G980F", "none");
        // On this model even state none answers OK, while the other model answers ERROR 0.
        assertEquals("OK OK", answer(web, "isSPayAvailable", "[]"));
        Phone.samsungPay("Pixel 8", "none");
        assertEquals("ERROR 0", answer(web, "isSPayAvailable", "[]"));
        Phone.samsungPay("SM-G980F", "update");
        assertEquals("OK OK", answer(web, "isSPayAvailable", "[]"));
        // In the update state availability still answers OK, yet adding a card fails with -357.
        assertEquals("ERROR -357", answer(web, "addToSamsungPay", card("2200123456781234")));
        Phone.samsungPay("SM-G980F", "ready");
        assertEquals("OK OK", answer(web, "isSPayAvailable", "[]"));
    }

    @Test
    public void addedCardCannotBeAddedAgain() throws Exception {
        Web web = Web.start(null);
        Phone.samsungPay("SM-G980F", "update");
        answer(web, "setSPayServiceParams", PARAMS);
        assertEquals("OK OK", answer(web, "updateSPay", "[]"));
        assertEquals("OK OK", answer(web, "activateSPay", "[]"));
        // The check is sent without waiting; only after another call is answered does the first
        // get its single result, with none dropped.
        Web.Callback first = web.send("SamsungPayPlugin", "canAddCardToSamsungPay", "[{\"last4Fpan\":\"1234\"}]");
        assertEquals("OK OK", answer(web, "setSPayServiceParams", PARAMS));
        assertEquals("OK OK", Web.describe(first.results.get(0)));
        assertEquals(1, first.results.size());
        assertTrue(first.dropped.isEmpty());
        assertEquals("OK OK", answer(web, "addToSamsungPay", card("2200123456781234")));
        // Once the card ending 1234 is in the wallet its check fails with -500, while 9999 can
        // still be added.
        assertEquals("ERROR -500", answer(web, "canAddCardToSamsungPay", "[{\"last4Fpan\":\"1234\"}]"));
        assertEquals("OK OK", answer(web, "canAddCardToSamsungPay", "[{\"last4Fpan\":\"9999\"}]"));

        JSONObject info = new JSONObject(web.call("SamsungPayPlugin", "getWalletInfo", "[]").get(0).getMessage());
        assertEquals(WalletApp.walletUserId, info.getString("walletUserId"));
        assertEquals(WalletApp.deviceId, info.getString("deviceId"));
        // The JSON key walletUserDMId carries WalletApp.walletDMId.
        assertEquals(WalletApp.walletDMId, info.getString("walletUserDMId"));
    }
}
