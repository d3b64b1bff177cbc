/*
 * Builds one firmware block request in the constructor. It reads up to 900 bytes of the file at
 * the block's 1-based position and wraps them, with the block number, block count and an XOR
 * checksum, into FWBLOCK text. If the file can't be read or the position lies past its end,
 * message stays null.
 */
package com.dordatra.zeexor.beaconwizard.Message.ToDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class MessageUpdateFirmware implements IMessageToDevice
{
    public static final int FIRMWARE_SIZE_BLOCK = 900;
    private String message;

    public MessageUpdateFirmware(String filename, String next_block, String sum_blocks)
    {
        File file = new File(filename);
        // Blocks are numbered from 1, so block 1 starts at byte 0 and block 3 at byte 1800; a
        // non-numeric next_block throws NumberFormatException.
        long offset = (Integer.parseInt(next_block) - 1) * FIRMWARE_SIZE_BLOCK; //байт
        byte[] buffer = new byte[1024];
        int len = 0;
        try
        {
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            is.skip(offset);
            // At most 900 bytes go into the 1024-byte buffer; the final block may yield fewer, and
            // len carries the real count used below.
            len = is.read(buffer, 0, FIRMWARE_SIZE_BLOCK);
            is.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // read() returns -1 past the end of the file
        if(0 < len)
        {
            String data_block = "";
            try
            {
                // cp1251 is single-byte, so the text keeps exactly len characters. Byte 0x98 has no
                // cp1251 character and is carried as U+0098, which the Bluetooth gate writes back
                // as 0x98.
                data_block = new String(buffer, 0, len, "cp1251").replace('\uFFFD', '\u0098');
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            // клеим сообщение
            message = IDeviceMessage.DEVICE_MESSAGE_FIRMWARE_BLOCK_SEND + ";" +
                    next_block + IDeviceMessage.DEVICE_MESSAGE_SEPARATOR +
                    sum_blocks + IDeviceMessage.DEVICE_MESSAGE_SEPARATOR +
                    crc8(buffer, len) + IDeviceMessage.DEVICE_MESSAGE_SEPARATOR +
                    data_block;
        }
    }

    @Override
    public String getMessage()
    {
        return message;
    }

    /**
     * XORs the first len bytes as signed values, so the result lies in -128..127 and is sent in
     * decimal: bytes 0x05 and 0x03 give "6", and a lone 0xFF gives "-1".
     */
    private String crc8(byte[] data, int len)
    {
        int crc = 0;
        for (int i = 0; i <= len - 1; i++)
            crc ^= data[i];
        return String.valueOf(crc);
    }
}
