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
        for (ServiceCallResult.ResultType type : ServiceCallResult.ResultType.values()) {
            if (type.name().startsWith("ERROR_")) {
                ServiceCallResult result = ResultMessageHelper.toCallResult(ResultMessageHelper.failMessage(type));
                assertEquals(type, result.getResultType());
                assertEquals(type.name().replace("ERROR_MIRPAY_", "").replace("NEED_TO_UPDATE", "UPDATE_REQUIRED"),
                        MirConnectionException.fromResult(type).name());
            }
        }
        assertNull(MirConnectionException.fromResult(ServiceCallResult.ResultType.SUCCESS_WITH_DATA));
    }

    @Test
    public void enrollmentResultRules() throws MirConnectionException {
        MirApp.EnrollmentResult added = MirApp.unpackEnrollmentResult(new Intent().putExtra("REFERENCE_ID", "r1"));
        assertNull(added.getErrorType());
        assertEquals("r1", added.getReferenceId());
        assertEquals(MirApp.EnrollmentResult.ErrorType.CARD_DECLINED,
                MirApp.unpackEnrollmentResult(new Intent().putExtra("ERROR_TYPE", "CARD_DECLINED")).getErrorType());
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
