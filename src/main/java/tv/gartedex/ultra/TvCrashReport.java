/*
 * Installs, once per process, a default uncaught-exception handler. It saves a short reference to
 * private preferences: the exception's simple class name plus the first stack frame from this
 * package. It then hands the crash to the previous handler, or kills the process if there is none.
 * On a later start, showPrevious reads and removes that reference and shows it in a dialog after a
 * delay.
 */
package tv.gartedex.ultra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/** Records the last uncaught crash and shows its reference on the next start. */
public final class TvCrashReport {
    /**
     * Preferences file shared by the crash writer and the reader.
     */
    private static final String STORE = "gartedex_diagnostics";
    /**
     * Read and written only inside the synchronized install, so repeated calls install the handler
     * just once.
     */
    private static volatile boolean installed;

    private TvCrashReport() {
    }

    public static synchronized void install(Activity activity) {
        if (installed) {
            return;
        }
        installed = true;
        // The application context is captured instead of the activity, so the handler keeps no
        // activity alive.
        Context appContext = activity.getApplicationContext();
        // Captured before replacement so the crash can still be passed on afterwards.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                String type = throwable.getClass().getSimpleName();
                if (type.length() > 64) type = type.substring(0, 64);
                String location = "unknown";
                StackTraceElement[] frames = throwable.getStackTrace();
                // The first matching frame is the innermost one in this package; the location
                // stays "unknown" if none matches.
                for (StackTraceElement frame : frames) {
                    String owner = frame.getClassName();
                    if (owner.startsWith("tv.gartedex.ultra.")) {
                        location = owner.substring("tv.gartedex.ultra.".length())
                                + "." + frame.getMethodName() + ":" + frame.getLineNumber();
                        break;
                    }
                }
                if (location.length() > 120) location = location.substring(0, 120);
                // commit writes synchronously, so the value is stored before the process ends.
                appContext.getSharedPreferences(STORE, Activity.MODE_PRIVATE)
                        .edit().putString("last_crash", type + " at " + location).commit();
            } catch (Throwable ignored) {
            }
            // Recording errors are swallowed above, so the crash is always passed on or the
            // process killed.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            } else {
                Process.killProcess(Process.myPid());
            }
        });
    }

    public static void showPrevious(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(STORE, Activity.MODE_PRIVATE);
        String crash = preferences.getString("last_crash", "");
        if (crash.isEmpty()) return;
        // Removed before the dialog is scheduled, so each reference is shown at most once.
        preferences.edit().remove("last_crash").apply();
        // Shows about 2.3 seconds after the call on the main thread, skipping the dialog if the
        // activity is finishing or destroyed by then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new AlertDialog.Builder(activity)
                    .setTitle("GarteDex recovered from an error")
                    .setMessage("Error reference: " + crash + "\n\nA photo of this reference helps identify the crash without exposing your login details.")
                    .setPositiveButton("Continue", null)
                    .show();
        }, 2300L);
    }
}
