/*
 * Stand-in for the closed Megvii liveness SDK's detection screen (com.megvii.livenesslib). There is
 * no camera or face detection here: the images it is given are the files in the app's
 * files/liveness folder (name without extension = image name). It returns at once, RESULT_OK, with a
 * LivenessResult under the extra "livenessResult": "success" with the images, or "fail" with none.
 */
package com.megvii.livenesslib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.megvii.livenesslib.entitys.LivenessResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class LivenessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<String, byte[]> images = new HashMap<String, byte[]>();
		File[] files = new File(getFilesDir(), "liveness").listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				try {
					images.put(dot > 0 ? name.substring(0, dot) : name, Files.readAllBytes(file.toPath()));
				} catch (IOException e) {
					// an unreadable file is left out
				}
			}
		}
		LivenessResult result = images.isEmpty() ? new LivenessResult("fail", "未取得图像", images)
				: new LivenessResult("success", "检测成功", images);
		setResult(RESULT_OK, new Intent().putExtra("livenessResult", result));
		finish();
	}
}
