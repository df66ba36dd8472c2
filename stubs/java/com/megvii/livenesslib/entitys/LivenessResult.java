/*
 * Stand-in for the closed Megvii liveness SDK's result entity (com.megvii.livenesslib):
 * result code, description and the captured images by name.
 */
package com.megvii.livenesslib.entitys;

import java.io.Serializable;
import java.util.Map;

public class LivenessResult implements Serializable {
	public String resultCode;
	public String resultDesc;
	public Map<String, byte[]> imagesMap;

	public LivenessResult(String resultCode, String resultDesc, Map<String, byte[]> imagesMap) {
		this.resultCode = resultCode;
		this.resultDesc = resultDesc;
		this.imagesMap = imagesMap;
	}
}
