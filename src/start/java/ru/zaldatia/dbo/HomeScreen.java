package ru.zaldatia.dbo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import ru.fenlenex.mobile.plugins.widget.BalanceWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's home screen as the host of the app's balance widget: places a widget, taps its
 * buttons, removes it, and reads what it shows, waiting each time until the widget is updated.
 */
public final class HomeScreen {
    private final Web web;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's widget manager, which acts as the host that places widgets.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    public HomeScreen(Web web) {
        this.web = web;
    }

    /** Places a widget, as the user does from the launcher's list; answers its id. */
    public int place(long waitMillis) {
        int id = widgets.createWidget(BalanceWidget.class, resource("balance_widget", "layout"));
        // the bare layout shows no text until the provider's first update, which a fetch delays
        waitUntil(() -> !texts(id).isEmpty(), waitMillis);
        return id;
    }

    /** The user taps the widget's button ("previous" or "next") once it shows; then waits for the update. */
    public void tap(int id, String button, long waitMillis) {
        waitUntil(() -> button(view(id), button) != null, waitMillis);
        // Kept to detect the update. The provider builds a new RemoteViews each time, so a changed
        // reference means it updated.
        RemoteViews before = shown(id);
        // Read from the recorded views again; the button may be gone if an update came after the
        // wait.
        View view = button(view(before), button);
        if (view != null) {
            view.performClick();
            // Returns after waitMillis even without an update; the caller checks what is shown.
            waitUntil(() -> shown(id) != before, waitMillis);
        }
    }

    /** The button as the widget shows it; null while it or a view around it is hidden. */
    private View button(View widget, String button) {
        View view = widget.findViewById(resource("widget_" + button, "id"));
        // Walks up to the root. Any hidden ancestor, such as widget_card while no card is shown,
        // hides the button.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return null;
            }
        }
        return view;
    }

    /** The user removes the widget: the system tells its provider, and the host forgets it. */
    public void remove(int id) {
        // Sent only to the provider, as the system does on deletion; onDeleted then drops the
        // widget's card selection.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED, null, context, BalanceWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        web.settle(null, 0);
        infos().remove(id);
    }

    /**
     * What the widget shows: the views the host last recorded for it, applied afresh here on the
     * main thread, as the provider's fetch thread may still be filling the host's live view.
     */
    public View view(int id) {
        return view(shown(id));
    }

    private View view(RemoteViews views) {
        // as the launcher's host view does: a tap sends the pending intent the app set on the view
        return views.apply(context, new FrameLayout(context), (clicked, pendingIntent, response) -> {
            try {
                pendingIntent.send();
                return true;
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent counts as not handled.
                return false;
            }
        });
    }

    /** The texts the widget shows, top to bottom; a button's in brackets. */
    public List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        collect(view(id), texts);
        return texts;
    }

    private void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, as on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(view instanceof Button ? "[" + text + "]" : text);
        }
    }

    /** The views the host last recorded for the widget. */
    private RemoteViews shown(int id) {
        return ReflectionHelpers.getField(infos().get(id), "lastRemoteViews");
    }

    /** The host's widgets by id (Robolectric keeps them private and offers no removal). */
    private Map<Integer, ?> infos() {
        return ReflectionHelpers.getField(widgets, "widgetInfos");
    }

    private void waitUntil(BooleanSupplier updated, long waitMillis) {
        // Settles at least once even when waitMillis is 0, then polls until updated or past the
        // deadline. It never fails on timeout.
        long deadline = System.currentTimeMillis() + waitMillis;
        do {
            web.settle(null, 0);
        } while (!updated.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    private int resource(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
