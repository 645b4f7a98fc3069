/*
 * Tests EBSPlugin's requestVerification, which needs the verification app and its permission
 * before it launches VerificationActivity and reports that activity's answer to JS.
 * Phone.installVerifier queues the answers the activity gives, consumed one per launch in order,
 * and web.permissions decides whether the permission is granted. Results are read from the
 * Callback records Web keeps for each call.
 */
package ru.fenlenex.mobile.plugins.ebs;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import ru.obretec.mobile.ebs.gosuslugi.VerificationActivity;
import ru.obretec.mobile.ebs.gosuslugi.VerificationActivity.Answer;
import ru.zaldatia.dbo.Phone;
import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EBSPluginTest {
    private static final String PERMISSION = "ru.obretec.mobile.ebs.gosuslugi.permission.VERIFICATION";
    /**
     * The same six arguments are sent with every request.
     */
    private static final String ARGS = "[\"esia\",\"https://adapter/\",\"sid-1\",\"https://ko/\",\"https://ko/pub\",\"Title\"]";

    private static List<PluginResult> verify(Web web) {
        return web.call("EBSPlugin", "requestVerification", ARGS);
    }

    @Test
    public void repeatRunsTheFlowAgainAndAnswersOnce() {
        Web web = Web.start(null);
        web.permissions.put(PERMISSION, true);
        Phone.installVerifier(web, Answer.REPEAT, Answer.SUCCESS);
        VerificationActivity.issued.clear();
        verify(web);
        // The newest entry of web.calls is the callback of the request just made.
        Web.Callback call = web.calls.get(web.calls.size() - 1);
        // REPEAT makes the flow run again, so both queued answers are used up, yet JS gets a
        // single OK carrying the value VerificationActivity issued, with no extra result dropped.
        assertTrue(VerificationActivity.answers.isEmpty());
        assertEquals(1, call.results.size());
        assertEquals(0, call.dropped.size());
        assertEquals("OK " + VerificationActivity.issued.values().iterator().next(), Web.describe(call.results.get(0)));
    }

    @Test
    public void missingAppOrRefusedPermissionStopsTheFlow() throws Exception {
        Web web = Web.start(null);
        Web.Callback[] call = new Web.Callback[1];
        // With no verifier installed the request is sent from a second thread and joined, then
        // settle runs before the answer is read; the plugin answers NOT_INSTALLED and leaves an
        // alert dialog showing.
        Thread bridge = new Thread(() -> call[0] = web.send("EBSPlugin", "requestVerification", ARGS));
        bridge.start();
        bridge.join();
        web.settle(null, 0);
        assertEquals("ERROR NOT_INSTALLED", Web.describe(call[0].results.get(0)));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A refused permission stops the flow with PERMISSION_DENIED even though a SUCCESS answer
        // is queued.
        web.permissions.put(PERMISSION, false);
        Phone.installVerifier(web, Answer.SUCCESS);
        assertEquals("ERROR PERMISSION_DENIED", Web.describe(verify(web).get(0)));
        web.permissions.put(PERMISSION, true);
        // One request per queued answer: CANCEL becomes CANCELLED and FAILURE becomes FAILED.
        Phone.installVerifier(web, Answer.CANCEL, Answer.FAILURE);
        assertEquals("ERROR CANCELLED", Web.describe(verify(web).get(0)));
        assertEquals("ERROR FAILED", Web.describe(verify(web).get(0)));
    }
}
