/*
 * Appends timestamped lines to a per-day text file in a subfolder of the shared Documents
 * directory. Every write holds one static lock. Under it, the write first deletes day files dated
 * seven or more days back, then opens today's file and adds the line.
 */
package org.apache.cordova.dialogs;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DebugLogger {
    public static Object mLock = new Object();
    public static String FileName = "";
    /**
     * Formats each line's timestamp. SimpleDateFormat is not thread-safe, and this instance is
     * only used inside the mLock block below.
     */
    private static SimpleDateFormat DateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.US);


    public static void WriteToFile(String text) {
        WriteToFile(text, true);
    }

    public static void WriteToFile(String text, boolean append) {
        synchronized (mLock) {
            File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File appDir = new File(docDir, "LoanDesk");
            appDir.mkdirs();

            SimpleDateFormat DateFormat1 = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            String dt = DateFormat1.format(new Date());

            // Remove the log files from seven days ago and earlier, so that a day with nothing logged
            // leaves none of them behind
            Date previousdt = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(previousdt);
            // Worked example: at 10:00 on 15-03 the cutoff is 08-03 10:00. A file named for 08-03
            // parses to midnight that day, which is not after the cutoff, so it is deleted; 09-03
            // is kept.
            c.add(Calendar.DATE, -7);
            previousdt = c.getTime();
            File[] logFiles = appDir.listFiles();
            for (int i = 0; logFiles != null && i < logFiles.length; i++) {
                try {
                    // parse reads the date from the start of the remaining name and ignores the
                    // trailing .txt. Names that do not begin with a date throw and are left in
                    // place.
                    if (!DateFormat1.parse(logFiles[i].getName().replace("LoanDesk_", "")).after(previousdt)) {
                        logFiles[i].delete();
                    }
                } catch (ParseException e) {
                    // not a day's log file
                }
            }
            File logFile = new File(appDir, "LoanDesk_" + dt + ".txt");

            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    //Silently
                }
            }
            // With append false, the day's file is truncated before this line is written. The
            // try-with-resources block flushes and closes the writer, and write failures are
            // dropped.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, append))) {
                buf.append(DateFormat.format(new Date()) + " " + text);
                buf.newLine();
            } catch (IOException e) {
                //Silently
            }
        }
    }
}
