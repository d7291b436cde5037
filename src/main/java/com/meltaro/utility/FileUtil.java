/*
 * Finds the app's picture folder on shared external storage and reads whole asset files as text.
 */
package com.meltaro.utility;

import android.content.Context;
import android.os.Environment;

import com.meltaro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * The app folder, Pictures/&lt;app name&gt; on external storage.
     */
    public static File getAppDir(Context context) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
    }

    /**
     * mkdirs also makes missing parents; its result is ignored, so a folder that already exists is
     * no error.
     */
    public static void initDir(Context context) {
        getAppDir(context).mkdirs();
    }

    /**
     * The asset's text as it is, line endings included; null when it can't be read.
     */
    public static String getAssetData(String name, Context context) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoding once, after all chunks are gathered, keeps intact a multi-byte character
            // that spans two 4096-byte reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            L.error(e);
            return null;
        }
    }
}
