/*
 * Builds one MP4 file in the public Downloads area from downloaded segment files. merge sums the
 * segment sizes and sets the Merging status. On Android Q and later it inserts a MediaStore
 * Downloads entry through HandlerUtil and writes on a new thread; below Q it writes a file under
 * external storage on the calling thread. write concatenates segments in list order, decrypting
 * AES/CBC segments with a key fetched once per key URI, and deletes each segment after use. On
 * success the target is stored in the plan, the temp directory is removed and the status becomes
 * Finish; on error the task is stopped.
 */
package com.valretro.download.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;
import com.valretro.download.core.M3U8Info.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class M3U8Util {

    /**
     * Output order is the list order. The stream is closed here only on success; on an exception,
     * the callers close it.
     */
    private static void write(List<FileInfo> files, OutputStream outputStream) throws Exception {
        // Scoped to one call, so each distinct key URI is fetched at most once per merge.
        Map<String, byte[]> cacheKeys = new HashMap<>();
        for (FileInfo file : files) {
            File tsFile = file.file;
            if(!tsFile.exists() || !tsFile.isFile()) continue;
            // Empty segment files are skipped and are left on disk.
            if(tsFile.length()>0) {
                String keyUri = file.getUri();
                String iv = file.getIV();
                // A segment without a key URI is plaintext and is copied byte for byte.
                if(StringUtil.isEmpty(keyUri)) {
                    FileUtils.copyFile(tsFile, outputStream);
                } else {
                    byte[] key = cacheKeys.get(keyUri);
                    if(key == null) {
                        key = downloadkey(keyUri);
                        cacheKeys.put(keyUri, key);
                    }
                    // zero IV when the segment has none (M3U8Info gives keyed segments one)
                    byte[] ivBytes = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
                    if(!StringUtil.isEmpty(iv)) {
                        // Strips the "0x" prefix before parsing, so 32 hex digits give the 16-byte
                        // IV.
                        ivBytes = hex2byte(iv.replace("0x", ""));
                    }
                    // Each segment is read fully into memory and decrypted in a single doFinal
                    // call.
                    byte[] data = FileUtils.readFileToByteArray(tsFile);
                    data = aesDecrypt(data, key, ivBytes);
                    IOUtils.write(data, outputStream);
                }
                tsFile.delete();
            }
        }
        outputStream.close();
    }

    /**
     * Fetches the raw key bytes with 10-second connect and read timeouts. The body is used as the
     * AES key, so an invalid key length fails at cipher init and the task stops.
     */
    private static byte[] downloadkey(String keyUri) throws IOException {
        URL url = new URL(keyUri);
        HttpURLConnection connection= (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Mobile Safari/537.36");
        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
            return readInputStream(inputStream);
        } finally {
            if(inputStream != null) inputStream.close();
        }
    }

    private static byte[] readInputStream(InputStream inputStream) throws IOException {
        // Reads in chunks of up to 1 MiB until end of stream, accumulating everything in memory.
        byte[] buffer = new byte[1024*1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len = 0;
        while((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Returns null for null or odd-length input. For example, "0a1f" gives {0x0A, 0x1F}, and a
     * non-hex pair throws NumberFormatException.
     */
    private static byte[] hex2byte(String hex) {
        if(hex == null) {
            return null;
        }
        int length = hex.length();
        if(length%2==1) {
            return null;
        }
        byte[] b = new byte[length/2];
        for (int i = 0; i != b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i*2, i*2+2), 16);
        }
        return b;
    }

    private static byte[] aesDecrypt(byte[] encryptBytes, byte[] keyBytes, byte[] ivs) throws Exception {
        // PKCS7 padding is removed by doFinal, so each decrypted segment can be slightly shorter
        // than its file.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec iv = new IvParameterSpec(ivs);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
        return cipher.doFinal(encryptBytes);
    }

    /**
     * total is the sum of segment file sizes before decryption. The Q path stores this total as
     * the size, while the older path stores the written file's real length.
     */
    public static void merge(final Context context, final Task task, final List<FileInfo> files) {
        long total = 0;
        for (final FileInfo file : files) {
            total += file.file.length();
        }
        final long fileSize = total;

        task.setStatus(Plan.Status_Merging);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            // fileSize is passed as the only argument and read back as args[0].
            HandlerUtil.updateUI(context, new HandlerUtil.Handle() {
                @Override
                public void updateUI(Object... args) {
                    final long fileSize = (long)args[0];
                    // The name uses the current time to the second in the pattern yyyyMMdd_HHmmss.
                    final String fileName =  "video_" + TimeUtil.format(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".mp4";
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    cv.put(MediaStore.Downloads.TITLE, fileName);
                    cv.put(MediaStore.Downloads.MIME_TYPE, FileUtil.getMIMEType(fileName));
                    cv.put(MediaStore.Downloads.SIZE, fileSize);
                    Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    final ContentResolver resolver = context.getContentResolver();
                    // insert creates the Downloads entry, and its returned URI is the one opened
                    // for writing.
                    final Uri realUri = resolver.insert(uri, cv);
                    new Thread(new Runnable() {
                        public void run() {
                            OutputStream outputStream = null;
                            try {
                                outputStream = resolver.openOutputStream(realUri);
                                M3U8Util.write(files, outputStream);
                                // The content URI, name and size are recorded before the temp
                                // directory is deleted and Finish is set.
                                Plan.updateTarget(task.getId(), realUri.toString(), fileName, fileSize);
                                task.deleteTemp();
                                task.setStatus(Plan.Status_Finish);
                            } catch (Exception e) {
                                e.printStackTrace();
                                IOUtils.closeQuietly(outputStream);
                                task.stop();
                            }
                        }
                    }).start();
                }
            }, fileSize);
        } else {
            File file = null;
            OutputStream outputStream = null;
            try {
                // Legacy path: the Downloads folder under the external storage root, created if
                // absent.
                String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;
                File dirFile = new File(dir);
                if(!dirFile.exists()) dirFile.mkdirs();
                String fileName =  "video_" + TimeUtil.format(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".mp4";
                file = new File(dir + "/" +fileName);
                outputStream = new FileOutputStream(file);
                M3U8Util.write(files, outputStream);
                Plan.updateTarget(task.getId(), Uri.fromFile(file).toString(), file.getName(), file.length());
                task.deleteTemp();
                task.setStatus(Plan.Status_Finish);
            } catch (Exception e) {
                e.printStackTrace();
                IOUtils.closeQuietly(outputStream);
                // A partial output file is removed before the task is marked Failed.
                if (file != null) file.delete();
                task.stop();
            }
        }
    }

}
