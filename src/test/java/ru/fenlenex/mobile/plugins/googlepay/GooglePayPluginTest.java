/*
 * Tests GooglePayPlugin against a wallet set up by Phone.googlePay, whose arguments are NFC
 * present, Play services present, the active wallet id or null, the tokens already in the wallet
 * written as paymentSystem:token, and optional TokenizeActivity answers used one per add.
 * connectTapAndPayApi runs before the wallet calls. Failures come back with numeric codes or
 * message text, both compared as they stand.
 */
package ru.fenlenex.mobile.plugins.googlepay;

import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TokenizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ru.zaldatia.dbo.Phone;
import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GooglePayPluginTest {
    /**
     * CARD adds token OPC-1 under card network 3, and STATUS asks about that same token and
     * payment system, so STATUS finds the card once it has been added.
     */
    private static final String CARD = "[{\"opc\":\"OPC-1\",\"cardNetwork\":3,\"tokenServiceProvider\":5,"
            + "\"displayedName\":\"Card\",\"lastDigits\":\"1234\"}]";
    private static final String STATUS = "[{\"paymentSystem\":3,\"token\":\"OPC-1\"}]";

    private static String answer(Web web, String action, String args) {
        return Web.describe(web.call("GooglePayPlugin", action, args).get(0));
    }

    @Test
    public void walletAnswersAfterConnecting() {
        Web web = Web.start(null);
        Phone.googlePay(web, true, true, null, Collections.emptyList());
        assertEquals("OK OK", answer(web, "connectTapAndPayApi", "[]"));
        // With no active wallet both wallet queries fail with 15002, while getDeviceId still
        // answers with TapAndPay.stableHardwareId.
        assertEquals("ERROR 15002", answer(web, "getWalletId", "[]"));
        assertEquals("ERROR 15002", answer(web, "canAddCardToGooglePay", STATUS));
        assertEquals("OK " + TapAndPay.stableHardwareId, answer(web, "getDeviceId", "[]"));

        // Reconfiguring replaces the wallet: an id of wallet-1 and the token 3:OPC-1 already
        // present.
        Phone.googlePay(web, true, true, "wallet-1", Collections.singletonList("3:OPC-1"));
        assertEquals("OK wallet-1", answer(web, "getWalletId", "[]"));
        // The token in STATUS is already there, so the check fails with 0; OPC-2 under the same
        // system can still be added.
        assertEquals("ERROR 0", answer(web, "canAddCardToGooglePay", STATUS));
        assertEquals("OK OK", answer(web, "canAddCardToGooglePay", "[{\"paymentSystem\":3,\"token\":\"OPC-2\"}]"));
    }

    @Test
    public void addCardThenItIsInTheWallet() {
        Web web = Web.start(null);
        // The first add meets CANCEL and the second ADD.
        Phone.googlePay(web, true, true, null, Collections.emptyList(), TokenizeActivity.Answer.CANCEL, TokenizeActivity.Answer.ADD);
        answer(web, "connectTapAndPayApi", "[]");
        // A cancelled add answers ERROR 0, the same text as a card already present.
        assertEquals("ERROR 0", answer(web, "addToGooglePay", CARD));
        assertEquals("OK OK", answer(web, "addToGooglePay", CARD));
        assertEquals("ERROR 0", answer(web, "canAddCardToGooglePay", STATUS));
        // The wallet was configured with no id, but after the add getWalletId reports
        // TapAndPay.activeWalletId.
        assertEquals("OK " + TapAndPay.activeWalletId, answer(web, "getWalletId", "[]"));
    }

    @Test
    public void availableOnlyWithNfc() {
        Web web = Web.start(null);
        Phone.googlePay(web, false, true, null, Collections.emptyList());
        // Only the NFC flag differs between these two checks.
        assertEquals("ERROR Google Pay не доступен на данном устройстве", answer(web, "isGooglePayAvailable", "[]"));
        Phone.googlePay(web, true, true, null, Collections.emptyList());
        assertEquals("OK OK", answer(web, "isGooglePayAvailable", "[]"));
    }

    @Test
    public void connectFailsWithoutGooglePlayServices() {
        Web web = Web.start(null);
        Phone.googlePay(web, true, false, null, Collections.emptyList());
        // With Play services absent, connecting fails with this message instead of OK.
        assertEquals("ERROR Google Play services is missing on this device", answer(web, "connectTapAndPayApi", "[]"));
    }
}
