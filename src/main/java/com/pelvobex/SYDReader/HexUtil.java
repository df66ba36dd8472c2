/*
 * Converts between byte arrays, ints and hex text, and writes hex dumps to DebugLog. The two int
 * helpers are little-endian and inverse to each other, and every text helper pads each byte to two
 * digits.
 */
package com.pelvobex.SYDReader;

public final class HexUtil
{

    public HexUtil()
    {
    }

    /**
     * Reads data[0..3] with data[3] as the most significant byte, so {0x04,0x03,0x02,0x01} gives
     * 0x01020304; the array needs at least four bytes.
     */
    public static int bytesToInt(byte data[])
    {
        int value = 0;
        int j = 3;
        while (j >= 0) 
        {
            value = (value << 8) + (data[j] & 0xff);
            j--;
        }
        return value;
    }

    // Returns 0 when logged or logging is off, -1 when there is no data
    public static int logHex(byte data[], int len, String tag, char level)
    {
        int j;
        if (!DebugLog.enabled)
        {
            j = 0;
        } else
        {
            if (data != null)
            {
                // Each byte becomes two lowercase digits and a space, e.g. "0a ff ". Only the
                // first len bytes are read, so len must not exceed data.length. Level 'i' logs at
                // info, and any other character logs at verbose.
                StringBuffer hex = new StringBuffer();
                for (int k = 0; k < len; k++)
                {
                    String s = Integer.toHexString(data[k] & 0xff);
                    if (s.length() == 1)
                        s = (new StringBuilder("0")).append(s).toString();
                    hex.append(s);
                    hex.append(" ");
                }
                if (level == 'i')
                    DebugLog.info(tag, hex.toString());
                else
                    DebugLog.verbose(tag, hex.toString());
                return 0;
            }
            j = -1;
        }
        return j;
    }

    /**
     * Returns uppercase digits with no separator, e.g. {0x0A,0xFF} from offset 0 with len 2 gives
     * "0AFF". Returns null when data is null or fewer than len bytes follow offset.
     */
    public static String bytesToHex(byte data[], int offset, int len)
    {
        if (data != null && data.length - offset >= len)
        {
            StringBuffer hex = new StringBuffer();
            for (int k = offset; k < offset + len; k++)
            {
                String s = Integer.toHexString(data[k] & 0xff);
                if (s.length() == 1)
                    s = (new StringBuilder("0")).append(s).toString();
                hex.append(s);
            }
            return hex.toString().toUpperCase();
        }
        return null;
    }

    /**
     * The separator follows every byte, including the last: {0x0A,0xFF} with ":" gives "0a:ff:",
     * and an empty array gives "".
     */
    public static String bytesToHexWithSeparator(byte data[], String separator)
    {
        if (data == null)
            return null;
        int count = data.length;
        StringBuffer hex = new StringBuffer();
        for (int j = 0; j < count;)
        {
            String byteHex = Integer.toHexString(data[j] & 0xff);
            if (byteHex.length() == 1)
                byteHex = (new StringBuilder("0")).append(byteHex).toString();
            hex.append(byteHex);
            hex.append(separator);
            j++;
        }

        return hex.toString();
    }

    /**
     * Byte j is the value shifted right by 8*j, so bytes[0] holds the lowest byte: 0x01020304
     * becomes {0x04,0x03,0x02,0x01}.
     */
    public static byte[] intToBytes(int value)
    {
        byte bytes[] = new byte[4];
        for (int j = 0; j < 4; j++)
            bytes[j] = (byte)(value >>> 24 - (3 - j) * 8);

        return bytes;
    }

    /**
     * Each character contributes its code minus 48, the code of '0', as one four-bit half.
     * Odd-length input is read as if it had a leading zero, which is why indexes shift by hexLen %
     * 2. Example: "123" gives byteCount 2, bytes[0] = 0x01 and bytes[1] = 0x23.
     */
    public static byte[] hexToBytes(byte hex[])
    {
        int hexLen = hex.length;
        int byteCount;
        byte bytes[];
        if (hexLen % 2 == 0)
            byteCount = hexLen / 2;
        else
            byteCount = hexLen / 2 + 1;
        bytes = new byte[byteCount];
        for (int k = 0; k < byteCount; k++)
        {
            int high;
            if (hexLen % 2 == 1 && k == 0)
                high = 0;
            else
                high = hex[k * 2 - hexLen % 2] - 48 << 4;
            bytes[k] = (byte)(hex[k * 2 + 1 - hexLen % 2] - 48 | high);
        }

        return bytes;
    }
}
