/*
 * Drives DeepLinkPlugin through Web, where Web.start takes the link the app is launched with or
 * null. One test follows the stored link through get, set, a new intent and clear; the other
 * checks that a link is checked and opened only when some app handles its scheme.
 */
package ru.fenlenex.mobile.plugins.deeplink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaldatia.dbo.Web;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkPluginTest {

    /**
     * Returns the first result as text: a status word, then the message if there is one.
     */
    private static String answer(Web web, String action, String args) {
        return Web.describe(web.call("DeepLinkPlugin", action, args).get(0));
    }

    @Test
    public void launchLinkIsKeptReplacedAndCleared() {
        Web web = Web.start("app://pay?id=1");
        assertEquals("OK app://pay?id=1", answer(web, "get", "[]"));
        // Setting the link already stored answers ALREADY_STORED instead of OK and leaves it in
        // place.
        assertEquals("OK ALREADY_STORED", answer(web, "set", "[\"app://pay?id=1\"]"));
        assertEquals("OK OK", answer(web, "set", "[\"app://pay?id=2\"]"));
        assertEquals("OK app://pay?id=2", answer(web, "get", "[]"));
        // A link arriving with a later intent replaces the stored one.
        web.newIntent("app://card?id=7");
        assertEquals("OK app://card?id=7", answer(web, "get", "[]"));
        assertEquals("OK OK", answer(web, "clear", "[]"));
        // After clear, get still succeeds but carries no message.
        assertEquals("OK", answer(web, "get", "[]"));
    }

    @Test
    public void linkOpensOnlyWhenAnAppHandlesIt() {
        Web.installLinkApp("https");
        Web web = Web.start(null);
        assertEquals("OK OK", answer(web, "checkForAvailableApplicationThanCanOpenLink", "[\"https://example.com\"]"));
        assertEquals("OK OK", answer(web, "openDeeplink", "[\"https://example.com/pay\"]"));
        assertEquals("https://example.com/pay", web.started.get(0).getDataString());

        assertEquals("ERROR NO_AVAILABLE_APP", answer(web, "checkForAvailableApplicationThanCanOpenLink", "[\"bank://x\"]"));
        assertEquals("ERROR NO_AVAILABLE_APP", answer(web, "openDeeplink", "[\"bank://x\"]"));
        assertEquals(1, web.started.size());
    }
}
