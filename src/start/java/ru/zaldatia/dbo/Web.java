package ru.zaldatia.dbo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import device.keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's web side as Cordova's bridge sees it: starts MainActivity, then sends each call to the
 * plugin object Cordova made, as PluginManager.exec does for cordova.exec, and records what the
 * plugin sends back.
 */
public final class Web {
    /** Run on every turn while calls settle: the device and the other apps answering. */
    public final List<Runnable> device = new ArrayList<>();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView appView;
    /** Stand-in screens that answer activities started for a result, by the component they play. */
    public final Map<String, Class<? extends Activity>> screens = new HashMap<>();
    /** The user's answer to each permission the app asks for; an unlisted one stays unanswered. */
    public final Map<String, Boolean> permissions = new HashMap<>();
    /** The activities on screen, bottom first: the one on top starts what is started. */
    private final List<Activity> starters = new ArrayList<>();
    private final List<Screen> onScreen = new ArrayList<>();
    /**
     * Kept by identity: the shadow returns the same last request on every turn, so without this
     * mark one request would be answered again on each turn.
     */
    private final Set<Object> answeredRequests = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Hear the results MainActivity receives, as the caller of an SDK's screen would. */
    public final List<ResultListener> resultListeners = new ArrayList<>();
    /** Every activity the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** Every call made so far, in order, with what it received. */
    public final List<Callback> calls = new ArrayList<>();

    private Web(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        try {
            // appView is a field of CordovaActivity with no getter, so it is read by reflection.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            this.appView = (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // MainActivity is the bottom of the stack and is never removed from it.
        starters.add(activity);
        // the app's own screens open when it starts them, as on a phone
        try {
            for (ActivityInfo info : activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // MainActivity is already running, so a start aimed at it opens no second copy.
                if (!info.name.equals(MainActivity.class.getName())) {
                    screens.put(info.name, Class.forName(info.name).asSubclass(Activity.class));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app, with the launch link as ACTION_VIEW data when one is given. */
    public static Web start(String link) {
        // The key store and content providers must exist before setup() runs MainActivity's
        // onCreate through onResume.
        startProcess();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // With no link the app starts as from the launcher; a link replaces that with a VIEW
        // intent carrying it as data.
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        }
        intent.setClassName("ru.zaldatia.dbo", MainActivity.class.getName());
        return new Web(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /**
     * What the phone does as the app's process starts: the key store is there and the manifest's
     * content providers are created (Robolectric creates none).
     */
    public static void startProcess() {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            // The package info holds null rather than an empty array when the manifest declares no
            // provider.
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs another app whose activity opens VIEW links of the scheme. */
    public static void installLinkApp(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        installActivity(new ComponentName("org.example.links", "org.example.links.LinkActivity"), filter);
    }

    /** Installs another app's activity that answers the filter (category DEFAULT added). */
    public static void installActivity(ComponentName component, IntentFilter filter) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is registered first so that the filter has a component to attach to.
        packageManager.addActivityIfNotPresent(component);
        // startActivity treats an implicit intent as carrying CATEGORY_DEFAULT, so a filter
        // without it would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    public CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** cordova.exec(service, action, args): the results the plugin sent, waiting up to waitMillis. */
    public List<PluginResult> call(String service, String action, String rawArgs, long waitMillis) {
        Callback callback = send(service, action, rawArgs);
        settle(callback, waitMillis);
        return callback.results;
    }

    /** cordova.exec(service, action, args) without waiting: its callback, answered or not yet. */
    public Callback send(String service, String action, String rawArgs) {
        Callback callback = new Callback(service + "." + action);
        calls.add(callback);
        CordovaPlugin plugin = plugin(service);
        // An unknown service gets the status PluginManager sends for it, not an exception.
        if (plugin == null) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return callback;
        }
        try {
            // A plugin returning false means it does not know the action.
            if (!plugin.execute(action, rawArgs, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            // Any other exception becomes an error result; its message may be null.
            callback.error(e.getMessage());
        }
        return callback;
    }

    public List<PluginResult> call(String service, String action, String rawArgs) {
        return call(service, action, rawArgs, 3000);
    }

    /** Hands the running activity a new VIEW intent, as a tapped link would. */
    public void newIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        controller.newIntent(intent);
        // With no callback and no wait, settle runs exactly one turn.
        settle(null, 0);
    }

    /** The user leaves the app for a while (home button) and comes back. */
    public void background(long millis) {
        controller.pause().stop();
        // One second of looper time lets work posted on pause and stop run while the app is away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        try {
            // The real sleep moves wall-clock time, which the looper's clock does not follow.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        controller.restart().resume();
        settle(null, 0);
    }

    /** Runs the main looper and the device until the call is answered or the time is up. */
    public void settle(Callback callback, long waitMillis) {
        // The loop body runs once before the deadline is checked, so a wait of 0 still runs one
        // turn.
        long deadline = System.currentTimeMillis() + waitMillis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            answerScreens();
            answerPermissions();
            // A copy is iterated so that a step may add or remove steps.
            for (Runnable step : new ArrayList<>(device)) {
                step.run();
            }
            // Runs what the answered screens, permissions and device steps posted before the
            // callback is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (callback != null && callback.isFinished()) {
                return;
            }
            try {
                // The real pause gives background threads time to send their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and gives up waiting instead of spinning until the
                // deadline.
                return;
            }
        } while (System.currentTimeMillis() < deadline);
    }

    /** The user answers the permission dialog as {@link #permissions} says. */
    private void answerPermissions() {
        for (Activity starter : new ArrayList<>(starters)) {
            ShadowActivity.PermissionsRequest request = shadowOf(starter).getLastRequestedPermission();
            if (request == null || answeredRequests.contains(request)) {
                continue;
            }
            String[] asked = request.requestedPermissions;
            int[] results = new int[asked.length];
            for (int i = 0; i < asked.length; i++) {
                Boolean grant = permissions.get(asked[i]);
                if (grant == null) {
                    // One unlisted permission leaves the whole request unanswered for now and ends
                    // this turn's answers for every starter. Grants made for earlier names in the
                    // request stay.
                    return;
                }
                if (grant) {
                    // The grant is made app-wide so that later permission checks see it.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[i]);
                }
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            answeredRequests.add(request);
            // as the system's permission screen answers: its result ends the request
            Intent answer = new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
            // This who-tag is the one Activity gives its own permission requests, so the result is
            // routed to onRequestPermissionsResult rather than onActivityResult.
            shadowOf(starter).internalCallDispatchActivityResult("@android:requestPermissions:",
                    request.requestCode, Activity.RESULT_OK, answer);
        }
    }

    /**
     * Notes every activity the app started, opens the stand-in screen registered for it, and hands
     * a screen's result back to its starter when it finishes. Robolectric records the starts for
     * the whole app: the screen on top made them.
     */
    private void answerScreens() {
        // Robolectric records starts app-wide, so all of them are read from the top activity's
        // shadow and credited to it.
        Activity starter = starters.get(starters.size() - 1);
        ShadowActivity shadow = shadowOf(starter);
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        // The for-result starts are drained first so that each plain start below can be matched to
        // its request code.
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            forResult.add(next);
        }
        List<Intent> intents = new ArrayList<>();
        for (Intent next; (next = shadow.getNextStartedActivity()) != null; ) {
            // Starts come back latest first; inserting at the front restores the order the app
            // made them in.
            intents.add(0, next);
        }
        for (Intent intent : intents) {
            started.add(intent);
            // -1 means the start was not for a result: nothing is delivered when the screen
            // finishes.
            int requestCode = -1;
            for (ShadowActivity.IntentForResult candidate : forResult) {
                // filterEquals compares action, data, type, class and categories but not extras.
                if (candidate.intent == intent || candidate.intent.filterEquals(intent)) {
                    requestCode = candidate.requestCode;
                    // Each for-result record pairs with one start only; the loop ends at once
                    // after the removal.
                    forResult.remove(candidate);
                    break;
                }
            }
            Class<? extends Activity> screen = screenFor(starter, intent);
            if (screen != null) {
                Activity other = Robolectric.buildActivity(screen, new Intent(intent)).setup().get();
                onScreen.add(new Screen(starter, requestCode, other));
                // The new screen becomes the top, so starts made from now on are credited to it.
                starters.add(other);
            }
        }
        // A copy is iterated because finished screens are removed inside the loop.
        for (Screen screen : new ArrayList<>(onScreen)) {
            if (screen.activity.isFinishing()) {
                onScreen.remove(screen);
                starters.remove(screen.activity);
                ShadowActivity result = shadowOf(screen.activity);
                if (screen.requestCode >= 0) {
                    shadowOf(screen.starter).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultIntent());
                    for (ResultListener listener : screen.starter == activity ? new ArrayList<>(resultListeners)
                            : new ArrayList<ResultListener>()) {
                        listener.onResult(screen.requestCode, result.getResultCode(), result.getResultIntent());
                    }
                }
            }
        }
    }

    private Class<? extends Activity> screenFor(Activity starter, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = starter.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                // An implicit intent that nothing resolves opens no screen but stays recorded in
                // started.
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            // The same intent object is already in started, so the record there shows the resolved
            // component too.
            intent.setComponent(component);
        }
        return screens.get(component.getClassName());
    }

    /** The activity on top of the screen. */
    public Activity top() {
        return starters.get(starters.size() - 1);
    }

    public interface ResultListener {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    private static final class Screen {
        final Activity starter;
        final int requestCode;
        final Activity activity;

        Screen(Activity starter, int requestCode, Activity activity) {
            this.starter = starter;
            this.requestCode = requestCode;
            this.activity = activity;
        }
    }

    /** A result as the start command prints it: status, then the message. */
    public static String describe(PluginResult result) {
        // The int status is the ordinal of PluginResult.Status.
        String status = PluginResult.Status.values()[result.getStatus()].name();
        String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                ? result.getStrMessage() : result.getMessage();
        // A missing, empty or literal "null" message prints the status alone.
        return message == null || message.isEmpty() || "null".equals(message)
                ? status : status + " " + message;
    }

    /** The JS callback: keeps what the plugin sent instead of queueing it for the web view. */
    public final class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();
        /** Answers sent after the call had finished: Cordova drops them, JS never sees them. */
        public final List<PluginResult> dropped = new ArrayList<>();
        public final String label;

        Callback(String label) {
            // The id is label#n, where n is this call's 1-based place in calls; send adds the
            // callback only after building it.
            super(label + "#" + (calls.size() + 1), appView);
            this.label = label;
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            // finished is CallbackContext's flag; once it is set, later results go to dropped.
            if (finished) {
                dropped.add(pluginResult);
                return;
            }
            // A result with keepCallback leaves the call open for more results.
            finished = !pluginResult.getKeepCallback();
            results.add(pluginResult);
        }
    }
}
