package com.valretro.common.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class FileUtil {

    /** The content at uri as UTF-8 text. */
    public static String readUriToString(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** The MIME type for the file name's extension, null when unknown. */
    public static String getMIMEType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
    }

    /** The extension (without dot) for a MIME type or content-type value; null when unknown. */
    public static String getExtention(String mimeType) {
        if (mimeType == null) return null;
        String type = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
    }

    /** Deletes the directory with everything in it. */
    public static void deleteDir(File dir) {
        FileUtils.deleteQuietly(dir);
    }
}
