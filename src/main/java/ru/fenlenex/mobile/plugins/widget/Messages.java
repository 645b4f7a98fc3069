package ru.fenlenex.mobile.plugins.widget;

/** Сообщения об ошибках */
final class Messages {
    /**
     * These strings are stored through Cache.setError and compared with equals, so changing the
     * text changes what counts as a repeated error.
     */
    static String SUCCESS_STATE = "ok";

    static String INCORRECT_RESPONSE_ERROR = "Ошибка в ответе от сервера";
    static String CACHE_READING_ERROR = "Произошла ошибка чтения данных";
    static String UNKNOWN_CERTIFICATE_ERROR = "Неизвестный SSL-сертификат сервера";
    static String EXPIRED_TOKEN_ERROR = "Требуется произвести вход в мобильное приложение";
    static String BIOMETRIC_NOT_ENROLLED_ERROR = "Требуется настройка блокировки устройства";

    /** Сообщение об отсутствии доступа к сети */
    static String NO_NETWORK = "Нет доступа к сети";

    /** Сообщение об отсутствии токена */
    static String NO_TOKEN = "Для отображения информации о балансе карт, активируйте приложение";

    /** Сообщение об отсутствии выбранных карт */
    static String NO_CARDS_ADDED = "Для отображения информации о балансе карт, добавьте их в настройках приложения";
}
