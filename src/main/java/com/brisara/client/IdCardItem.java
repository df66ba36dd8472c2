/*
 * Parses a reader's ID card reply into text fields and a photo bitmap. The 256-byte UTF-16LE text
 * block gives 128 chars, cut at fixed character offsets. The 1024-byte WLT photo that follows is
 * unpacked by Wlt2bmp into a 102x126 RGB bitmap.
 */
package com.brisara.client;

import android.graphics.Bitmap;

import com.brisara.tools.Tool;
import com.lzw.qlhs.Wlt2bmp;

import java.nio.charset.Charset;

/**
 * 身份证信息 [文字256字节(UTF-16LE) + 照片1024字节(WLT)]
 * A5A5 帧: 文字@6, 照片@262；联通帧(BtReaderClient.isUnicomRead): 状态@14, 文字@15, 照片@271
 */
public class IdCardItem
{
	public String name;						// 姓名
	public String sexCode;					// 性别代码
	public String nationCode;				// 民族代码
	public String birthday;					// 出生日期 yyyyMMdd
	public String address;					// 住址
	public String idNum;					// 身份证号码
	public String sign_office;				// 签发机关
	public String useful_s_date;			// 有效期起始
	public String useful_e_date;			// 有效期结束

	public boolean is_valid;				// 有效性
	public int result_code;					// 错误码 0 成功, 1 数据错误, 2 读卡失败, 3 蓝牙未连接
	public Bitmap picBitmap;				// 照片

	/**
	 * Builds an invalid item that carries only an error code.
	 */
	public IdCardItem(int err)
	{
		result_code = err;
		is_valid = false;
	}

	public IdCardItem(byte[] data)
	{
		int base = 6;
		// The static isUnicomRead flag selects the layout, so it must match the frame being
		// parsed.
		if (BtReaderClient.isUnicomRead)
		{
			base = 15;
			// A nonzero status byte or a frame too short to hold one yields result_code 1 with
			// every field left null.
			if (data.length < 15 || data[14] != 0)
			{
				result_code = 1;
				return;
			}
		}
		// Needs base + 256 text + 1024 photo bytes, e.g. at least 1286 for an A5A5 frame.
		if (data.length < base + 1280)
		{
			result_code = 1;
			return;
		}
		String text = new String(data, base, 256, Charset.forName("UTF-16LE"));
		name = text.substring(0, 15).trim();
		sexCode = text.substring(15, 16);
		nationCode = text.substring(16, 18);
		birthday = text.substring(18, 26);
		address = text.substring(26, 61).trim();
		idNum = text.substring(61, 79).trim();
		sign_office = text.substring(79, 94).trim();
		useful_s_date = text.substring(94, 102);
		useful_e_date = text.substring(102, 110).trim();

		byte[] pic = new byte[1024];
		System.arraycopy(data, base + 256, pic, 0, 1024);
		byte[] rgb = new byte[40 * 1024];
		// A return of 1 is taken as success; on any other result picBitmap stays null while the
		// item is still marked valid.
		if (Wlt2bmp.picUnpack(pic, rgb) == 1)
		{
			// 102x126 RGB image
			byte[] rgb2 = new byte[38556];
			// Keeps the first 38556 = 102 x 126 x 3 bytes of the unpacked image.
			System.arraycopy(rgb, 0, rgb2, 0, rgb2.length);
			picBitmap = Tool.createRgbBitmap(rgb2, 102, 126);
		}
		result_code = 0;
		is_valid = true;
	}
}
