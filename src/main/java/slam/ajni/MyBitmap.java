/*
 * Turns packed RGB bytes, three per pixel, into ARGB pixels laid out in rows of WIDTHS with each
 * row mirrored, padded into a fixed WIDTHS by EITGHS grid. It then builds a Bitmap from them,
 * rotated 180 degrees and optionally scaled. With TIMES at 1, the grid copies leave the pixel
 * values unchanged.
 */
package slam.ajni;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class MyBitmap {

	public static final int TIMES = 1;
	public static final int WIDTHS = 102;
	public static final int EITGHS = 126;

	/*
	 * @brief 将byte[]数组转成bitmap图片
	 *
	 * @param:impdata 转换前的byte[]数组
	 *
	 * @return:返回转换后的bitmap
	 */
	public static Bitmap createMyBitmap(byte[] impdata,int w,int h) {
		int impd[] = convertByteToColor(impdata);
		Bitmap bitmap = null;
		if (impd == null)
			return null;
		// The pixel array is always 102×126 entries, so w and h should match WIDTHS and EITGHS;
		// larger values ask for more pixels than the array holds.
		bitmap = Bitmap.createBitmap(impd, 0, w * TIMES, w * TIMES, h * TIMES,
				Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.setRotate(180);// 旋转
		float scaleWidth = 1, scaleHeight = 1;
		float multiple = 1;// 在原图的基础上放大1倍
		scaleWidth *= multiple;
		scaleHeight *= multiple;
		// With both factors equal to 1, this scale leaves only the rotation in effect.
		matrix.postScale(scaleWidth, scaleHeight);// 缩放
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		return bitmap2;
	}

	/*
	 * @brief 将byte[]数组转成bitmap图片
	 *
	 * @param:impdata 转换前的byte[]数组
	 *
	 * @return:返回转换后的bitmap
	 */
	public static Bitmap createMyBitmap(byte[] impdata,int w,int h,float wTimes,float hTimes) {
		int impd[] = convertByteToColor(impdata);
		Bitmap bitmap = null;
		if (impd == null)
			return null;
		bitmap = Bitmap.createBitmap(impd, 0, w * TIMES, w * TIMES, h * TIMES,
				Bitmap.Config.ARGB_8888);
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.setRotate(180);// 旋转
		float multiple = 1;// 在原图的基础上放大1倍
		// Scaling is applied after the rotation; for example, factors 2 and 2 turn a 102×126 image
		// into 204×252.
		matrix.postScale(wTimes * multiple, hTimes * multiple);// 缩放
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		return bitmap2;
	}

	/**
	 * @brief byte转int
	 *
	 * @param:data 需要转换的byte
	 *
	 * @return:转换后的int型变量
	 */
	public static int convertByteToInt(byte data) {
		// Splitting the byte into nibbles removes sign extension, so the result is 0..255; for
		// example, byte -1 gives 15*16+15 = 255.
		int heightBit = (int) ((data >> 4) & 0x0F);
		int lowBit = (int) (0x0F & data);
		return heightBit * 16 + lowBit;
	}

	
	/**
	 * @breif 将byte[]数组转成可以供BitMap生成函数用的数组
	 *
	 */
	public static int[] convertByteToColor(byte[] data) {
		int size = data.length;
		if (size == 0) {
			return null;
		}

		// 数据长度应为3的倍数
		if (size % 3 != 0) {
		}
		// Integer division drops any bytes beyond the last multiple of three.
		int[] color = new int[size / 3];

		// Only complete rows of WIDTHS pixels are converted; a partial final row stays 0, fully
		// transparent.
		for (int i = 0; i < color.length / WIDTHS; i++) {
			int Start = (i + 1) * WIDTHS;
			int End = (i) * WIDTHS;

			// j walks the source row from its end while Start-k walks the target from its start,
			// so each row is mirrored: in row 0, source pixel 101 lands at index 0.
			for (int j = Start - 1, k = WIDTHS; j >= End; j--, k--) {
				int r = convertByteToInt(data[3 * j]);
				int g = convertByteToInt(data[3 * j + 1]);
				int b = convertByteToInt(data[3 * j + 2]);
				color[Start - k] = ((255 << 24) | (r << 16) | (g << 8) | b);
			}
		}

		// Holds at most EITGHS rows; input with more than 126 full rows would index past it.
		int colornew[][] = new int[EITGHS][WIDTHS];
		for (int i = 0; i < color.length; i++) {
			int tmpX = i / WIDTHS;
			int tmpY = i % WIDTHS;

			for (int j = 0; j < TIMES; j++)
				for (int k = 0; k < TIMES; k++)
					colornew[tmpX * TIMES + j][tmpY * TIMES + k] = color[i];
		}

		// 使用另一种方法转回colortmp
		int colortmp[] = new int[EITGHS * WIDTHS * TIMES * TIMES];
		// Copies the grid back row by row; with TIMES 1 this is the converted pixels followed by
		// zero padding up to 12852 entries.
		for (int i = 0; i < EITGHS; i++) {
			for (int j = 0; j < WIDTHS; j++) {
				colortmp[i * WIDTHS * TIMES + j] = colornew[i][j];
			}
		}

		return colortmp;
	}
}
