package ru.obretec.ebs.sdk.adapter;

import app.verification.adapter.VerificationIntents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

/**
 * API для взаимодействия с мобильным приложением "Госуслуги. Проверка" для проверки пользователя.<br>
 *
 * Использует вспомогательный класс {@code app.verification.adapter.VerificationIntents}
 * для упрощения работы со {@code Intent}. И класс {@code ru.obretec.ebs.sdk.adapter.VerificationRequest}
 * для упрощения создания Intent из параметров проверки.
 */
public final class EbsApi {
    /**
     * Permission, который попросит система дать приложению для проведения проверки через ЕБС.<br>
     * Можно проверить наличие у приложения явно - через {@code context.checkSelfPermission(PERMISSION)},
     * либо неявно - через {@code startActivityForResult} сделать и проверить {@code resultCode}
     */
    public static final String PERMISSION__VERIFICATION =
            "ru.obretec.mobile.ebs.gosuslugi.permission.VERIFICATION";

    /**
     * Launches the verifier with no install check. Any exception from building or starting the
     * intent is logged and turned into false, so callers never see it. requestCode goes into the
     * intent and is also the code the result comes back under.
     */
    public static boolean startVerification(Activity activity, VerificationRequest request, int requestCode) {
        try {
            activity.startActivityForResult(VerificationIntents.buildRequestIntent(request, requestCode), requestCode);
            return true;
        } catch (Exception exception) {
            Log.e(EbsApi.class.getSimpleName(), "Error request verification", exception);
        }

        return false;
    }

    /**
     * Same as the Activity variant, but the result is delivered to the fragment's
     * onActivityResult.
     */
    public static boolean startVerification(Fragment fragment, VerificationRequest request, int requestCode) {
        try {
            fragment.startActivityForResult(VerificationIntents.buildRequestIntent(request, requestCode), requestCode);
            return true;
        } catch (Exception exception) {
            Log.e(EbsApi.class.getSimpleName(), "Error request verification", exception);
        }

        return false;
    }

    public static String getAppName(Context context) {
        return VerificationIntents.getAppName(context);
    }

    /**
     * This text becomes the body of the install dialog.
     */
    public static String getRequestInstallAppText(Context context) {
        return VerificationIntents.getInstallAppText(context);
    }

    /**
     * The dialog is titled with the verifier's name. Install opens the store listing, while Cancel
     * or back just dismisses it. The context must be able to show a dialog, which is why the
     * Fragment path passes its activity.
     */
    public static void showInstallDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getAppName(context))
                .setMessage(getRequestInstallAppText(context))
                .setPositiveButton(R.string.ebs_sdk_adapter__action__install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestInstallApp(context);
                    }
                })
                .setNegativeButton(R.string.ebs_sdk_adapter__action__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(true);
        builder.create().show();
    }

    /**
     * Проверить, установлено ли мобильное приложение "Госуслуги Проверка" на устройстве пользователя.
     * @param context Текущий контекст приложения
     * @return {@code true}, если мобильное приложение-верификатор установлено. {@code false} иначе
     */
    public static boolean isInstalledApp(Context context) {
        return VerificationIntents.isVerifierInstalled(context);
    }

    /**
     * Попытаться установить мобильное приложение "Госуслуги Проверка" из Play Market на устройстве пользователя.
     * @param context Текущий контекст приложения
     */
    public static void requestInstallApp(Context context) {
        VerificationIntents.openGosuslugiInMarket(context);
    }

    /**
     * Совершить процедуру проверки через мобильное приложение "Госуслуги Проверка"
     * в автоматическом режиме (Если приложение не установлено, то пользователю будет предложено его установить).
     *
     * @param activity Текущая активити
     * @param request Параметры для проверки пользователя
     * @param requestCode {@code Int} Результат проверки будет доставлен через эту {@code Activity.onActivityResult}
     * @return {@code true}, если приложение-верификатор было найдено, переход в него был разрешен системой
     * и процедура проведения проверки удалось вызвать.<br>
     * {@code false} - в любом другом случае.
     * @throws {@code NullPointerException} если {@code activity} или {@code request} {@code null}
     */
    public static boolean requestVerification(Activity activity, VerificationRequest request, int requestCode) {
        return requestVerification(activity, request, requestCode, VerificationRequestMode.AUTOMATIC);
    }

    /**
     * Совершить процедуру проверки через мобильное приложение "Госуслуги Проверка".
     *
     * @param activity Текущая активити
     * @param request Параметры для проверки пользователя
     * @param requestCode {@code Int} Результат проверки будет доставлен через эту {@code Activity.onActivityResult}
     * @param mode {@code VerificationRequestMode} Режим проверки - автоматический или ручной.
     * @return {@code true}, если приложение-верификатор было найдено, переход в него был разрешен системой
     * и процедура проведения проверки удалось вызвать.<br>
     * {@code false} - в любом другом случае.
     * @throws {@code NullPointerException} если {@code activity} или {@code request} или {@code mode} {@code null}
     */
    public static boolean requestVerification(Activity activity, VerificationRequest request,
                                              int requestCode, VerificationRequestMode mode) {
        // These checks run before anything else, so a null argument throws instead of returning
        // false.
        VerificationIntents.requireNonNull("activity", activity);
        VerificationIntents.requireNonNull("request", request);
        VerificationIntents.requireNonNull("mode", mode);
        // Only automatic mode checks installation. In manual mode a missing verifier shows up as
        // startVerification returning false. After the dialog the method returns false, so the
        // caller must start again once the app is installed.
        if (mode == VerificationRequestMode.AUTOMATIC && !isInstalledApp(activity)) {
            showInstallDialog(activity);
            return false;
        }

        return startVerification(activity, request, requestCode);
    }

    /**
     * Совершить процедуру проверки через мобильное приложение "Госуслуги Проверка" в автоматическом режиме
     * (Если приложение-верификатор не установлено, то пользователю будет предложено его установить).
     *
     * @param fragment Текущий фрагмент
     * @param request Параметры для проверки пользователя
     * @param requestCode {@code Int} Результат проверки будет доставлен через этот {@code Fragment.onActivityResult}
     * @return {@code true}, если приложение-верификатор было найдено, переход в него был разрешен системой
     * и процедура проведения проверки удалось вызвать.<br>
     * {@code false} - в любом другом случае.
     * @throws {@code NullPointerException} если {@code fragment} или {@code request} {@code null}
     */
    public static boolean requestVerification(Fragment fragment, VerificationRequest request, int requestCode) {
        return requestVerification(fragment, request, requestCode, VerificationRequestMode.AUTOMATIC);
    }

    /**
     * Совершить процедуру проверки через мобильное приложение "Госуслуги Проверка"
     *
     * @param fragment Текущий фрагмент
     * @param request Параметры для проверки пользователя
     * @param requestCode {@code Int} Результат проверки будет доставлен через этот {@code Fragment.onActivityResult}
     * @param mode {@code VerificationRequestMode} Режим проверки - автоматический или ручной.
     * @return {@code true}, если приложение-верификатор было найдено, переход в него был разрешен системой
     * и процедура проведения проверки удалось вызвать.<br>
     * {@code false} - в любом другом случае.
     * @throws {@code NullPointerException} если {@code fragment} или {@code request} или {@code mode} {@code null}
     */
    public static boolean requestVerification(Fragment fragment, VerificationRequest request,
                                              int requestCode, VerificationRequestMode mode) {
        VerificationIntents.requireNonNull("fragment", fragment);
        VerificationIntents.requireNonNull("request", request);
        VerificationIntents.requireNonNull("mode", mode);
        // The activity is needed only for the install check and the dialog, so a detached fragment
        // is rejected only in automatic mode.
        if (mode == VerificationRequestMode.AUTOMATIC) {
            Activity activity = fragment.getActivity();
            VerificationIntents.requireNonNull("fragment.activity", activity);
            if (!isInstalledApp(activity)) {
                showInstallDialog(activity);
                return false;
            }
        }

        return startVerification(fragment, request, requestCode);
    }

    /**
     * Извлечь из Intent результат проверки.<br>
     *
     * @param intent {@code Intent}
     * @return {@code {@link VerificationResult} } результат проверки
     */
    public static VerificationResult getVerificationResult(Intent intent) {
        return VerificationIntents.parseResult(intent);
    }
}
