/*
 * Stand-in for com.cyrelio.sdk.serial.update.UpdateArmHelper, the SDK's client of the vendor's
 * firmware server (not in the tree, not reachable). The "server" here is a folder: firmware files
 * named <softModelName>_<version x 100>.bin under UpdateArmHelper.firmwareDir (default
 * <files dir>/firmware). checkUpdate finds the newest file above the local version, "downloads" it
 * into the cache dir and posts 4097 (obj = file path) to the handler, or 4098 (obj = reason).
 */
package com.cyrelio.sdk.serial.update;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UpdateArmHelper {
    public static File firmwareDir;

    private final Context context;
    private final float localVersion;
    private final Handler handler;

    public UpdateArmHelper(Context context, float localVersion, Handler handler) {
        this.context = context;
        this.localVersion = localVersion;
        this.handler = handler;
    }

    public void checkUpdate(boolean download, String softModelName) {
        File dir = firmwareDir != null ? firmwareDir : new File(context.getFilesDir(), "firmware");
        File newest = null;
        float newestVersion = localVersion;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            if (name.startsWith(softModelName + "_") && name.endsWith(".bin")) {
                try {
                    float v = Float.parseFloat(name.substring(softModelName.length() + 1, name.length() - 4));
                    if (v > newestVersion) {
                        newestVersion = v;
                        newest = f;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (newest == null) {
            handler.obtainMessage(4098, "没有可升级的固件").sendToTarget();
        } else if (download) {
            try {
                File target = new File(context.getCacheDir(), newest.getName());
                Files.copy(newest.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                handler.obtainMessage(4097, target.getAbsolutePath()).sendToTarget();
            } catch (IOException e) {
                handler.obtainMessage(4098, e.getMessage()).sendToTarget();
            }
        }
    }
}
