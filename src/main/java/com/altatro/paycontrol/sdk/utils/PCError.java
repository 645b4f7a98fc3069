package com.altatro.paycontrol.sdk.utils;

import java.io.Serializable;
import java.util.Locale;

/**
 * Class for storing SDK error information.
 * PC_ERROR_OK = 0 - no errors;
 * PC_ERROR_QR_INCORRECT = 1 - cannot properly parse QR code;
 * PC_ERROR_DB_NOT_INITIALIZED = 2 - SDK is not initialized;
 * PC_ERROR_KEY_DATE_EXPIRED = 3 - current data not in key data range;
 * PC_ERROR_KEY_NOT_INITIALIZED = 4 - key is empty;
 * PC_ERROR_KEY_SECOND_PART_EMPTY = 5 - second part of key is empty;
 * PC_ERROR_KEY_NAME_EMPTY = 6 - empty key name;
 * PC_ERROR_KEY_PASS_EMPTY = 7 - empty password;
 * PC_ERROR_KEY_PASS_INCORRECT = 8 - incorrect password;
 * PC_ERROR_KEY_SAVE_FAILED = 9 - error on saving key information;
 * PC_ERROR_GENERAL = 10 - some other error;
 * PC_ERROR_KEY_NAME_EXISTS = 11 - key with such name already exists;
 * PC_ERROR_KEY_PASS_LENGTH_INVALID = 12 - password is too short;
 * PC_ERROR_MAX_KEYS_COUNT_EXCEEDED = 13 - maximum number of keys (64) is reached;
 * PC_ERROR_KEY_NOT_FOUND = 14 - specified key is not found;
 * PC_ERROR_XML_PARSE_FAILED = 15 - cannot properly read XML data;
 * PC_ERROR_KEY_SECOND_PART_INCORRECT = 16 - part of key information is wrong;
 * PC_ERROR_KEY_ENTIRE_NOT_VALID = 17 - there is an error in key data;
 * PC_ERROR_QR_SCAN_CANCELED = 18 - QR scan cancelled;
 * PC_ERROR_OTHER_REQUESTCODE = 19 - incorrect request code;
 * PC_ERROR_KEY_NOT_COMPLETED = 20 - only first key part is entered;
 * PC_ERROR_PDF_VIEW = 21 - error on reading PDF;
 * PC_ERROR_KEY_HANDLE_INVALID = 22 - Not valid handle value;
 * PC_ERROR_KEY_HANDLE_VALID = 23 - key has a valid handle on attempt of saving key information;
 * PC_ERROR_KEYPAIR_EXISTS = 24 - keypair already exists;
 * PC_ERROR_OPERATION_NOT_SUPPORTED = 25 - operation is not supported;
 * PC_ERROR_HARDWARE_DECRYPTION = 26 - error on reading key from hardware storage;
 * PC_ERROR_KEY_PASS_POLICY_MISSMATCH = 27 - Password does not meet Passwords Policy;
 */

public class PCError implements Serializable {

    /**
     * Fixed so serialized PCError instances stay readable across builds; change it only if the
     * stored fields change incompatibly.
     */
    private static final long serialVersionUID = 7856498344979011L;
    /**
     * Each code doubles as an index into the arrays from getErrors(), so codes must stay
     * contiguous from 0 and match array order.
     */
    public static final int PC_ERROR_OK = 0;
    public static final int PC_ERROR_QR_INCORRECT = 1;
    public static final int PC_ERROR_DB_NOT_INITIALIZED = 2;
    public static final int PC_ERROR_KEY_DATE_EXPIRED = 3;
    public static final int PC_ERROR_KEY_NOT_INITIALIZED = 4;
    public static final int PC_ERROR_KEY_SECOND_PART_EMPTY = 5;
    public static final int PC_ERROR_KEY_NAME_EMPTY = 6;
    public static final int PC_ERROR_KEY_PASS_EMPTY = 7;
    public static final int PC_ERROR_KEY_PASS_INCORRECT = 8;
    public static final int PC_ERROR_KEY_SAVE_FAILED = 9;
    public static final int PC_ERROR_GENERAL = 10;
    public static final int PC_ERROR_KEY_NAME_EXISTS = 11;

    /**
     * Still kept because removing it would shift nothing but would leave index 12 without a named
     * constant, while both message arrays keep an entry there.
     */
    @Deprecated
    public static final int PC_ERROR_KEY_PASS_LENGTH_INVALID = 12;
    public static final int PC_ERROR_MAX_KEYS_COUNT_EXCEEDED = 13;
    public static final int PC_ERROR_KEY_NOT_FOUND = 14;
    public static final int PC_ERROR_XML_PARSE_FAILED = 15;
    public static final int PC_ERROR_KEY_SECOND_PART_INCORRECT = 16;
    public static final int PC_ERROR_KEY_ENTIRE_NOT_VALID = 17;
    public static final int PC_ERROR_QR_SCAN_CANCELED = 18;
    public static final int PC_ERROR_OTHER_REQUESTCODE = 19;
    public static final int PC_ERROR_KEY_NOT_COMPLETED = 20;
    public static final int PC_ERROR_PDF_VIEW = 21;
    public static final int PC_ERROR_KEY_HANDLE_INVALID = 22;
    public static final int PC_ERROR_KEY_HANDLE_VALID = 23;
    public static final int PC_ERROR_KEYPAIR_EXISTS = 24;
    public static final int PC_ERROR_OPERATION_NOT_SUPPORTED = 25;
    public static final int PC_ERROR_HARDWARE_DECRYPTION = 26;
    public static final int PC_ERROR_KEY_PASS_POLICY_MISSMATCH = 27;

    /**
     * Set only through setMessage(); getMessage() ignores it and builds text from type.
     */
    private String message;
    private int type;

    /**
     * Any int is accepted; a code outside the message arrays yields an empty message rather than
     * an exception.
     */
    public PCError(int type) {
        super();
        setType(type);
    }

    /**
     * Chooses message language from the default JVM locale at each call, so a locale change
     * affects existing errors too.
     */
    protected static boolean isRussia() {
        String currentDBLanguage = Locale.getDefault().getLanguage();
        // Language codes compared here: "ru", "be" and "uk"; any other language falls back to
        // English.
        if (currentDBLanguage.equalsIgnoreCase("ru") || currentDBLanguage.equalsIgnoreCase("be")
                || currentDBLanguage.equalsIgnoreCase("uk")) {
            return true;
        }
        return false;

    }

    /**
     * Both arrays hold one entry per code 0 to 27 in the same order; adding a code means appending
     * to both, or messages shift.
     */
    protected String[] getErrors() {
        String[] rus = { "Нет ошибки", "Считанный QR код не может быть обработан",
                "База данных не инициализирована. Необходимо выполнить метод payControl.init()",
                "Срок действия ключевой информации истек. Ее использование невозможно",
                "Ключевая информация не инициализирована. Необходимо выполнить метод payControl.createKeyStructure()",
                "Вторая часть ключа пустая", "Название ключа пустое", "Пароль пустой", "Введенный пароль неверный",
                "К сожалению, ключевая информация не сохранилась, попробуйте еще раз", "Произошла неизвестная ошибка",
                "Такое имя ключа уже существует", "Минимальная длина пароля - 6 символов",
                "Максимальное количество ключей - 64", "Ключ не найден", "XML не может быть прочитан",
                "Часть ключевой информации неверна", "Ключевая информация неверная", "QR-сканер был закрыт",
                "RequestCode не соответствует", "Необходимо объединение со второй частью ключа", "Ошибка при чтении PDF",
                "Требуется ввод пароля", "Ключ имеет валидный handle и не может быть сохранен таким образом",
                "Ключевая пара уже существует",
                "Операция не поддерживается",
                "Ошибка извлечения ключа из аппаратного хранилища, ключ больше недоступен. Необходимо удалить ключ и внести его заново. Если ошибка будет повторяться, свяжитесь с поставщиком приложения",
                "Пароль не соответствует требованиям к сложности паролей" };
        String[] other = { "No error", "Scanned QR code cannot be processed",
                "Data-base is not initialized. Apply the method of payControl.init()",
                "The validity period of key information has expired. It cannot be used any longer",
                "Key information is not initialized. Apply the method of payControl.createKeyStructure()",
                "The second part of the key is empty", "The name of the key is empty", "The password is empty",
                "Wrong password", "The key information was not saved, please try again", "Unknown error detected",
                "Such key name already exists", "Minimum password length is 6 symbols", "Maximum number of keys is 64",
                "No key found", "XML cannot be read", "Part of the key information is wrong", "Key information is wrong",
                "QR scanner was covered", "RequestCode is not appropriate",
                "Merger with the second part of the key is required", "Error in reading PDF",
                "Password entering is required",
                "The key has a valid handle and cannot be saved accordingly",
                "The key pair already exists",
                "Transaction is not supported",
                "Error in key extraction from the hardware storage, the key is not available anymore. Remove the key and insert it again. If the error repeats, contact the application provider",
                "Password does not meet passwords policy" };

        if (isRussia()) {
            return rus;
        }
        return other;
    }

    /**
     * Out-of-range types, including negatives, return "" instead of throwing; the arrays are
     * rebuilt on each getErrors() call.
     */
    public String getMessage() {
        return (type >= 0 && type < getErrors().length) ? getErrors()[type] : "";
    }

    public int getType() {
        return type;
    }

    protected void setMessage(String errorInfo) {
        this.message = errorInfo;
    }

    /**
     * No range check; an invalid type only shows up later as an empty message.
     */
    protected void setType(int pcErrorType) {
        this.type = pcErrorType;
    }
}
