// Stand-in for the closed native WLT photo decoder behind ToBmp.Wlt (libwlt.so, loaded by
// com.brilavex.BtReaderClient from <external storage>/sdseslib). The decoder only works under the
// vendor's licence file (Termb.Lic) and code; that licence check cannot be answered here, so every
// call is refused with the decoder's licence error, as the real library does without a valid licence.
package ToBmp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Wlt.class)
public class ShadowWlt {
	/** Result the decoder gives when the licence does not verify. */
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
