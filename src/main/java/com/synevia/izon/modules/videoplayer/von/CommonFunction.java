/*
 * Static helpers that find the app's private files directory and native library directory, and
 * that stream an asset into the files directory. copyfile builds its target path from getUserPath,
 * so dest is taken relative to that directory. A dest whose parent folder does not exist fails to
 * open, which is caught and only logged like any other read or write error.
 */
package com.synevia.izon.modules.videoplayer.von;

import android.content.Context;

import com.synevia.izon.utils.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the player: its config files are copied from the app's assets into the
 * app's own files directory, where the SDK and the behavior manager read them.
 */
public class CommonFunction {
    private static final String TAG = CommonFunction.class.getSimpleName();

    /**
     * Copies the asset named asset to getUserPath(context)/dest, replacing any earlier copy.
     */
    public static void copyfile(Context context, String asset, String dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(asset);
            out = new FileOutputStream(getUserPath(context) + "/" + dest);
            // Copies in 4 KB chunks. read returns -1 only at end of stream, and each write uses
            // the count just read, so a short final chunk of, say, 1000 bytes writes only those
            // 1000 bytes.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // On failure the method still returns normally, and a partly written destination file
            // can remain.
            Logger.e(TAG, "Cannot copy asset " + asset + ": " + e.getMessage());
        } finally {
            // Both streams are closed on success and on failure alike, and errors from closing are
            // ignored.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The app's private files directory, without a trailing slash.
     */
    public static String getUserPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The directory the app's native libraries are installed in, without a trailing slash.
     */
    public static String getUserNativeLibPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
