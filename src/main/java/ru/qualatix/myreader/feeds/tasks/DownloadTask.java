/*
 * Downloads the content of one URL into a file. The body is streamed in 1000-byte chunks until end
 * of stream, with GET set only for HTTP connections. Any IOException is rethrown as a
 * RuntimeException, and onPostExecute does nothing.
 */
package ru.qualatix.myreader.feeds.tasks;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import ru.qualatix.myreader.progress.ProgressDialogTask;

public class DownloadTask extends ProgressDialogTask {

  public DownloadTask(final URL url, final File saveTo) {
    this.url = url;
    this.saveTo = saveTo;
  }

  private final URL url;

  private final File saveTo;

  @Override
  public void onPostExecute(final Context ctx) {
  }

  @Override
  public void run(final Context ctx) {

    InputStream in = null;
    FileOutputStream out = null;

    try {
      final URLConnection con = url.openConnection();
      if (con instanceof HttpURLConnection) {
        ((HttpURLConnection) con).setRequestMethod("GET");
      }
      // Timeouts are in milliseconds: 10 s between reads, 15 s to connect.
      con.setReadTimeout(10000);
      con.setConnectTimeout(15000);
      con.connect();

      con.getContentLength();

      in = con.getInputStream();

      final byte[] buf = new byte[1000];

      int allRead = 0;
      // saveTo must have a parent path; its directories are created if missing.
      saveTo.getParentFile().mkdirs();
      // An existing file at saveTo is truncated and overwritten.
      out = new FileOutputStream(saveTo);
      while (true) {
        // read returns -1 only at end of stream. Any other count, even a short one, is written as
        // is.
        final int b = in.read(buf);
        if (b == -1) {
          break;
        }
        out.write(buf, 0, b);
        allRead += b;
      }
      out.flush();
    } catch (final IOException e) {
      // On failure, a partly written file stays in place, since nothing deletes it.
      throw new RuntimeException(e);
    } finally {
      // Each stream is closed separately and close errors are ignored, so one failed close does
      // not skip the other.
      if (in != null) {
        try {
          in.close();
        } catch (final Exception ignored) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (final Exception ignored) {
        }
      }
    }

  }

}
