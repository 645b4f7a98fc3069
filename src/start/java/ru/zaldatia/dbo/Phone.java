package ru.zaldatia.dbo;

import android.content.ComponentName;
import android.content.IntentFilter;

import java.util.Arrays;

import ru.obretec.mobile.ebs.gosuslugi.VerificationActivity;

/**
 * The phone around the app, for the start command and the tests: puts the other apps from stubs/
 * in place and plays their screens.
 */
public final class Phone {
    private Phone() {
    }

    /** Installs the verification app; the user answers its coming runs as given. */
    public static void installVerifier(Web web, VerificationActivity.Answer... answers) {
        Web.installActivity(new ComponentName("ru.obretec.mobile.ebs.gosuslugi", VerificationActivity.class.getName()),
                new IntentFilter("ru.obretec.mobile.ebs.gosuslugi.action.VERIFICATION"));
        web.screens.put(VerificationActivity.class.getName(), VerificationActivity.class);
        VerificationActivity.answers.clear();
        VerificationActivity.answers.addAll(Arrays.asList(answers));
    }
}
