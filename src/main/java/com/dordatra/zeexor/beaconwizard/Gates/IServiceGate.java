package com.dordatra.zeexor.beaconwizard.Gates;

import android.os.Handler;

/**
 * Common contract for the Bluetooth, internet and SMS gates, so one handler can drive any of them.
 */
public interface IServiceGate {

    // тип шлюза
    int SERVICE_GATE_TYPE_BT = 0;
    int SERVICE_GATE_TYPE_INTERNET = 1;
    int SERVICE_GATE_TYPE_SMS = 2;

    // состояние шлюза
    int SERVICE_GATE_STATE_NONE = 0; // нет соединения
    int SERVICE_GATE_STATE_LISTEN = 1; // ожидает соединения
    int SERVICE_GATE_STATE_CONNECTING = 2; // производит соединения
    int SERVICE_GATE_STATE_CONNECTED = 3; // подключен к удаленному устройству

    // хендлер сообщений из сервиса
    int SERVICE_GATE_MESSAGE_STATE_CHANGE = 1;
    int SERVICE_GATE_MESSAGE_READ = 2;
    int SERVICE_GATE_MESSAGE_WRITE = 3;

    /**
     * Bundle keys set on every message.
     */
    String SERVICE_GATE_TYPE = "GATE_TYPE";
    String SERVICE_GATE_DEVICE_ID = "DEVICE_ID";

    /**
     * Установка хендлера сервиса
     * @param handler - Хендлер сервиса
     */
    void setHandler(Handler handler);

    /**
     * Возвращает текущее состояние соединения
     * @return - текущее состояние соединения
     */
    int getState();

    /**
     * Инициализация и старт сервиса. Вызывается в Активити
     */
    void start();

    /**
     * Процесс соединения с удаленным устройством
     * @param idDevice - Id источника соединения: Bluetooth устройство / интернет адрес / телефон абонента для подключения
     */
    void connect(String idDevice);

    /**
     * Останавливаем все потоки и зачищаем
     */
    void stop();

    /**
     * Отправляем сообщение
     * @param message - Сообщение строка
     */
    void sendMessage(String message);
}
