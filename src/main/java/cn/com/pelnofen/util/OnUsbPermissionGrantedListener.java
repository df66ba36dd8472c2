package cn.com.pelnofen.util;

/**
 * Interface definition for a callback to be invoked when the USB permission is
 * granted.
 */
public interface OnUsbPermissionGrantedListener {

	/**
	 * Called when the USB permission is granted.
	 *
	 * @param grantedOrNot true if the USB permission is granted, else false.
	 */
	public void onUsbPermissionGranted(boolean grantedOrNot);
}
