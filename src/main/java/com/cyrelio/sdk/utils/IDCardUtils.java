/*
 * Decodes a reader's raw card response into an IDCardItem: reads the length fields, decodes the
 * text block as UTF-16LE, slices it into fields by character position according to the card type
 * at character 124, then copies the photo bytes.
 */
package com.cyrelio.sdk.utils;

import com.cyrelio.sdk.IDCardItem;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 身份证数据解析。data：命令 2 字节、状态 1 字节，文字长度、照片长度、指纹长度各 2 字节（高位在前），
 * 之后依次为文字信息（UCS-2 小端）、照片（WLT）、指纹。
 */
public class IDCardUtils {
    private static final String[] NATIONS = ("汉,蒙古,回,藏,维吾尔,苗,彝,壮,布依,朝鲜,满,侗,瑶,白,土家,哈尼,哈萨克,傣,黎,傈僳,"
            + "佤,畲,高山,拉祜,水,东乡,纳西,景颇,柯尔克孜,土,达斡尔,仫佬,羌,布朗,撒拉,毛南,仡佬,锡伯,阿昌,普米,"
            + "塔吉克,怒,乌孜别克,俄罗斯,鄂温克,德昂,保安,裕固,京,塔塔尔,独龙,鄂伦春,赫哲,门巴,珞巴,基诺").split(",");

    public static void getIDCardData(IDCardItem item, byte[] data) {
        int textLength = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
        int photoLength = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
        // Text begins at byte 9, right after the command, the status and the three 2-byte lengths.
        int textStart = 9;
        // The field offsets below count UTF-16 characters, not bytes; a 256-byte text block gives
        // 128 characters.
        String text = new String(data, textStart, textLength, StandardCharsets.UTF_16LE);
        String type = field(text, 124, 125);
        item.idCardType = type;
        if ("I".equals(type)) {
            //外国人永久居留证
            item.englishName = field(text, 0, 60);
            item.genderCode = field(text, 60, 61);
            item.certNumber = field(text, 61, 76);
            item.nationCode = field(text, 76, 79);
            item.partyName = field(text, 79, 94);
            item.effDate = field(text, 94, 102);
            item.expDate = field(text, 102, 110);
            item.bornDay = field(text, 110, 118);
            item.certOrg = field(text, 120, 124);
            item.nation = item.nationCode;
        } else {
            item.partyName = field(text, 0, 15);
            item.genderCode = field(text, 15, 16);
            item.nationCode = field(text, 16, 18);
            item.bornDay = field(text, 18, 26);
            item.certAddress = field(text, 26, 61);
            item.certNumber = field(text, 61, 79);
            item.certOrg = field(text, 79, 94);
            item.effDate = field(text, 94, 102);
            item.expDate = field(text, 102, 110);
            if ("J".equals(type)) {
                //港澳台居民居住证
                item.passNumber = field(text, 110, 119);
                item.numberOfIssues = field(text, 119, 121);
            }
            int code = parse(item.nationCode);
            // A code such as "01" parses to 1 and maps to NATIONS[0]; codes outside
            // 1..NATIONS.length, or non-numeric ones (parse gives -1), keep the raw code text.
            item.nation = code >= 1 && code <= NATIONS.length ? NATIONS[code - 1] : item.nationCode;
        }
        // Gender codes other than 1 and 2, including the empty string, map to the unknown text.
        item.gender = "1".equals(item.genderCode) ? "男" : "2".equals(item.genderCode) ? "女" : "未知";
        int photoStart = textStart + textLength;
        // The photo is copied only when its length is non-zero and all its bytes are present;
        // otherwise picData stays unset, and fingerprint bytes after it are not read.
        if (photoLength > 0 && data.length >= photoStart + photoLength) {
            item.picData = Arrays.copyOfRange(data, photoStart, photoStart + photoLength);
        }
    }

    private static String field(String text, int from, int to) {
        // Returns empty when the text ends before the field starts, and truncates a field that
        // runs past the end, so a short text block does not throw here.
        return from >= text.length() ? "" : text.substring(from, Math.min(to, text.length())).trim();
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
