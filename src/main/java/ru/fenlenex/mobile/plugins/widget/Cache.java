/*
 * Keeps the widget's access token, its expiry time, an error message, a block identifier, a card
 * list and two string maps in the "widget_preferences" SharedPreferences file, with a copy of each
 * held in memory. getInstance builds the single instance and then fills every field from storage.
 * Each getter or init method reads storage only while its field is still null (the token also
 * while it is empty), and each setter updates the field and writes through with save. Collections
 * are stored as Gson JSON. save and load keep the last update, block, expiry, error and image keys
 * as plain strings, and every other key, such as the token, cards and widget selections, goes
 * through EncryptionManager.
 */
package ru.fenlenex.mobile.plugins.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Кеш для хранения небольшого числа данных с шифрованием. */
class Cache {
    /**
     * These names are SharedPreferences keys. save and load each check five of them by name to
     * choose plain storage, so a new key is encrypted unless it is added to both branch chains.
     */
    private static String BLOCK_ID_KEY_NAME = "block_id";
    private static String CARDS_KEY_NAME = "cards";
    private static String ERROR_KEY_NAME = "error";
    private static String IMAGES_CACHE_KEY_NAME = "images";
    private static String LAST_UPDATE_KEY_NAME = "last_update_time";
    private static String SELECTED_CARDS_KEY_NAME = "selected_cards";
    private static String TOKEN_EXPIRATION_TIME_KEY_NAME = "token_expiration_time";
    private static String TOKEN_KEY_NAME = "token";

    /** Единственный экземпляр */
    private static Cache instance;

    /** Экземпляр хранилища настроек */
    private SharedPreferences preferences;

    private Gson gson;

    /** Токен доступа */
    private String token;

    /** Ошибка */
    private String error;

    /** Дата в которую истечёт токен */
    private Date tokenExpirationDate;

    /** Mапа ID выбранной карты и ID виджета */
    private ArrayMap<Integer, String> selectedCards;

    /**
     * Map of string keys to string values, stored unencrypted as JSON under the images key.
     */
    private ArrayMap<String, String> images;

    /** Идентификатор блока кабинета */
    private String blockId;

    /** Список карт */
    private ArrayList<CardModel> cards;

    /** Класс для шифрования данных */
    private EncryptionManager encryptionManager;

    /** Получение (синглтон) экземпляра кеша */
    static Cache getInstance(Context context) throws Exception {
        // Only the first call creates the instance. If the constructor throws, instance stays null
        // and the next call tries again.
        if(instance == null)
            instance = new Cache(context);
        // These loads run on every call, but each one returns early once its field is filled.
        // Because getToken runs first, a missing token has already set error to NO_TOKEN in
        // memory, and getError then returns that value without reading storage.
        instance.getToken();
        // The first time the expiry is loaded, it is also written back to storage; see
        // getTokenExpirationTime.
        instance.getTokenExpirationTime();
        instance.initSelectedCards();
        instance.initImages();
        instance.getError();
        instance.initCards();
        return instance;
    }

    /**
     * Exceptions from EncryptionManager.getInstance, such as a keystore failure, propagate to
     * getInstance.
     */
    private Cache(Context context) throws Exception {
        // EncryptionManager opens the same preferences file and keeps its wrapped key there under
        // its own key name.
        preferences = context.getSharedPreferences("widget_preferences", Context.MODE_PRIVATE);

        gson = new GsonBuilder().create();

        token = null;
        error = null;

        encryptionManager = EncryptionManager.getInstance(context);
    }

    /**
     * Leaves an empty map rather than null when nothing is stored or reading fails, so after
     * getInstance, getCardId and setCardId use selectedCards without a null check.
     */
    private void initSelectedCards() {
        if(selectedCards != null)
            return;

        ArrayMap<Integer, String> selectedCardsBuff = null;
        try {
            // Читаем и декодируем сохранённые данные из настроек
            String selectedCardsString = load(SELECTED_CARDS_KEY_NAME);
            Type mapType = new TypeToken<ArrayMap<Integer, String>>(){}.getType();
            // load returns null when the key is absent or decryption fails, and Gson then yields
            // null, which is handled below. Malformed JSON throws and is swallowed by the catch.
            selectedCardsBuff = gson.fromJson(selectedCardsString, mapType);
        } catch (Exception e) {
            // Тихо проглатываем исключение
        }

        if(selectedCardsBuff == null)
            selectedCardsBuff = new ArrayMap<>();

        selectedCards = selectedCardsBuff;
    }

    /**
     * Same pattern as initSelectedCards, but the stored JSON is read as plain text.
     */
    private void initImages() {
        if(images != null) {
            return;
        }

        ArrayMap<String, String> imagesBuff = null;
        try {
            String imagesString = load(IMAGES_CACHE_KEY_NAME);
            Type mapType = new TypeToken<ArrayMap<String, String>>(){}.getType();
            imagesBuff = gson.fromJson(imagesString, mapType);
        } catch (Exception e) {
            // Тихо проглатываем исключение
        }

        if(imagesBuff == null)
            imagesBuff = new ArrayMap<>();

        images = imagesBuff;
    }

    /**
     * Same pattern again. An empty list here is what makes getCardIndex and getCard return null.
     */
    private void initCards() {
        if(cards != null) {
            return;
        }

        ArrayList<CardModel> cardsBuff = null;
        try {
            // Читаем и декодируем сохранённые данные из настроек
            String cardsString = load(CARDS_KEY_NAME);
            Type listType = new TypeToken<ArrayList<CardModel>>(){}.getType();
            cardsBuff = gson.fromJson(cardsString, listType);
        } catch (Exception e) {
            // Тихо проглатываем исключение
        }

        if(cardsBuff == null)
            cardsBuff = new ArrayList<>();

        cards = cardsBuff;
    }
    
    /**
     * Writes go through apply, so they are asynchronous. The instance lock is held only around the
     * encrypted branch.
     */
    private void save(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();

        // The five plain keys are written unchanged. Every other key takes the encrypt branch at
        // the end.
        if(LAST_UPDATE_KEY_NAME.equals(key)) {
            editor.putString(key, value);
            editor.apply();
        } else if(BLOCK_ID_KEY_NAME.equals(key)) {
            editor.putString(key, value);
            editor.apply();
        } else if(TOKEN_EXPIRATION_TIME_KEY_NAME.equals(key)) {
            editor.putString(key, value);
            editor.apply();
        } else if(ERROR_KEY_NAME.equals(key)) {
            editor.putString(key, value);
            editor.apply();
        } else if(IMAGES_CACHE_KEY_NAME.equals(key)) {
            editor.putString(key, value);
            editor.apply();
        } else {
            try {
                // Encryption and the write happen under the instance lock, the same lock load
                // holds while decrypting.
                synchronized(this) {
                    String encrypted = encryptionManager.encrypt(value);
                    editor.putString(key, encrypted);
                    editor.apply();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Чтение данных из кеша с расшифровкой защищённых значений */
    private String load(String key) {
        // Mirrors the branch chain in save: a key must be listed in both for its value to be read
        // back in the form it was written.
        if(LAST_UPDATE_KEY_NAME.equals(key)) {
            return preferences.getString(key, null);
        } else if(BLOCK_ID_KEY_NAME.equals(key)) {
            return preferences.getString(key, null);
        } else if(TOKEN_EXPIRATION_TIME_KEY_NAME.equals(key)) {
            return preferences.getString(key, null);
        } else if(ERROR_KEY_NAME.equals(key)) {
            return preferences.getString(key, null);
        } else if(IMAGES_CACHE_KEY_NAME.equals(key)) {
            return preferences.getString(key, null);
        } else {
            if(encryptionManager == null)
                return null;

            synchronized (this) {
                try {
                    // An absent key gives null without calling decrypt. A value that can no longer
                    // be decrypted, for example after the keys were regenerated, also gives null,
                    // because decrypt returns null.
                    String encrypted = preferences.getString(key, null);
                    if(encrypted != null)
                        return encryptionManager.decrypt(encrypted);
                    else
                        return null;
                } catch(Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
    }

    /** Получение токена доступа */
    String getToken() {
        // An empty token is treated like a missing one, so storage is read again on each call
        // until a non-empty token exists.
        if(token == null || token.equals("")) {
            token = load(TOKEN_KEY_NAME);
            // Records NO_TOKEN as the error; setError skips the write when that message is already
            // held.
            if(token == null || token.equals(""))
                setError(Messages.NO_TOKEN);
        }

        return token;
    }

    /** Получение идентификатора блока кабинета */
    String getBlockId() {
        // A missing stored value is cached as "", so storage is not read again until reloadBlockId
        // clears the field.
        if(blockId != null)
            return blockId;

        // Получение идентификатора блока кабинета из кеша
        blockId = load(BLOCK_ID_KEY_NAME);

        if(blockId == null)
            blockId = "";

        return blockId;
    }

    /**
     * Конвертирование строки времени истечения токена доступа в объект даты
     *
     * @param expirationTimeString Строка со временем истечения токена доступа. Может быть null
     *
     * @return Объект даты со временем истечения токена доступа. Не может быть null
     * */
    private Date convertExpirationTimeToDate(String expirationTimeString) {
        // Null, empty and unparsable input all map to the current moment, which isTokenExpired
        // treats as expired on any later call.
        if(expirationTimeString == null || expirationTimeString.equals(""))
            return new Date();

        try {
            // The pattern has minute precision and uses the default time zone. Seconds are
            // dropped, so a round trip through convertDateToExpirationString truncates the time to
            // the minute.
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            return formatter.parse(expirationTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
            return new Date();
        }
    }

    /**
     * Конвертирование даты истечения токена доступа в строку
     *
     * @param date Объект даты со временем истечения токена доступа. Не может быть null
     *
     * @return Строка со временем истечения токена доступа
     * */
    private String convertDateToExpirationString(Date date) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        return formatter.format(date);
    }

    /**
     * Проверка, истек ли срок действия токена доступа
     *
     * @return true, если сейчас дата больше даты истечения срока действия токена доступа,
     * либо false в противном случае
     * */
    boolean isTokenExpired() {
        Date expirationTime = getTokenExpirationTime();
        Date now = new Date();

        // The token is expired when now is at or after the stored time. If no expiry was ever
        // stored, getTokenExpirationTime set it to the moment of loading, so the token counts as
        // expired from then on.
        return now.after(expirationTime) || now.equals(expirationTime);
    }

    /** Получение времени истечения токена доступа */
    private Date getTokenExpirationTime() {
        if(tokenExpirationDate != null)
            return tokenExpirationDate;

        // Trace for an empty store: load gives null, so the date becomes now.
        // setTokenExpirationTime(Date) then stores that moment as a minute-precision string, and
        // later restarts parse that same past minute.
        tokenExpirationDate = convertExpirationTimeToDate(load(TOKEN_EXPIRATION_TIME_KEY_NAME));
        setTokenExpirationTime(tokenExpirationDate);
        return tokenExpirationDate;
    }

    /** Получение ID выбранной карты для отображения в виджете*/
    String getCardId(int widgetId) {
        // Returns null both when no widgets are mapped and when this widget has no entry.
        if(selectedCards.size() == 0)
            return null;

        if(!selectedCards.containsKey(widgetId))
            return null;

        return selectedCards.get(widgetId);
    }

    /** Получение количество карт */
    Integer getCardsCount() {
        if(cards == null)
            return 0;
        return cards.size();
    }

    /** Получение позиции карты */
    Integer getCardIndex(String cardId) {
        // Returns null only for an empty list. An ID that matches no card falls back to index 0,
        // the first card, and the comparison ignores case.
        if(cards.size() == 0)
            return null;

        try {
            for (int i = 0; i < cards.size(); i++)
                if (cards.get(i).getId().equalsIgnoreCase(cardId))
                    return i;

            return 0;
        } catch (Exception e) {
            // An exception in the loop, such as one from a card whose ID is null, also yields the
            // first card.
            return 0;
        }
    }

    /** Получение карты */
    CardModel getCard(int cardIndex) {
        if(cards.size() == 0)
            return null;

        // Out-of-range indexes are clamped rather than rejected: with 5 cards, 7 becomes 4 and -1
        // becomes 0.
        int lastPosition = cards.size() - 1;
        if(cardIndex < 0)
            cardIndex = 0;
        else if(cardIndex > lastPosition)
            cardIndex = lastPosition;

        return cards.get(cardIndex);
    }

    /** Получение ошибки */
    String getError() {
        // Only a null field triggers a read, so once an error is held in memory, the stored value
        // is not read again.
        if(error == null)
            error = load(ERROR_KEY_NAME);
        return error;
    }

    /** Сохранение ошибки */
    void setError(String error) {
        // Skips the write only when the same non-null message is already held; setting null always
        // writes.
        if(this.error != null && this.error.equals(error))
            return;
        this.error = error;
        save(ERROR_KEY_NAME, error);
    }

    /**
     * A null or unmapped widget ID changes nothing. Otherwise the whole map is saved again after
     * the entry is removed.
     */
    void removeCardId(Integer widgetId) {
        if(widgetId == null)
            return;
        if(selectedCards == null || !selectedCards.containsKey(widgetId))
            return;
        selectedCards.remove(widgetId);
        String selectedCardsString = gson.toJson(selectedCards);
        save(SELECTED_CARDS_KEY_NAME, selectedCardsString);
    }

    /**
     * Empties the previously held list before the reference is replaced, so any other holder of
     * that old list sees it empty. The new list is saved encrypted as JSON.
     */
    void setCards(ArrayList<CardModel> cards) {
        if(this.cards != null)
            this.cards.clear();

        this.cards = cards;
        String encoded = gson.toJson(cards);
        save(CARDS_KEY_NAME, encoded);
    }

    /** Сохранение токена и времени его действия */
    void setToken(String token, String expirationDate) {
        // The token is encrypted on save. The expiry string goes to storage unchanged, and only
        // its parsed date is kept in memory.
        this.token = token;
        save(TOKEN_KEY_NAME, token);
        setTokenExpirationTime(expirationDate);
    }

    /**
     * Only persists the value; the in-memory tokenExpirationDate is left as it is.
     */
    private void setTokenExpirationTime(Date tokenExpirationTime) {
        String tokenExpirationTimeString = convertDateToExpirationString(tokenExpirationTime);
        save(TOKEN_EXPIRATION_TIME_KEY_NAME, tokenExpirationTimeString);
    }

    /** Сохранение времени действия токена */
    private void setTokenExpirationTime(String tokenExpirationTimeString) {
        // An unparsable string is still stored as given, while the in-memory date becomes now, so
        // the token counts as expired.
        tokenExpirationDate = convertExpirationTimeToDate(tokenExpirationTimeString);
        save(TOKEN_EXPIRATION_TIME_KEY_NAME, tokenExpirationTimeString);
    }

    /** Сохранение ID карты для отображения в виджете */
    void setCardId(String cardId, int widgetId) {
        // Replaces any card already chosen for this widget and writes the whole map again.
        selectedCards.put(widgetId, cardId);
        String selectedCardsString = gson.toJson(selectedCards);
        save(SELECTED_CARDS_KEY_NAME, selectedCardsString);
    }

    /** Сброс токена доступа */
    void reloadToken() {
        // Clears only the in-memory copies. The stored values stay, and the next getToken or
        // isTokenExpired reads them again.
        this.token = null;
        this.tokenExpirationDate = null;
    }

    /** Сброс идентификатора блока кабинета */
    void reloadBlockId() {
        // The next getBlockId reads storage again.
        this.blockId = null;
    }
}
