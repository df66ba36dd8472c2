/*
 * Computes the same nibble-table checksum as Crc16 over any slice of an array, but starts from a
 * value the caller passes in, so one checksum can be built up over several calls.
 */
package com.pelvobex.SYDReader;

public final class SeededCrc
{

    public SeededCrc()
    {
    }

    /**
     * Covers len bytes from offset, starting from crc, e.g. calcCrc(b, 2, 0, 3) covers b[2..4]
     * starting at 0.
     */
    public static char calcCrc(byte data[], int offset, int crc, int len)
    {
        // Only the low 16 bits of the seed are used. With seed 0 the result equals Crc16.calcCrc
        // over the same bytes, because the tables are identical. Chaining works: using the result
        // for b[0..1] as the seed for b[2..4] gives the checksum of b[0..4].
        crc = (char)crc;
        len += offset;
        for (int l = offset; l < len; l++)
        {
            crc = (char)((crcTable[((char)(crc >> 12) ^ (char)(data[l] >> 4)) & 0xf] ^ (char)(crc << 4)) & 0xffff);
            crc = (char)((crcTable[((char)(crc >> 12) ^ (char)(data[l] & 0xf)) & 0xf] ^ (char)(crc << 4)) & 0xffff);
        }

        return (char)crc;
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
