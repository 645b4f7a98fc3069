/*
 * Turns a text step into a reflective call on the signing SDK. call picks PayControl or the
 * current PCKey, takes the first public method of that name whose parameters fill can supply,
 * invokes it and prints the result. Key, transaction and activity parameters come from state held
 * here, and SDK callback interfaces become printing proxies. A returned PCKey, or a Transaction
 * that a callback hands over, becomes the current one, so steps that need them must come after the
 * step that yields them.
 */
package ru.zaldatia.dbo;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PayControl;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command as a caller of the signing SDK: steps "PayControl.method [json args]" and
 * "PCKey.method [json args]" (on the key the last steps gave) call the SDK's public methods. The
 * JSON arguments fill the String, int and boolean parameters in order; the key, the transaction the
 * last steps gave and the activity fill theirs; a callback prints what it receives. "@keyId" in
 * the arguments stands for the key's id.
 */
final class Sdk {
    final PayControl payControl;
    private final Web web;
    /**
     * Null until a call returns a PCKey, so PCKey steps print "no key yet" until then.
     */
    private PCKey key;
    private Transaction transaction;
    /**
     * Reset before each invoke and set by any callback proxy, so the wait loop sees only this
     * call's answer.
     */
    private boolean answered;

    Sdk(Web web) {
        this.web = web;
        this.payControl = new PayControl(web.activity);
    }

    void call(String type, String action, String rawArgs, long waitMillis) throws JSONException, ReflectiveOperationException {
        Object target = "PCKey".equals(type) ? key : payControl;
        if (target == null) {
            System.out.println("  no key yet");
            return;
        }
        if (key != null) {
            // Only the quoted form is replaced, and by the JSON-quoted key id, so the argument
            // stays a JSON string.
            rawArgs = rawArgs.replace("\"@keyId\"", JSONObject.quote(key.getKeyId()));
        }
        JSONArray args = new JSONArray(rawArgs);
        // The first overload that fill accepts is invoked, in the unspecified order getMethods
        // returns; the others are not tried.
        for (Method method : ("PCKey".equals(type) ? PCKey.class : PayControl.class).getMethods()) {
            Object[] values = method.getName().equals(action) ? fill(method.getParameterTypes(), args) : null;
            if (values == null) {
                continue;
            }
            answered = false;
            Object result = method.invoke(target, values);
            if (result instanceof PCKey) {
                key = (PCKey) result;
                System.out.println("  key of " + key.getUserId());
            } else if (method.getReturnType() != void.class) {
                System.out.println("  " + result);
            }
            // Only calls handed a callback proxy wait, in 50 ms slices, until a callback fires or
            // waitMillis passes; 3000 ms allows 60 slices.
            boolean waits = Arrays.stream(values).anyMatch(v -> v != null && Proxy.isProxyClass(v.getClass()));
            for (long waited = 0; waits && !answered && waited < waitMillis; waited += 50) {
                web.settle(null, 50);
            }
            if (waits && !answered) {
                System.out.println("  (no answer)");
            }
            return;
        }
        System.out.println("  no such call: " + type + "." + action + " with " + args.length() + " arguments");
    }

    /** The method's arguments, or null when the JSON ones don't fit its parameters. */
    private Object[] fill(Class<?>[] types, JSONArray args) throws JSONException {
        Object[] values = new Object[types.length];
        int next = 0;
        // Only String, int and boolean parameters take JSON values, left to right, so ["a",1] fits
        // (PCKey, String, int).
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == PCKey.class) {
                values[i] = key;
            } else if (type == Transaction.class) {
                values[i] = transaction;
            } else if (type == android.app.Activity.class) {
                values[i] = web.activity;
            } else if (type.isInterface() && type.getName().startsWith("com.altatro.paycontrol.sdk.utils.")) {
                // The handler flags answered and prints the method name with its arguments; it
                // returns null for every method.
                values[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, received) -> {
                    answered = true;
                    System.out.println("  " + method.getName() + describe(received));
                    return null;
                });
            } else if (next < args.length() && (type == String.class && args.get(next) instanceof String
                    || type == int.class && args.get(next) instanceof Number
                    || type == boolean.class && args.get(next) instanceof Boolean)) {
                // getInt truncates, so 2.7 passes the Number check and becomes 2.
                values[i] = type == int.class ? args.getInt(next) : args.get(next);
                next++;
            } else {
                return null;
            }
        }
        // JSON values that no parameter took reject the method, so the number of JSON values must
        // match exactly.
        return next == args.length() ? values : null;
    }

    /** A callback's arguments as printed; a transaction or key it hands over becomes the current one. */
    private String describe(Object[] received) {
        List<String> parts = new ArrayList<>();
        // A callback method without parameters gets null here and prints just its name.
        for (Object value : received == null ? new Object[0] : received) {
            if (value instanceof Transaction) {
                transaction = (Transaction) value;
                parts.add(transaction.getTransactionId() + " \"" + transaction.getTransactionText() + "\"");
            } else if (value instanceof PCISError) {
                PCISError error = (PCISError) value;
                // With HTTP code 0 the error message is printed in place of the HTTP payload.
                parts.add(error.getHTTPCode() != 0 ? "HTTP " + error.getHTTPCode() + ": " + error.getHTTPPayload() : error.getMessage());
            } else if (value instanceof PCError) {
                parts.add(((PCError) value).getType() + ": " + ((PCError) value).getMessage());
            } else if (value instanceof KeyInfo[]) {
                for (KeyInfo info : (KeyInfo[]) value) {
                    parts.add(info.getKeyID() + ":" + info.getKeyName());
                }
            } else if (value instanceof Object[]) {
                parts.add(Arrays.toString((Object[]) value));
            } else {
                parts.add(String.valueOf(value));
            }
        }
        return parts.isEmpty() ? "" : " " + String.join(", ", parts);
    }
}
