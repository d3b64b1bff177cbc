package com.dordatra.zeexor.beaconwizard.Fragments.Status;

/**
 * Same type codes and positions as SettingsFields, used for status rows. The adapter has no
 * default branch, so an unknown type code leaves the views as last bound.
 */
public interface StatusFields {
    // Типы настроек
    String STATUS_TYPE_CMD_PARAM = "CMD";     // Типы настроек команда
    String STATUS_TYPE_STR_PARAM = "STR";     // Типы настроек строка
    String STATUS_TYPE_STR_RO_PARAM = "RO";   // Типы настроек строка не редактируемая
    String STATUS_TYPE_I_PARAM   = "INT";     // Типы настроек целое
    String STATUS_TYPE_F_PARAM   = "FLOAT";   // Типы настроек число с плавающей точкой
    String STATUS_TYPE_BIN_SWITCH = "BIN";    // Типы настроек 0=выкл, 1=вкл
    String STATUS_TYPE_SWITCH = "SWITCH";     // Типы настроек много значений switch
    String STATUS_TYPE_DATE = "DATE";         // Типы настроек выбора даты
    String STATUS_TYPE_TIME = "TIME";         // Типы настроек выбора времени
    String STATUS_PARAM_BIN_SWITCH_ON = "1";  // Значение для вкл
    String STATUS_PARAM_BIN_SWITCH_OFF = "0"; // Значение для выкл

    // Service Value
    String SERVICE_WAIT = "WAIT";   // Настройка отправлена ожидание ответа
    String SERVICE_ERROR = "ERROR"; // Настройка отправлена, ошибка
    String SERVICE_NONE = "NONE";   // Служебное значение обрабатывается программой

    // Поля в строке прибора SettingsDevice
    int STATUS_ID = 0;    // ID настройки
    int STATUS_GROUP = 1; // Группа настройки
    int STATUS_NAME = 2;  // Имя настройки
    int STATUS_TYPE = 3;  // Тип настройки
    /**
     * For SWITCH rows, PARAM holds the chosen option number. The option labels start at position
     * 5, in the same slots as MIN onward.
     */
    int STATUS_PARAM = 4; // Основное поле настройки для int и float значение
    int STATUS_PARAM_MIN = 5; // Минимальное значение для int и float
    int STATUS_PARAM_MAX = 6; // Максимальное значение для int и float
    int STATUS_PARAM_DIMENSION = 7; // Размерность значения для int и float
}
