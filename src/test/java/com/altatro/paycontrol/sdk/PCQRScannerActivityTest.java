/*
 * Drives the SDK's QR scanner screen from inside the running app through the Web harness. The
 * camera permission is granted up front, Phone.qrScanner is handed an image and a mode string, and
 * MainActivity's activity results are passed through a ResultListener into processActivityResult,
 * whose callback is reduced to a one-line outcome. One test checks that key and transaction codes
 * reach their matching callbacks. The other checks that an image without a usable code leaves the
 * scanner open until it is closed, and that the "back" mode ends the scan with an error.
 */
package com.altatro.paycontrol.sdk;

import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ru.zaldatia.dbo.Phone;
import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PCQRScannerActivityTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final SigningServer server = new SigningServer();
    private Web web;

    @Before
    public void setUp() throws Exception {
        server.start();
        web = Web.start(null);
        // Web.settle answers the scanner's permission request from this map; with no entry for
        // CAMERA the request would stay unanswered and the scan could not go on.
        web.permissions.put("android.permission.CAMERA", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Scans the image from the running app; what processActivityResult handed on within the given time, or null. */
    private String scan(File image, String how, int millis) {
        // Each call adds another listener with its own PayControl and its own array; listeners
        // from earlier scans write only to their own arrays, so just this call's outcome is
        // returned.
        PayControl sdk = new PayControl(web.activity);
        String[] received = new String[1];
        // Web calls these listeners only for results that come back to MainActivity with a request
        // code, that is, for a screen started for a result.
        web.resultListeners.add((requestCode, resultCode, data) -> sdk.processActivityResult(requestCode, resultCode, data,
                new PCQRScanResultCallback() {
                    @Override
                    public void successFromQR(String content, boolean isKey) {
                        received[0] = (isKey ? "key " : "transaction ") + content;
                    }

                    @Override
                    public void error(PCError error) {
                        received[0] = "error " + error.getType();
                    }
                }));
        Phone.qrScanner(web, image, how);
        sdk.scanQR("Scan", "Point the camera at a QR code", null, web.activity, null);
        // Settling in 50 ms slices lets the loop stop as soon as the callback has fired; 2000 ms
        // gives at most 40 rounds, 20000 ms at most 400.
        for (int i = 0; i < millis / 50 && received[0] == null; i++) {
            web.settle(null, 50);
        }
        return received[0];
    }

    @Test
    public void keyAndTransactionCodesReachTheirCallbacks() throws Exception {
        String keyQr = server.keyQr(server.issueKey("ivanov", false, 0));
        File key = folder.newFile("key.png");
        Phone.writeQr(keyQr, key);
        // A key code must arrive with isKey true, so the outcome starts with "key ".
        assertEquals("key " + keyQr, scan(key, "camera", 20000));

        String transactionQr = server.transactionQr(server.createTransaction("ivanov", "Payment 100", 6));
        File transaction = folder.newFile("transaction.png");
        Phone.writeQr(transactionQr, transaction);
        assertEquals("transaction " + transactionQr, scan(transaction, "gallery", 20000));
    }

    @Test
    public void imageWithoutCodeKeepsTheScreenAndBackCancels() throws Exception {
        File other = folder.newFile("other.png");
        Phone.writeQr("abc\nnot a bank code", other);
        // Text that is not a bank code must produce no callback within 2 s.
        assertNull(scan(other, "camera", 2000));
        // Settling afterwards lets Web see the scanner finishing and take it off its stack of open
        // screens.
        assertTrue(new PayControl(web.activity).closeQRScanner());
        web.settle(null, 100);
        File blank = folder.newFile("blank.png");
        // Every pixel is set to white, so the image carries no code at all.
        BufferedImage white = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                white.setRGB(x, y, 0xFFFFFF);
            }
        }
        ImageIO.write(white, "png", blank);
        assertNull(scan(blank, "camera", 2000));
        // After a scan that found nothing, the scanner is still on top and is not finishing.
        assertTrue(web.top() instanceof PCQRScannerActivity);
        assertFalse(web.top().isFinishing());
        assertTrue(new PayControl(web.activity).closeQRScanner());
        web.settle(null, 100);
        // Closing the scanner brings MainActivity back to the top, so the next scan starts from
        // the app's own screen.
        assertEquals(web.activity, web.top());

        // In "back" mode the scan must end with an error whose type prints as 18, not with
        // silence.
        assertEquals("error 18", scan(blank, "back", 20000));
    }
}
