package ru.fenlenex.mobile.plugins.widget;

/** Статус ответа от сервера: OK, когда сервер отдал список карт */
enum Status {
    /**
     * Any other status, including ERROR or an absent one, makes the fetch report an incorrect
     * response.
     */
    OK,
    ERROR
}
