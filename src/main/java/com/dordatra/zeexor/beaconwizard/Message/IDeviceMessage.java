/*
 * Holds the command words of the text protocol exchanged with a device, plus the field separator.
 * The ToDevice request builders inherit these through IMessageToDevice and concatenate them into
 * message strings.
 */
package com.dordatra.zeexor.beaconwizard.Message;

public interface IDeviceMessage
{
    /**
     * Joins the arguments inside a message; builders with arguments put ";" after the command
     * word, as in SET_SETTING;7,1, while MessageDebug uses this comma right after DEBUG.
     */
    String DEVICE_MESSAGE_SEPARATOR = ",";

    /**
     * GET_INFO, REFRESH_STATUS, REFRESH_SETTINGS and GET_POSITION are sent as whole messages by
     * their builder classes.
     */
    String DEVICE_MESSAGE_GET_INFO = "GET_INFO";
    String DEVICE_MESSAGE_REFRESH_STATUS = "REFRESH_STATUS";
    String DEVICE_MESSAGE_REFRESH_SETTINGS = "REFRESH_SETTINGS";
    String DEVICE_MESSAGE_SET_CONTROL = "SET_CONTROL";
    String DEVICE_MESSAGE_SET_SETTING = "SET_SETTING";
    String DEVICE_MESSAGE_DEBUG = "DEBUG";
    String DEVICE_MESSAGE_GET_POSITION = "GET_POSITION";
    String DEVICE_MESSAGE_SIMID = "SIMID";
    String DEVICE_MESSAGE_IMEI = "IMEI";

    String DEVICE_MESSAGE_VERSION = "VERSION";
    String DEVICE_MESSAGE_POSITION = "POSITION";
    String DEVICE_MESSAGE_INFO = "INFO";
    String DEVICE_MESSAGE_CMD = "CMD";
    String DEVICE_MESSAGE_GET_LIST_STATUS = "GET_LIST_STATUS";
    String DEVICE_MESSAGE_GET_LIST_SETTINGS = "GET_LIST_SETTINGS";
    String DEVICE_MESSAGE_GET_LIST_HISTORY = "GET_LIST_HISTORY";
    String DEVICE_MESSAGE_VALUES_STATUS = "STATUS";
    String DEVICE_MESSAGE_LIST_STATUS = "LIST_STATUS";
    String DEVICE_MESSAGE_VALUES_SETTINGS = "SETTINGS";
    String DEVICE_MESSAGE_LIST_SETTINGS = "LIST_SETTINGS";
    String DEVICE_MESSAGE_LIST_HISTORY = "LIST_HISTORY";

    /**
     * Обновление прошивки на устройстве.
     * Формат: FWBLOCK;номер блока,всего блоков,контрольная сумма,данные блока
     * (до 900 байт, для последнего блока кол-во может отличаться)
     */
    String DEVICE_MESSAGE_FIRMWARE_BLOCK_SEND = "FWBLOCK";

    /**
     * FWNEXT,номер следующего блока
     * */
    String DEVICE_MESSAGE_FIRMWARE_NEXT_BLOCK = "FWNEXT";
}
