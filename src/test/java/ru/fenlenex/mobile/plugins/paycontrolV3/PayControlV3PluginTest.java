/*
 * Tests PayControlV3Plugin against a SigningServer started before and stopped after each test,
 * holding one key issued for a user. The first test walks the key's life: import from
 * password-protected XML, save under a PIN, check that PIN, read a transaction from its QR text,
 * confirm it with a code the server accepts, then delete. The second shows a call still pending
 * being answered on its own callback after a later call finishes.
 */
package ru.fenlenex.mobile.plugins.paycontrolV3;

import com.altatro.paycontrol.sdk.SigningServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PayControlV3PluginTest {
    /**
     * JUnit 4 builds a new instance for every test method, so each test gets its own server and
     * key.
     */
    private final SigningServer server = new SigningServer();
    private SigningServer.IssuedKey key;
    private Web web;

    @Before
    public void setUp() throws Exception {
        server.start();
        key = server.issueKey("ivanov", false, 0);
        web = Web.start(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String answer(String action, String args) {
        return Web.describe(web.call("PayControlV3Plugin", action, args).get(0));
    }

    @Test
    public void importSaveCheckConfirmOfflineAndDelete() throws Exception {
        // With no key stored the plugin answers with this fixed text.
        assertEquals("ERROR No keys..", answer("isKeyInStorage", "[]"));
        // The arguments are the key XML protected with secret1 and that same password.
        assertEquals("OK OK", answer("importFromXML", new org.json.JSONArray().put(server.keyXml(key, "secret1")).put("secret1").toString()));
        assertEquals("OK OK", answer("saveKey", "[\"1234\"]"));
        assertEquals("OK OK", answer("checkPIN", "[\"1234\"]"));
        // A PIN other than the one saved fails with PC_ERROR_KEY_PASS_INCORRECT.
        assertEquals("ERROR PC_ERROR_KEY_PASS_INCORRECT", answer("checkPIN", "[\"4321\"]"));

        String id = server.createTransaction("ivanov", "Payment 100", 8);
        String info = web.call("PayControlV3Plugin", "getTransactionInfo",
                new org.json.JSONArray().put(server.transactionQr(id)).toString()).get(0).getMessage();
        assertEquals(id, new JSONObject(info).getString("transactionId"));
        // With false the result's string message is a code that server.checkCode accepts for this
        // transaction.
        String code = web.call("PayControlV3Plugin", "confirmationOperation", "[false]").get(0).getStrMessage();
        assertEquals(true, server.checkCode(id, code, null));

        assertEquals("OK OK", answer("disableSSLCheck", "[]"));
        assertEquals("OK OK", answer("deleteKey", "[]"));
        assertEquals("ERROR No keys..", answer("isKeyInStorage", "[]"));
    }

    @Test
    public void anEarlierCallIsAnsweredOnItsOwnCallback() throws Exception {
        answer("importFromXML", new org.json.JSONArray().put(server.keyXml(key, "secret1")).put("secret1").toString());
        String id = server.createTransaction("ivanov", "Payment 100", 8);
        // send returns the callback without waiting; getUserId is answered in the meantime, and
        // settle then waits on the first call until its result arrives.
        Web.Callback first = web.send("PayControlV3Plugin", "getTransactionData", new org.json.JSONArray().put(id).toString());
        assertEquals("OK ivanov", answer("getUserId", "[]"));
        web.settle(first, 3000);
        assertEquals("OK Payment 100", Web.describe(first.results.get(0)));
    }
}
