package com.dordatra.zeexor.beaconwizard.Fragments.Settings;

/**
 * Constants for a setting row that is stored as a list of strings. The type codes decide how a row
 * is shown, and the int fields are positions in that list.
 */
public interface SettingsFields {
    // Типы настроек
    String SETTINGS_TYPE_CMD_PARAM = "CMD";     // Типы настроек команда
    String SETTINGS_TYPE_STR_PARAM = "STR";     // Типы настроек строка
    String SETTINGS_TYPE_STR_RO_PARAM = "RO";   // Типы настроек строка не редактируемая
    String SETTINGS_TYPE_I_PARAM   = "INT";     // Типы настроек целое
    String SETTINGS_TYPE_F_PARAM   = "FLOAT";   // Типы настроек число с плавающей точкой
    String SETTINGS_TYPE_BIN_SWITCH = "BIN";    // Типы настроек 0=выкл, 1=вкл
    String SETTINGS_TYPE_SWITCH = "SWITCH";     // Типы настроек много значений switch
    String SETTINGS_TYPE_DATE = "DATE";         // Типы настроек выбора даты
    String SETTINGS_TYPE_TIME = "TIME";         // Типы настроек выбора времени
    String SETTINGS_PARAM_BIN_SWITCH_ON = "1";  // Значение для вкл
    String SETTINGS_PARAM_BIN_SWITCH_OFF = "0"; // Значение для выкл

    // Service Value
    String SERVICE_WAIT = "WAIT";   // Настройка отправлена ожидание ответа
    String SERVICE_ERROR = "ERROR"; // Настройка отправлена, ошибка
    String SERVICE_NONE = "NONE";   // Служебное значение обрабатывается программой

    // Поля в строке прибора SettingsDevice
    int SETTINGS_ID = 0;    // ID настройки
    int SETTINGS_GROUP = 1; // Группа настройки
    int SETTINGS_NAME = 2;  // Имя настройки
    int SETTINGS_TYPE = 3;  // Тип настройки
    int SETTINGS_PARAM = 4; // Основное поле настройки для int и float значение
    int SETTINGS_PARAM_MIN = 5; // Минимальное значение для int и float
    int SETTINGS_PARAM_MAX = 6; // Максимальное значение для int и float
    int SETTINGS_PARAM_DIMENSION = 7; // Размерность значения для int и float
}
