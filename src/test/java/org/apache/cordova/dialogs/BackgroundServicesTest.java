/*
 * Runs BackgroundServices sync passes against a local query server started from
 * stubs/queryserver.py. Each test checks both the app database and the queries the server
 * recorded. Each test starts the app with no session, inserts a UserSessionMaster row, then starts
 * the service again so one pass runs. pass waits for that pass by watching the recorded queries
 * and the service's running flag. Lines in the day's log mark the pass's steps, so a test can
 * write rows at set points during it.
 */
package org.apache.cordova.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.newline.KohinoorCredit.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

/** Sync against the query-server stand-in (stubs/queryserver.py), which the apiURL setting points at. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    private Process server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the script pick a free port. Its first output line carries the URL as the
        // third space-separated word, and readLine blocks until the server prints it.
        server = new ProcessBuilder("python3", "stubs/queryserver.py", "0").redirectErrorStream(true).start();
        url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().split(" ")[2];
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("apiURL", url).commit();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    private JSONObject serverTables() throws Exception {
        // A GET of the server URL returns all its tables as one JSON object; the \A delimiter
        // reads the whole body as one token.
        return new JSONObject(new Scanner(new URL(url).openStream()).useDelimiter("\\A").next());
    }

    private JSONArray queries() throws Exception {
        return serverTables().getJSONArray("Queries");
    }

    /** The app's start: BackgroundServices creates its tables and, with no session yet, syncs nothing. */
    private SQLiteDatabase startedWithoutSession() throws Exception {
        AppHarness.start();
        AppHarness.runStarted(BackgroundServices.class);
        // This log line shows the service has finished setting up, so the database opened next is
        // the one it created.
        AppHarness.waitFor("the scheduler", () -> AppHarness.todaysLog().contains("SyncDATAScheduler: Scheduler started."));
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("KohinoorCredit.db", Context.MODE_PRIVATE, null);
    }

    /**
     * The service started again, as the system restarts it: one pass, run until its last answer. Each
     * statement given runs as soon as the pass has logged the mark before it.
     */
    private JSONArray pass(SQLiteDatabase db, String... marksAndStatements) throws Exception {
        // before and logged make the waits below look only at queries and log text that come after
        // this start.
        int before = queries().length();
        int logged = AppHarness.todaysLog().length();
        BackgroundServices service = Robolectric.buildService(BackgroundServices.class).create().startCommand(0, 2).get();
        for (int i = 0; i < marksAndStatements.length; i += 2) {
            String mark = marksAndStatements[i];
            // The mark is searched from logged onward, so a line from an earlier pass cannot
            // satisfy it.
            AppHarness.waitFor(mark, () -> AppHarness.todaysLog().indexOf(mark, logged) >= 0);
            db.execSQL(marksAndStatements[i + 1]);
        }
        AppHarness.waitFor("the pass", () -> {
            JSONArray sent = queries();
            // The pass is over once a new last query, the App_InsertProvisionAccount call, has
            // been received and the running flag is clear.
            return sent.length() > before && sent.getString(sent.length() - 1).contains("App_InsertProvisionAccount")
                    && !service.issyncfromBPrunning;
        });
        JSONArray all = queries();
        JSONArray sent = new JSONArray();
        for (int i = before; i < all.length(); i++) {
            sent.put(all.getString(i));
        }
        return sent;
    }

    private static String single(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        return c.getString(0);
    }

    @Test
    public void onePassPullsTheServersRowsAndSendsWhatIsPending() throws Exception {
        SQLiteDatabase db = startedWithoutSession();
        // These three values reappear in the queries: 7 and 855 lead the customer and account sync
        // calls, and 3 is sent as nUserId.
        db.execSQL("INSERT INTO UserSessionMaster VALUES (7, 855, 3)");
        db.execSQL("INSERT INTO SchemeMaster VALUES (1, 60, 'DDS', 'Daily Deposit')");
        db.execSQL("INSERT INTO AccountMaster (nAcID, nSchID, cFlag, cIsSync, dlastvrdt, EntType) VALUES (101, 1, 'A', 'Y', '2026-11-30', 60)");
        db.execSQL("INSERT INTO TransactionMaster (nAcId, dVrDate, nCrAmt, nVrNo, dCreateDate, cFlag, cScrollMode, cIsSync)"
                + " VALUES (101, '2026-12-10', 250, 1, '2026-12-10 10:00:00', 'A', 'C', 'N')");
        // A name with a quote, an ampersand and angle brackets must reach the server unchanged, as
        // the ProvisionCustomer check below confirms.
        db.execSQL("INSERT INTO CustomerMasterNew (nCustId, cFName, cLName, nBranchId, cIsSync) VALUES (0, ?, 'Rao', 855, 'N')",
                new Object[]{"D'Souza & <Sons>"});
        db.execSQL("INSERT INTO AccountMasterNew (nColAgentId, nAcID, nCustID, nSchID, nPrincipalAmt, cIsSync) VALUES (7, 0, 0, 1, 1200, 'N')");
        // written while the pass runs: a transaction before it is selected, a customer after the customers are
        pass(db, "SyncFP SM: sync started.", "INSERT INTO TransactionMaster (nAcId, dVrDate, nCrAmt, nVrNo, dCreateDate, cFlag, cScrollMode, cIsSync)"
                        + " VALUES (101, '2026-12-10', 100, 2, '2026-12-10 11:00:00', 'A', 'C', 'N')",
                "SyncTP SENDCUST: sync started.", "INSERT INTO CustomerMasterNew (nCustId, cFName, cIsSync) VALUES (0, 'Later', 'N')");

        assertEquals("1,2,3", single(db, "SELECT group_concat(nSchId) FROM (SELECT nSchId FROM SchemeMaster ORDER BY 1)"));
        assertEquals("1,2,3", single(db, "SELECT group_concat(nSerialNo) FROM (SELECT nSerialNo FROM CodeMaster ORDER BY 1)"));
        assertEquals("11,12", single(db, "SELECT group_concat(nCustId) FROM (SELECT nCustId FROM CustomerMaster ORDER BY 1)"));
        assertEquals("101,102", single(db, "SELECT group_concat(nAcID) FROM (SELECT nAcID FROM AccountMaster ORDER BY 1)"));
        // Column types survive the pull: the balance is stored as real, an absent parent serial as
        // NULL and the nominee age as integer, not as text.
        assertEquals("real null integer", single(db, "SELECT (SELECT typeof(nCurBal) FROM AccountMaster WHERE nAcID = 101)"
                + " || ' ' || (SELECT typeof(nParentSerialNo) FROM CodeMaster WHERE nSerialNo = 3)"
                + " || ' ' || (SELECT typeof(nNomineeAge) FROM CustomerMaster WHERE nCustId = 11)"));
        // Both transactions are marked as sent, including the one inserted after the pass began,
        // and the server received two scroll rows.
        assertEquals("Y,Y", single(db, "SELECT group_concat(cIsSync) FROM TransactionMaster"));
        // Only the customer written after the customer send started remains; the sent customer and
        // the provision account are removed.
        assertEquals("Later 0", single(db, "SELECT (SELECT group_concat(cFName) FROM CustomerMasterNew) || ' ' || (SELECT count(*) FROM AccountMasterNew)"));

        JSONObject tables = serverTables();
        JSONObject scroll = tables.getJSONArray("DDSScroll").getJSONObject(0);
        assertEquals("101 250 3", scroll.getString("nAcId") + " " + scroll.getString("nRcptAmt") + " " + scroll.getInt("nUserId"));
        assertEquals(2, tables.getJSONArray("DDSScroll").length());
        assertEquals("D'Souza & <Sons>", tables.getJSONArray("ProvisionCustomer").getJSONObject(0).getString("cFName"));
        assertEquals("7", tables.getJSONArray("ProvisionAccount").getJSONObject(0).getString("nColAgentId"));
    }

    @Test
    public void theNextPassAsksOnlyForNewerRows() throws Exception {
        SQLiteDatabase db = startedWithoutSession();
        db.execSQL("INSERT INTO UserSessionMaster VALUES (7, 855, 3)");
        // The first pass stores what the server returns, so the second must ask only from the
        // highest ids and latest timestamps stored.
        pass(db);
        JSONArray sent = pass(db);
        String second = sent.toString();
        assertTrue(second, second.contains("exec App_SyncSchemeMaster 3\""));
        assertTrue(second, second.contains("exec App_SyncCodeMAster 3\""));
        // 12 is the higher of the customer ids 11 and 12 that a pass stores.
        assertTrue(second, second.contains("exec App_SyncCustomerMaster 7,855,12\""));
        assertTrue(second, second.contains("exec App_SyncAccountMaster1 7,855,'2026-12-01 10:00:00'"));
        assertTrue(second, second.contains("exec App_SyncAccountMaster4 7,855,'2026-12-02 11:30:00'"));
        String provision = sent.getString(sent.length() - 1);
        // With nothing pending, the provision call still goes out, with empty customer and account
        // XML and user 3.
        assertTrue(provision, provision.contains("'<Custxml></Custxml>','<Acxml></Acxml>',3"));
    }

    @Test
    public void aPassStaysInTheForegroundThroughATickUntilItsRequestFails() throws Exception {
        SQLiteDatabase db = startedWithoutSession();
        db.execSQL("INSERT INTO UserSessionMaster VALUES (7, 855, 3)");
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request blocks until answer is released and then gets status 500, so the pass stays
        // in its first request as long as needed.
        failing.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("apiURL", "http://127.0.0.1:" + failing.getAddress().getPort() + "/executequery").commit();
        BackgroundServices service = Robolectric.buildService(BackgroundServices.class).create().startCommand(0, 2).get();
        AppHarness.waitFor("the first request", () -> AppHarness.todaysLog().contains("SyncFP SM: sync started."));
        // While the pass runs, the service is in the foreground with a notification that has a
        // small icon and a registered channel.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown.getSmallIcon());
        assertNotNull(((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown.getChannelId()));

        // Calls the scheduler as a tick would; with the pass still running it must only log that
        // and leave the flag set.
        service.syncfromBPscheduler(service.db);
        AppHarness.waitFor("the next tick", () -> AppHarness.todaysLog().contains("SyncDATAScheduler: sync already running..."));
        assertTrue(service.issyncfromBPrunning);

        answer.countDown();
        // Releasing the latch lets the 500 reach the service, which must end the whole pass and
        // clear the flag.
        AppHarness.waitFor("the failed request to end the pass", () -> !service.issyncfromBPrunning);
        failing.stop(0);
    }

    @Test
    public void withNoSessionNothingIsSent() throws Exception {
        startedWithoutSession();
        // Without a UserSessionMaster row, the server records no query at all.
        AppHarness.idle();
        assertEquals(0, queries().length());
    }
}
