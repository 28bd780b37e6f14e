/*
 * Downloads one URI to one file on the worker thread, after checking for an existing file, the
 * HTTP code and the content type. Each request is answered by local broadcasts that carry its
 * extras: DOWNLOADING once the existing-file check passes, PROGRESS while copying, then
 * DOWNLOADED, CANCELLED or ERROR. copy polls the task between reads, so a CANCEL request stops it
 * after the current read, and the caller then deletes the partial file.
 */
package com.brabevia.coversongsofjflo;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR; a download that does not end DOWNLOADED leaves no file behind.
 */
public class FileDownloader extends CacheWorker {

   public FileDownloader() {
      super("FileDownloader", false);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String fromURI = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.FROM_URI");
      File target = new File(intent.getStringExtra("com.brabevia.coversongsofjflo.extra.TO_PATH"));
      this.task = new CancelSignal();
      HttpURLConnection connection = null;
      try {
         // For an existing target without OVERWRITE, ERROR is sent and the method returns from
         // inside the try, so the catch never deletes that file.
         if(target.exists() && !intent.getBooleanExtra("com.brabevia.coversongsofjflo.extra.OVERWRITE", false)) {
            this.send(this.reply("ERROR", intent).putExtra("com.brabevia.coversongsofjflo.extra.ERROR_MESSAGE", target + " exists"));
            return;
         }

         this.send(this.reply("DOWNLOADING", intent));
         // MalformedURLException is an IOException, so a bad URI ends in the catch as ERROR.
         connection = (HttpURLConnection)new URL(fromURI).openConnection();
         String accept = intent.getStringExtra("com.brabevia.coversongsofjflo.extra.ACCEPT_HEADER");
         if(accept != null) {
            connection.setRequestProperty("Accept", accept);
         }

         int code = connection.getResponseCode();
         // Any code outside 200 to 299, such as 404, ends as ERROR with the code and message.
         if(code < 200 || code > 299) {
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
         }

         // The type is cut at the first semicolon, trimmed and lower-cased: for example,
         // "audio/MPEG; charset=x" becomes "audio/mpeg" before it is checked against the list.
         String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
         ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brabevia.coversongsofjflo.extra.UNACCEPTABLE_MIME_TYPES");
         if(unacceptable != null && unacceptable.contains(type)) {
            throw new IOException("Unacceptable content type " + type);
         }

         // getContentLengthLong gives -1 when the length is unknown, so TOTAL_BYTES may be -1.
         if(!this.copy(connection.getInputStream(), target, connection.getContentLengthLong(), intent)) {
            target.delete();
            this.send(this.reply("CANCELLED", intent));
            return;
         }

         this.send(this.reply("DOWNLOADED", intent));
      } catch (IOException e) {
         // Any IOException, including one from copy, deletes the partial file.
         target.delete();
         this.send(this.reply("ERROR", intent).putExtra("com.brabevia.coversongsofjflo.extra.ERROR_MESSAGE", e.toString()));
      } finally {
         // This finally also runs on the early returns, so an opened connection is always
         // disconnected.
         if(connection != null) {
            connection.disconnect();
         }
      }
   }

   /**
    * Copies the body into the file, broadcasting PROGRESS at most twice a second and once at the
    * end. Returns false when cancelled.
    */
   private boolean copy(InputStream input, File target, long total, Intent request) throws IOException {
      byte[] buffer = new byte[16384];
      long done = 0;
      long lastProgress = SystemClock.uptimeMillis();
      OutputStream output = new FileOutputStream(target);
      try {
         for(int count; (count = input.read(buffer)) >= 0; ) {
            // The check comes before the write, so a chunk read after the cancel is not written.
            if(this.task.isCancelled()) {
               return false;
            }

            output.write(buffer, 0, count);
            done += count;
            // For example, with a read every 100 ms, PROGRESS goes out on about every fifth read.
            if(SystemClock.uptimeMillis() - lastProgress >= 500) {
               lastProgress = SystemClock.uptimeMillis();
               this.sendProgress(request, done, total);
            }
         }
      } finally {
         output.close();
         input.close();
      }

      // The final PROGRESS is sent only after a full copy; the return on cancel skips it.
      this.sendProgress(request, done, total);
      // A cancel that lands after the last read still makes copy return false.
      return !this.task.isCancelled();
   }

   private void sendProgress(Intent request, long done, long total) {
      this.send(this.reply("PROGRESS", request)
            .putExtra("com.brabevia.coversongsofjflo.extra.PROGRESS_BYTES", done)
            .putExtra("com.brabevia.coversongsofjflo.extra.TOTAL_BYTES", total));
   }
}
