/*
 * Works out where a dump file with the given name should go: first a Desktop folder under the user
 * home on Windows, then the app's watch-dumps external files directory. The code only builds File
 * objects, and the returned list may be empty.
 */
package com.bridatra.watch.sync;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class OriginDumpPaths {

    public static final String DIRECTORY_NAME = "watch-dumps";

    private OriginDumpPaths() {
    }

    public static List<File> resolveDestinationFiles(Context context, String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new IllegalArgumentException("fileName 不能为空");
        }
        String safeFileName = fileName.trim();
        List<File> files = new ArrayList<>();
        File desktopFile = resolveWindowsDesktopFile(safeFileName);
        if (desktopFile != null) {
            files.add(desktopFile);
        }
        if (context != null) {
            Context appContext = context.getApplicationContext();
            // getExternalFilesDir can return null when external storage is unavailable; that entry
            // is then skipped.
            File dumpDirectory = appContext.getExternalFilesDir(DIRECTORY_NAME);
            if (dumpDirectory != null) {
                files.add(new File(dumpDirectory, safeFileName));
            }
        }
        // List.copyOf returns an unmodifiable list, with the Desktop entry first when present.
        return List.copyOf(files);
    }

    static File resolveWindowsDesktopFile(String fileName) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Any OS name without "win" gives null, so only Windows JVMs get a Desktop entry. A
        // missing Desktop folder also gives null and is not created.
        if (!os.contains("win")) {
            return null;
        }
        String userHome = System.getProperty("user.home", "");
        if (userHome == null || userHome.isBlank()) {
            return null;
        }
        File desktopDirectory = new File(userHome, "Desktop");
        if (!desktopDirectory.isDirectory()) {
            return null;
        }
        return new File(desktopDirectory, fileName);
    }
}
