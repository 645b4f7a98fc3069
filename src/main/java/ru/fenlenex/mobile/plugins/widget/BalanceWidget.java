/*
 * Draws each placed balance widget from the shared Cache, which holds the access token, the last
 * result message, the card list and each widget's chosen card id. On update with a valid token,
 * the card list is fetched on a single background thread, the result is stored in the cache, and
 * then every widget is drawn. Without a token, or with an expired one, the widgets are drawn at
 * once from the cache. The previous and next buttons send broadcasts that onReceive turns into
 * step, which changes one widget's chosen card and redraws only that widget.
 */
package ru.fenlenex.mobile.plugins.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.apache.cordova.ConfigXmlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;

/**
 * Виджет баланса на домашнем экране: каждый виджет показывает одну карту из списка, который сервер
 * банка отдаёт по токену доступа, и кнопки перехода к предыдущей и следующей карте.
 */
public class BalanceWidget extends AppWidgetProvider {
    /**
     * Custom actions carried by the buttons' pending intents; onReceive handles them itself before
     * passing anything else to AppWidgetProvider.
     */
    static final String ACTION_PREVIOUS = "ru.zaldatia.dbo.widget.PREVIOUS";
    static final String ACTION_NEXT = "ru.zaldatia.dbo.widget.NEXT";

    /** Адрес сервера карт: настройка приложения в config.xml */
    private static final String SERVER_URL_PREFERENCE = "WidgetServerUrl";

    /** Запросы к серверу идут вне главного потока по одному, так что последний сохраняет итог последним */
    private static final Executor FETCHER = Executors.newSingleThreadExecutor();

    /** Адрес сервера карт из настроек приложения (config.xml) */
    public static String serverUrl(Context context) {
        // config.xml is parsed afresh on each call, so each fetch pays for one parse; null is
        // returned when the preference is missing.
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(context);
        return parser.getPreferences().getString(SERVER_URL_PREFERENCE, null);
    }

    /** Обновление всех виджетов на домашнем экране */
    static void refresh(Context context) {
        // Gathers the ids of every placed instance of this provider, so the broadcast reaches
        // onUpdate with all of them.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BalanceWidget.class));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, BalanceWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Cache cache = open(context, manager, ids);
        if (cache == null)
            return;

        String token = cache.getToken();
        // An empty token counts as no token. An expired one stores EXPIRED_TOKEN_ERROR; with no
        // token, whatever message the cache already holds is shown.
        boolean hasToken = token != null && !token.equals("");
        boolean expired = hasToken && cache.isTokenExpired();
        if (expired)
            cache.setError(Messages.EXPIRED_TOKEN_ERROR);
        if (!hasToken || expired) {
            for (int id : ids)
                show(context, manager, cache, id);
            return;
        }

        // The network call runs off the main thread. The single-thread executor runs fetches one
        // after another, so the result stored last is from the latest request.
        FETCHER.execute(() -> {
            // The result is stored before drawing, because show reads the message from the cache,
            // and only SUCCESS_STATE lets a card appear.
            cache.setError(fetch(context, cache, token));
            for (int id : ids)
                show(context, manager, cache, id);
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Next moves one card forward (+1) and previous one back (-1); a missing id extra
            // arrives as INVALID_APPWIDGET_ID.
            step(context, id, ACTION_NEXT.equals(action) ? 1 : -1);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        try {
            // When the cache cannot be opened, the deleted widgets' card ids are left as they are.
            Cache cache = Cache.getInstance(context);
            for (int id : ids)
                cache.removeCardId(id);
        } catch (Exception e) {
            // Нечего забывать, если кеш не читается
        }
    }

    /** Переход к соседней карте; у крайней карты выбор не меняется */
    private static void step(Context context, int id, int by) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Cache cache = open(context, manager, new int[] {id});
        if (cache == null)
            return;

        // Finds the position of this widget's card in the cached list. When none is found (null),
        // the selection is left alone and the widget is just redrawn. Example: index 2 with next
        // stores the id of getCard(3).
        Integer index = cache.getCardIndex(cache.getCardId(id));
        if (index != null)
            cache.setCardId(cache.getCard(index + by).getId(), id);
        show(context, manager, cache, id);
    }

    /** Открытие кеша; при ошибке виджеты показывают её, и возвращается null */
    private static Cache open(Context context, AppWidgetManager manager, int[] ids) {
        try {
            // On failure each widget gets CACHE_READING_ERROR with no card, and callers stop on
            // the null.
            return Cache.getInstance(context);
        } catch (Exception e) {
            for (int id : ids)
                show(context, manager, id, null, Messages.CACHE_READING_ERROR);
            return null;
        }
    }

    /**
     * Запрос списка карт у сервера банка; карты сохраняются в кеше.
     *
     * @return итог запроса: строка из Messages
     */
    private static String fetch(Context context, Cache cache, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(context)).openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            int code = connection.getResponseCode();
            // A 401 gives the same message as the local expiry check; any other status except 200
            // gives INCORRECT_RESPONSE_ERROR.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
                return Messages.EXPIRED_TOKEN_ERROR;
            if (code != HttpURLConnection.HTTP_OK)
                return Messages.INCORRECT_RESPONSE_ERROR;

            NetworkResponse response;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                response = new Gson().fromJson(reader, NetworkResponse.class);
            }
            // Gson answers null for an empty body. Cards are replaced only when the whole answer
            // is valid, so a failed fetch leaves the earlier list in the cache.
            if (response == null || response.status != Status.OK || response.data == null)
                return Messages.INCORRECT_RESPONSE_ERROR;

            cache.setCards(response.data);
            return Messages.SUCCESS_STATE;
        } catch (SSLHandshakeException e) {
            return Messages.UNKNOWN_CERTIFICATE_ERROR;
        } catch (JsonParseException e) {
            return Messages.INCORRECT_RESPONSE_ERROR;
        } catch (IOException e) {
            return Messages.NO_NETWORK;
        }
    }

    /** Показ выбранной карты виджета, либо ошибки, либо сообщения об отсутствии карт */
    private static void show(Context context, AppWidgetManager manager, Cache cache, int id) {
        String error = cache.getError();
        // Any stored message other than SUCCESS_STATE is shown in place of the card.
        if (!Messages.SUCCESS_STATE.equals(error)) {
            show(context, manager, id, null, error);
            return;
        }
        Integer index = cache.getCardIndex(cache.getCardId(id));
        // NO_CARDS_ADDED is passed every time but is visible only when no card is found, since the
        // message view is hidden whenever a card shows.
        show(context, manager, id, index == null ? null : cache.getCard(index), Messages.NO_CARDS_ADDED);
    }

    private static void show(Context context, AppWidgetManager manager, int id, CardModel card, String message) {
        RemoteViews views = new RemoteViews(context.getPackageName(), resource(context, "balance_widget", "layout"));
        // Exactly one of the card block and the message view is visible.
        views.setViewVisibility(resource(context, "widget_card", "id"), card == null ? View.GONE : View.VISIBLE);
        views.setViewVisibility(resource(context, "widget_message", "id"), card == null ? View.VISIBLE : View.GONE);
        views.setTextViewText(resource(context, "widget_message", "id"), message);
        if (card != null) {
            views.setTextViewText(resource(context, "widget_name", "id"), card.getName());
            views.setTextViewText(resource(context, "widget_number", "id"), card.getNumber());
            views.setTextViewText(resource(context, "widget_balance", "id"), card.getBalance());
            views.setTextViewText(resource(context, "widget_date", "id"), card.getLastUpdateDate());
            // The buttons are wired only while a card is shown; a message-only widget gets no step
            // intents.
            views.setOnClickPendingIntent(resource(context, "widget_previous", "id"), stepIntent(context, id, ACTION_PREVIOUS));
            views.setOnClickPendingIntent(resource(context, "widget_next", "id"), stepIntent(context, id, ACTION_NEXT));
        }
        manager.updateAppWidget(id, views);
    }

    private static PendingIntent stepIntent(Context context, int id, String action) {
        Intent intent = new Intent(action, null, context, BalanceWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The widget id travels as an extra, which PendingIntent matching ignores, so the request
        // code keeps each widget and direction apart; otherwise FLAG_UPDATE_CURRENT would
        // overwrite another widget's extra. Example: id 5 gives 10 for previous and 11 for next.
        int requestCode = id * 2 + (ACTION_NEXT.equals(action) ? 1 : 0);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int resource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
