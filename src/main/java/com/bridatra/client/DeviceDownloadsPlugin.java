/*
 * Saves base64-encoded bytes sent from the web layer into the device's public Downloads folder and
 * reports where they were written. saveFile checks the input, cleans the name and decodes the
 * data. It then picks a writer by platform level: a MediaStore insert on Android 10 (Q) and later,
 * or a direct file write followed by a media scan on older versions. Either writer returns a URI
 * string, which saveFile sends back with the cleaned name, and any thrown error becomes a
 * rejection.
 */
package com.bridatra.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "DeviceDownloads")
public class DeviceDownloadsPlugin extends Plugin {

  @PluginMethod
  public void saveFile(PluginCall call) {
    String fileName = call.getString("fileName");
    String dataBase64 = call.getString("data");
    // Without a mimeType argument the entry is typed as generic binary, and only the MediaStore
    // writer uses this value.
    String mimeType = call.getString("mimeType", "application/octet-stream");
    if (fileName == null || fileName.trim().isEmpty()) {
      call.reject("缺少文件名");
      return;
    }
    if (dataBase64 == null || dataBase64.isEmpty()) {
      call.reject("缺少文件数据");
      return;
    }
    String safeName = sanitizeFileName(fileName.trim());
    try {
      // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
      // rejection; input that decodes to zero bytes is rejected separately.
      byte[] bytes = Base64.decode(dataBase64, Base64.DEFAULT);
      if (bytes == null || bytes.length == 0) {
        call.reject("文件内容为空");
        return;
      }
      String uriString;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        uriString = saveWithMediaStore(safeName, mimeType, bytes);
      } else {
        uriString = saveLegacyDownloads(safeName, bytes);
      }
      JSObject result = new JSObject();
      result.put("uri", uriString);
      result.put("fileName", safeName);
      // displayPath is built from a fixed folder label and the cleaned name, not read back from
      // storage.
      result.put("displayPath", "下载/" + safeName);
      call.resolve(result);
    } catch (Exception ex) {
      // Exceptions from decoding or from either writer end here and are reported with their
      // message.
      call.reject("保存到下载目录失败: " + ex.getMessage(), ex);
    }
  }

  private String saveWithMediaStore(String fileName, String mimeType, byte[] bytes) throws Exception {
    ContentResolver resolver = getContext().getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    // IS_PENDING set to 1 keeps the new entry hidden from other apps until the bytes are written
    // and the flag is cleared below.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    Uri uri = resolver.insert(collection, values);
    if (uri == null) {
      throw new IllegalStateException("无法创建下载条目");
    }
    try (OutputStream out = resolver.openOutputStream(uri)) {
      if (out == null) {
        throw new IllegalStateException("无法写入下载文件");
      }
      out.write(bytes);
      out.flush();
    } catch (Exception ex) {
      // The hidden pending entry is removed, so a failed write leaves nothing behind.
      resolver.delete(uri, null, null);
      throw ex;
    }
    // Reusing the cleared ContentValues means only IS_PENDING is sent in the update, which
    // publishes the finished file.
    values.clear();
    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
    resolver.update(uri, values, null, null);
    return uri.toString();
  }

  /**
   * Writes straight into the public Downloads directory, creating it if it is absent, and never
   * overwrites an existing file.
   */
  private String saveLegacyDownloads(String fileName, byte[] bytes) throws Exception {
    @SuppressWarnings("deprecation")
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    if (dir == null) {
      throw new IllegalStateException("无法访问下载目录");
    }
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IllegalStateException("无法创建下载目录");
    }
    File target = uniqueFile(dir, fileName);
    try (FileOutputStream fos = new FileOutputStream(target)) {
      fos.write(bytes);
      fos.flush();
    }
    // Asks the media scanner to index the new file so it shows up in file browsers; no callback is
    // passed, so the scan's outcome is not awaited.
    MediaScannerConnection.scanFile(
        getContext(),
        new String[] { target.getAbsolutePath() },
        null,
        null);
    return Uri.fromFile(target).toString();
  }

  /**
   * Returns the first free name in dir: the given name itself, otherwise base(1).ext, base(2).ext
   * and so on, so with report.pdf and report(1).pdf present it returns report(2).pdf.
   */
  private static File uniqueFile(File dir, String fileName) {
    File candidate = new File(dir, fileName);
    if (!candidate.exists()) {
      return candidate;
    }
    String base = fileName;
    String ext = "";
    // The dot > 0 test keeps a name that starts with a dot whole, so ".env" becomes ".env(1)"
    // rather than "(1).env".
    int dot = fileName.lastIndexOf('.');
    if (dot > 0) {
      base = fileName.substring(0, dot);
      ext = fileName.substring(dot);
    }
    int i = 1;
    while (candidate.exists()) {
      candidate = new File(dir, base + "(" + i + ")" + ext);
      i++;
    }
    return candidate;
  }

  private static String sanitizeFileName(String input) {
    // Each run of characters from the set \ / : * ? " < > | becomes a single underscore, so
    // "a//b:c" becomes "a_b_c".
    String cleaned = input.replaceAll("[\\\\/:*?\"<>|]+", "_").trim();
    if (cleaned.isEmpty()) {
      return "download.bin";
    }
    return cleaned;
  }
}
