/*
 * Checks two conversions in the wallet SDK client: every failure ResultType survives being packed
 * by failMessage and read back by toCallResult, and maps to a MirConnectionException type of its
 * own. It also checks how MirApp.unpackEnrollmentResult turns a result Intent into an
 * EnrollmentResult or throws. Robolectric supplies a working Intent in a plain JVM test.
 */
package com.jaldaro.mirpaysdk.client;

import android.content.Intent;

import com.jaldaro.mirpaysdk.ipc.ResultMessageHelper;
import com.jaldaro.mirpaysdk.ipc.ServiceCallResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MirAppTest {

    @Test
    public void everyWalletErrorKeepsItsTypeOverTheWire() {
        // Each row pairs a ResultType constant name with the MirConnectionException type name it
        // must map to; the names do not share one pattern (ERROR_MIRPAY_APP_NEED_TO_UPDATE becomes
        // APP_UPDATE_REQUIRED), so every pair is spelled out.
        String[][] expected = {
                {"ERROR_MIRPAY_SETUP_NOT_COMPLETE", "SETUP_NOT_COMPLETE"},
                {"ERROR_MIRPAY_APP_NEED_TO_UPDATE", "APP_UPDATE_REQUIRED"},
                {"ERROR_MIRPAY_SECURITY_ISSUE", "SECURITY_ISSUE"},
                {"ERROR_MIRPAY_SDK_NEED_TO_UPDATE", "SDK_UPDATE_REQUIRED"},
                {"ERROR_MIRPAY_SDK_WRONG_VERSION", "SDK_WRONG_VERSION"},
                {"ERROR_MIRPAY_ACCESS_DENIED", "ACCESS_DENIED"},
                {"ERROR_MIRPAY_INTERNAL_ERROR", "INTERNAL_ERROR"},
                {"ERROR_MIRPAY_DISCONNECTED", "DISCONNECTED"},
        };
        for (String[] error : expected) {
            ServiceCallResult.ResultType type = ServiceCallResult.ResultType.valueOf(error[0]);
            // The type must come back unchanged after a full round trip through the message form.
            ServiceCallResult result = ResultMessageHelper.toCallResult(ResultMessageHelper.failMessage(type));
            assertEquals(type, result.getResultType());
            assertEquals(error[1], MirConnectionException.fromResult(type).name());
        }
        // A success type has no error counterpart, so fromResult returns null.
        assertNull(MirConnectionException.fromResult(ServiceCallResult.ResultType.SUCCESS_WITH_DATA));
    }

    @Test
    public void enrollmentResultRules() throws MirConnectionException {
        MirApp.EnrollmentResult added = MirApp.unpackEnrollmentResult(new Intent().putExtra("REFERENCE_ID", "r1"));
        assertNull(added.getErrorType());
        assertEquals("r1", added.getReferenceId());
        assertEquals(MirApp.EnrollmentResult.ErrorType.CARD_DECLINED,
                MirApp.unpackEnrollmentResult(new Intent().putExtra("ERROR_TYPE", "CARD_DECLINED")).getErrorType());
        // A null Intent and an ERROR_TYPE that is no ErrorType constant are both rejected with
        // INTERNAL_ERROR, whose message is the type name.
        for (Intent broken : new Intent[] {null, new Intent().putExtra("ERROR_TYPE", "SOMETHING_ELSE")}) {
            try {
                MirApp.unpackEnrollmentResult(broken);
                fail();
            } catch (MirConnectionException e) {
                assertEquals(MirConnectionException.Type.INTERNAL_ERROR, e.getType());
                assertEquals("INTERNAL_ERROR", e.getMessage());
            }
        }
    }
}
