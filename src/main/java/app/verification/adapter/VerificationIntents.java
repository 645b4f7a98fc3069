/*
 * Builds the request Intent for the external verifier app, turns its reply Intent into a
 * VerificationResult, and helps the caller check for the verifier or open its store listing.
 * Requests start from newVerificationIntent, which supplies the action and category.
 * buildRequestIntent then adds build data from BuildConfig and the request fields under the
 * TAG_SYS and TAG_REQUEST key prefixes. Replies are read under the TAG_RESPONSE prefix by
 * parseResult, which uses stateFromCode and toStringArray. isVerifierInstalled resolves the same
 * action that requests use. None of the methods keep any state between calls.
 */
package app.verification.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.obretec.ebs.sdk.adapter.R;
import ru.obretec.ebs.sdk.adapter.VerificationRequest;
import ru.obretec.ebs.sdk.adapter.VerificationResult;
import ru.obretec.ebs.sdk.adapter.VerificationState;

import static ru.obretec.ebs.sdk.adapter.VerificationState.CANCEL;
import static ru.obretec.ebs.sdk.adapter.VerificationState.FAILURE;
import static ru.obretec.ebs.sdk.adapter.VerificationState.REPEAT;
import static ru.obretec.ebs.sdk.adapter.VerificationState.SUCCESS;

/**
 * Методы для работы с Intent и его параметрами.
 */
public final class VerificationIntents {
    public static final String PERMISSION_VERIFICATION = "ru.obretec.mobile.ebs.gosuslugi.permission.VERIFICATION";
    public static final String GOSUSLUGI_PACKAGE = "ru.obretec.mobile.ebs.gosuslugi";

    public static final String TAG_SDK = "ebs.sdk";
    public static final String TAG_SYS = "ebs.sdk.sys";
    public static final String TAG_REQUEST = "ebs.sdk.request";
    public static final String TAG_RESPONSE = "ebs.sdk.response";

    public static final String ERROR_CODE_0000 = "EBS-SDK-0000";
    public static final String ERROR_CODE_0001 = "EBS-SDK-0001";
    public static final String ERROR_CODE_0002 = "EBS-SDK-0002";
    public static final String ERROR_CODE_0003 = "EBS-SDK-0003";
    public static final String ERROR_CODE_0004 = "EBS-SDK-0004";
    public static final String ERROR_CODE_0005 = "EBS-SDK-0005";
    public static final String ERROR_CODE_0006 = "EBS-SDK-0006";
    public static final String ERROR_CODE_0007 = "EBS-SDK-0007";

    /**
     * Used both for sending requests and by isVerifierInstalled, so the activity that is checked
     * for is the one that would receive the request.
     */
    public static Intent newVerificationIntent() {
        Intent verificationIntent = new Intent();

        verificationIntent.setAction("ru.obretec.mobile.ebs.gosuslugi.action.VERIFICATION");
        verificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

        return verificationIntent;
    }

    public static String getAppName(Context context) {
        requireNonNull("context", context);

        return context.getString(R.string.ebs_sdk_adapter__app_name);
    }

    /**
     * vr must be non-null because its getters are called directly. Numbers are sent as decimal
     * strings, so code 7 becomes "7" and VERSION_CODE 10 becomes "10". Each call puts a new random
     * UUID under the ".id" key, so two requests never share an id.
     */
    public static Intent buildRequestIntent(VerificationRequest vr, int code) {
        Intent intent = newVerificationIntent();

        intent.putExtra(TAG_SYS + ".application_id", BuildConfig.APPLICATION_ID);
        intent.putExtra(TAG_SYS + ".version_name", BuildConfig.VERSION_NAME);
        intent.putExtra(TAG_SYS + ".version_code", String.valueOf(BuildConfig.VERSION_CODE));
        intent.putExtra(TAG_SYS + ".flavor", BuildConfig.FLAVOR);
        intent.putExtra(TAG_SYS + ".build_type", BuildConfig.BUILD_TYPE);

        intent.putExtra(TAG_REQUEST + ".mode", "ver.adapter.v1");
        intent.putExtra(TAG_REQUEST + ".id", UUID.randomUUID().toString());
        intent.putExtra(TAG_REQUEST + ".code", String.valueOf(code));

        intent.putExtra(TAG_REQUEST + ".info_system", vr.getInfoSystem());
        intent.putExtra(TAG_REQUEST + ".adapter_uri", vr.getAdapterUri());
        intent.putExtra(TAG_REQUEST + ".sid", vr.getSid());
        intent.putExtra(TAG_REQUEST + ".dbo_ko_uri", vr.getDboKoUri());
        intent.putExtra(TAG_REQUEST + ".dbo_ko_public_uri", vr.getDboKoPublicUri());
        intent.putExtra(TAG_REQUEST + ".title", vr.getTitle());

        return intent;
    }

    /**
     * A null intent gives FAILURE with only ERROR_CODE_0000 and a null secret.
     */
    public static VerificationResult parseResult(Intent intent) {
        VerificationState state = FAILURE;

        List<String> errors = new ArrayList<>();
        String secret = null;

        try {
            if (intent != null) {
                // A missing state extra reads as -1, which stateFromCode treats as unknown: it
                // adds ERROR_CODE_0001 and returns FAILURE.
                int code = intent.getIntExtra(TAG_RESPONSE + ".state", -1);

                state = stateFromCode(code, errors);

                // The reply's error codes are added after any code from stateFromCode. For
                // example, "A;;B" adds "A", "", "B", because split keeps empty middle parts and
                // drops only trailing ones. An empty string adds nothing.
                String codes = intent.getStringExtra(TAG_RESPONSE + ".errors");
                if (codes != null && !codes.isEmpty()) {
                    try {
                        errors.addAll(Arrays.asList(codes.split(";")));
                    } catch (Exception e) {
                        errors.add(ERROR_CODE_0002);
                    }
                }

                secret = intent.getStringExtra(TAG_RESPONSE + ".secret");

                // A SUCCESS reply without a secret is turned into FAILURE with ERROR_CODE_0007, so
                // this method never returns SUCCESS with a null or empty secret.
                if (state == SUCCESS && (secret == null || secret.isEmpty())) {
                    state = FAILURE;
                    errors.add(ERROR_CODE_0007);
                }
            } else {
                errors.add(ERROR_CODE_0000);
            }
        } catch (Exception e) {
            // The collected errors are replaced by the generic code, but secret keeps any value it
            // had before the exception.
            Log.e(TAG_SDK, "Failed get verification result", e);
            // On failure only the generic error code is reported.
            errors.clear();
            errors.add(ERROR_CODE_0000);
            state = FAILURE;
        }

        // toStringArray returns null for an empty list, so a result with no errors holds null
        // rather than an empty array.
        return VerificationResult.builder()
                .state(state)
                .errors(toStringArray(errors))
                .secret(secret)
                .build();
    }

    /**
     * Codes 0 to 3 map directly to a state. Any other code returns FAILURE and also adds
     * ERROR_CODE_0001 to the caller's list, so that list must be non-null and mutable.
     */
    public static VerificationState stateFromCode(int code, List<String> errors) {
        switch (code) {
            case 0:
                return SUCCESS;
            case 1:
                return FAILURE;
            case 2:
                return CANCEL;
            case 3:
                return REPEAT;
            default:
                errors.add(ERROR_CODE_0001);
                return FAILURE;
        }
    }

    public static String getInstallAppText(Context context) {
        requireNonNull("context", context);

        return context.getString(R.string.ebs_sdk_adapter__install_app_text);
    }


    /**
     * The prefix check fails when a different package answers the same action, so that case
     * returns false. The ".android" package opened in the store still passes the check.
     */
    public static boolean isVerifierInstalled(Context context) {
        requireNonNull("context", context);

        final Intent verificationIntent = newVerificationIntent();
        final ComponentName verifier = verificationIntent.resolveActivity(context.getPackageManager());

        return verifier != null && verifier.getPackageName().startsWith(GOSUSLUGI_PACKAGE);
    }

    public static void openGosuslugiInMarket(Context context) {
        requireNonNull("context", context);

        // The store listing uses the package name with ".android" added, which still starts with
        // GOSUSLUGI_PACKAGE.
        final String appPackage = GOSUSLUGI_PACKAGE + ".android";

        openMarket(context, appPackage);
    }

    /**
     * Pins the intent to an installed store app if one is found, and otherwise opens the web
     * listing. Both steps catch every exception, including one from a null context, so the caller
     * gets no signal about whether anything opened.
     */
    public static void openMarket(Context context, String appPackage) {
        // Create the Intent from our Uri.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=" + appPackage));
        // Stays false if the query throws, so a failed lookup also falls back to the web page.
        boolean marketFound = false;

        try {
            // Find all applications able to handle our marketIntent
            final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(marketIntent, 0);

            for (ResolveInfo otherApp : otherApps) {
                // Look for Google Play application
                final String packageName = otherApp.activityInfo.applicationInfo.packageName;
                // The break means the first matching store package in the query order is used.
                if (packageName.equals("com.google.market") || packageName.equals("com.google.vending") || packageName.equals("com.android.vending")) {
                    ActivityInfo otherAppActivity = otherApp.activityInfo;
                    // Build the component name pointing to the Google play application
                    ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName, otherAppActivity.name);
                    // now we can assign to marketIntent the google play component name
                    marketIntent.setComponent(componentName);
                    marketFound = true;
                    break;
                }
            }
        } catch (Exception ex) {
            // Postpone exception handling until we are sure to need the marketIntent, see
            // following `if`.
        }

        try {
            if (marketFound) {
                // NEW_TASK lets startActivity work when the context is not an Activity, which is
                // why the web fallback sets it too.
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                // Market was not found, fall back to the web page.
                marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(marketIntent);
        } catch (Exception ex) {
            // Most probably this device does not have any
            // Google Play and web browser installed.
        }
    }

    /**
     * Throws IllegalArgumentException naming the argument, for example "A non-null context must be
     * provided." for tag "context".
     */
    public static void requireNonNull(String tag, Object v) {
        if (v == null) {
            throw new IllegalArgumentException("A non-null " + tag + " must be provided.");
        }
    }

    /**
     * Behaves the same as the Object overload; Java picks this one for arguments declared as
     * String.
     */
    public static void requireNonNull(String tag, String v) {
        if (v == null) {
            throw new IllegalArgumentException("A non-null " + tag + " must be provided.");
        }
    }


    /**
     * Returns null for a null or empty list, and otherwise a new array in list order, so ["A",
     * "B"] becomes an array of length 2.
     */
    public static String[] toStringArray(List<String> list) {
        if (list == null || list.size() == 0) {
            return null;
        }

        final String[] array = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }

        return array;
    }
}
