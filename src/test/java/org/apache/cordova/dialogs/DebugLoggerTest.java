/*
 * Checks DebugLogger's day file. Each line is stamped to the millisecond, the false flag rewrites
 * the file, and any write removes day files seven or more days old.
 */
package org.apache.cordova.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.newline.KohinoorCredit.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DebugLoggerTest {
    @Test
    public void appendsTimestampedLinesToTodaysFileAndTruncatesOnRequest() throws Exception {
        DebugLogger.WriteToFile("first");
        DebugLogger.WriteToFile("second");
        String[] lines = AppHarness.todaysLog().split("\n");
        // The stamp is dd-MM-yyyy HH:mm:ss.SSS, then a space and the message. Only the last two
        // lines are checked, since earlier lines may already exist.
        assertTrue(lines[lines.length - 2].matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3} first"));
        assertTrue(lines[lines.length - 1].endsWith(" second"));

        DebugLogger.WriteToFile("only", false);
        // After the false write, the file holds exactly one line.
        assertTrue(AppHarness.todaysLog().matches("[^\\n]* only\\n"));
    }

    @Test
    public void removesTheFilesOfSevenDaysAgoAndBefore() throws Exception {
        File dir = AppHarness.todaysLogFile().getParentFile();
        dir.mkdirs();
        File sixDays = new File(dir, "LoanDesk_" + daysAgo(6) + ".txt");
        File sevenDays = new File(dir, "LoanDesk_" + daysAgo(7) + ".txt");
        File eightDays = new File(dir, "LoanDesk_" + daysAgo(8) + ".txt");
        // A file six days old is kept and one seven days old is not, so the cutoff falls between
        // them; the write below triggers the removal.
        assertTrue(sixDays.createNewFile() && sevenDays.createNewFile() && eightDays.createNewFile());

        DebugLogger.WriteToFile("today");
        assertTrue(sixDays.exists());
        assertFalse(sevenDays.exists());
        assertFalse(eightDays.exists());
    }

    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime());
    }
}
