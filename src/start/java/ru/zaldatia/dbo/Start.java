package ru.zaldatia.dbo;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): runs the app under Robolectric as a phone would and plays its web
 * side. Robolectric runs only inside its own runner, so the arguments travel to {@link Session} in a
 * system property.
 */
public final class Start {
    static final String ARGS = "start.args";
    static final String SEPARATOR = "\u0001";

    private Start() {
    }

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join(SEPARATOR, args));
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
