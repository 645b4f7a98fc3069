package ru.fenlenex.mobile.plugins.widget;

import java.util.ArrayList;

/** Модель ответа от сервера */
final class NetworkResponse {
    /** Статус ответа */
    Status status;

    /**Список баланса карт*/
    ArrayList<CardModel> data;
}
