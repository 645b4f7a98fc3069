/*
 * Checks how VerificationIntents.parseResult turns a result Intent into a VerificationResult. The
 * state extra, the secret and the errors extra decide the state, the error list and whether the
 * result is valid, and a null or empty Intent still yields a FAILURE result.
 */
package app.verification.adapter;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.obretec.ebs.sdk.adapter.VerificationResult;
import ru.obretec.ebs.sdk.adapter.VerificationState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VerificationIntentsTest {

    @Test
    public void parseResultRules() {
        // An Intent with no extras at all must give FAILURE with the single code ERROR_CODE_0001.
        VerificationResult noState = VerificationIntents.parseResult(new Intent());
        assertEquals(VerificationState.FAILURE, noState.getState());
        assertArrayEquals(new String[] {VerificationIntents.ERROR_CODE_0001}, noState.getErrors());

        // State 0 alone is not enough: without the secret extra the result is FAILURE with
        // ERROR_CODE_0007 and is not valid.
        Intent emptySecret = new Intent().putExtra("ebs.sdk.response.state", 0);
        VerificationResult noSecret = VerificationIntents.parseResult(emptySecret);
        assertEquals(VerificationState.FAILURE, noSecret.getState());
        assertArrayEquals(new String[] {VerificationIntents.ERROR_CODE_0007}, noSecret.getErrors());
        assertFalse(noSecret.isValid());

        // The errors extra is split on ';', so "A;B" becomes two entries, in order.
        Intent failed = new Intent().putExtra("ebs.sdk.response.state", 1).putExtra("ebs.sdk.response.errors", "A;B");
        assertArrayEquals(new String[] {"A", "B"}, VerificationIntents.parseResult(failed).getErrors());

        Intent success = new Intent().putExtra("ebs.sdk.response.state", 0).putExtra("ebs.sdk.response.secret", "s");
        VerificationResult ok = VerificationIntents.parseResult(success);
        assertTrue(ok.isValid());
        // A valid result carries null errors, not an empty array.
        assertEquals(null, ok.getErrors());
        assertEquals(VerificationState.FAILURE, VerificationIntents.parseResult(null).getState());
    }
}
