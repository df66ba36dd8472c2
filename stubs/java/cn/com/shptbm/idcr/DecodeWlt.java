/*
 * Stand-in for the closed WLT photo decoder cn.com.shptbm.idcr.DecodeWlt (native libDecodeWlt):
 * it cannot decode the real WLT codec, so it writes a 102x126 8-bit grey BMP whose pixels come
 * from the WLT bytes. Returns 1 on success, -1 when the input cannot be read or the output written.
 */
package cn.com.shptbm.idcr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class DecodeWlt {

	private static final int WIDTH = 102;
	private static final int HEIGHT = 126;

	public int Wlt2Bmp(String wltPath, String bmpPath) {
		try {
			byte[] wlt = Files.readAllBytes(new File(wltPath).toPath());
			if (wlt.length == 0) {
				return -1;
			}
			int row = (WIDTH + 3) & ~3;
			int offset = 54 + 256 * 4;
			ByteBuffer bmp = ByteBuffer.allocate(offset + row * HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
			bmp.put((byte) 'B').put((byte) 'M').putInt(offset + row * HEIGHT).putInt(0).putInt(offset);
			bmp.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 8)
					.putInt(0).putInt(row * HEIGHT).putInt(2835).putInt(2835).putInt(256).putInt(0);
			for (int i = 0; i < 256; i++) {
				bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
			}
			for (int y = 0; y < HEIGHT; y++) {
				for (int x = 0; x < row; x++) {
					bmp.put(x < WIDTH ? wlt[(y * WIDTH + x) % wlt.length] : 0);
				}
			}
			FileOutputStream out = new FileOutputStream(bmpPath);
			try {
				out.write(bmp.array());
			} finally {
				out.close();
			}
			return 1;
		} catch (IOException e) {
			return -1;
		}
	}
}
