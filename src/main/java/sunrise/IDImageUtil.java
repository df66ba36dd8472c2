/*
 * Turns ID photo bytes into a Bitmap or into image bytes. A buffer of exactly 1024 bytes is
 * written to 123.wlt on external storage, converted by WltConverter into 123.png, and read back
 * from that file; any other length is treated as ordinary image data. makeIDImage hands the whole
 * card to CardImageBuilder.
 */
package sunrise;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.renletro.wlt.WltConverter;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ReaderLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class IDImageUtil {
	public static Bitmap dealIDImage(byte[] buffdata) {
		Bitmap map = null;
		if (buffdata.length == 1024) {
			map = BitmapFactory.decodeStream(decodeImageToFileInputStream(buffdata));
		} else {
			try {
				// decodeByteArray returns null for data it cannot decode, so callers must handle a
				// null Bitmap.
				map = BitmapFactory.decodeByteArray(buffdata, 0, buffdata.length);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return map;
	}

	/**
	 * Returns the input itself for lengths other than 1024. For 1024 bytes it returns the
	 * converted PNG bytes, or null if anything fails; when 123.png cannot be opened, the stream is
	 * null and the resulting exception is caught.
	 */
	public static byte[] dealIDImageToByteArray(byte[] buffdata) {
		byte[] result = buffdata;

		try {
			if (buffdata.length == 1024) {
				FileInputStream in = decodeImageToFileInputStream(buffdata);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				try {
					while ((n = in.read(buf)) != -1) {
						bos.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				result = bos.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * Conversion errors are only logged, never reported; callers learn of them only when 123.png
	 * cannot be opened or read.
	 */
	private static void decodeImage(byte[] buffdata) {
		String wlt1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/123.wlt";
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/123.png";
		try {
			FileOutputStream out = new FileOutputStream(new File(wlt1));
			try {
				out.write(buffdata);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new WltConverter().decode(wlt1, path);// 对图片进行解码
		} catch (FileNotFoundException e) {
			ReaderLog.writeLog("解码头像失败");
			System.out.println("解码头像失败");
			e.printStackTrace();
		} catch (Throwable t) {
			ReaderLog.writeLog("解码头像失败，不支持64位处理器");
			System.out.println("解码头像失败，不支持64位处理器");
			t.printStackTrace();
		}

	}

	/**
	 * Returns null when 123.png does not exist, after printing the stack trace.
	 */
	private static FileInputStream decodeImageToFileInputStream(byte[] buffdata) {
		decodeImage(buffdata);
		FileInputStream in = null;
		try {
			in = new FileInputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/123.png");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return in;
	}

	public static Object makeIDImage(Activity activity, IdentityCardZ card) {
		CardImageBuilder builder = new CardImageBuilder(activity);
		return builder.generate(card);
	}

}
