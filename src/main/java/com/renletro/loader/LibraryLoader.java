/*
 * Process-wide singleton that loads native libraries from per-module folders. It remembers, per
 * module name, which libraries it has already loaded, so a repeat request returns true at once. A
 * request returns false when the base path property is unset or empty, when the file is absent, or
 * when loading throws an Exception.
 */
package com.renletro.loader;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LibraryLoader {
    private static LibraryLoader instance = new LibraryLoader();
    private static File primaryDir = null;
    private static File secondaryDir = null;
    private static File tertiaryDir = null;
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private HashMap loadedLibs = new HashMap();
    private final HashMap libsByModule = new HashMap();

    private LibraryLoader() {
    }

    public static final synchronized LibraryLoader getInstance() {
        return instance;
    }

    // Loads lib<library>.so from the module folder below the path in "idcard.sdk.current.fullpath"
    public final boolean loadLibrary(String moduleName, String library) {
        // Each module gets its own set on first use, so the same library name under two modules is
        // tracked separately.
        if (this.libsByModule.get(moduleName) == null) {
            this.libsByModule.put(moduleName, new HashSet());
        }
        if (((HashSet) this.libsByModule.get(moduleName)).contains(library)) {
            return true;
        }
        try {
            boolean z;
            String currentModelFullPath = System.getProperty("idcard.sdk.current.fullpath");
            // An empty property is treated the same as an unset one.
            if (currentModelFullPath == null || currentModelFullPath.length() == 0) {
                currentModelFullPath = null;
            }
            if (currentModelFullPath != null) {
                // With property /opt/sdk, module m and library x, the path becomes
                // /opt/sdk/m/libx.so.
                currentModelFullPath = currentModelFullPath + "/" + moduleName + "/lib" + library + ".so";
            }
            if (currentModelFullPath == null || !new File(currentModelFullPath).exists()) {
                z = false;
            } else {
                ((HashSet) this.libsByModule.get(moduleName)).add(library);
                System.load(currentModelFullPath);
                z = true;
            }
            return z;
        } catch (Exception e) {
            return false;
        }
    }
}
