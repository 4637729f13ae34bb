/*
 * Installs a process-wide uncaught-exception handler and posts error reports to a server as
 * form-encoded POST bodies. `init` swaps in the handler and keeps the previous one. `setup` stores
 * the base URL and identifiers in static fields that every later report reads. A crash is turned
 * into a message and a stack trace, which are sent on a worker thread that the crashing thread
 * waits for; the crash is then passed on to the saved handler. Reports are dropped until `setup`
 * supplies a URL, and at most one report is accepted per minute.
 */
package net.quamefen.clashgoplugin;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Static reporter that posts crash and error reports to the configured server. Every public entry
 * point is synchronized on the class.
 */
public class ErrorReporter {
    private static final long REPORT_COOLDOWN_MS = 60 * 1000L; // 1 minute
    /**
     * Holds the handler that was the default when `init` ran; crash handling delegates to it after
     * reporting, so it must be captured before the custom handler replaces it.
     */
    private static Thread.UncaughtExceptionHandler androidDefaultUEH;
    private static String url;
    private static String portalId;
    private static String userId;
    /**
     * Starts at 0, so the first report after startup always passes the cooldown check.
     */
    private static long lastReportTimeMs;

    public static synchronized void init() {
        Log.i("clashgo", "ErrorReporter.init");
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler customUEH = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(customUEH);
    }

    public static synchronized void setup(String url, String portalId, String userId) {
        Log.i("clashgo", "ErrorReporter.setup");
        ErrorReporter.url = url;
        ErrorReporter.portalId = portalId;
        ErrorReporter.userId = userId;
    }

    /**
     * Reports the crash first, on a worker thread that it waits for, and then delegates. Without a
     * saved handler, the process ends with exit code 1.
     */
    private static void handleUncaughtException(Thread t, final Throwable e) {
        Log.i("clashgo", "ErrorReporter.handleUncaughtException");
        e.printStackTrace();
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                sendError(e);
            }
        });
        sender.start();
        try {
            // Waiting keeps the crashing thread from reaching the default handler, which normally
            // ends the process, before the report is posted. The sender is not the main thread, so
            // `sendError` posts synchronously on it.
            sender.join();
        } catch (InterruptedException ignored) {
        }

        if (androidDefaultUEH != null) {
            Log.w("clashgo", "Handling error using default UEH");
            // handle exception with the default handler
            androidDefaultUEH.uncaughtException(t, e);
        } else {
            Log.w("clashgo", "No default UEH found: exiting application");
            // kill the application
            System.exit(1);
        }
    }

    public static synchronized void sendError(String message, String stackTrace) {
        boolean isUIThread = Looper.myLooper() == Looper.getMainLooper();
        Log.i("clashgo", "ErrorReporter.sendError: isMainThread=" + isUIThread);
        // Returning here also leaves `lastReportTimeMs` untouched, so a report made before `setup`
        // does not start the cooldown.
        if (url == null) return;
        // Example: a report accepted at time T blocks every report until T + 60 000 ms, so a
        // report at T + 30 000 is dropped without being sent.
        if (System.currentTimeMillis() - lastReportTimeMs < REPORT_COOLDOWN_MS) return;
        lastReportTimeMs = System.currentTimeMillis();
        // Values are form-encoded; String.format writes a null userId as the text "null".
        final String report = String.format("userId=%s&message=%s&stackTrace=%s", Uri.encode(userId), Uri.encode(message), Uri.encode(stackTrace));
        // network requests must not run on the main thread
        if (isUIThread) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... param) {
                    Log.i("clashgo", "ErrorReporter.sendError.doInBackground");
                    sendNow(report);
                    return null;
                }
            };
            task.execute();
        } else {
            // already running in a worker thread, send synchronously
            sendNow(report);
        }
    }

    private static synchronized void sendNow(String report) {
        try {
            URL connectUrl = new URL(url + "/client-error");
            HttpURLConnection c = (HttpURLConnection) connectUrl.openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("User-Agent", "android-error-reporter");
            if (portalId != null) {
                c.setRequestProperty("dcportal", portalId);
            }
            c.setDoOutput(true);
            PrintStream ps = new PrintStream(c.getOutputStream());
            ps.println(report);
            ps.flush();
            ps.close();
            // `getResponseCode` completes the exchange, so the request is sent and its answer read
            // before the connection is disconnected.
            Log.w("clashgo", "Sent error report to " + url + ", response code: " + c.getResponseCode());
            c.disconnect();
        } catch (Throwable e1) {
            Log.e("clashgo", "Failed to send error report to " + url, e1);
        }
    }

    private static synchronized void sendError(Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        // `getMessage` can be null, which gives the text "ANDROID: null".
        String message = "ANDROID: " + e.getMessage();
        String stacktrace = baos.toString();
        sendError(message, stacktrace);
    }
}
