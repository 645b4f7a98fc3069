/*
 * Tests PayControlV3Plugin's exchanges with SigningServer, which writes a text line to server.log
 * for each request it accepts. setUp imports a key issued with FLAG_WITH_FINGERPRINT and checks
 * the first log line, so each test's own lines start at index 1. The tests cover device
 * registration with listing and confirming transactions, giving the stored key a key pair so
 * confirmations are signed, and a tampered transaction being refused.
 */
package ru.fenlenex.mobile.plugins.paycontrolV3;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PayControl;
import com.altatro.paycontrol.sdk.SigningServer;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayControlV3ServerTest {
    private final SigningServer server = new SigningServer();
    private Web web;

    @Before
    public void setUp() throws Exception {
        server.start();
        web = Web.start(null);
        SigningServer.IssuedKey key = server.issueKey("ivanov", false, SigningServer.FLAG_WITH_FINGERPRINT);
        assertEquals("OK OK", answer("importFromXML", new JSONArray().put(server.keyXml(key, "secret1")).put("secret1").toString()));
        // The first line the server writes starts with "fingerprint ", which the tests below treat
        // as entry 0.
        assertTrue(server.log.get(0).startsWith("fingerprint "));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String answer(String action, String args) {
        return Web.describe(web.call("PayControlV3Plugin", action, args).get(0));
    }

    @Test
    public void registerListFetchAndConfirmOnline() {
        // The push id and the flag true are sent; the server logs the device as HMS.
        assertEquals("OK OK", answer("doRegisterDevice", "[\"push-1\", true]"));
        assertEquals("device push-1 (HMS) registered for ivanov", server.log.get(1));
        String first = server.createTransaction("ivanov", "Payment 100", 6);
        String second = server.createTransaction("ivanov", "Payment 200", -1);
        // The list holds both ids in the order they were created.
        assertEquals("OK [\"" + first + "\",\"" + second + "\"]", answer("doGetTransactionsList", "[]"));
        assertEquals("OK Payment 200", answer("getTransactionData", "[\"" + second + "\"]"));
        // Confirming online answers 64 uppercase hexadecimal characters.
        assertTrue(answer("confirmationOperation", "[true]").matches("OK [0-9A-F]{64}"));
        assertEquals("transaction " + second + " confirmed", server.log.get(2));
        // A confirmed transaction leaves the list, so only the first one remains.
        assertEquals("OK [\"" + first + "\"]", answer("doGetTransactionsList", "[]"));
    }

    @Test
    public void keyWithAPublicKeySignsItsConfirmation() {
        assertEquals("OK OK", answer("saveKey", "[\"1234\"]"));
        // the SDK gives the stored key a key pair and registers its public key
        PayControl sdk = new PayControl(web.activity);
        // A one-element array lets the anonymous callbacks hand values back to the test.
        String[] result = new String[1];
        sdk.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keys) {
                result[0] = keys[0].getKeyID();
            }

            @Override
            public void error(PCError error) {
            }
        });
        String keyId = result[0];
        PCKey key = sdk.importFromStorage(keyId);
        PCSimpleCallback stored = new PCSimpleCallback() {
            @Override
            public void success() {
                result[0] = "stored";
            }

            @Override
            public void error(PCError error) {
                result[0] = error.getMessage();
            }
        };
        // The key is unlocked before generateKeyPair, which is expected to return 0.
        key.submitPassword("123400", stored);
        assertEquals(0, key.generateKeyPair());
        sdk.doRegisterPublicKey(key, new PCISSimpleCallback() {
            @Override
            public void success() {
                result[0] = "registered";
            }

            @Override
            public void error(PCISError error) {
                result[0] = error.getMessage();
            }
        });
        // Public key registration answers later, so the test settles in steps of 50 for at most
        // 100 rounds until the callback reports registered.
        for (int i = 0; i < 100 && !"registered".equals(result[0]); i++) {
            web.settle(null, 50);
        }
        assertEquals("public key registered for ivanov", server.log.get(1));
        // The key is stored again; the stored callback sets result[0], which must then read
        // stored.
        key.updatePassword(keyId, "123400", stored);
        assertEquals("stored", result[0]);

        // The saved PIN 1234 still passes after the key was stored again.
        assertEquals("OK OK", answer("checkPIN", "[\"1234\"]"));
        String id = server.createTransaction("ivanov", "Payment 300", 6);
        answer("getTransactionData", "[\"" + id + "\"]");
        assertTrue(answer("confirmationOperation", "[true]").startsWith("OK "));
        // With a registered public key the server logs the confirmation as signed as well, unlike
        // the plain confirmed line in the other test.
        assertEquals("transaction " + id + " confirmed and signed", server.log.get(2));
    }

    @Test
    public void tamperedTransactionIsRefused() {
        String id = server.createTransaction("ivanov", "Payment 100", 6);
        // The forged text keeps the transaction's line layout and id but changes the last line,
        // the description; confirming it is answered with 400.
        String forged = "203\nPC-1\nivanov\n" + id + "\n6\nPayment 100000";
        answer("getTransactionInfo", new JSONArray().put(forged).toString());
        assertEquals("ERROR 400", answer("confirmationOperation", "[true]"));
        // Only the import line is in the log, so the forged confirmation wrote nothing.
        assertEquals(1, server.log.size());
    }
}
