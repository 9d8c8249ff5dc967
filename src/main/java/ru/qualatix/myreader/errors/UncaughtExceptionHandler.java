/*
 * Thread handler that records a crash and ends the process. It writes a heap dump first when the
 * trace mentions OutOfMemoryError, saves the trace through ExceptionDao and then exits. The static
 * checkException is the other half: it fetches a saved trace, which also deletes it, and opens
 * ErrorHandler with it, so each crash is shown at most once.
 */
package ru.qualatix.myreader.errors;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import ru.qualatix.common.PostTools;
import ru.qualatix.myreader.db.exceptions.ExceptionDao;

public class UncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

    private final Context ctx;

    public UncaughtExceptionHandler(Context ctx) {
        this.ctx = ctx;
    }


    public static void checkException(Context context) {

        ExceptionDao dao = new ExceptionDao(context);

        try {
            String stacktrace = dao.getException();
            if (stacktrace != null) {
                Intent intent = new Intent(context, ErrorHandler.class);
                intent.putExtra("stacktrace", stacktrace);
                context.startActivity(intent);
            }
        } finally {
            dao.close();
        }
    }

    /**
     * Prints the full trace, including causes, into a memory buffer; toString decodes it with the
     * platform default charset.
     */
    public static String getStacktrace(Throwable ex) {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bas);
        ex.printStackTrace(ps);
        return bas.toString();
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        final ExceptionDao dao = new ExceptionDao(ctx);
        Log.e("ValraZo", "Uncaught exception", ex);
        String stacktrace = getStacktrace(ex);

        try {
            if (stacktrace.contains("OutOfMemoryError")) {
                File file = PostTools.getSdHome();
                file.mkdirs();
                String dumpFile = file.getAbsolutePath() + "/dump.hprof";
                File dump = new File(dumpFile);
                // An older dump is removed first so the file always belongs to the latest crash.
                // An IOException from dumping is swallowed so the trace is still saved below.
                if (dump.exists()) dump.delete();
                Debug.dumpHprofData(dumpFile);
            }
        } catch (IOException e) {
        }

        try {
            Log.d("ValraZo", "saveing error");

            // The DAO is closed in finally even if the insert throws, before the process is ended.
            dao.reportException(stacktrace);

        } finally {
            dao.close();
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // The process ends here with status 0 rather than passing the exception on, so no other
        // uncaught-exception handler runs after this one.
        System.exit(0);
    }
}
