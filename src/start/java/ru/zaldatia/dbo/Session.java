/*
 * Parses the start arguments, stages the phone and its servers, launches the app through Web, then
 * runs each step in turn and prints what came back. Arguments of the form --name or --name=value
 * are options only before the first step, and every later argument is a step. Options install link
 * apps, start the signing and card servers, and set permissions, fingerprint, wallets and the
 * verifier on Phone before any step runs. After each step, report prints the new activity starts,
 * server log lines and plugin results since the previous report, so the output stays in step
 * order.
 */
package ru.zaldatia.dbo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import bank.CardServer;

import com.google.android.gms.tapandpay.TokenizeActivity;
import com.group_ib.sdk.MobileSdk;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PayControl;
import com.altatro.paycontrol.sdk.SigningServer;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCTransactionInfoCallback;
import com.jaldaro.mirpay.EnrollmentActivity;

import ru.fenlenex.mobile.plugins.widget.BalanceWidget;
import ru.obretec.mobile.ebs.gosuslugi.VerificationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One run of the start command inside Robolectric: puts the device in place from the options,
 * starts MainActivity, then plays the steps and prints every answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Session {
    /**
     * LinkedHashMap keeps options in argument order; a repeated option keeps its last value.
     */
    private final Map<String, String> options = new LinkedHashMap<>();
    private final List<String> steps = new ArrayList<>();
    /**
     * How many results of each plugin call report has printed; results past that count are new.
     */
    private final Map<Web.Callback, Integer> printed = new HashMap<>();
    private Web web;
    private SigningServer server;
    private CardServer cardServer;
    private HomeScreen home;
    /** The widget the last widget step placed; -1 before. */
    private int widget = -1;
    /** Whether the user is on the home screen: after a widget step, until the app is used again. */
    private boolean onHomeScreen;
    private Sdk sdk;
    private SigningServer.IssuedKey issued;
    private String transactionId;
    /**
     * These counts mark how far web.started and each server log have been printed, so report
     * prints only the tail.
     */
    private int startedPrinted;
    private int serverPrinted;
    private int cardServerPrinted;

    @Test
    public void run() throws Exception {
        String joined = System.getProperty(Start.ARGS, "");
        // An empty property would split into one empty argument, so it is treated as no arguments.
        for (String arg : joined.isEmpty() ? new String[0] : joined.split(Start.SEPARATOR)) {
            // Once a step is seen, later -- arguments are steps too; --x gives x=true and
            // --wait=500 gives wait=500.
            if (arg.startsWith("--") && steps.isEmpty()) {
                int eq = arg.indexOf('=');
                options.put(eq < 0 ? arg.substring(2) : arg.substring(2, eq), eq < 0 ? "true" : arg.substring(eq + 1));
            } else {
                steps.add(arg);
            }
        }
        if (options.containsKey("link-app")) {
            for (String scheme : options.get("link-app").split(",")) {
                Web.installLinkApp(scheme);
            }
        }
        web = Web.start(options.get("link"));
        if (options.containsKey("key")) {
            // The first value is the user id; the words dss and fingerprint anywhere in the list
            // turn on those key settings, so --key=u,fingerprint passes false and the fingerprint
            // flag.
            List<String> key = Arrays.asList(options.get("key").split(","));
            server = new SigningServer();
            server.start();
            issued = server.issueKey(key.get(0), key.contains("dss"),
                    key.contains("fingerprint") ? SigningServer.FLAG_WITH_FINGERPRINT : 0);
            System.out.println("Signing server at " + server.url() + " issued a key to " + issued.userId);
        }
        if (options.containsKey("widget-token")) {
            cardServer = new CardServer(BalanceWidget.serverUrl(web.activity));
            List<CardServer.Card> cards = new ArrayList<>();
            for (String card : list("widget-cards")) {
                // Each card has five colon-separated fields; the limit of 5 keeps further colons
                // in the last field, and fewer than five fields throws.
                String[] field = card.split(":", 5);
                cards.add(new CardServer.Card(field[0], field[1], field[2], field[3], field[4]));
            }
            cardServer.give(options.get("widget-token"), cards);
            cardServer.start();
            System.out.println("Card server knows token " + options.get("widget-token") + " with " + cards.size() + " cards");
        }
        home = new HomeScreen(web);
        // Only permissions=refuse denies; any other value, or none, grants all three permissions.
        boolean grant = !"refuse".equals(options.get("permissions"));
        for (String permission : new String[] {"ru.obretec.mobile.ebs.gosuslugi.permission.VERIFICATION",
                "android.permission.USE_FINGERPRINT", "android.permission.CAMERA"}) {
            web.permissions.put(permission, grant);
        }
        // sensor=none passes false, false; enrolled, the default, passes true, true; any other
        // value passes true, false. The lock screen flag is on unless lock-screen=none, and the
        // fingers default to right.
        String sensor = options.getOrDefault("sensor", "enrolled");
        Phone.fingerprint(web, !"none".equals(sensor), "enrolled".equals(sensor),
                !"none".equals(options.get("lock-screen")), options.getOrDefault("finger", "right").split(","));
        if (!"none".equals(options.getOrDefault("mirpay", "none"))) {
            Phone.installMirPay(web, list("mirpay-cards"), answers("mirpay", EnrollmentActivity.Answer.class));
        }
        String wallet = options.getOrDefault("gpay-wallet", "none");
        // NFC and GMS count as on unless set to off; gpay-wallet=none, the default, passes a null
        // wallet.
        Phone.googlePay(web, !"off".equals(options.get("nfc")), !"off".equals(options.get("gms")),
                "none".equals(wallet) ? null : wallet, list("gpay-tokens"), answers("gpay", TokenizeActivity.Answer.class));
        Phone.samsungPay(options.getOrDefault("model", android.os.Build.MODEL), options.getOrDefault("spay", "none"));
        if (!"none".equals(options.getOrDefault("verifier", "none"))) {
            Phone.installVerifier(web, answers("verifier", VerificationActivity.Answer.class));
        }
        StringBuilder loaded = new StringBuilder("Plugins:");
        for (PluginEntry entry : web.appView.getPluginManager().getPluginEntries()) {
            loaded.append(' ').append(entry.service).append(entry.onload ? " (onload)" : "");
        }
        System.out.println(loaded);
        // Milliseconds, 3000 by default; it bounds each step's wait for answers.
        long wait = Long.parseLong(options.getOrDefault("wait", "3000"));
        for (int i = 0; i < steps.size(); i++) {
            String step = steps.get(i);
            // A widget step puts the user on the home screen, a png step keeps it as it was, and
            // every other step leaves it, so a png right after widget steps draws the widget.
            onHomeScreen = step.startsWith("widget:") || step.startsWith("png:") && onHomeScreen;
            if (step.startsWith("widget:")) {
                widget(step.substring(7), wait);
            } else if (step.startsWith("intent:")) {
                System.out.println("> new intent " + step.substring(7));
                web.newIntent(step.substring(7));
            } else if ((step.startsWith("tx:") || step.startsWith("qrpng:")) && server == null) {
                System.out.println("> " + step + ": there is no signing server without --key");
            } else if (step.startsWith("tx:")) {
                // Either tx:text or tx:n:text; the split limit of 2 keeps colons in the text, and
                // n must be an integer, with -1 passed when it is left out.
                String[] tx = step.substring(3).split(":", 2);
                transactionId = server.createTransaction(issued.userId, tx[tx.length - 1],
                        tx.length > 1 ? Integer.parseInt(tx[0]) : -1);
                System.out.println("> the server made transaction " + transactionId);
            } else if (step.startsWith("background:")) {
                System.out.println("> the app goes to the background for " + step.substring(11) + " s");
                // The step gives seconds and background takes milliseconds, so background:5 passes
                // 5000.
                web.background(Long.parseLong(step.substring(11)) * 1000);
            } else if (step.startsWith("qrpng:")) {
                String[] qr = step.substring(6).split(":", 2);
                // qrpng:@keyQr:file writes the key QR; any other first field writes the QR of the
                // transaction the last tx step made.
                Phone.writeQr("@keyQr".equals(qr[0]) ? server.keyQr(issued) : server.transactionQr(transactionId), new File(qr[1]));
                System.out.println("> QR code written to " + qr[1]);
            } else if (step.startsWith("scan:")) {
                scan(new File(step.substring(5)));
            } else if (step.startsWith("png:")) {
                screen(step.substring(4));
            } else {
                int dot = step.indexOf('.');
                // A call takes the next step as its JSON args when it starts with [ and advances i
                // past it; otherwise it gets []. Placeholders are replaced before the echo, which
                // cuts the args at 160 characters.
                String args = i + 1 < steps.size() && steps.get(i + 1).startsWith("[") ? placeholders(steps.get(++i)) : "[]";
                System.out.println("> " + step + " " + (args.length() > 160 ? args.substring(0, 160) + "…" : args));
                if (dot < 0) {
                    System.out.println("  not a call: Service.action [json args]");
                    continue;
                }
                String service = step.substring(0, dot);
                // PayControl and PCKey go to the SDK by reflection; every other service goes to a
                // plugin through web.call.
                if (service.equals("PayControl") || service.equals("PCKey")) {
                    sdk().call(service, step.substring(dot + 1), args, wait);
                } else {
                    web.call(service, step.substring(dot + 1), args, wait);
                    // last() is the call web.call just made, so this checks only that call's own
                    // results.
                    if (last().results.isEmpty()) {
                        System.out.println("  (no answer)");
                    }
                }
            }
            report();
            // After any VESPlugin step, the anti-fraud SDK held in MainActivity.mSDK reports
            // whether motion collection is on.
            if (step.startsWith("VESPlugin.") && MainActivity.mSDK != null) {
                System.out.println("  (anti-fraud SDK: motion collection "
                        + (MainActivity.mSDK.isCapabilityEnabled(MobileSdk.Capability.MotionCollectionCapability) ? "on" : "off") + ")");
            }
        }
        // --png draws the final screen after every step has run.
        if (options.containsKey("png")) {
            screen(options.get("png"));
        }
        if (server != null) {
            server.stop();
        }
        if (cardServer != null) {
            cardServer.stop();
        }
    }

    /** A widget step: add places a widget, previous and next tap its buttons, remove removes it. */
    private void widget(String what, long wait) {
        // add places a new widget and makes it the current one; the other steps act on that one.
        if (what.equals("add")) {
            widget = home.place(wait);
            System.out.println("> widget " + widget + " placed on the home screen");
        } else if (widget < 0) {
            System.out.println("> widget:" + what + ": no widget is placed");
            return;
        } else if (what.equals("remove")) {
            home.remove(widget);
            System.out.println("> widget " + widget + " removed");
            widget = -1;
            return;
        } else if (what.equals("previous") || what.equals("next")) {
            System.out.println("> tap " + what + " on widget " + widget);
            home.tap(widget, what, wait);
        } else {
            System.out.println("> widget:" + what + ": not a widget step (add, previous, next, remove)");
            return;
        }
        System.out.println("  widget " + widget + " shows: " + String.join(" | ", home.texts(widget)));
    }

    /**
     * Calls the signing SDK's QR scanner from the running app, as an SDK caller does: scanQR, then
     * processActivityResult with the scanner's result; prints what the callbacks receive.
     */
    private void scan(File image) {
        String how = options.getOrDefault("scan-by", "camera");
        System.out.println("> scan " + image + " by " + how);
        Phone.qrScanner(web, image, how);
        PayControl payControl = sdk().payControl;
        // A listener is added only while none is registered, so later scan steps reuse the first
        // one; it hands each activity result to processActivityResult.
        if (web.resultListeners.isEmpty()) {
            web.resultListeners.add((requestCode, resultCode, data) -> payControl.processActivityResult(requestCode, resultCode, data,
                    new PCQRScanResultCallback() {
                        @Override
                        public void successFromQR(String content, boolean isKey) {
                            // A key QR is imported directly; a transaction QR is resolved through
                            // getTransactionInfo.
                            if (isKey) {
                                PCKey key = payControl.importFromQRValue(content);
                                System.out.println("  key QR code: " + (key == null ? "not imported" : "key imported for " + key.getUserId()));
                                return;
                            }
                            payControl.getTransactionInfo(content, new PCTransactionInfoCallback() {
                                @Override
                                public void success(Transaction transaction) {
                                    System.out.println("  transaction QR code: " + transaction.getTransactionId() + " \"" + transaction.getTransactionText() + "\"");
                                }

                                @Override
                                public void error(PCError error) {
                                    System.out.println("  transaction QR code refused: " + error.getMessage());
                                }
                            });
                        }

                        @Override
                        public void error(PCError error) {
                            System.out.println("  scan ended: " + error.getMessage());
                        }
                    }));
        }
        // This callback reports only what the scanner read; the listener above receives the
        // activity result.
        payControl.scanQR("Сканирование", "Наведите камеру на QR-код", null, web.activity, new PCProcessQRScanResultCallback() {
            @Override
            public void successCodeHasBeenScanned(String content, boolean isKey) {
                System.out.println("  scanner read a " + (isKey ? "key" : "transaction") + " QR code");
            }

            @Override
            public void wrongCodeHasBeenScanned() {
                System.out.println("  scanner read a QR code it does not accept");
            }
        });
        // Settling for the wait option lets the scanner result and the transaction lookup arrive
        // before this step's report.
        web.settle(null, Long.parseLong(options.getOrDefault("wait", "3000")));
    }

    /** The option's comma-separated values; none when it is left out. */
    private List<String> list(String option) {
        String values = options.getOrDefault(option, "");
        // Arrays.asList returns a fixed-size list.
        return values.isEmpty() ? new ArrayList<>() : Arrays.asList(values.split(","));
    }

    /** The user's answers the option lists, in turn. */
    @SuppressWarnings("unchecked")
    private <E extends Enum<E>> E[] answers(String option, Class<E> type) {
        List<String> names = list(option);
        E[] answers = (E[]) java.lang.reflect.Array.newInstance(type, names.size());
        for (int i = 0; i < answers.length; i++) {
            // Names are upper-cased before valueOf, so accept maps to ACCEPT; an unknown name
            // throws IllegalArgumentException.
            answers[i] = Enum.valueOf(type, names.get(i).toUpperCase());
        }
        return answers;
    }

    /**
     * Sdk, with its PayControl, is made on first use, which comes after Web.start in run.
     */
    private Sdk sdk() {
        if (sdk == null) {
            sdk = new Sdk(web);
        }
        return sdk;
    }

    /** "@keyXml", "@keyQr", "@txQr" and "@txId" in the arguments stand for the server's. */
    private String placeholders(String args) {
        // Without a signing server the placeholders stay as typed.
        if (server == null) {
            return args;
        }
        String password = options.getOrDefault("key-password", "123456");
        args = args.replace("\"@keyXml\"", JSONObject.quote(server.keyXml(issued, password)))
                .replace("\"@keyQr\"", JSONObject.quote(server.keyQr(issued)));
        // @txQr and @txId are replaced only after a tx step has made a transaction.
        if (transactionId != null) {
            args = args.replace("\"@txQr\"", JSONObject.quote(server.transactionQr(transactionId)))
                    .replace("\"@txId\"", JSONObject.quote(transactionId));
        }
        return args;
    }

    private Web.Callback last() {
        // Needs at least one plugin call in web.calls; it is used right after web.call.
        return web.calls.get(web.calls.size() - 1);
    }

    /** Prints what any call received since the last report, and the activities the app started. */
    private void report() {
        // Permission requests print the permission names they asked for; other started intents
        // print whole.
        for (Intent intent : web.started.subList(startedPrinted, web.started.size())) {
            String[] asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println(asked != null ? "  (asked for " + String.join(", ", asked) + ")" : "  (started " + intent + ")");
        }
        startedPrinted = web.started.size();
        if (cardServer != null) {
            cardServerPrinted = printLog("card server", cardServer.log, cardServerPrinted);
        }
        if (server != null) {
            serverPrinted = printLog("server", server.log, serverPrinted);
        }
        for (Web.Callback call : web.calls) {
            int seen = printed.getOrDefault(call, 0);
            List<PluginResult> all = new ArrayList<>(call.results);
            // Results that came after the call had finished go after the delivered ones, so an
            // index at or past results.size() marks a dropped result.
            all.addAll(call.dropped);
            for (int n = seen; n < all.size(); n++) {
                // The latest call's results print without a label, and earlier calls' late results
                // carry their label.
                String prefix = call == last() ? "  " : "  [" + call.label + "] ";
                String suffix = n >= call.results.size() ? "   (dropped: the call had finished)" : "";
                System.out.println(prefix + Web.describe(all.get(n)) + suffix);
            }
            printed.put(call, all.size());
        }
    }

    /** Prints a server's log lines from the first not yet printed; answers how many are printed now. */
    private static int printLog(String server, List<String> log, int printed) {
        // Holding the list's lock keeps the log from changing between the subList read and the
        // size returned.
        synchronized (log) {
            for (String line : log.subList(printed, log.size())) {
                System.out.println("  (" + server + ": " + line + ")");
            }
            return log.size();
        }
    }

    /** Writes what the screen shows: the widget on the home screen, the dialog on top, else the activity's window. */
    private void screen(String file) throws IOException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The widget is drawn when the user is on the home screen and one is placed, else a
        // showing dialog, else the top activity's window.
        View view = onHomeScreen && widget >= 0 ? home.view(widget) : dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : web.top().getWindow().getDecorView();
        // A view with width 0 has not been laid out, so it is measured at most 1080 by 1920 and
        // laid out at its measured size, at least 1 by 1.
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            width = Math.max(1, view.getMeasuredWidth());
            height = Math.max(1, view.getMeasuredHeight());
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("> screen written to " + file);
    }
}
