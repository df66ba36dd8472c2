/*
 * Finds an Android resource id at run time by reading a static field of the app's generated R
 * class through reflection.
 */
package com.sylaza.mobile.util.res;

import android.content.ContextWrapper;

import com.sylaza.mobile.common.MobileException;
import com.sylaza.mobile.util.MobileRefleck;

public class ResUtil {

	public static int getR(ContextWrapper context, String cls, String name){
		String pkgName = context.getPackageName();
		Object result = null;
		try{
			result = MobileRefleck.getStaticProperty(pkgName + ".R$" + cls, name);
		}catch(Exception e){
			throw new MobileException(e);
		}
		
		// A null lookup gives 0; any other value is parsed from its text form.
		return result == null ? 0 : Integer.parseInt(result.toString());
	}
	
}
