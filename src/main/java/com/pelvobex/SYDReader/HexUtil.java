package com.pelvobex.SYDReader;

/**
 * Byte, hex and integer conversion helpers for logging and frames.
 */
public final class HexUtil
{

    public HexUtil()
    {
    }

    /**
     * Reads the first four bytes as a little-endian int, e.g. {1,0,0,0} gives 1.
     */
    public static int bytesToInt(byte abyte0[])
    {
        int i = 0;
        int j = 3;
        while (j >= 0) 
        {
            i = (i << 8) + (abyte0[j] & 0xff);
            j--;
        }
        return i;
    }

    // Returns 0 when logged or logging is off, -1 when there is no data
    public static int logHex(byte abyte0[], int i, String s, char c)
    {
        int j;
        if (!DebugLog.enabled)
        {
            j = 0;
        } else
        {
            if (abyte0 != null)
            {
                StringBuffer stringbuffer = new StringBuffer();
                for (int k = 0; k < i; k++)
                {
                    String s1 = Integer.toHexString(abyte0[k] & 0xff);
                    if (s1.length() == 1)
                        s1 = (new StringBuilder("0")).append(s1).toString();
                    stringbuffer.append(s1);
                    stringbuffer.append(" ");
                }
                if (c == 'i')
                    DebugLog.info(s, stringbuffer.toString());
                else
                    DebugLog.verbose(s, stringbuffer.toString());
                return 0;
            }
            j = -1;
        }
        return j;
    }

    /**
     * Returns null when the range runs past the array; output is uppercase hex without separators.
     */
    public static String bytesToHex(byte abyte0[], int i, int j)
    {
        if (abyte0 != null && abyte0.length - i >= j)
        {
            StringBuffer stringbuffer = new StringBuffer();
            for (int k = i; k < i + j; k++)
            {
                String s = Integer.toHexString(abyte0[k] & 0xff);
                if (s.length() == 1)
                    s = (new StringBuilder("0")).append(s).toString();
                stringbuffer.append(s);
            }
            return stringbuffer.toString().toUpperCase();
        }
        return null;
    }

    /**
     * The separator also follows the last byte.
     */
    public static String bytesToHexWithSeparator(byte abyte0[], String s)
    {
        if (abyte0 == null)
            return null;
        int i = abyte0.length;
        StringBuffer stringbuffer = new StringBuffer();
        for (int j = 0; j < i;)
        {
            String s1 = Integer.toHexString(abyte0[j] & 0xff);
            Object obj = s1;
            if (s1.length() == 1)
                obj = (new StringBuilder("0")).append(s1).toString();
            stringbuffer.append(((String) (obj)));
            stringbuffer.append(s);
            j++;
        }

        return stringbuffer.toString();
    }

    /**
     * Big-endian, e.g. 1 gives {0,0,0,1}.
     */
    public static byte[] intToBytes(int i)
    {
        byte abyte0[] = new byte[4];
        for (int j = 0; j < 4; j++)
            abyte0[j] = (byte)(i >>> 24 - (3 - j) * 8);

        return abyte0;
    }

    /**
     * Subtracts '0' from each character, so only digits 0-9 convert as expected; odd length is
     * padded with a leading zero nibble, e.g. "123" gives {0x01,0x23}.
     */
    public static byte[] hexToBytes(byte abyte0[])
    {
        int i = abyte0.length;
        int j;
        byte abyte1[];
        if (i % 2 == 0)
            j = i / 2;
        else
            j = i / 2 + 1;
        abyte1 = new byte[j];
        for (int k = 0; k < j; k++)
        {
            int l;
            byte abyte2[];
            int i1;
            if (i % 2 == 1 && k == 0)
                l = 0;
            else
                l = abyte0[k * 2 - i % 2] - 48 << 4;
            abyte2 = abyte0;
            i1 = k * 2 + 1 - i % 2;
            abyte1[k] = (byte)(abyte2[i1] - 48 | l);
        }

        return abyte1;
    }
}
