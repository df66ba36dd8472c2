/*
 * Decodes a fixed-layout binary identity-card record into an IdCardInfo2. Text fields are read at
 * fixed byte offsets as UTF-16LE and trimmed, and the gender and nation codes are turned into text
 * through CardCodeTables. A 1024-byte block is copied out, decoded to raw pixels by
 * JniCall.Huaxu_Wlt2Bmp, then wrapped in a 102x126 Bitmap and compressed to PNG. parseCard and
 * parseCardAlt follow the same steps, but the offsets in parseCardAlt are 4 bytes higher.
 */
package com.pelvobex.SYDReader;

import android.graphics.Bitmap;

import com.guoguang.jni.JniCall;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import slam.ajni.MyBitmap;

public final class IdCardInfo2 {
	public static String identityTag = "IdentityCardZ";
	/** 姓名 */
	public String name;
	/** 性别 */
	public String gender;
	/** 民族 */
	public String nation;
	/** 出生日期 */
	public String birthDate;
	/** 地址 */
	public String address;
	/** 身份证号 */
	public String idNumber;
	/** 发证机关 */
	public String issuer;
	/** 有效期限 */
	public String validPeriod;
	/**
	 * Holds the PNG bytes of the decoded image. It is a 1-byte array when the native decoder
	 * returned anything other than 1.
	 */
	public byte[] photo;
	/**
	 * Holds the 1024-byte block taken from the record, which is the input to the native decoder.
	 */
	public byte[] wltData;
	/**
	 * Holds the raw pixel buffer. 38556 equals 102 * 126 * 3, which matches the width and height
	 * later passed to MyBitmap.createMyBitmap.
	 */
	public byte[] bitmapData;

	
	/**
	 * Only allocates the two buffers and leaves every text field and photo null.
	 */
	public IdCardInfo2() {
		wltData = new byte[1024];
		bitmapData = new byte[38556];
	}
	
	/**
	 * Joins the two validity dates with a hyphen into validPeriod. It copies exactly the first
	 * 1024 bytes of the given wltData into a new array, so the caller's array is not shared. A
	 * shorter array makes arraycopy throw.
	 */
	private IdCardInfo2(String name, String gender, String nation,
			String birthDate, String address, String idNumber, String issuer,
			String validStartDate, String validEndDate, byte[] wltData) {
		this.name = name;
		this.gender = gender;
		this.nation = nation;
		this.birthDate = birthDate;
		this.address = address;
		this.idNumber = idNumber;
		this.issuer = issuer;
		this.validPeriod = validStartDate + "-" + validEndDate;
		this.wltData = new byte[1024];
        this.bitmapData = new byte[38556];
		this.wltData = new byte[1024];
		System.arraycopy(wltData, 0, this.wltData, 0, 1024);
		
	}
	/**
	 * Every field sits at a fixed offset, and its byte width is twice its character count under
	 * UTF-16LE. For example, the 30-byte name holds 15 characters. The record must be at least 266
	 * + 1024 = 1290 bytes long. Any exception in the outer block, such as a short or null array or
	 * a non-numeric code, is printed and makes the method return null.
	 */
	public static IdCardInfo2 parseCard(byte[] cardData) {
		try {
			byte[] nameBuf = new byte[30];
			System.arraycopy(cardData, 10, nameBuf, 0, 30);
			String name =new String(nameBuf, "utf-16le").trim();
			System.out.println("名字已读取");

			byte[] genderBuf = new byte[2];
			System.arraycopy(cardData, 40, genderBuf, 0, 2);
			String genderTmp =new String(genderBuf,"utf-16le").trim();
			// If the trimmed text is not a decimal number, Integer.valueOf throws here and the
			// whole parse yields null.
			Integer genderCode = Integer.valueOf(genderTmp);
			String gender = CardCodeTables.getGender(genderCode);
			System.out.println("性别已读取");

			byte[] nationBuf = new byte[4];
			System.arraycopy(cardData, 42, nationBuf, 0, 4);
			String nationTmp =new String (nationBuf,"utf-16le").trim();
			Integer nationCode = Integer.valueOf(nationTmp);
			String nation = CardCodeTables.getNation(nationCode);
			System.out.println("民族已读取");

			byte[] birthBuf = new byte[16];
			System.arraycopy(cardData, 46, birthBuf, 0, 16);
			String birthday =new String(birthBuf,"utf-16le").trim();
			System.out.println("出生日期已读取");

			byte[] addressBuf = new byte[70];
			System.arraycopy(cardData, 62, addressBuf, 0, 70);
			String address = new String(addressBuf,"utf-16le").trim();
			System.out.println("地址已读取");
			byte[] idCardNoBuf = new byte[36];
			System.arraycopy(cardData, 132, idCardNoBuf, 0, 36);
			String idCardNo =new String(idCardNoBuf,"utf-16le").trim();
			System.out.println("身份证号已读取");

			byte[] issueOrgBuf = new byte[30];
			System.arraycopy(cardData, 168, issueOrgBuf, 0, 30);
			String issueOrg = new String(issueOrgBuf, "utf-16le").trim();
			
			byte[] effectStartBuf = new byte[16];
			System.arraycopy(cardData, 198, effectStartBuf, 0, 16);
			String effectStart = new String(effectStartBuf,"utf-16le").trim();
			System.out.println("生效日期已读取");

			byte[] effectEndBuf = new byte[16];
			System.arraycopy(cardData, 214, effectEndBuf, 0, 16);
			String effectEnd = new String(effectEndBuf,"utf-16le").trim();
			System.out.println("截止日期已读取");

			// This 36-byte field is decoded but not stored in the result.
			byte[] strBackBuf = new byte[36];
			System.arraycopy(cardData, 230, strBackBuf, 0, 36);
			String strBack = new String (strBackBuf,"utf-16le").trim();
			System.out.println("备注已读取");

			byte[] wltData = new byte[1024];
			// This is the last field, and it ends at byte 1290.
			System.arraycopy(cardData, 266, wltData, 0, 1024);
			
			
			IdCardInfo2 info = new IdCardInfo2(name, gender, nation, birthday,
					address, idCardNo, issueOrg, effectStart, effectEnd, wltData);
			
			try {
				
                byte[] bmpData = new byte[38556];
                // Only a return value of 1 counts as success, and anything else discards the pixel
                // buffer.
                int result = JniCall.Huaxu_Wlt2Bmp(wltData, bmpData, 708);
                if (result == 1){
                    // Copies into the buffer that the constructor already allocated, so
                    // info.bitmapData keeps its 38556-byte length.
                    for(int i = 0; i < info.bitmapData.length; ++i){ 
                        info.bitmapData[i] = bmpData[i];
                    }
                } else {
                    // A null buffer here later selects the 1-byte placeholder photo.
                    info.bitmapData = null;
                }
            } catch (Exception e) {
                // If the native call throws instead, bitmapData keeps the constructor's
                // zero-filled buffer, and a photo is still built from those zeros.
                e.printStackTrace();
            }

            try {
                // The path is the same on every call, so each parse overwrites the previous file.
                // A write failure is only printed, and parsing continues.
                String path = System.getProperty("java.io.tmpdir") + "/image.wlt";
                FileOutputStream outStream = new FileOutputStream(path);
                outStream.write(wltData, 0, 1024);
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (info.bitmapData != null) {
               
                // The width is 102 and the height is 126, matching the 38556-byte buffer at 3
                // bytes per pixel.
                Bitmap bmp = MyBitmap.createMyBitmap(info.bitmapData, 102, 126);
                info.photo = toPng(bmp);
            } else {
                // A single zero byte stands for "no photo", so photo is never null after a parse
                // that succeeds.
                info.photo = new byte[1];
            }

            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compresses the whole bitmap into memory. The quality argument has no effect for PNG because
     * the format is lossless.
     */
    private static byte[] toPng(Bitmap photo) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] tmp = baos.toByteArray();
        return tmp;
    }
    
    
    /**
     * Uses the same field order and widths as parseCard, but every offset is 4 bytes larger. Each
     * offset is written as a running sum of the previous widths. For example, the name is at 12 +
     * 2 = 14 and gender at 14 + 30 = 44. The record therefore needs at least 270 + 1024 = 1294
     * bytes, or the method returns null.
     */
    public static IdCardInfo2 parseCardAlt(byte[] cardData) {
		try {
			byte[] nameBuf = new byte[30];
			System.arraycopy(cardData, 12 + 2, nameBuf, 0, 30);
			String name =new String(nameBuf, "utf-16le").trim();
			System.out.println("名字已读取");

			byte[] genderBuf = new byte[2];
			System.arraycopy(cardData, 30 + 12 + 2, genderBuf, 0, 2);
			String genderTmp =new String(genderBuf,"utf-16le").trim();
			Integer genderCode = Integer.valueOf(genderTmp);
			String gender = CardCodeTables.getGender(genderCode);
			System.out.println("性别已读取");

			byte[] nationBuf = new byte[4];
			System.arraycopy(cardData, 30 + 12 + 2 + 2, nationBuf, 0, 4);
			String nationTmp =new String (nationBuf,"utf-16le").trim();
			Integer nationCode = Integer.valueOf(nationTmp);
			String nation = CardCodeTables.getNation(nationCode);
			System.out.println("民族已读取");

			byte[] birthBuf = new byte[16];
			System.arraycopy(cardData, 30 + 12 + 2 + 2 + 4, birthBuf, 0, 16);
			String birthday =new String(birthBuf,"utf-16le").trim();
			System.out.println("出生日期已读取");

			byte[] addressBuf = new byte[70];
			System.arraycopy(cardData, 30 + 12 + 2 + 2 + 4 + 16, addressBuf, 0, 70);
			String address = new String(addressBuf,"utf-16le").trim();
			System.out.println("地址已读取");
			byte[] idCardNoBuf = new byte[36];
			// 14 + 30 + 2 + 4 + 16 + 70 = 136, so the 36-byte ID number occupies bytes 136 to 171.
			System.arraycopy(cardData, 30 + 12 + 2 + 2 + 4 + 16 + 70, idCardNoBuf, 0, 36);
			String idCardNo =new String(idCardNoBuf,"utf-16le").trim();
			System.out.println("身份证号已读取");

			
			
			byte[] issueOrgBuf = new byte[30];
			System.arraycopy(cardData, 30 + 12 + 2 + 2 + 4 + 16 + 70 + 36, issueOrgBuf, 0, 30);
			String issueOrg = new String(issueOrgBuf, "utf-16le").trim();
			
			byte[] effectStartBuf = new byte[16];
			System.arraycopy(cardData, 30 + 12 + 2 + 2 + 4 + 16 + 70 + 36 + 30, effectStartBuf, 0, 16);
			String effectStart = new String(effectStartBuf,"utf-16le").trim();
			System.out.println("生效日期已读取");

			byte[] effectEndBuf = new byte[16];
			System.arraycopy(cardData, 30 + 12 + 2 + 2 + 4 + 16 + 70 + 36 + 30 + 16, effectEndBuf, 0, 16);
			String effectEnd = new String(effectEndBuf,"utf-16le").trim();
			System.out.println("截止日期已读取");

			byte[] strBackBuf = new byte[36];
			System.arraycopy(cardData, 30 + 12 + 2 + 2 + 4 + 16 + 70 + 36 + 30 + 16 + 16, strBackBuf, 0, 36);
			String strBack = new String (strBackBuf,"utf-16le").trim();
			System.out.println("备注已读取");

			byte[] wltData = new byte[1024];
			// The running sum reaches 270 here, which is 4 more than the 266 used by parseCard.
			System.arraycopy(cardData, 30 + 12 + 2 + 2 + 4 + 16 + 70 + 36 + 30 + 16 + 16 + 36, wltData, 0, 1024);
			
			
			IdCardInfo2 info = new IdCardInfo2(name, gender, nation, birthday,
					address, idCardNo, issueOrg, effectStart, effectEnd, wltData);
			
			try {
				
                byte[] bmpData = new byte[38556];
                // From here on, the decoding, file write and PNG steps are identical to parseCard,
                // including the zero-filled fallback when the native call throws.
                int result = JniCall.Huaxu_Wlt2Bmp(wltData, bmpData, 708);
                if (result == 1){
                    for(int i = 0; i < info.bitmapData.length; ++i){ 
                        info.bitmapData[i] = bmpData[i];
                    }
                } else {
                    info.bitmapData = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String path = System.getProperty("java.io.tmpdir") + "/image.wlt";
                FileOutputStream outStream = new FileOutputStream(path);
                outStream.write(wltData, 0, 1024);
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (info.bitmapData != null) {
               
                Bitmap bmp = MyBitmap.createMyBitmap(info.bitmapData, 102, 126);
                info.photo = toPng(bmp);
            } else {
                info.photo = new byte[1];
            }

            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
