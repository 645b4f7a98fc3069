/*
 * Exercises PayControl and PCKey against a local SigningServer. Keys the server issues are
 * imported from XML or a QR value, unlocked with a password, stored under names in
 * SharedPreferences, reloaded, renamed, exported and used to compute confirmation codes, decline
 * codes and signatures that the server or a standard verifier then checks. Small helpers turn the
 * SDK's callbacks into plain values: unlocked returns a ready key, outcome and await capture a
 * callback's result, codes collects the decimal and full codes, and transaction parses a
 * server-made QR into a Transaction. Other tests cover handle loss after time in the background,
 * root and spy-app detection from installed packages, server error reporting, and the order in
 * which endpoints are tried.
 */
package com.altatro.paycontrol.sdk;


import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.altatro.paycontrol.sdk.utils.PCCalculateSignatureCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCExportKeyCallback;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayControlTest {
    private final SigningServer server = new SigningServer();
    private PayControl payControl;

    @Before
    public void setUp() throws Exception {
        // Installs the key store provider and creates the manifest's content providers, as the
        // app's process start would, before any PayControl exists.
        Web.startProcess();
        server.start();
        payControl = new PayControl(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
        // One test lowers the background timeout to 2; it is set to 15 here after every test.
        payControl.setHandlesBackgroundTimeout(15);
    }

    /** A key the server issued, imported and unlocked with its transport password. */
    private PCKey unlocked(String userId, boolean dss) {
        // The transport password that protects the exported XML is the same one that unlocks the
        // imported key.
        PCKey key = payControl.importFromXML(server.keyXml(server.issueKey(userId, dss, 0), "secret1"));
        // callback() throws AssertionError on any error, so a key that fails to unlock fails the
        // test here.
        key.submitPassword("secret1", callback());
        assertTrue(key.hasValidHandle());
        return key;
    }

    private static PCSimpleCallback callback() {
        return new PCSimpleCallback() {
            @Override
            public void success() {
            }

            @Override
            public void error(PCError error) {
                throw new AssertionError(error.getMessage());
            }
        };
    }

    /** What the call's callback received: "success", or the error's type. */
    private static String outcome(java.util.function.Consumer<PCSimpleCallback> call) {
        // The result is read as soon as accept returns, so a callback that fires later leaves
        // null.
        String[] received = new String[1];
        call.accept(new PCSimpleCallback() {
            @Override
            public void success() {
                received[0] = "success";
            }

            @Override
            public void error(PCError e) {
                // Error types are compared as strings, such as "8" or "14" in the tests below.
                received[0] = String.valueOf(e.getType());
            }
        });
        return received[0];
    }

    private static String[] codes(PayControl payControl, PCKey key, Transaction transaction, boolean decline) {
        // Slot 0 gets the decimal code and slot 1 the full code, both computed with length 6; like
        // outcome, the array is read as soon as the SDK call returns.
        String[] codes = new String[2];
        if (decline) {
            payControl.calculateDeclineCode(key, transaction, 6, new PCCalculateDeclineCodeCallback() {
                @Override
                public void success(String decimal, String full) {
                    codes[0] = decimal;
                    codes[1] = full;
                }

                @Override
                public void error(PCError error) {
                    throw new AssertionError(error.getMessage());
                }
            });
        } else {
            payControl.calculateConfirmationCode(key, transaction, 6, new PCCalculateConfirmationCodeCallback() {
                @Override
                public void success(String decimal, String full) {
                    codes[0] = decimal;
                    codes[1] = full;
                }

                @Override
                public void error(PCError error) {
                    throw new AssertionError(error.getMessage());
                }
            });
        }
        return codes;
    }

    private Transaction transaction(String userId, String text) {
        Transaction transaction = new Transaction();
        // The server's transaction QR must parse with the ERR_OK result before the Transaction is
        // used.
        assertEquals(ScanResultEnum.ERR_OK.id, transaction.parseFromQr(server.transactionQr(server.createTransaction(userId, text, -1))));
        return transaction;
    }

    @Test
    public void storeOverATakenNameKeepsTheKeyAndRenameChecksNames() {
        PCKey first = unlocked("first", false);
        // store returns 0 on success; a second key under the taken name "main" returns 11, the key
        // count stays at 1, and reloading the first key shows its owner and handle unchanged.
        assertEquals(0, first.store("main", "pass123"));
        assertEquals(11, unlocked("second", false).store("main", "pass123"));
        assertEquals(1, payControl.getKeysCount());
        PCKey reloaded = payControl.importFromStorage(first.getKeyId());
        assertEquals("first", reloaded.getUserId());
        assertTrue(reloaded.hasValidHandle());

        PCKey second = unlocked("second", false);
        assertEquals(0, second.store("spare", "pass123"));
        // rename to a taken name also returns 11; rename to a free name returns 0, and the second
        // stored key's info, at index 1, carries the new name.
        assertEquals(11, second.rename("main"));
        assertEquals(0, second.rename("travel"));
        assertEquals("travel", PayControlHelper.getKeyInfos()[1].getKeyName());
    }

    @Test
    public void passwordChangeAndExportKeepTheKey() {
        PCKey key = unlocked("ivanov", false);
        key.store("main", "pass123");
        String id = key.getKeyId();
        // After updatePassword the old password is refused with error type "8", and the new one
        // unlocks the stored key.
        payControl.importFromStorage(id).updatePassword(id, "pass123", "newpass9", callback());

        assertEquals("8", outcome(cb -> payControl.importFromStorage(id).submitPassword("pass123", cb)));
        PCKey reloaded = payControl.importFromStorage(id);
        reloaded.submitPassword("newpass9", callback());
        assertTrue(reloaded.hasValidHandle());

        // The exported XML is imported again and unlocked with the new password; equal codes for
        // the same transaction show that export keeps the key material.
        String[] xml = new String[1];
        payControl.exportKey(id, new PCExportKeyCallback() {
            @Override
            public void success(String s) {
                xml[0] = s;
            }

            @Override
            public void error(PCError e) {
                throw new AssertionError(e.getMessage());
            }
        });
        PCKey imported = payControl.importFromXML(xml[0]);
        imported.submitPassword("newpass9", callback());
        Transaction transaction = transaction("ivanov", "Payment 400");
        assertArrayEquals(codes(payControl, reloaded, transaction, false), codes(payControl, imported, transaction, false));
    }

    @Test
    public void codesAreTheServersAndDeclineDiffers() throws Exception {
        PCKey key = unlocked("ivanov", false);
        Transaction transaction = transaction("ivanov", "Payment 100");
        String[] confirm = codes(payControl, key, transaction, false);
        String[] decline = codes(payControl, key, transaction, true);
        // The decimal code has exactly the 6 digits asked for.
        assertEquals(6, confirm[0].length());
        assertNotEquals(confirm[1], decline[1]);
        assertNotEquals(confirm[0], decline[0]);
        // The server accepts the decimal confirmation code and the full decline code, and rejects
        // the decline code as a confirmation code, so the two cannot be swapped.
        assertTrue(server.checkCode(transaction.getTransactionId(), confirm[0], null));
        assertTrue(server.checkDeclineCode(transaction.getTransactionId(), decline[1], null));
        assertFalse(server.checkCode(transaction.getTransactionId(), decline[1], null));

        // the full code is HMAC-SHA256 over the TLVs: text, user id, time step
        Mac mac = Mac.getInstance("HmacSHA256");
        // HandleCache.getData gives the raw HMAC key bytes behind the key's handle.
        mac.init(new SecretKeySpec(HandleCache.getData(key.getHandle_hmac()), "HmacSHA256"));
        byte[] text = "Payment 100".getBytes("UTF-8");
        byte[] user = "ivanov".getBytes("UTF-8");
        // Each TLV is a 1-byte tag and a 4-byte length before its value, and the time step is 1 +
        // 4 + 8 = 13 bytes; an 11-byte "Payment 100" and a 6-byte user id give 5 + 11 + 5 + 6 + 13
        // = 40 bytes.
        java.nio.ByteBuffer tlv = java.nio.ByteBuffer.allocate(5 + text.length + 5 + user.length + 13);
        tlv.put((byte) 0x11).putInt(text.length).put(text).put((byte) 0x12).putInt(user.length).put(user)
                .put((byte) 0x14).putInt(8).putLong(System.currentTimeMillis() / 1000 / 180);
        assertEquals(HexCodec.toHex(mac.doFinal(tlv.array())), confirm[1]);
    }

    @Test
    public void dssKeyCodesAreTheServersToo() {
        PCKey key = unlocked("petrov", true);
        // Passing true to issueKey gives a key of type Dss.
        assertEquals(PayControl.TypeSystem.Dss, key.getType());
        Transaction transaction = transaction("petrov", "Payment 200");
        String[] confirm = codes(payControl, key, transaction, false);
        assertTrue(server.checkCode(transaction.getTransactionId(), confirm[0], null));
        // For this key the server accepts both the decimal and the full confirmation code.
        assertTrue(server.checkCode(transaction.getTransactionId(), confirm[1], null));
        assertEquals(0, key.store("dss", "pass123"));
        PCKey reloaded = payControl.importFromStorage(key.getKeyId());
        reloaded.submitPassword("pass123", callback());
        // After storing, reloading and unlocking, the key gives the same pair of codes, so storage
        // keeps the key.
        assertArrayEquals(confirm, codes(payControl, reloaded, transaction, false));
    }

    @Test
    public void dssKeyTakesEveryByteOfThePasswordAndLogsNoKeyData() {
        // With logging on, ShadowLog records what the SDK logs while the key is unlocked, stored
        // and reloaded.
        payControl.setLogging(1);
        PCKey key = unlocked("petrov", true);
        assertEquals(0, key.store("dss", "парольпароль"));
        // The wrong password shares its first six Cyrillic letters with the right one, 12 of its
        // 24 UTF-8 bytes; refusing it with type "8" shows that bytes past the first half are
        // checked.
        String error = outcome(cb -> payControl.importFromStorage(key.getKeyId()).submitPassword("парольqwerty", cb));
        payControl.setLogging(0);
        assertEquals("8", error);
        // No log message may contain this hex form of the stored key value.
        String keyData = HexCodec.toHex(CryptoFacade.encrypt(payControl.importFromStorage(key.getKeyId()).getEncryptedKeyValue()));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(keyData));
        }
    }

    @Test
    public void anUnreadableStoredEntryLosesNoKey() throws Exception {
        PCKey first = unlocked("first", false);
        assertEquals(0, first.store("main", "pass123"));
        assertEquals(0, unlocked("second", false).store("spare", "pass123"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.altatro.paycontrol.sdk", 0);
        JSONArray list = new JSONArray(prefs.getString("PayControlKeysList", "[]"));
        // A plain string is placed between the two stored entries, giving a three-entry list where
        // the middle one is not a key record.
        String stored = new JSONArray().put(list.get(0)).put("unreadable").put(list.get(1)).toString();
        prefs.edit().putString("PayControlKeysList", stored).commit();

        // Name lookups and delete must cope with the unreadable entry: the unknown name is not
        // found, deleteKey reports type "14", and the stored list string stays exactly as written,
        // so no entry is dropped.
        assertFalse(payControl.dataProvider.hasKeyName("other"));
        assertEquals("14", outcome(cb -> payControl.deleteKey(first.getKeyId(), cb)));
        assertEquals(stored, prefs.getString("PayControlKeysList", "[]"));
    }

    @Test
    public void handleIsLostAfterTheBackgroundTimeout() throws Exception {
        PCKey key = unlocked("ivanov", false);
        payControl.setHandlesBackgroundTimeout(2);
        // the app's process goes to the background and comes back: ProcessLifecycleOwner's events
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // With timeout 2, a 300 ms stop keeps the handle and a 2100 ms stop loses it.
        Thread.sleep(300);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(key.hasValidHandle());
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        Thread.sleep(2100);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertFalse(key.hasValidHandle());
    }

    @Test
    public void signatureVerifiesWithTheKeyPairsPublicKey() throws Exception {
        PCKey key = unlocked("ivanov", false);
        // generateKeyPair returns 0 on success; getPublicKey then gives an X.509-encoded EC public
        // key.
        assertEquals(0, key.generateKeyPair());
        Transaction transaction = transaction("ivanov", "Payment 300");
        String[] signature = new String[1];
        payControl.calculateSignature(key, transaction, new PCCalculateSignatureCallback() {
            @Override
            public void success(String s) {
                signature[0] = s;
            }

            @Override
            public void error(PCError error) {
                throw new AssertionError(error.getMessage());
            }
        });
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key.getPublicKey())));
        // The signed bytes are rebuilt with TlvEncoder for the current 180-second step; the
        // signature comes back as hex.
        verifier.update(TlvEncoder.buildTransactionRequest(transaction, null, System.currentTimeMillis() / 1000 / 180));
        assertTrue(verifier.verify(HexCodec.fromHex(signature[0])));
    }

    @Test
    public void rootAndSpyAppsFromInstalledPackages() {
        // A fresh Robolectric package manager has neither package, so the device is not rooted and
        // the spy list is empty.
        assertFalse(payControl.isRooted());
        assertTrue(payControl.getSpyAppsList().isEmpty());
        PackageInfo spy = new PackageInfo();
        spy.packageName = "org.example.overlay";
        // The spy package asks for usage-stats and overlay permissions; only it must show up in
        // the spy list, while installing the second package alone makes isRooted true.
        spy.requestedPermissions = new String[] {"android.permission.PACKAGE_USAGE_STATS", "android.permission.SYSTEM_ALERT_WINDOW"};
        spy.applicationInfo = new ApplicationInfo();
        spy.applicationInfo.packageName = spy.packageName;
        PackageInfo root = new PackageInfo();
        root.packageName = "com.topjohnwu.magisk";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(spy);
        packages.installPackage(root);
        assertEquals(Collections.singleton("org.example.overlay"), payControl.getSpyAppsList().keySet());
        assertTrue(payControl.isRooted());
    }

    /** Runs a call to the server and waits for its callback: null on success, else the error. */
    private static PCISError await(java.util.function.Consumer<PCISSimpleCallback> call) throws InterruptedException {
        // The callback may run off the test thread, so the loop idles the main looper between 20
        // ms sleeps, for up to 250 rounds, about 5 s.
        PCISError[] error = new PCISError[1];
        boolean[] done = new boolean[1];
        call.accept(new PCISSimpleCallback() {
            @Override
            public void success() {
                done[0] = true;
            }

            @Override
            public void error(PCISError e) {
                error[0] = e;
                done[0] = true;
            }
        });
        for (int i = 0; i < 250 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done[0]);
        return error[0];
    }

    @Test
    public void declinesReportsAndServerErrorsReachTheCallback() throws Exception {
        PCKey key = unlocked("ivanov", false);
        Transaction transaction = transaction("ivanov", "Payment 500");
        String id = transaction.getTransactionId();
        String[] decline = codes(payControl, key, transaction, true);

        // A wrong decline code is refused with HTTP 400, and the payload contains the
        // OTP_IS_NOT_VALID code.
        PCISError refused = await(cb -> payControl.doSendDeclineCodeByPush(key, id, "000000", cb));
        assertEquals(400, refused.getHTTPCode());
        assertTrue(refused.getHTTPPayload(), refused.getHTTPPayload().contains(String.valueOf(PCISError.ServiceError.OTP_IS_NOT_VALID.getValue())));
        // The real full decline code is accepted, and the server logs the decline as its first
        // entry.
        assertNull(await(cb -> payControl.doSendDeclineCodeByPush(key, id, decline[1], cb)));
        assertEquals("transaction " + id + " declined: not authorized", server.log.get(0));
        // Once the transaction is declined, confirming it is refused with the TRANSACTION_CHECKED
        // code.
        PCISError checked = await(cb -> payControl.doSendConfirmationCodeByUrl(key, id, codes(payControl, key, transaction, false)[1], null, cb));
        assertTrue(checked.getHTTPPayload().contains(String.valueOf(PCISError.ServiceError.TRANSACTION_CHECKED.getValue())));

        Transaction second = transaction("ivanov", "Payment 600");
        // On a second transaction, the decimal decline code sent by URL is accepted too.
        assertNull(await(cb -> payControl.doSendDeclineCodeByUrl(key, second.getTransactionId(), codes(payControl, key, second, true)[0], cb)));
        assertNull(await(cb -> payControl.doSendPasswordInvalid(key, cb)));
        assertNull(await(cb -> payControl.doRegisterMFMSecurityToken(key, "mfm-token", cb)));
        // Log entries 2 and 3 record the invalid-password report and the token registration, in
        // call order.
        assertEquals("invalid password reported for ivanov", server.log.get(2));
        assertEquals("push security token registered for ivanov", server.log.get(3));
        // With an empty token only the callback's arrival is checked, which await asserts.
        await(cb -> payControl.doRegisterMFMSecurityToken(key, "", cb));
    }

    @Test
    public void anEndpointWithoutJsonIsAskedTheFormWay() throws Exception {
        List<String> asked = new ArrayList<>();
        // Port 0 takes any free loopback port; each request's path is recorded and answered 404
        // with no body.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        plain.start();
        try {
            PCKey key = unlocked("ivanov", false);
            key.setInteractionExternalURL("http://" + plain.getAddress().getHostString() + ":" + plain.getAddress().getPort() + "/");
            assertEquals(404, await(cb -> payControl.doSendPasswordInvalid(key, cb)).getHTTPCode());
            // The SDK tries /jsonrequest_v2, then /jsonrequest_v1, then the form path, and the
            // last 404 reaches the callback.
            assertEquals(Arrays.asList("/jsonrequest_v2", "/jsonrequest_v1", "/password_invalid/"), asked);
        } finally {
            // The server is stopped in finally, so it closes even when an assertion fails.
            plain.stop(0);
        }
    }

    @Test
    public void keyFromQrCodeWorks() {
        // A key imported from a QR value has a valid handle without submitPassword.
        PCKey key = payControl.importFromQRValue(server.keyQr(server.issueKey("sidorov", false, 0)));
        assertTrue(key.hasValidHandle());
        assertEquals(0, key.store("qr", "pass123"));
        // Index 0 holds the only key stored in this test.
        assertEquals("qr", PayControlHelper.getKeyInfos()[0].getKeyName());
    }
}
