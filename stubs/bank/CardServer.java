package bank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the bank's server that the balance widget asks for the cards' balances (a server,
 * which can't be had here). It listens at the address the app's WidgetServerUrl setting names
 * (127.0.0.1), started and stopped by whoever uses it, and knows the tokens it was given with their
 * cards. A request to that path whose "Authorization: Bearer" header holds a known token gets those
 * cards in the widget's NetworkResponse form, {"status":"OK","data":[...]}, each dated with the time
 * of the answer; any other token gets 401 and {"status":"ERROR"}.
 */
public final class CardServer {
    /** A card as the server keeps it. */
    public static final class Card {
        final String id;
        final String name;
        final String number;
        final String balance;
        final String currency;

        public Card(String id, String name, String number, String balance, String currency) {
            this.id = id;
            this.name = name;
            this.number = number;
            this.balance = balance;
            this.currency = currency;
        }
    }

    /** What the server answered, one line a request. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<Card>> cards = new ConcurrentHashMap<>();
    private final URL url;
    private HttpServer server;

    public CardServer(String url) throws IOException {
        this.url = new URL(url);
    }

    /** The server now knows the token, and answers it with these cards. */
    public void give(String token, List<Card> tokenCards) {
        cards.put(token, new ArrayList<>(tokenCards));
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getPort()), 0);
        server.createContext(url.getPath(), this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        List<Card> known = token == null ? null : cards.get(token);
        int code = known != null ? 200 : 401;
        JSONObject body = new JSONObject();
        try {
            if (!exchange.getRequestURI().getPath().equals(url.getPath())) {
                code = 404;
                body.put("status", "ERROR");
            } else if (known == null) {
                body.put("status", "ERROR");
            } else {
                String now = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
                JSONArray data = new JSONArray();
                for (Card card : known) {
                    data.put(new JSONObject().put("cardId", card.id).put("name", card.name).put("maskNumber", card.number)
                            .put("balance", card.balance).put("currency", card.currency).put("lastUpdateDate", now));
                }
                body.put("status", "OK").put("data", data);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " with token " + token + ": " + code
                + (code == 200 ? ", " + known.size() + " cards" : ""));
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
