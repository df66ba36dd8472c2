/*
 * Declares three native methods that take wlt data as a byte array or string and return an int.
 */
package ToBmp;

public class Wlt {

	public native int GetBmpByBuff(byte[] wlt,
			String headorpho_path,
			String namephoto,
			byte[] bmpbyte);

	public native int GetBmp(String wlt,
			String headorpho_path,
			String namephoto);

	public native int write(String wlt);


}
