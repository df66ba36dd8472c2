/*
 * Computes a 16-bit table-driven checksum four bits at a time, starting from 0, over the front of
 * a byte array; UsbHost uses it to check received frames.
 */
package com.pelvobex.SYDReader;

public final class Crc16
{

    public Crc16()
    {
    }

    /**
     * Covers the first len bytes of the array.
     */
    public static char calcCrc(byte data[], int len)
    {
        char c = '\0';
        for (int j = 0; j < len;)
        {
            // Each byte is processed high nibble first, then low nibble. The running value's top
            // nibble XOR the data nibble selects a table entry, which is XORed with the value
            // shifted left by four and kept to 16 bits. With len 0 the result is 0.
            c = (char)((crcTable[((char)(c >> 12) ^ (char)(data[j] >> 4)) & 0xf] ^ (char)(c << 4)) & 0xffff);
            c = (char)((crcTable[((char)(c >> 12) ^ (char)(data[j] & 0xf)) & 0xf] ^ (char)(c << 4)) & 0xffff);
            j++;
        }

        return c;
    }

    private static char crcTable[];

    static 
    {
        char ac[] = new char[16];
        ac[1] = 4129;
        ac[2] = 8258;
        ac[3] = 12387;
        ac[4] = 16516;
        ac[5] = 20645;
        ac[6] = 24774;
        ac[7] = 28903;
        ac[8] = 33032;
        ac[9] = 37161;
        ac[10] = 41290;
        ac[11] = 45419;
        ac[12] = 49548;
        ac[13] = 53677;
        ac[14] = 57806;
        ac[15] = 61935;
        crcTable = ac;
    }
}
