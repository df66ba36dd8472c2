// Stand-in for the closed native WLT photo decoder behind ToBmp.Wlt (libwlt.so, loaded by
// com.brilavex.BtReaderClient with System.loadLibrary). The decoder only works under the
// vendor's licence file (Termb.Lic) and code; that licence check stays in force and cannot be
// answered here, so the stand-in refuses every call with an error result (-2) and writes no picture.
package ToBmp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Wlt.class)
public class ShadowWlt {
	/** Result of every call: the licence is not verified. */
	public static final int LICENCE_REFUSED = -2;

	@Implementation
	protected int GetBmpByBuff(byte[] wlt, String headorpho_path, String namephoto, byte[] bmpbyte) {
		return LICENCE_REFUSED;
	}

	@Implementation
	protected int GetBmp(String wlt, String headorpho_path, String namephoto) {
		return LICENCE_REFUSED;
	}

	@Implementation
	protected int write(String wlt) {
		return LICENCE_REFUSED;
	}
}
