/*
 * Holds one card's fields, set by the constructor or by Gson from the cached JSON, and turns the
 * raw strings into display text. The masked number is shown in groups of four, and the balance in
 * groups of three with two fraction digits and a currency symbol. Gson matches JSON keys to these
 * field names, so renaming a field changes the stored format.
 */
package ru.fenlenex.mobile.plugins.widget;

class CardModel {
    private String cardId;
    private String name;
    private String maskNumber;
    private String balance;
    private String logoUrl;
    private String currency;
    private String lastUpdateDate;

    CardModel(String cardId, String name, String maskNumber, String balance, String logoUrl, String currency, String lastUpdateDate) {
        this.cardId = cardId;
        this.name = name;
        this.maskNumber = maskNumber;
        this.balance = balance;
        this.logoUrl = logoUrl;
        this.currency = currency;
        this.lastUpdateDate = lastUpdateDate;
    }

    String getLastUpdateDate() {
        return lastUpdateDate;
    }

    String getId() {
        return cardId;
    }

    String getName() {
        return name;
    }

    String getNumber() {
        // A null mask gives "". A six-character mask comes out as two characters, a space and four
        // characters.
        if(maskNumber == null)
            return "";
        return splitBy(maskNumber, 4);
    }

    private String getCurrency() {
        if(currency == null)
            return "";
        // Codes other than these three are shown as given.
        switch (currency) {
            case "RUR":
                return "₽";
            case "EUR":
                return "€";
            case "USD":
                return "$";
        }
        return currency;
    }

    String getBalance() {
        if(balance == null)
            return "";

        // At most two parts are kept. The fraction is padded or cut to two digits, so "1234.5"
        // becomes "1 234.50 ₽" for RUR; a minus sign stays outside the digit groups.
        String split[] = balance.split("\\.", 2);
        String sign = split[0].startsWith("-") ? "-" : "";
        String integerPart = sign + splitBy(split[0].substring(sign.length()), 3);
        String fractionalPart;
        if(split.length > 1) {
            fractionalPart = (split[1] + "00").substring(0, 2);
        } else
            fractionalPart = "00";

        // With a null currency, the result ends in a trailing space.
        return integerPart + "." + fractionalPart + " " + getCurrency();
    }

    String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Деление строки на участки по нужное количество символов с разделителем - пробелом
     *
     * @param target строка для разделения
     * @param symbolCount количество символов в участке
     * */
    private String splitBy(String target, int symbolCount) {
        // Groups are built from the right end, so only the leftmost group can be shorter. Trace
        // for "1234567" with 3: first 567, then 234, then 1, giving "1 234 567".
        StringBuilder sb = new StringBuilder();
        int splitLength = target.length();

        if(splitLength <= symbolCount)
            return target;

        int start = splitLength - symbolCount;
        int end = splitLength;
        while(true) {
            sb.insert(0, target.substring(start, end));
            int nextStart = start - symbolCount;
            nextStart = (nextStart < 0) ? 0 : nextStart;
            // The check comes after the insert, so the leftmost group, which starts at 0, is added
            // before the loop ends.
            if(start <= 0)
                break;
            sb.insert(0, " ");
            end = start;
            start = nextStart;
        }

        return sb.toString();
    }
}
