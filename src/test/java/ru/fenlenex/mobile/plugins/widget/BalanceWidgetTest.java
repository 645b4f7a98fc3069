/*
 * Runs the balance widget against a local CardServer listening at the widget's own server URL.
 * Tokens reach the widget from the web side through WidgetPlugin.setToken, and widgets are placed
 * and read through a HomeScreen. setUp starts a fresh server for each test and tearDown stops it.
 * The tests cover card display and paging, each no-data message, and how the token is stored.
 */
package ru.fenlenex.mobile.plugins.widget;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import bank.CardServer;
import ru.zaldatia.dbo.HomeScreen;
import ru.zaldatia.dbo.Web;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class BalanceWidgetTest {
    private CardServer server;
    private Web web;
    private HomeScreen home;

    @Before
    public void setUp() throws Exception {
        // the cache is a process-wide singleton; each test is a fresh install
        ReflectionHelpers.setStaticField(Cache.class, "instance", null);
        // The server listens at the same URL the widget requests, which BalanceWidget.serverUrl
        // gives for the test application.
        server = new CardServer(BalanceWidget.serverUrl(RuntimeEnvironment.getApplication()));
        server.start();
        web = Web.start(null);
        home = new HomeScreen(web);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tokenFromTheWebSideShowsTheServersCardsOneByOne() {
        server.give("t1", Arrays.asList(new CardServer.Card("c1", "Зарплатная", "4276123456781234", "15000.5", "RUR"),
                new CardServer.Card("c2", "Дебетовая", "5536000011112222", "42", "USD")));
        assertEquals("OK OK", Web.describe(web.call("WidgetPlugin", "setToken", "[\"t1\", \"01.01.2099 00:00\"]").get(0)));
        int id = home.place(5000);
        assertEquals("Зарплатная", home.texts(id).get(0));
        // The number "4276123456781234" shows in groups of four. The balance "15000.5" in RUR
        // shows as "15 000.50 ₽", with a space between thousands, two decimals and the currency
        // sign.
        assertEquals(Arrays.asList("4276 1234 5678 1234", "15 000.50 ₽"), home.texts(id).subList(1, 3));

        // Tapping "next" moves to the second card, where the USD balance "42" shows as "42.00 $".
        home.tap(id, "next", 3000);
        assertEquals(Arrays.asList("Дебетовая", "5536 0000 1111 2222", "42.00 $"), home.texts(id).subList(0, 3));
    }

    @Test
    public void noValidTokenOrNoCardsShowsItsMessage() {
        assertEquals(Collections.singletonList(Messages.NO_TOKEN), home.texts(home.place(3000)));
        web.call("WidgetPlugin", "setToken", "[\"old\", \"01.01.2000 00:00\"]");
        // A token dated in the year 2000 gets the expired-token message without any request
        // reaching the server, as the empty log confirms.
        assertEquals(Collections.singletonList(Messages.EXPIRED_TOKEN_ERROR), home.texts(home.place(3000)));
        assertEquals(Collections.emptyList(), server.log);

        web.call("WidgetPlugin", "setToken", "[\"unknown\", \"01.01.2099 00:00\"]");
        // A token with a future date that the server doesn't know is answered 401, which the
        // widget also shows as the expired-token message.
        assertEquals(Collections.singletonList(Messages.EXPIRED_TOKEN_ERROR), home.texts(home.place(3000)));

        server.give("t2", Collections.emptyList());
        web.call("WidgetPlugin", "setToken", "[\"t2\", \"01.01.2099 00:00\"]");
        assertEquals(Collections.singletonList(Messages.NO_CARDS_ADDED), home.texts(home.place(3000)));
    }

    @Test
    public void tokenFromTheWebSideIsKeptEncryptedInStorage() throws Exception {
        web.call("WidgetPlugin", "setToken", "[\"t3\", \"01.01.2099 00:00\"]");
        Cache cache = Cache.getInstance(RuntimeEnvironment.getApplication());
        cache.reloadToken();
        assertEquals("t3", cache.getToken());
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("widget_preferences", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(stored);
        // The preference holds something other than the plain token, yet reloadToken and getToken
        // still recover "t3".
        assertNotEquals("t3", stored);
    }
}
