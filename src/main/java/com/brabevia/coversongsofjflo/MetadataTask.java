/*
 * Probes a stream URL once in the background and reports the result on the main thread.
 * doInBackground asks the server for in-band metadata and sorts the answer first by HTTP code,
 * then by content type. For a real stream it reads the icy-* headers and the first title. The
 * outcome waits in the html and status fields until onPostExecute hands it to the listener.
 */
package com.brabevia.coversongsofjflo;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a stream URL for its Shoutcast/Icecast information off the main thread. The listener
 * hears onStatus, then onInfo when the stream answered. Statuses: the HTTP code when the stream
 * answered, -1 for an HTML page instead of a stream, -2 when there was no answer, -3 for an
 * HTTP error; -1 and -3 come with the HTML the server sent.
 */
final class MetadataTask extends AsyncTask<String, Void, ShoutcastInfo> {
   interface Listener {
      void onInfo(ShoutcastInfo info);

      void onStatus(String html, int status);
   }

   private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

   private final Listener listener;
   private String html = null;
   private int status = -2;


   MetadataTask(Listener listener) {
      this.listener = listener;
   }

   @Override
   protected ShoutcastInfo doInBackground(String... urls) {
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection)new URL(urls[0]).openConnection();
         // When either timeout runs out, the resulting IOException becomes status -2 with no info.
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         connection.setRequestProperty("Icy-MetaData", "1");
         int code = connection.getResponseCode();
         String type = connection.getContentType();
         // Error codes are checked before the content type, so a 404 HTML page reports -3, not -1.
         if(code >= 400) {
            this.status = -3;
            this.html = readText(connection.getErrorStream());
            return null;
         }

         if(type != null && type.startsWith("text/html")) {
            this.status = -1;
            this.html = readText(connection.getInputStream());
            return null;
         }

         // A missing or unparsable icy-metaint reads as 0; then no audio is read and the title is
         // empty.
         String title = readStreamTitle(connection.getInputStream(), connection.getHeaderFieldInt("icy-metaint", 0));
         this.status = code;
         return new ShoutcastInfo(connection.getHeaderField("icy-name"), connection.getHeaderField("icy-genre"),
               connection.getHeaderFieldInt("icy-br", 0), title);
      } catch (IOException e) {
         this.status = -2;
         return null;
      } finally {
         if(connection != null) {
            connection.disconnect();
         }
      }
   }

   @Override
   protected void onPostExecute(ShoutcastInfo info) {
      // onStatus always comes first, even when onInfo follows; html is null for a stream answer or
      // for -2.
      this.listener.onStatus(this.html, this.status);
      if(info != null) {
         this.listener.onInfo(info);
      }
   }

   /** The StreamTitle of the first metadata block, which follows metaInterval bytes of audio. */
   private static String readStreamTitle(InputStream input, int metaInterval) throws IOException {
      if(metaInterval <= 0) {
         return "";
      }

      DataInputStream stream = new DataInputStream(input);
      // Worked example: with icy-metaint 16000 the first 16000 bytes are audio and are skipped; a
      // following length byte of 3 means a 48-byte metadata block. A length byte of 0 gives an
      // empty block and so an empty title.
      stream.readFully(new byte[metaInterval]);
      byte[] block = new byte[stream.readUnsignedByte() * 16];
      stream.readFully(block);
      Matcher matcher = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
      return matcher.find() ? matcher.group(1) : "";
   }

   private static String readText(InputStream input) throws IOException {
      if(input == null) {
         return "";
      }

      ByteArrayOutputStream text = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for(int count; (count = input.read(buffer)) >= 0; ) {
         text.write(buffer, 0, count);
      }

      // Bytes are decoded only after the whole body is in, so a UTF-8 character split across two
      // 4096-byte reads still decodes whole.
      return text.toString("UTF-8");
   }
}
