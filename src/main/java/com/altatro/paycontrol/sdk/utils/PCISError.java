/*
 * Builds a serializable error object that holds an HTTP status, a display payload and a local
 * error type, with user-facing text in Russian or English chosen by PCError.isRussia() at each
 * call. The three-argument constructor turns a numeric service error from a response into a
 * localized "Error: N" message. It does this through the ServiceError enum and a per-language
 * table, and falls back to a fixed text for HTML bodies or to the raw response when nothing
 * matches. The one-argument constructor records only a local type, whose text getMessage() reads
 * from an array indexed by the PCIS_ERROR_* constants. Setters are protected, so values are set in
 * constructors, subclasses or same-package code.
 */
package com.altatro.paycontrol.sdk.utils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Implements Serializable, so every field must stay serializable; all of them are primitives or
 * String.
 */
public class PCISError implements Serializable
{
    /**
     * The PCIS_ERROR_* and PC_ERROR_* values 0 to 9 double as indexes into the array from
     * getErrors(), so the order of those strings must follow these numbers.
     */
    public final static int PCIS_ERROR_OK = 0;

    public final static int PCIS_ERROR_NO_CONNECTION = 1;

    public final static int PCIS_ERROR_SERVER_NOT_AVAILABLE = 2;

    public final static int PCIS_ERROR_GENERAL = 3;

    public final static int PCIS_ERROR_PUSH_TOKEN_ALREADY_REGISTERED = 4;

    public final static int PCIS_ERROR_PUSH_TOKEN_NOT_VALID = 5;

    public final static int PCIS_ERROR_URL_NOT_FOUND = 6;

    public final static int PCIS_ERROR_KEY_HANDLE_INVALID =  7;

    public final static int PCIS_ERROR_FINGERPRINT_ALREADY_SET = 8;

    /**
     * The last index, 9, matches the tenth and last entry of both arrays in getErrors(); a new
     * constant needs a string appended in both languages, or getMessage() returns "" for it.
     */
    public final static int PC_ERROR_OPERATION_NOT_SUPPORTED = 9;

    /**
     * Changing this number makes instances serialized under the old value fail to deserialize with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = 987654344979011L;    

    /**
     * HTTP status of the failed call, set only by the three-argument constructor; it stays 0 when
     * an object is built with PCISError(int).
     */
    private int code;
	/**
	 * Text shown for the failure; it stays null after PCISError(int) and may also be null when the
	 * three-argument constructor falls back to a null response.
	 */
	private String HTTPPayload;
    /**
     * Local error kind, one of the PCIS_ERROR_* constants. The three-argument constructor always
     * sets it to PCIS_ERROR_GENERAL.
     */
    private int type;
	
    public int getHTTPCode()
    {
    	return code;
    }
    public String getHTTPPayload()
    {
    	return HTTPPayload;
    }
    /**
     * Builds a new array on each call, so the language follows the current PCError.isRussia()
     * result rather than the one at construction time. Both arrays have ten entries in the same
     * order as the constants 0 to 9.
     */
    protected String[] getErrors()
    {
        if ( PCError.isRussia() )
        {
            return new String[]
                    {
                    "Нет ошибки",
                    "Проверьте подключение к сети",
                    "Сервер временно не доступен",
                    "Неизвестная ошибка",
                    "Такой токен уже зарегистрирован",
                    "Токен не может быть пустым",
                    "URL не найден",
                    "Требуется ввод пароля",
                    "Отпечаток уже установлен",
                    "Операция не поддерживается"
                    };
        }
        else
        {
            return new String[]
                    {
                    "No error",
                    "Check network connection",
                    "Service temporarily unavailable",
                    "Unknown error",
                    "This token already registered",
                    "Token value can not be empty",
                    "URL not found",
                    "Password required",
                    "Device fingerprint already set",
                    "Function not supported"
                    };
        }
    	
    }
    
    /**
     * Returns the local text for the stored type, for example type 3 gives "Unknown error" in
     * English. A type outside 0 to 9, such as -1 or 10, gives an empty string instead of throwing
     * ArrayIndexOutOfBoundsException.
     */
    public String getMessage()
    {
    	// getErrors() is called twice here, and each call allocates a fresh array; the bounds
    	// check uses the first and the lookup the second, which always have the same length.
    	if (type >= 0 && type < getErrors().length)
			return getErrors()[type];
    	else
    		return "";
        		
    }
	public int getType()
    {
    	return type;
    }
    /**
     * Stores the HTTP status; being protected, only subclasses and same-package code can change it
     * after construction.
     */
    protected void setHTTPCode(int code)
	{
		this.code=code;		
	}
	protected void setHTTPPayload(String payload)
	{
		this.HTTPPayload=payload;		
	}
	protected void setType(int type)
	{
		this.type=type;		
	}
	/**
	 * Builds an error from a failed HTTP call: code is the HTTP status, paymentDeclinedRespDetails
	 * is a numeric ServiceError value or -1 when there is none, and decodedResponse is the
	 * response body. The type is always set to PCIS_ERROR_GENERAL, so getMessage() gives the
	 * generic text while getHTTPPayload() carries the detailed one.
	 */
	public PCISError(int code, int paymentDeclinedRespDetails, String decodedResponse)
    {
        // An HTML body, detected by a plain case-sensitive search for "<html", is replaced by a
        // fixed localized text instead of being shown; "<HTML" in upper case does not match and
        // falls to the other branch.
        if (decodedResponse != null && decodedResponse.contains("<html") )
        {
            if ( PCError.isRussia() )
            {
                setHTTPPayload("Неизвестная ошибка");
            }
            else
            {
                setHTTPPayload("Unknown Error");
            }
        }
        else
        {
            // Tries the service error table first, for example 244 becomes "Error: 244\nHMAC is
            // not valid" in English.
            setHTTPPayload(getMessage(paymentDeclinedRespDetails));
            // getMessage(int) returns "" rather than null when the code is -1, unknown or missing
            // from the table, so isEmpty() is safe here. In that case the raw response body is
            // shown, which may itself be null.
            if ( getHTTPPayload().isEmpty())
                setHTTPPayload(decodedResponse);
        }
        // These two run after the payload branches in every path, so status and type are set no
        // matter which payload was chosen.
        setHTTPCode(code);
        setType(PCIS_ERROR_GENERAL);
    }

    /**
     * Maps a numeric service error to localized text in three steps: find the ServiceError
     * constant with that value, look up its name in a per-language table, then format it with the
     * decimal code. The table is rebuilt on every call, so the language follows PCError.isRussia()
     * each time.
     */
    private String getMessage(int errCode){
        // Keys are ServiceError constant names and must match e.name() exactly, including case; a
        // misspelled key, or a constant with no key, makes that code produce an empty string.
        HashMap<String, String> arrErrCodes = new HashMap<>();
        String msgTemplate;

        // The English and Russian branches fill the same set of keys; a key added to one branch
        // only gives an empty message for that code in the other language.
        if (!PCError.isRussia()) {
            arrErrCodes.put("NORMAL", "Success");
            arrErrCodes.put("CONFIRM_CODE_IS_NULL", "Confirmation code is null");
            arrErrCodes.put("TRANSACTION_ID_IS_NULL", "Transaction ID is null");
            arrErrCodes.put("USER_ID_IS_NULL", "User ID is null");
            arrErrCodes.put("STATUS_LIST_IS_EMPTY", "Transaction status list is empty");
            arrErrCodes.put("SYSTEM_ID_IS_NULL", "System ID is null");
            arrErrCodes.put("DEVICE_ID_IS_NULL", "Device ID is null");
            arrErrCodes.put("DEVICE_TYPE_IS_NULL", "Device type is null");
            arrErrCodes.put("FPRINT_IS_EMPTY", "Fingerprint is empty");
            arrErrCodes.put("JAVA_INTERNAL_ERROR", "Internal Error");
            arrErrCodes.put("SYSTEM_PROPERTY_ERROR", "System property error");
            arrErrCodes.put("SYSTEM_ID_IS_WRONG", "System ID is wrong");
            arrErrCodes.put("SYSTEM_NOT_FOUND", "System not found");
            arrErrCodes.put("SYSTEM_IS_DELETED", "System has been deleted");
            arrErrCodes.put("SYSTEM_NAME_IS_NULL", "System name is null");
            arrErrCodes.put("USER_ID_PREF_IS_NULL", "User ID prefix is null");
            arrErrCodes.put("USER_NOT_FOUND", "User not found");
            arrErrCodes.put("USER_IS_DELETED", "User has been deleted");
            arrErrCodes.put("DS_VERIFY_ERROR", "Digital signature is not valid");
            arrErrCodes.put("DS_STRUCT_ERROR", "Digital signature is corrupted");
            arrErrCodes.put("STORE_TYPE_IS_WRONG", "Key storage type is unsupported");
            arrErrCodes.put("KEY_CONTAINER_ALIAS_IS_NULL", "Key alias is null");
            arrErrCodes.put("KEY_CONTAINER_NOT_EXISTS", "Key container does not exist");
            arrErrCodes.put("TRANSACTION_DATA_UID_ERROR", "Transaction data is corrupted (User ID does not match)");
            arrErrCodes.put("TRANSACTION_DATA_ERROR", "Transaction data error");
            arrErrCodes.put("TRANSACTION_DATA_IS_NULL", "Transaction data is null");
            arrErrCodes.put("REPORT_TPL_IS_NULL", "Report template is null");
            arrErrCodes.put("REQUEST_ERROR", "Request error");
            arrErrCodes.put("SYSTEM_ID_NOT_UNIQUE", "System ID is not unique");
            arrErrCodes.put("REQUEST_SIGNATURE_NOT_VALID", "Requset digital signature invalid");
            arrErrCodes.put("SYSTEM_NOT_VALID", "System is not valid");
            arrErrCodes.put("TRANSACTION_IS_NULL", "Transaction is NULL");
            arrErrCodes.put("TRANSACTION_CHECKED", "Transaction is confirmed");
            arrErrCodes.put("ERROR_PARSE_REGISTER_SYSTEM_INFO", "Request is corrupted");
            arrErrCodes.put("INCORRECT_USER_TYPE", "User type is incorrect");
            arrErrCodes.put("COLLECTION_IS_EMPTY", "Collection is empty");
            arrErrCodes.put("NO_RESULT", "Empty result");
            arrErrCodes.put("PIN_IS_EMPTY", "PIN is empty");
            arrErrCodes.put("OTP_IS_NOT_VALID", "OTP is not valid");
            arrErrCodes.put("VALID_DATE_EXPIRED", "Key has expired");
            arrErrCodes.put("SYSTEM_TYPE_IS_WRONG", "System type is not valid");
            arrErrCodes.put("SPART_LENGTH_IS_WRONG", "Second key part length is not valid");
            arrErrCodes.put("DATA_TYPE_IS_WRONG", "Data type is wrong");
            arrErrCodes.put("INVALID_HMAC", "HMAC is not valid");
            arrErrCodes.put("INVALID_OTP", "OTP is not valid");
            arrErrCodes.put("KEY_INFO_NOT_FOUND", "User key not found");
            arrErrCodes.put("WRONG_SYSTEM_TYPE", "System type is not valid");
            arrErrCodes.put("FPRINT_IS_NOT_EMPTY", "Fingerprint has not been set");
            arrErrCodes.put("WRONG_AUTH_CODE", "Authentication code is invalid");
            arrErrCodes.put("CONFIRM_TYPE_IS_NULL", "Confirm type is null");
            arrErrCodes.put("STORE_TYPE_IS_NULL", "Key store type is null");
            arrErrCodes.put("TRANSACTION_DATA_TYPE_IS_NULL", "Transaction data type is null");
            arrErrCodes.put("USER_ID_PREF_TOO_LONG", "User ID Prefix is too long");
            arrErrCodes.put("CONFIRM_CODE_LENGTH_IS_WRONG", "Confirmation code length is not valid");
            arrErrCodes.put("DEVICE_TYPE_IS_INCORRECT", "Device type is incorrect");
            arrErrCodes.put("CALLBACK_URL_IS_NULL", "Callback url is NULL");
            arrErrCodes.put("INVALID_KDF", "Export param format is not valid");
            arrErrCodes.put("PIN_LENGTH_IS_WRONG", "PIN length is invalid");
            arrErrCodes.put("PUSH_ID_IS_NULL", "PUSH ID is null");
            arrErrCodes.put("PUSH_NOT_FOUND", "Device ID not found");
            arrErrCodes.put("TRANSACTION_STATUS_INVALID", "Invalid transaction status");
            arrErrCodes.put("AUTH_CODE_IS_NULL", "Authentication code is null");
            arrErrCodes.put("STATUS_LIST_IS_INCORRECT", "Status list is incorrect");
            arrErrCodes.put("DECLINE_REASON_IS_NULL", "Decline reason is null");
            arrErrCodes.put("TRANSACTION_IS_NOT_UNIQUE", "Transaction is not unique");
            arrErrCodes.put("BILL_DATE_CORRUPTED", "Billing date is corrupted");
            arrErrCodes.put("USER_BILL_DATE_CORRUPTED", "User billing date is corrupted");
            arrErrCodes.put("TRANSACTION_IS_DELETED", "Transaction is marked as deleted");
            arrErrCodes.put("BILL_REQUEST_ALREADY_PROCESSED", "Billing for this date is already closed");
            arrErrCodes.put("PUBKEY_IS_EMPTY", "Public key is empty");
            arrErrCodes.put("PUBKEY_IS_NOT_EMPTY", "Public key was already set");
            arrErrCodes.put("SIGNATURE_IS_INVALID", "Signature is invalid");
            arrErrCodes.put("SIGNATURE_IS_NULL", "Signature is null");
            arrErrCodes.put("SIGNATURE_AND_CONFIRM_CODE_ARE_NULL", "Signature or confirm code must be specified");
            arrErrCodes.put("TRANSACTION_EXPIRED", "Transaction expired");
            arrErrCodes.put("JSON_REQUEST_INCORRECT", "JSON request is incorrect");
            arrErrCodes.put("JSON_SCHEME_NOT_SUPPORTED", "JSON scheme not supported");
            arrErrCodes.put("LICENSE_UPDATE_ERROR", "License update error");
            arrErrCodes.put("LICENSE_NOT_FOUND", "License not found");
            arrErrCodes.put("LICENSE_EXPIRED", "License expired");
            arrErrCodes.put("LICENSE_USER_COUNT_EXCEEDED", "Licensed users count exceeded");
            arrErrCodes.put("BILLING_TYPE_CORRUPTED", "Billing type corrupted in database");
            arrErrCodes.put("ERROR", "Error");
            // %1$d prints the code in decimal, not in the hexadecimal form used in the enum, so
            // INVALID_HMAC (0x000F4) appears as "Error: 244".
            msgTemplate = "Error: %1$d\n%2$s";
        } else {
            arrErrCodes.put("NORMAL", "Успешно");
            arrErrCodes.put("CONFIRM_CODE_IS_NULL", "Код подтверждения не задан");
            arrErrCodes.put("TRANSACTION_ID_IS_NULL", "Идентификатор транзакции не задан");
            arrErrCodes.put("USER_ID_IS_NULL", "Идентификатор пользователя не задан");
            arrErrCodes.put("STATUS_LIST_IS_EMPTY", "Статусы транзакции не заданы");
            arrErrCodes.put("SYSTEM_ID_IS_NULL", "Идентификатор системы не задан");
            arrErrCodes.put("DEVICE_ID_IS_NULL", "Идентификатор устройства не задан");
            arrErrCodes.put("DEVICE_TYPE_IS_NULL", "Тип устройства не задан");
            arrErrCodes.put("FPRINT_IS_EMPTY", "Отпечаток устройства не задан");
            arrErrCodes.put("JAVA_INTERNAL_ERROR", "Внутренняя ошибка");
            arrErrCodes.put("SYSTEM_PROPERTY_ERROR", "Ошибка в настройках ИС");
            arrErrCodes.put("SYSTEM_ID_IS_WRONG", "ID системы неверен");
            arrErrCodes.put("SYSTEM_NOT_FOUND", "Система не найдена");
            arrErrCodes.put("SYSTEM_IS_DELETED", "Система удалена");
            arrErrCodes.put("SYSTEM_NAME_IS_NULL", "Имя системы не задано");
            arrErrCodes.put("USER_ID_PREF_IS_NULL", "Префикс ID пользователя не задан");
            arrErrCodes.put("USER_NOT_FOUND", "Пользователь не найден");
            arrErrCodes.put("USER_IS_DELETED", "Пользователь удален");
            arrErrCodes.put("DS_VERIFY_ERROR", "ЭП не верна");
            arrErrCodes.put("DS_STRUCT_ERROR", "Структура ЭП не верна");
            arrErrCodes.put("STORE_TYPE_IS_WRONG", "Тип хранилища неверен");
            arrErrCodes.put("KEY_CONTAINER_ALIAS_IS_NULL", "Alias ключевого контейнера не задан");
            arrErrCodes.put("KEY_CONTAINER_NOT_EXISTS", "Ключевой контейнер не существует");
            arrErrCodes.put("TRANSACTION_DATA_UID_ERROR", "Неверные данные транзакции (User ID не совпадает)");
            arrErrCodes.put("TRANSACTION_DATA_ERROR", "Неверные данные транзакции");
            arrErrCodes.put("TRANSACTION_DATA_IS_NULL", "Данные транзакции не заданы");
            arrErrCodes.put("REPORT_TPL_IS_NULL", "Неверный шаблон отчета");
            arrErrCodes.put("REQUEST_ERROR", "Ошибка в запросе");
            arrErrCodes.put("SYSTEM_ID_NOT_UNIQUE", "ID системы не уникален");
            arrErrCodes.put("REQUEST_SIGNATURE_NOT_VALID", "Подпись запроса невалидна");
            arrErrCodes.put("SYSTEM_NOT_VALID", "Система не является доверенной");
            arrErrCodes.put("TRANSACTION_IS_NULL", "Транзакция не найдена");
            arrErrCodes.put("TRANSACTION_CHECKED", "Данные транзакции уже проверены");
            arrErrCodes.put("ERROR_PARSE_REGISTER_SYSTEM_INFO", "Невозможно распознать запрос на регистрацию системы");
            arrErrCodes.put("INCORRECT_USER_TYPE", "Некорректный тип пользователя");
            arrErrCodes.put("COLLECTION_IS_EMPTY", "Пустая коллекция");
            arrErrCodes.put("NO_RESULT", "Резльтатов нет");
            arrErrCodes.put("PIN_IS_EMPTY", "Pin-код не задан");
            arrErrCodes.put("OTP_IS_NOT_VALID", "Неверный OTP");
            arrErrCodes.put("VALID_DATE_EXPIRED", "Истек срок регистрации");
            arrErrCodes.put("SYSTEM_TYPE_IS_WRONG", "Неверный тип системы");
            arrErrCodes.put("SPART_LENGTH_IS_WRONG", "Неверно задана длина 2-й части ключевой информации");
            arrErrCodes.put("DATA_TYPE_IS_WRONG", "Неверно задан тип данных");
            arrErrCodes.put("INVALID_HMAC", "Код подтвержения неверен");
            arrErrCodes.put("INVALID_OTP", "Код подтвержения неверен");
            arrErrCodes.put("KEY_INFO_NOT_FOUND", "Нет активной ключевой информации");
            arrErrCodes.put("WRONG_SYSTEM_TYPE", "Неверный тип системы");
            arrErrCodes.put("FPRINT_IS_NOT_EMPTY", "Отпечаток уже установлен");
            arrErrCodes.put("WRONG_AUTH_CODE", "Неверный код аутентификации");
            arrErrCodes.put("CONFIRM_TYPE_IS_NULL", "Не задан тип подтверждения");
            arrErrCodes.put("STORE_TYPE_IS_NULL", "Не задан тип хранилища");
            arrErrCodes.put("TRANSACTION_DATA_TYPE_IS_NULL", "Не задан тип данных");
            arrErrCodes.put("USER_ID_PREF_TOO_LONG", "Префикс ID превышает допустимую длину");
            arrErrCodes.put("CONFIRM_CODE_LENGTH_IS_WRONG", "Неверно задана длина кода подтверждения");
            arrErrCodes.put("DEVICE_TYPE_IS_INCORRECT", "Тип устройства неправильный");
            arrErrCodes.put("CALLBACK_URL_IS_NULL", "Не задан callback URL");
            arrErrCodes.put("INVALID_KDF", "Неподдерживаемый формат параметра kdfFunc");
            arrErrCodes.put("PIN_LENGTH_IS_WRONG", "Неверно задана длина пин-кода");
            arrErrCodes.put("PUSH_ID_IS_NULL", "Идентификатор уведомления не задан");
            arrErrCodes.put("PUSH_NOT_FOUND", "Идентификатор уведомления не найден");
            arrErrCodes.put("TRANSACTION_STATUS_INVALID", "Статус транзакции неверный");
            arrErrCodes.put("AUTH_CODE_IS_NULL", "Код аутентификации не задан");
            arrErrCodes.put("STATUS_LIST_IS_INCORRECT", "Ошибка в списке статусов");
            arrErrCodes.put("DECLINE_REASON_IS_NULL", "Причина отмены не передана");
            arrErrCodes.put("TRANSACTION_IS_NOT_UNIQUE", "Транзакция с таким id уже существует");
            arrErrCodes.put("BILL_DATE_CORRUPTED", "Дата закрытия биллингового периода сохранена неверно");
            arrErrCodes.put("USER_BILL_DATE_CORRUPTED", "Дата закрытия биллингового периода пользователя сохранена неверно");
            arrErrCodes.put("TRANSACTION_IS_DELETED", "Транзакция помечена как удаленная");
            arrErrCodes.put("BILL_REQUEST_ALREADY_PROCESSED", "Биллинг на данную дату уже закрыт");
            arrErrCodes.put("PUBKEY_IS_EMPTY", "Открытый ключ не установлен");
            arrErrCodes.put("PUBKEY_IS_NOT_EMPTY", "Открытый ключ уже установлен");
            arrErrCodes.put("SIGNATURE_IS_INVALID", "Подпись данных неверна");
            arrErrCodes.put("SIGNATURE_IS_NULL", "Подпись не задана");
            arrErrCodes.put("SIGNATURE_AND_CONFIRM_CODE_ARE_NULL", "Подпись или код подтверждения должны быть заданы");
            arrErrCodes.put("TRANSACTION_EXPIRED", "Вышло время ожидания подтверждения");
            arrErrCodes.put("JSON_REQUEST_INCORRECT", "JSON-запрос не соответствует схеме");
            arrErrCodes.put("JSON_SCHEME_NOT_SUPPORTED", "Версия JSON-запроса не поддерживается");
            arrErrCodes.put("LICENSE_UPDATE_ERROR", "Ошибка обновления лицензии");
            arrErrCodes.put("LICENSE_NOT_FOUND", "Лицензия не найдена");
            arrErrCodes.put("LICENSE_EXPIRED", "Срок действия лицензии истёк");
            arrErrCodes.put("LICENSE_USER_COUNT_EXCEEDED", "Превышено допустимое в лицензии количество пользователей");
            arrErrCodes.put("BILLING_TYPE_CORRUPTED", "Нарушена целостность базы данных, изменен тип лицензирования");
            arrErrCodes.put("ERROR", "Ошибка");
            // Same layout as the English template: the localized word, the decimal code, a
            // newline, then the text.
            msgTemplate = "Ошибка: %1$d\n%2$s";
        }

        // -1 is the caller's marker for no service error detail; 0 is not skipped and maps to
        // NORMAL, giving "Error: 0" followed by the success text.
        if (errCode != -1)
        {
            // Codes with no constant, such as 0x00104 (260), which sits in a gap of the enum, give
            // null here and end in the empty-string return.
            ServiceError e = ServiceError.byValue(errCode);
            // Both a null constant and a name missing from the table fall through to the empty
            // result, which lets the constructor use the raw response instead.
            if (e != null && arrErrCodes.containsKey(e.name())) return String.format(msgTemplate, errCode, arrErrCodes.get(e.name()));
        }
        // Returns "" and never null, so callers can call isEmpty() without a null check.
        return "";
    }

    /**
     * Numeric error codes of the service, each paired with the HTTP status it is tied to: 400
     * unless a second argument is given. The numbers are not contiguous; there are gaps such as
     * 0x000DF to 0x000E6, 0x00104 and 0x00106.
     */
    public enum ServiceError
    {
        /**
         * The only constant with status 200; every other constant uses 400 or 401.
         */
        NORMAL(0x00000, 200),

        JAVA_INTERNAL_ERROR                 (0x00064),

        SYSTEM_PROPERTY_ERROR               (0x000C8),
        SYSTEM_ID_IS_NULL                   (0x000C9),
        SYSTEM_ID_IS_WRONG                  (0x000CA),
        SYSTEM_NOT_FOUND                    (0x000CB),
        SYSTEM_IS_DELETED                   (0x000CC),
        SYSTEM_NAME_IS_NULL                 (0x000CD),
        USER_ID_IS_NULL                     (0x000CE),
        USER_ID_PREF_IS_NULL                (0x000CF),
        USER_NOT_FOUND                      (0x000D0),
        USER_IS_DELETED                     (0x000D1),
        DS_VERIFY_ERROR                     (0x000D2),
        DS_STRUCT_ERROR                     (0x000D3),
        STORE_TYPE_IS_WRONG                 (0x000D4),
        KEY_CONTAINER_ALIAS_IS_NULL         (0x000D5),
        KEY_CONTAINER_NOT_EXISTS            (0x000D6),
        TRANSACTION_DATA_UID_ERROR          (0x000D7),
        TRANSACTION_DATA_ERROR              (0x000D8),
        TRANSACTION_DATA_IS_NULL            (0x000D9),
        REPORT_TPL_IS_NULL                  (0x000DA),
        REQUEST_ERROR                       (0x000DB),
        SYSTEM_ID_NOT_UNIQUE                (0x000DC),
        REQUEST_SIGNATURE_NOT_VALID         (0x000DD),
        SYSTEM_NOT_VALID                    (0x000DE),

        TRANSACTION_IS_NULL                 (0x000E7),
        TRANSACTION_CHECKED                 (0x000E8),
        ERROR_PARSE_REGISTER_SYSTEM_INFO    (0x000E9),
        INCORRECT_USER_TYPE                 (0x000EA),
        COLLECTION_IS_EMPTY                 (0x000EB),
        NO_RESULT                           (0x000EC),
        PIN_IS_EMPTY                        (0x000ED),
        FPRINT_IS_EMPTY                     (0x000EE),
        OTP_IS_NOT_VALID                    (0x000EF),
        VALID_DATE_EXPIRED                  (0x000F0),
        SYSTEM_TYPE_IS_WRONG                (0x000F1),
        SPART_LENGTH_IS_WRONG               (0x000F2),
        DATA_TYPE_IS_WRONG                  (0x000F3),
        /**
         * Passes 401 instead of the default 400; WRONG_AUTH_CODE and CONFIRM_CODE_LENGTH_IS_WRONG
         * below do the same.
         */
        INVALID_HMAC                        (0x000F4, ServiceError.HTTP_UNAUTHORIZED),
        KEY_INFO_NOT_FOUND                  (0x000F5),
        WRONG_SYSTEM_TYPE                   (0x000F6),
        FPRINT_IS_NOT_EMPTY                 (0x000F7),
        WRONG_AUTH_CODE                     (0x000F8, ServiceError.HTTP_UNAUTHORIZED),
        CONFIRM_TYPE_IS_NULL                (0x000F9),
        STORE_TYPE_IS_NULL                  (0x000FA),
        DEVICE_TYPE_IS_NULL                 (0x000FB),
        TRANSACTION_DATA_TYPE_IS_NULL       (0x000FC),
        USER_ID_PREF_TOO_LONG               (0x000FD),
        CONFIRM_CODE_LENGTH_IS_WRONG        (0x000FE, ServiceError.HTTP_UNAUTHORIZED),
        CONFIRM_CODE_IS_NULL                 (0x000FF),
        TRANSACTION_ID_IS_NULL              (0x00100),
        STATUS_LIST_IS_EMPTY                (0x00101),
        DEVICE_ID_IS_NULL                   (0x00102),
        DEVICE_TYPE_IS_INCORRECT            (0x00103),

        INVALID_OTP                     (0x00105),
        INVALID_KDF                     (0x00107),
        PIN_LENGTH_IS_WRONG             (0x00108),
        PUSH_ID_IS_NULL                 (0x00109),
        PUSH_NOT_FOUND                  (0x0010A),
        TRANSACTION_STATUS_INVALID      (0x0010B),
        AUTH_CODE_IS_NULL               (0x0010C),
        STATUS_LIST_IS_INCORRECT        (0x0010D),
        DECLINE_REASON_IS_NULL          (0x0010E),
        TRANSACTION_IS_NOT_UNIQUE       (0x0010F),
        BILL_DATE_CORRUPTED             (0x00110),
        USER_BILL_DATE_CORRUPTED        (0x00111),
        TRANSACTION_IS_DELETED          (0x00112),
        BILL_REQUEST_ALREADY_PROCESSED  (0x00113),

        PUBKEY_IS_EMPTY         (0x00114),
        PUBKEY_IS_NOT_EMPTY     (0x00115),
        SIGNATURE_IS_INVALID    (0x00116),
        SIGNATURE_IS_NULL       (0x00117),
        SIGNATURE_AND_CONFIRM_CODE_ARE_NULL    (0x00118),
        TRANSACTION_EXPIRED     (0x00119),

        JSON_SCHEME_NOT_SUPPORTED   (0x0011A),
        JSON_REQUEST_INCORRECT      (0x0011B),

        LICENSE_UPDATE_ERROR        (0x0011C),
        /**
         * Shares the value 0x0011C (284) with the constant above, so byValue(284) returns
         * LICENSE_UPDATE_ERROR, the one declared first.
         */
        LICENSE_NOT_FOUND           (0x0011C),
        LICENSE_EXPIRED             (0x0011D),
        LICENSE_USER_COUNT_EXCEEDED (0x0011E),
        BILLING_TYPE_CORRUPTED      (0x0011F);

        /**
         * The code as sent by the service; byValue matches on it, and getMessage(int) prints it in
         * decimal.
         */
        private final int value;
        /**
         * Static constants of an enum can be read in its constructors, as here, because they are
         * compile-time constants that the compiler inlines.
         */
        private static final int HTTP_BAD_REQUEST = 400;
        private static final int HTTP_UNAUTHORIZED = 401;
        /**
         * HTTP status tied to this error, chosen by which constructor the constant uses.
         */
        private final int httpCode;

        /**
         * Default constructor for constants that give only a code; it delegates so that every
         * constant ends with status 400.
         */
        ServiceError(int value)
        {
            this(value, HTTP_BAD_REQUEST);
        }

        ServiceError(int value, int httpCode)
        {
            this.value = value;
            this.httpCode = httpCode;
        }

        /**
         * Linear search over values() in declaration order that returns the first match, so a
         * duplicated value always resolves to the earlier constant. It returns null instead of
         * throwing when nothing matches. values() copies the array on each call, which is cheap at
         * this size.
         */
        public static ServiceError byValue(int value)
        {
            for (ServiceError e : values())
            {
                if (e.value == value) return e;
            }
            return null;
        }

        /**
         * Status chosen for this error: 200 for NORMAL, 401 for the three authentication-related
         * constants, 400 otherwise.
         */
        public int getHttpCode() { return httpCode; }

        /**
         * Numeric code, the inverse of byValue for constants whose value is not shared.
         */
        public int getValue() { return value; }
    }

	/**
	 * Builds a local error from a PCIS_ERROR_* type only; code stays 0 and HTTPPayload stays null,
	 * so callers using getHTTPPayload() on such an object must handle null. A type outside 0 to 9
	 * is stored as given and makes getMessage() return "".
	 */
	public PCISError(int type)
	{
		setType(type);
	}

}
