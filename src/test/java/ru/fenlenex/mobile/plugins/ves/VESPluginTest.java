/*
 * Checks that VESPlugin's enableBIO, called from the web side, answers OK and turns on the SDK's
 * motion collection capability, and that it answers an error once there is no SDK.
 */
package ru.fenlenex.mobile.plugins.ves;

import com.group_ib.sdk.MobileSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaldatia.dbo.MainActivity;
import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VESPluginTest {

    @Test
    public void enableBioTurnsMotionCollectionOn() {
        Web web = Web.start(null);
        assertFalse(MainActivity.mSDK.isCapabilityEnabled(MobileSdk.Capability.MotionCollectionCapability));
        assertEquals("OK OK", Web.describe(web.call("VESPlugin", "enableBIO", "[]").get(0)));
        assertTrue(MainActivity.mSDK.isCapabilityEnabled(MobileSdk.Capability.MotionCollectionCapability));

        // The plugin reads this static field on each call, so clearing it sends the next call down
        // its null-SDK error path.
        MainActivity.mSDK = null;
        assertEquals("ERROR mSDK is null", Web.describe(web.call("VESPlugin", "enableBIO", "[]").get(0)));
    }
}
