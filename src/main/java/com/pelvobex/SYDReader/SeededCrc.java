package com.pelvobex.SYDReader;

/**
 * Nibble-wise CRC-16 with a 16-entry table, like Crc16 but starting from a caller-given value.
 */
public final class SeededCrc
{

    public SeededCrc()
    {
    }

    /**
     * Covers j bytes from offset i, starting from k, e.g. calcCrc(b, 2, 0, 3) covers b[2..4]
     * starting at 0.
     */
    public static char calcCrc(byte abyte0[], int i, int j, int k)
    {
        j = (char)j;
        k += i;
        for (int l = i; l < k; l++)
        {
            j = (char)((crcTable[((char)(j >> 12) ^ (char)(abyte0[l] >> 4)) & 0xf] ^ (char)(j << 4)) & 0xffff);
            j = (char)((crcTable[((char)(j >> 12) ^ (char)(abyte0[l] & 0xf)) & 0xf] ^ (char)(j << 4)) & 0xffff);
        }

        return (char)j;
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
