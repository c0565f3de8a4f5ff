/*
 * Runs a repeating two-way sync between a local SQLite database and a remote endpoint that takes
 * stored-procedure text in a "querys" form field. onStartCommand calls invokeWS, which prepares
 * the database, loads the session ids and starts a two-minute timer. Each tick posts to a
 * main-thread Handler and starts a pass unless one is already running. In a pass, checkMaxId reads
 * local high-water marks; each request's success callback then stores its "msg" array in SMarray,
 * an AsyncTask writes that array locally, and its onPostExecute sends the next request.
 * issyncfromBPrunning marks a pass in progress, and toggleForeground keeps the foreground
 * notification in step with it.
 */
package org.apache.cordova.dialogs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.newline.KohinoorCredit.MainActivity;
import com.newline.KohinoorCredit.R;

import java.util.Arrays;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onStartCommand is overridden without calling the superclass, so IntentService never queues
 * intents to its worker thread and onHandleIntent receives nothing. The work starts on the main
 * thread through invokeWS and the timer's Handler; only the AsyncTask bodies and the HTTP client
 * run elsewhere.
 */
public class BackgroundServices extends IntentService {
    String DbName = "KohinoorCredit.db";
    /**
     * Set to true by a timer tick when it starts a pass. It is set back to false on each failure
     * path, when connectivity is lost between steps, and at the end of sendCustomerMaster's
     * success callback. While it is true, later ticks do nothing, so passes never overlap.
     */
    boolean issyncfromBPrunning = false;
    /**
     * Shared handle opened by invokeWS or getUserid and then used by every step, including the
     * AsyncTask bodies on their worker threads.
     */
    SQLiteDatabase db = null;
    /**
     * High-water marks that checkMaxId reads from the local tables and sends as arguments, so the
     * server only returns rows past what is already stored.
     */
    int maxCustID = 0;
    int maxRecordID = 0;
    int maxSerialNO = 0;
    /**
     * Used in requests only until a UserSessionMaster row replaces it.
     */
    int branchID = 855;
    int AgID = 0;
    /**
     * A value above zero tells the timer tick that session ids are loaded, so it can go straight
     * to checkMaxId instead of getUserid.
     */
    int UserId = 0;
    int MaxSchid = 0;
    /**
     * Starts each pass as the largest nRecordid in TransactionMaster. sendTransactions raises it
     * to the highest id it sends and uses it as the upper bound when it marks rows synced.
     */
    int maxrecorodid = 0;
    /**
     * Largest rowid sent from CustomerMasterNew and AccountMasterNew. sendCustomerMaster resets
     * both to 0 on every call, and after a confirmed send it deletes pending rows up to these
     * bounds.
     */
    long maxCustRowid = 0;
    long maxAcRowid = 0;
    /**
     * Text of the latest dlastvrdt for the two account EntType ranges, as read by checkMaxId. The
     * value "0" (no matching rows) selects the two-argument form of the account procedures.
     */
    String maxAcID = "0";
    String maxAcID2 = "0";
    /**
     * Default endpoint, replaced in onStartCommand by the "apiURL" shared preference when that
     * preference is set.
     */
    String apiURL = "http://203.0.113.10:3012/executequery";
    public Handler mHandler;
    /**
     * The service keeps at most one schedule: syncfromBPscheduler cancels the previous timer
     * before it creates a new one, and onDestroy cancels the current one.
     */
    Timer timer = null;

    /**
     * Single hand-off slot between the steps of a pass. A success callback fills it, the next
     * AsyncTask reads it in doInBackground instead of its execute arguments, and onPostExecute
     * empties it. This works only because each step starts after the previous one finishes.
     */
    JSONArray SMarray = null;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public BackgroundServices() {
        super("Worker");
    }

    /**
     * Returning null means clients can only start the service, not bind to it.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent i) {
        return  null;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }
    /**
     * Reports true whenever the system returns any active network. Each step checks it before
     * sending the next request, and a false result ends the pass.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Turns a JSON field into a value to bind to SQLite. JSON null becomes Java null, bound as SQL
     * NULL. Otherwise the field's text is tried as a Long, then as a Double, and is otherwise
     * passed through unchanged. For example, "42" gives 42L, " 3.5 " gives 3.5, a JSON number 7
     * gives 7L, and "A12" stays "A12". A missing key throws JSONException, which the insert tasks
     * catch for that row alone.
     */
    private static Object sqlNumber(JSONObject o, String key) throws JSONException {
        if (o.get(key) == JSONObject.NULL) {
            return null;
        }
        String s = o.getString(key);
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
        }
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
        }
        return s;
    }

    /**
     * Escapes the five XML special characters so that a value can sit inside an attribute of the
     * XML that is sent. Because attributes are delimited by doubled single quotes inside an SQL
     * string literal, escaping the apostrophe matters most: O'Neil becomes O&apos;Neil and cannot
     * end the literal. A null column becomes the text "null", not an empty attribute.
     */
    private static String xmlAttr(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
    /**
     * Every start command reloads the endpoint and, if a network is present at that moment, reruns
     * invokeWS, which replaces any running timer. With no network, nothing is scheduled until the
     * next start command. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        apiURL = PreferenceManager.getDefaultSharedPreferences(this).getString("apiURL", apiURL);
        if(isNetworkConnected()){
            invokeWS();
        }
        return START_STICKY;
    }

    /**
     * Cancelling the timer stops further ticks; a pass already in flight is not interrupted here.
     */
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts a sound-bearing, auto-cancelling notification with id 0 that opens MainActivity when
     * tapped. A later call with the same id replaces the earlier notification, and any failure
     * from notify is ignored.
     */
    public void addNotification(String Title,String text) {
        Context context = getApplicationContext();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(Title)
                .setContentText(text)
                .setSound(soundUri)
                .setAutoCancel(true);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try { manager.notify(0, builder.build()); } catch (Exception ex) {}
    }

    /**
     * Prepares the database, loads session ids and starts the scheduler. The two-second sleep
     * blocks whichever thread calls it, which is the main thread when reached from onStartCommand.
     * Any exception, including one from the schema script or from parsing an id, skips the
     * scheduler: the flag is cleared, foreground is dropped and the message is logged.
     */
    public void invokeWS(){
        try{
            SystemClock.sleep(2000);
            db = openOrCreateDatabase(DbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            // The asset is split on a semicolon plus any following whitespace, so "CREATE TABLE
            // A(x);\nCREATE TABLE B(y);" runs as two statements. A semicolon inside a statement
            // body would split that statement too. The script runs on every invokeWS call, so its
            // statements must succeed when the tables already exist.
            Scanner schema = new Scanner(getAssets().open("schema.sql")).useDelimiter(";\\s*");
            while (schema.hasNext()) {
                db.execSQL(schema.next());
            }
            // Only the first session row is used. nAgId and nBranchID are read as text and parsed,
            // so non-numeric text throws into the catch below. With no rows the fields keep their
            // earlier values, and UserId stays 0 until getUserid finds a session.
            Cursor cc = db.rawQuery("SELECT nAgId,nBranchID,nUserId FROM UserSessionMaster", null);
            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();
                String nAgId = cc.getString(0);
                String BranchID = cc.getString(1);
                UserId = cc.getInt(2);
                AgID = Integer.parseInt(nAgId);
                branchID = Integer.parseInt(BranchID);
            }
            cc.close();
            syncfromBPscheduler(db);
        }catch (Exception ex) {
            issyncfromBPrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("INVOKE WS ERROR: " + ex.getMessage());
        }
    }

    /**
     * Fallback used by a tick while UserId is still 0. It reopens the database if needed and
     * reloads the session ids; if a session exists it starts the pass through checkMaxId,
     * otherwise it ends the pass at once. Unlike invokeWS, it does not run the schema script.
     */
    public void getUserid(){
        try {
            if (db == null || !db.isOpen()) {
                db = openOrCreateDatabase(DbName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
            }
            Cursor cc = db.rawQuery("SELECT nAgId,nBranchID,nUserId FROM UserSessionMaster", null);
            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();
                String nAgId = cc.getString(0);
                String BranchID = cc.getString(1);
                UserId = cc.getInt(2);
                AgID = Integer.parseInt(nAgId);
                branchID = Integer.parseInt(BranchID);
                checkMaxId(db);
            } else {
                issyncfromBPrunning = false;
                toggleForeground();
            }
            cc.close();
        } catch (Exception ex) {
            issyncfromBPrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("getUserid ERROR: " + ex.getMessage());
        }
    }

    /**
     * Reads all six high-water marks in one query and then starts the pass with syncSchemeMAster.
     * Each branch is an aggregate without GROUP BY, so each yields exactly one row even on an
     * empty table, and the cursor is stepped through them in branch order. An exception ends the
     * pass.
     */
    public void checkMaxId(SQLiteDatabase db) {
        try {
            String qs = "";
            // one row per value, read back in this order below
            qs = qs +"select ifnull(max(dlastvrdt),'0') 'maxAcid1' from AccountMaster where cFlag='A' and Enttype between 51 and 100 and EntType !=70   union all ";
            qs = qs +"select ifnull(max(dlastvrdt),'0') 'maxAcid1' from AccountMaster where cFlag='A' and Enttype between 101 and 200 union all ";
            qs = qs +"select max(nCustId) 'maxAcid1' from CustomerMaster where cFlag='A' union all ";
            // This branch gives 0 for an empty table, which becomes the starting bound for marking
            // transactions synced.
            qs = qs +"select ifnull(max(nRecordid),0) 'maxAcid1' from TransactionMaster union all ";
            qs = qs +"select max(nSerialNo) 'maxAcid1' from CodeMaster UNION ALL ";
            qs = qs +"select max(nSchid) 'maxAcid1' from Schememaster  ";

            Cursor cc = db.rawQuery(qs, null);
            if (cc != null && cc.getCount() > 0) {
                cc.moveToFirst();
                maxAcID = cc.getString(0);
                cc.moveToNext();
                maxAcID2 = cc.getString(0);
                cc.moveToNext();
                maxCustID = cc.getInt(0);
                cc.moveToNext();
                maxrecorodid = cc.getInt(0);
                cc.moveToNext();
                maxSerialNO = cc.getInt(0);
                cc.moveToNext();
                MaxSchid = cc.getInt(0);
                // The tick set issyncfromBPrunning before reaching here; from now on, the chain's
                // callbacks are responsible for clearing it.
                syncSchemeMAster();
            }
            cc.close();
        } catch (Exception ex) {
            issyncfromBPrunning = false;
            toggleForeground();
            DebugLogger.WriteToFile("CHECK MAXID ERROR: " + ex.getMessage());
        }
    }

    /**
     * The Handler binds to the calling thread's looper, which is the main thread on the
     * onStartCommand path. The Timer thread therefore only posts, and the flag checks, database
     * reads and request starts run on the main thread. Any earlier timer is cancelled first, so
     * repeated start commands do not stack schedules.
     */
    public void syncfromBPscheduler(final SQLiteDatabase db) {
        final Handler handler = new Handler();
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            DebugLogger.WriteToFile("SyncDATAScheduler: Scheduler started.");
                            // A tick that finds a pass still running only logs; ticks are not
                            // queued, so a slow pass absorbs later ticks.
                            if (!issyncfromBPrunning) {
                                if (isNetworkConnected()) {
                                    // Setting the flag before any request goes out is what keeps
                                    // the next tick from starting a second pass while this one
                                    // waits on the network.
                                    issyncfromBPrunning = true;
                                    toggleForeground();
                                    // Uses the database passed in when the scheduler was created;
                                    // getUserid reopens the field instead if it is closed.
                                    if (UserId > 0) {
                                        checkMaxId(db);
                                    } else {
                                        getUserid();
                                    }
                                } else {
                                    DebugLogger.WriteToFile("SyncDATAScheduler: No connectivity found.");
                                    issyncfromBPrunning = false;
                                    toggleForeground();
                                }
                            } else {
                                DebugLogger.WriteToFile("SyncDATAScheduler: sync already running...");
                            }
                        } catch (Exception ex) {
                            DebugLogger.WriteToFile("SyncDATAScheduler: error: " + ex.getMessage());
                            issyncfromBPrunning = false;
                            toggleForeground();
                        }
                    }
                });
            }
        };
        // The first run has no delay, so a pass starts as soon as the scheduler is set up; after
        // that it repeats every 120000 ms.
        timer.schedule(doAsynchronousTask, 0, 120000); //execute every 2 minutes
    }

    /**
     * Mirrors issyncfromBPrunning in the service's foreground state and is called after each
     * change to the flag. False removes the foreground notification; true shows a minimal
     * notification and holds the service in the foreground for the length of the pass.
     */
    private void toggleForeground() {
        if (!issyncfromBPrunning) {
            try {
                stopForeground(true);
            } catch (Exception ex) {
            }
        } else {
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            // From API 26, a foreground notification needs a channel. Creating the "sync" channel
            // again on later passes is allowed and keeps the same id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("sync", "Sync", NotificationManager.IMPORTANCE_LOW));
            }
            Notification notification = new NotificationCompat.Builder(this, "sync").setSmallIcon(R.mipmap.icon).build();
            // startForeground needs a non-zero id; reusing 42 on each pass keeps a single ongoing
            // notification.
            startForeground(42, notification);
        }
    }

    /**
     * First request of a pass. It asks for schemes past MaxSchid; MaxSchid 12 sends "exec
     * App_SyncSchemeMaster 12". A reply without a "msg" array ends the pass, and HTTP failures go
     * through SyncResponseHandler.
     */
    public void syncSchemeMAster () {
        DebugLogger.WriteToFile("SyncFP SM: sync started.");
        RequestParams params = new RequestParams();
        String qs = "exec App_SyncSchemeMaster " + MaxSchid;
        params.put("querys", qs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL,params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int j, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                try {
                    SMarray = new JSONArray();
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP SM: sync success with " + SMarray.length() + " records.");
                    // No arguments are passed; insertSm reads SMarray, which was just filled.
                    new insertSm().execute();
                } catch (JSONException je) {
                    DebugLogger.WriteToFile("SyncFP SM: sync fail. " + je.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Second request. It asks for code rows past maxSerialNO, and insertCm stores them before
     * transactions are sent.
     */
    public void syncCodeMAster () {
        RequestParams params = new RequestParams();
        String qs = "exec App_SyncCodeMAster " + maxSerialNO;
        params.put("querys", qs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL,params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int j, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP Cm: sync success with " + SMarray.length() + " records.");
                    new insertCm().execute();
                } catch (JSONException je) {
                    DebugLogger.WriteToFile("SyncFP CM: sync fail. " + je.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Uploads local transactions whose cIsSync is 'N', oldest created first, as one XML batch. The
     * inner joins send only transactions whose account and scheme exist locally. The batch goes
     * out whatever the outcome, and the chain continues to syncCustomerMaster whether there were
     * rows, the upload succeeded or the reply could not be read.
     */
    public void sendTransactions() {
        String qs = "SELECT Tm.dVrDate 'dVrDate',Tm.nCrAmt 'nCrAmt', ifnull(Tm.nPaneltyAmt,0) 'nPaneltyAmt',Tm.nAcId 'nAcId',Tm.nVrNo 'nVrNo',Tm.cIsSync 'cIsSync',Sm.nEntType,Tm.nDrAmt 'nDrAmt',Tm.nDocType 'nDocType',Tm.nAmtType 'nAmtType',Tm.dCreateDate 'dCreateDate',Tm.cFlag 'cFlag',Tm.cScrollMode 'cScrollMode',Tm.nRecordid " +
                "FROM TransactionMaster Tm INNER JOIN AccountMaster Am ON Tm.nAcId=Am.nAcID  inner join SchemeMaster Sm  on Sm.nSchId = Am.nSchID " +
                "WHERE Tm.cIsSync='N' ORDER BY datetime(Tm.dCreatedate) ";
        final Cursor cc = db.rawQuery(qs, null);
        String xmlString = "";
        int cnt = 0;
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDTRANS: total pending records " + cc.getCount());
            try {
                if (cc.moveToFirst()) {
                    do {
                        cnt++;
                        // Column indexes follow the select list (0 dVrDate, 1 nCrAmt, 2 penalty, 3
                        // nAcId, ... 13 nRecordid); index 6, nEntType, is selected but not sent.
                        // The doubled quotes become single quotes once the server reads the SQL
                        // literal, so a row with nAcId 501 and amount 200 arrives as <DDS
                        // nAcId='501' nRcptAmt='200' ...>.
                        xmlString = xmlString + "<DDS nAcId=''" + xmlAttr(cc.getString(3)) + "'' nRcptAmt=''" + xmlAttr(cc.getString(1)) + "'' ";
                        xmlString = xmlString + " Panelty=''" + xmlAttr(cc.getString(2)) + "'' ";
                        xmlString = xmlString + " dVrDate=''" + xmlAttr(cc.getString(0)) + "'' nVrNo=''" + xmlAttr(cc.getString(4)) + "'' nDrAmt=''" + xmlAttr(cc.getString(7)) + "''";
                        xmlString = xmlString + " nDocType=''" + xmlAttr(cc.getString(8)) + "'' nAmtType=''" + xmlAttr(cc.getString(9)) + "'' dCreateDate=''" + xmlAttr(cc.getString(10)) + "''";
                        xmlString = xmlString + " cFlag=''" + xmlAttr(cc.getString(11)) + "'' cIsSync=''" + xmlAttr(cc.getString(5)) + "'' ";
                        xmlString = xmlString + " cScrollMode=''" + xmlAttr(cc.getString(12)) + "'' />";
                        // Keeps the bound used later for marking rows at least as high as every
                        // row put into the batch.
                        maxrecorodid = Math.max(maxrecorodid, cc.getInt(13));
                    } while(cc.moveToNext());
                }
            } catch (Exception e) {
                // A failure partway through the cursor is only printed, and the rows built so far
                // are still sent.
                e.printStackTrace();
            }
            //if there are any records to send
            if (xmlString != "") {

                DebugLogger.WriteToFile("SyncTP SENDTRANS: ready to send " + cc.getCount() + " records.");
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                // The whole batch is one SQL string literal followed by UserId, for example exec
                // App_InsertDDSScroll_new1 '<DDS .../><DDS .../>',17.
                String qs1 = "exec App_InsertDDSScroll_new1 '" + xmlString + "'," + UserId;
                params.put("querys", qs1);
                client.post(apiURL,params, new SyncResponseHandler() {
                    @Override
                    public void onSuccess(int j, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                        SMarray = new JSONArray();
                        try {
                            SMarray = response.getJSONArray("msg");
                            // Only a first reply element whose "msg" is "1" counts as accepted.
                            // Any other value leaves the rows pending, so they are sent again on a
                            // later pass.
                            if (SMarray.getJSONObject(0).getString("msg").equals("1")) {
                                DebugLogger.WriteToFile("SyncTP SENDTRANS: sync success.");
                                // Rows are marked by id instead of one by one: every pending row
                                // with nRecordid up to the larger of the table maximum from
                                // checkMaxId and the highest id sent.
                                String updateQs = "UPDATE TransactionMaster SET cIsSync='Y' WHERE cIsSync='N' and nRecordid<=" + maxrecorodid;
                                db.execSQL(updateQs);
                            }
                        } catch (JSONException je) {
                            DebugLogger.WriteToFile("SyncTP SENDTRANS: sync error " + je.getMessage());
                        }
                        syncCustomerMaster();
                    }
                });
            } else {
                syncCustomerMaster();
            }
        } else {
            syncCustomerMaster();
        }
        // The cursor can close right after the request is queued, because the callback only uses
        // maxrecorodid and db.
        cc.close();
    }

    /**
     * Fetches customers for this agent and branch past maxCustID; AgID 7, branch 3 and maxCustID
     * 120 send "exec App_SyncCustomerMaster 7,3,120". insertCust stores them and then moves on to
     * the account requests.
     */
    public void syncCustomerMaster () {
        RequestParams params = new RequestParams();
        String qs = "exec App_SyncCustomerMaster " + AgID  + "," + branchID+ "," +maxCustID;
        params.put("querys", qs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL,params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int j, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP CUST: sync success with " + SMarray.length() + " records.");
                    new insertCust().execute();
                } catch (JSONException je) {
                    DebugLogger.WriteToFile("SyncFP CUST: sync fail. " + je.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * maxAcID "0" sends only agent and branch, so the server returns the full first range.
     * Otherwise the latest date is added as a quoted third argument, as in exec
     * App_SyncAccountMaster1 7,3,'<date text>'. insertAm1 stores the result.
     */
    public void syncAccountMaster1 () {
        RequestParams params = new RequestParams();
        String qs;
        if(maxAcID.equals("0")){
            qs  = "exec App_SyncAccountMaster1 "+ AgID + "," + branchID;
        }else {
            qs= "exec App_SyncAccountMaster1" + " " + AgID + "," + branchID+ ",'"+maxAcID+"'";
        }
        params.put("querys", qs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL,params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int j, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM: sync success with Account " + SMarray.length() + " records.");
                    new insertAm1().execute();
                } catch (JSONException je) {
                    DebugLogger.WriteToFile("SyncFP AM: sync fail. " + je.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }
    /**
     * Uses the same maxAcID as syncAccountMaster1, because checkMaxId reads it once per pass and
     * insertAm1 does not refresh it. The reply updates balances through insertAmUpdate1.
     */
    public void syncAccountMasterUpdate1 () {
        RequestParams params = new RequestParams();
        String qs;
        if(maxAcID.equals("0")){
            qs  = "exec App_SyncAccountMaster2 "+ AgID + "," + branchID;
        }else {
            qs= "exec App_SyncAccountMaster2" + " " + AgID + "," + branchID+ ",'"+maxAcID+"'";
        }
        params.put("querys", qs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL,params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int j, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM2: sync success with Account " + SMarray.length() + " records.");
                    new insertAmUpdate1().execute();
                } catch (JSONException je) {
                    DebugLogger.WriteToFile("SyncFP AM2: sync fail. " + je.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /**
     * Same as syncAccountMaster1 but for the second EntType range, keyed by maxAcID2; insertAm2
     * stores the result.
     */
    public void syncAccountMaster3 () {
        RequestParams params = new RequestParams();
        String qs;
        if(maxAcID2.equals("0")){
            qs  = "exec App_SyncAccountMaster3 "+ AgID + "," + branchID;
        }else {
            qs= "exec App_SyncAccountMaster3" + " " + AgID + "," + branchID+ ",'"+maxAcID2+"'";
        }
        params.put("querys", qs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL,params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int j, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM 3: sync success with Account " + SMarray.length() + " records.");
                    new insertAm2().execute();
                } catch (JSONException je) {
                    DebugLogger.WriteToFile("SyncFP AM: sync fail. " + je.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }
    /**
     * Balance refresh for the second range, keyed by maxAcID2 as read at the start of the pass;
     * insertAmUpdate2 applies it and then starts the upload of new customers.
     */
    public void syncAccountMasterUpdate2 () {
        RequestParams params = new RequestParams();
        String qs;
        if(maxAcID2.equals("0")){
            qs  = "exec App_SyncAccountMaster4 "+ AgID + "," + branchID;
        }else {
            qs= "exec App_SyncAccountMaster4" + " " + AgID + "," + branchID+ ",'"+maxAcID2+"'";
        }
        params.put("querys", qs);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(apiURL,params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int j, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    DebugLogger.WriteToFile("SyncFP AM2: sync success with Account " + SMarray.length() + " records.");
                    new insertAmUpdate2().execute();
                } catch (JSONException je) {
                    DebugLogger.WriteToFile("SyncFP AM2: sync fail. " + je.getMessage());
                    issyncfromBPrunning = false;
                    toggleForeground();
                }
            }
        });
    }

    /** A failed request ends the pass, so that the next tick can start another. */
    class SyncResponseHandler extends JsonHttpResponseHandler {
        /**
         * Handles a failure with a JSON error body or none; any HTTP failure ends the pass through
         * this method.
         */
        @Override
        public void onFailure(int j, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
            DebugLogger.WriteToFile("SyncDATAScheduler: request failed. " + throwable.getMessage());
            issyncfromBPrunning = false;
            toggleForeground();
        }

        /**
         * Handles a failure whose body is plain text by passing it to the JSON overload with a
         * null body, so both kinds of failure clear the flag the same way.
         */
        @Override
        public void onFailure(int j, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
            onFailure(j, headers, throwable, (JSONObject) null);
        }
    }

    /**
     * Writes the scheme rows held in SMarray on an AsyncTask worker thread, then continues the
     * chain from onPostExecute on the main thread. Each row replaces any local scheme with the
     * same nSchID. cnt counts up for every row and back down for every row that throws, so the
     * logged total is the number of rows written.
     */
    class insertSm extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        int cnt = 0;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            DebugLogger.WriteToFile("SyncFP SM: Sqlite db DML operation started");
            if (SMarray.length() > 0) {
                String qsSm = "INSERT INTO SchemeMaster(nSchId,nEntType,cSchCode,cSchName) VALUES";
                String values = "";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JDObj = SMarray.getJSONObject(i);
                        // The order of args must match the column list: id, entry type, code,
                        // name. A missing key throws and skips only this row.
                        Object[] args = new Object[]{sqlNumber(JDObj, "nSchID"), sqlNumber(JDObj, "nEntType"), JDObj.getString("cSchCode"), JDObj.getString("cSchName")};
                        // values keeps the last row built, for the log lines; if getJSONObject
                        // itself fails, the log shows the previous row's values.
                        values = " " + Arrays.toString(args) + ";";
                        // Deleting by id first lets a scheme the server sends again replace the
                        // local copy instead of adding a second row.
                        db.execSQL("Delete from Schememaster Where nSchID = ?", new Object[]{args[0]});
                        db.execSQL(qsSm + " (?,?,?,?);", args);
                        DebugLogger.WriteToFile(qsSm + values);

                    } catch (SQLiteException sqle) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorSQL: for  " + qsSm + values + " error :" + sqle.getMessage());
                    } catch (JSONException je) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SM: insert errorJSON: for  " + qsSm + values + " error :" + je.getMessage());
                    } catch (Exception e) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP SM: insert error: for  " + qsSm + values + " error :" + e.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP SM: " + cnt + " record inserted");
                }
            }
            return "";
        }

        /**
         * Runs on the main thread after the worker finishes and empties the shared buffer before
         * the next request can fill it.
         */
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP CM: started requesting.");
                syncCodeMAster();
            } else {
                DebugLogger.WriteToFile("SyncFP CM: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }

    /**
     * Same pattern as insertSm for code rows, keyed by nSerialNo. The JSON keys nCtgId and nCodeID
     * map to the columns nCtgID and nCodeId. After the writes, onPostExecute goes on to upload
     * transactions.
     */
    class insertCm extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        int cnt = 0;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            DebugLogger.WriteToFile("SyncFP CM: Sqlite db DML operation started");
            if (SMarray.length() > 0) {
                String qsSm = "INSERT INTO CodeMaster(nSerialNo,nCtgID,nCodeId,cCodeName,nParentSerialNo) VALUES ";
                String values = "";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JDObj = SMarray.getJSONObject(i);
                        Object serialNo = sqlNumber(JDObj, "nSerialNo");
                        String deleteCodeMQS = "DELETE FROM  CodeMaster Where nSerialNo  = ?";
                        db.execSQL(deleteCodeMQS, new Object[]{serialNo});
                        // nParentSerialNo may be JSON null, which sqlNumber turns into SQL NULL.
                        Object[] args = new Object[]{serialNo, sqlNumber(JDObj, "nCtgId"), sqlNumber(JDObj, "nCodeID"), JDObj.getString("cCodeName"), sqlNumber(JDObj, "nParentSerialNo")};
                        values = " " + Arrays.toString(args) + "; ";
                        db.execSQL(qsSm + " (?,?,?,?,?); ", args);
                    } catch (SQLiteException sqle) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CM: Insert errorSQL: for  " + qsSm + values + " error :" + sqle.getMessage());
                    } catch (JSONException je) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CM: insert errorJSON: for  " + qsSm + values + " error :" + je.getMessage());
                    } catch (Exception e) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CM: insert error: for  " + qsSm + values + " error :" + e.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP CM: " + cnt + " record inserted");
                }
            }
            return "";
        }

        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP CUST: started requesting.");
                sendTransactions();
            } else {
                DebugLogger.WriteToFile("SyncFP CUST: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }

    /**
     * Stores accounts of the first EntType range. For each row it deletes only a local copy
     * already marked cIsSync='Y', then inserts the server row with cFlag 'A' and cIsSync 'Y'
     * written as literals. A local row with the same nAcID that is not marked 'Y' is left in place
     * by the delete.
     */
    class insertAm1 extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        int cnt = 0;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            DebugLogger.WriteToFile("SyncFP AM one: Sqlite db DML operation started Account");
            if (SMarray.length() > 0) {
                String qsSm = "INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe," +
                        "cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt," +
                        "nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES ";
                String values = "";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JS = SMarray.getJSONObject(i);
                        String deleteAMQs = "DELETE FROM  AccountMaster WHERE  cIsSync='Y' and nAcID= ?";
                        // 28 values for 28 placeholders. The JSON key cMode goes to cPRDMode,
                        // nColAgentID to nColAgentId, and lastvrdttm to dlastvrdt, the column
                        // checkMaxId reads for the next pass's watermark.
                        Object[] args = new Object[]{sqlNumber(JS, "nAcID"), sqlNumber(JS, "nCustID"), JS.getString("cAccCode"), JS.getString("dOpeningDate"), JS.getString("cAcStatus"), sqlNumber(JS, "nBranchID"), sqlNumber(JS, "nSchID"), sqlNumber(JS, "nHolderTYpe"),
                                JS.getString("cLinkAcNo"), sqlNumber(JS, "nAgentId"), sqlNumber(JS, "nAgentLevelId"), JS.getString("AgentPath"), JS.getString("cMode"), JS.getString("dDateofEffect"), JS.getString("dEnddt"), JS.getString("dFirstEmidt"), sqlNumber(JS, "nEmi"), sqlNumber(JS, "nPRD"), sqlNumber(JS, "nPrincipalAmt"),
                                sqlNumber(JS, "nCurBal"), sqlNumber(JS, "nColAgentID"), sqlNumber(JS, "Totalcredit"), JS.getString("Instmode"), JS.getString("OldAccount"), JS.getString("Plancode"), JS.getString("lastvrdttm"), sqlNumber(JS, "Penalty"), sqlNumber(JS, "EntType")};
                        values = " " + Arrays.toString(args) + "; ";

                        db.execSQL(deleteAMQs, new Object[]{args[0]});
                        // The literals 'A' and 'Y' take the place of cFlag and cIsSync in the
                        // column list, which is why there are 30 columns but only 28 placeholders.
                        db.execSQL(qsSm + " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?,?,?,?,?,'Y',?,?,?); ", args);
                    } catch (SQLiteException sqle) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + values + " error :" + sqle.getMessage());
                    } catch (JSONException je) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + values + " error :" + je.getMessage());
                    } catch (Exception e) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + values + " error :" + e.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP AM: " + cnt + " record inserted");
                }
            }
            return "";
        }

        /**
         * Moves on to the balance update for the same range, or ends the pass if the network is
         * gone.
         */
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP AM two: started requesting.");
                syncAccountMasterUpdate1();
            } else {
                DebugLogger.WriteToFile("SyncTP AM: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
    /**
     * Applies balance changes to accounts already stored, matched by nAcID. A row with no local
     * match changes nothing but is still counted. This writes dlastvrupdate, not dlastvrdt, so
     * these updates do not move the watermark that checkMaxId reads.
     */
    class insertAmUpdate1 extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        int cnt = 0;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            DebugLogger.WriteToFile("SyncFP AM2: Sqlite db DML operation started Account");
            if (SMarray.length() > 0) {
                String qsSm = "";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JS = SMarray.getJSONObject(i);
                        Object[] args = new Object[]{JS.getString("lastvrdttm"), sqlNumber(JS, "nCurBal"), sqlNumber(JS, "Totalcredit"), sqlNumber(JS, "Penalty"), sqlNumber(JS, "nAcID")};
                        // qsSm holds the statement with its values only so that the catch blocks
                        // can log the row that failed.
                        qsSm = "Update AccountMaster set dlastvrupdate= ?,nCurBal=?,Totalcredit=?,Penalty=? where nAcID=?; " + Arrays.toString(args);
                        db.execSQL("Update AccountMaster set dlastvrupdate= ?,nCurBal=?,Totalcredit=?,Penalty=? where nAcID=?; ", args);
                    } catch (SQLiteException sqle) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + " error :" + sqle.getMessage());
                    } catch (JSONException je) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + " error :" + je.getMessage());
                    } catch (Exception e) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + " error :" + e.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP AMUpdate: " + cnt + " record inserted");
                }
            }
            return "";
        }

        /**
         * Continues with the second account range.
         */
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP AM three: started requesting.");
                syncAccountMaster3();
            } else {
                DebugLogger.WriteToFile("SyncTP AM: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
    /**
     * Same insert as insertAm1, applied to the second range fetched by syncAccountMaster3, with
     * the same delete-then-insert rule and literal flags.
     */
    class insertAm2 extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        int cnt = 0;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            DebugLogger.WriteToFile("SyncFP AM 3: Sqlite db DML operation started Account");
            if (SMarray.length() > 0) {
                String qsSm = "INSERT INTO AccountMaster(nAcID,nCustID,cAccCode,dOpeningDate,cAcStatus,nBranchID,nSchID,nHolderTYpe," +
                        "cLinkAcNo,nAgentId,nAgentLevelId,AgentPath,cPRDMode,dDateofEffect,dEnddt,dFirstEmidt,nEmi,nPRD,nPrincipalAmt," +
                        "nCurBal,cFlag,nColAgentId,Totalcredit,Instmode,OldAccount,Plancode,cIsSync,dlastvrdt,Penalty,EntType) VALUES ";
                String values = "";

                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JS = SMarray.getJSONObject(i);
                        String deleteAMQs = "DELETE FROM  AccountMaster WHERE  cIsSync='Y' and nAcID= ?";
                        Object[] args = new Object[]{sqlNumber(JS, "nAcID"), sqlNumber(JS, "nCustID"), JS.getString("cAccCode"), JS.getString("dOpeningDate"), JS.getString("cAcStatus"), sqlNumber(JS, "nBranchID"), sqlNumber(JS, "nSchID"), sqlNumber(JS, "nHolderTYpe"),
                                JS.getString("cLinkAcNo"), sqlNumber(JS, "nAgentId"), sqlNumber(JS, "nAgentLevelId"), JS.getString("AgentPath"), JS.getString("cMode"), JS.getString("dDateofEffect"), JS.getString("dEnddt"), JS.getString("dFirstEmidt"), sqlNumber(JS, "nEmi"), sqlNumber(JS, "nPRD"), sqlNumber(JS, "nPrincipalAmt"),
                                sqlNumber(JS, "nCurBal"), sqlNumber(JS, "nColAgentID"), sqlNumber(JS, "Totalcredit"), JS.getString("Instmode"), JS.getString("OldAccount"), JS.getString("Plancode"), JS.getString("lastvrdttm"), sqlNumber(JS, "Penalty"), sqlNumber(JS, "EntType")};
                        values = " " + Arrays.toString(args) + "; ";
                        db.execSQL(deleteAMQs, new Object[]{args[0]});
                        db.execSQL(qsSm + " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A',?,?,?,?,?,'Y',?,?,?); ", args);
                    } catch (SQLiteException sqle) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + values + " error :" + sqle.getMessage());
                    } catch (JSONException je) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + values + " error :" + je.getMessage());
                    } catch (Exception e) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + values + " error :" + e.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP AM: " + cnt + " record inserted");
                }
            }
            return "";
        }

        /**
         * Continues with the balance update for the second range.
         */
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP AM four: started requesting.");
                syncAccountMasterUpdate2();
            } else {
                DebugLogger.WriteToFile("SyncTP AM: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }
    /**
     * Same update as insertAmUpdate1 for the second range. Its onPostExecute starts the last step,
     * uploading locally created customers and accounts.
     */
    class insertAmUpdate2 extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        int cnt = 0;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            DebugLogger.WriteToFile("SyncFP AM2: Sqlite db DML operation started Account");
            if (SMarray.length() > 0) {
                String qsSm = "";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject JS = SMarray.getJSONObject(i);
                        Object[] args = new Object[]{JS.getString("lastvrdttm"), sqlNumber(JS, "nCurBal"), sqlNumber(JS, "Totalcredit"), sqlNumber(JS, "Penalty"), sqlNumber(JS, "nAcID")};
                        qsSm = "Update AccountMaster set dlastvrupdate= ?,nCurBal=?,Totalcredit=?,Penalty=? where nAcID=?; " + Arrays.toString(args);
                        db.execSQL("Update AccountMaster set dlastvrupdate= ?,nCurBal=?,Totalcredit=?,Penalty=? where nAcID=?; ", args);
                    } catch (SQLiteException sqle) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: Insert errorSQL: for  " + qsSm + " error :" + sqle.getMessage());
                    } catch (JSONException je) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert errorJSON: for  " + qsSm + " error :" + je.getMessage());
                    } catch (Exception e) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP AM: insert error: for  " + qsSm + " error :" + e.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP AMUpdate: " + cnt + " record inserted");
                }
            }
            return "";
        }

        /**
         * sendCustomerMaster is the only step that clears the flag on success, so losing the
         * network here is the other way this last part of the chain ends.
         */
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: started requesting.");
                sendCustomerMaster();
            } else {
                DebugLogger.WriteToFile("SyncTP SENDTRANS: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }

    /**
     * Stores customers fetched by syncCustomerMaster. For each one it deletes a local row with the
     * same nCustId and cFlag 'A', then inserts the server row with cFlag 'A'. The JSON keys cPIN1
     * and nMaritalStatus fill the columns cPIN and cMaritalStatus.
     */
    class insertCust extends AsyncTask<JSONArray, Void, String> {
        private Exception exception;
        int cnt = 0;
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        protected String doInBackground(JSONArray... prmJSArray) {
            DebugLogger.WriteToFile("SyncFP CUST: Sqlite db DML operation started");
            if (SMarray.length() > 0) {
                String qsSm = "INSERT INTO CustomerMaster(nCustId,cFName,cLName,cFatherName,dDob,nAge,cGender,cAddress" +
                        ",nStateId,nDistrictId,nCityId,cPIN,cPhone,nBranchId,nMemberShipNo,cMaritalStatus,nIdProofId,cIdProofValue" +
                        ",nAddProofId,cAddProofValue,cNomineeName,nNomineeRelation,nNomineeAge,cNomineeAddress,cMemberType,cPan,cFlag) VALUES ";
                String values = "";
                for (int i = 0; i < SMarray.length(); i++) {
                    cnt++;
                    try {
                        JSONObject CUSTObj = SMarray.getJSONObject(i);
                        Object custId = sqlNumber(CUSTObj, "nCustId");
                        String deleteCMQs =  "DELETE FROM CustomerMaster WHERE cFlag='A' AND nCustId= ?";
                        db.execSQL(deleteCMQs, new Object[]{custId});
                        // 26 values for the 26 placeholders; the 27th column, cFlag, is the
                        // literal 'A' in the insert.
                        Object[] args = new Object[]{custId, CUSTObj.getString("cFName"), CUSTObj.getString("cLName"), CUSTObj.getString("cFatherName"), CUSTObj.getString("dDob"), sqlNumber(CUSTObj, "nAge"),
                                CUSTObj.getString("cGender"), CUSTObj.getString("cAddress"), sqlNumber(CUSTObj, "nStateId"), sqlNumber(CUSTObj, "nDistrictId"), sqlNumber(CUSTObj, "nCityId"), CUSTObj.getString("cPIN1"),
                                CUSTObj.getString("cPhone"), sqlNumber(CUSTObj, "nBranchId"), sqlNumber(CUSTObj, "nMemberShipNo"), CUSTObj.getString("nMaritalStatus"), sqlNumber(CUSTObj, "nIdProofId"),
                                CUSTObj.getString("cIdProofValue"), sqlNumber(CUSTObj, "nAddProofId"), CUSTObj.getString("cAddProofValue"), CUSTObj.getString("cNomineeName"), sqlNumber(CUSTObj, "nNomineeRelation"),
                                sqlNumber(CUSTObj, "nNomineeAge"), CUSTObj.getString("cNomineeAddress"), CUSTObj.getString("cMemberType"), CUSTObj.getString("cPan")};
                        values = " " + Arrays.toString(args) + "; ";
                        db.execSQL(qsSm + " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'A'); ", args);
                    } catch (SQLiteException sqle) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CUST: Insert errorSQL: for  " + qsSm + values + " error :" + sqle.getMessage());
                    } catch (JSONException je) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CUST: insert errorJSON: for  " + qsSm + values + " error :" + je.getMessage());
                    } catch (Exception e) {
                        cnt--;
                        DebugLogger.WriteToFile("SyncFP CUST: insert error: for  " + qsSm + values + " error :" + e.getMessage());
                    }
                }
                if (cnt > 0) {
                    DebugLogger.WriteToFile("SyncFP CUST: " + cnt + " record inserted");
                }
            }
            return "";
        }

        /**
         * Continues with the first account range.
         */
        protected void onPostExecute(String id) {
            SMarray = new JSONArray();
            if (isNetworkConnected()) {
                DebugLogger.WriteToFile("SyncFP AM one: started requesting.");
                syncAccountMaster1();
            } else {
                DebugLogger.WriteToFile("SyncFP Am: No connectivity found.");
                issyncfromBPrunning = false;
                toggleForeground();
            }
        }
    }

    /**
     * Last step of a pass. It uploads pending rows from CustomerMasterNew and AccountMasterNew
     * together in one request, and after a confirmed reply it deletes what was sent. Columns are
     * read by position from SELECT *, so a change in either table's column order changes what is
     * sent. The success callback ends the pass whatever the reply says; failures end it through
     * SyncResponseHandler.
     */
    public void sendCustomerMaster () {
        DebugLogger.WriteToFile("SyncTP SENDCUST: sync started.");
        // Adding rowid after * makes it the last column, which gives each row a stable key for the
        // delete that follows a confirmed send.
        String qs = "SELECT *, rowid FROM CustomerMasterNew WHERE cIsSync='N'";
        int cnt = 0;
        maxCustRowid = 0;
        maxAcRowid = 0;
        Cursor cc = db.rawQuery(qs, null);
        // The outer element wraps one self-closing element per row. With no pending rows,
        // "<Custxml></Custxml>" is still sent.
        String xmlString = "<Custxml>";
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDCUST: " + cc.getCount() + " records pending");
            try {
                if (cc.moveToFirst()) {
                    do {
                        cnt++;
                        xmlString = xmlString + "<Custxml nCustId=''" + xmlAttr(cc.getString(0)) + "'' cFName=''" + xmlAttr(cc.getString(1)) + "'' cLName=''" + xmlAttr(cc.getString(2)) + "'' cFatherName=''" + xmlAttr(cc.getString(3)) + "'' ";
                        xmlString = xmlString + " dDob=''" + xmlAttr(cc.getString(4)) + "'' nAge=''" + xmlAttr(cc.getString(5)) + "'' cGender=''" + xmlAttr(cc.getString(6)) + "'' cAddress=''" + xmlAttr(cc.getString(7)) + "'' nStateId=''" + xmlAttr(cc.getString(8)) + "'' ";
                        xmlString = xmlString + " nDistrictId=''" + xmlAttr(cc.getString(9)) + "'' nCityId=''" + xmlAttr(cc.getString(10)) + "'' cPIN=''" + xmlAttr(cc.getString(11)) + "'' cPhone=''" + xmlAttr(cc.getString(12)) + "'' nBranchId=''" + xmlAttr(cc.getString(13)) + "'' ";
                        // Index 14 is not sent; the attributes continue from column 15.
                        xmlString = xmlString + " cMaritalStatus=''" + xmlAttr(cc.getString(15)) + "'' nIdProofId=''" + xmlAttr(cc.getString(16)) + "'' cIdProofValue=''" + xmlAttr(cc.getString(17)) + "'' nAddProofId=''" + xmlAttr(cc.getString(18)) + "'' ";
                        xmlString = xmlString + " cAddProofValue=''" + xmlAttr(cc.getString(19)) + "'' cNomineeName=''" + xmlAttr(cc.getString(20)) + "'' nNomineeRelation=''" + xmlAttr(cc.getString(21)) + "'' nNomineeAge=''" + xmlAttr(cc.getString(22)) + "'' ";
                        xmlString = xmlString + " cNomineeAddress=''" + xmlAttr(cc.getString(23)) + "'' cMemberType=''" + xmlAttr(cc.getString(24)) + "'' cPan=''" + xmlAttr(cc.getString(25)) + "'' dCreatedate=''" + xmlAttr(cc.getString(27)) + "'' cRel=''" + xmlAttr(cc.getString(28)) + "'' ";
                        xmlString = xmlString + " nShareAmt=''" + xmlAttr(cc.getString(29)) + "'' nAdmissionFees=''" + xmlAttr(cc.getString(30)) + "'' nMembershipFees=''" + xmlAttr(cc.getString(31)) + "'' cCustType=''" + xmlAttr(cc.getString(32)) + "''  />";
                        // Example: pending rowids 3, 5 and 9 leave maxCustRowid at 9, and the
                        // later delete removes pending rows with rowid up to 9.
                        maxCustRowid = Math.max(maxCustRowid, cc.getLong(cc.getColumnCount() - 1));
                    } while(cc.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDCUST: " + cnt + " records will be send.");
        }
        xmlString = xmlString + "</Custxml>";
        // The cursor is closed here because the variable is reused for the account query.
        cc.close();
        cnt = 0;
        qs = "SELECT *, rowid FROM AccountMasterNew WHERE cIsSync='N'";
        cc = db.rawQuery(qs, null);
        String AcDetailxmlString = "<Acxml>";
        if (cc != null && cc.getCount() > 0) {
            DebugLogger.WriteToFile("SyncTP SENDCUST AC: " + cc.getCount() + " records pending.");
            try {
                if (cc.moveToFirst()) {
                    do {
                        cnt++;
                        // As with customers, indexes are table positions. nColAgentId comes from
                        // column 1, and cAcStatus is read from column 6 but placed near the end.
                        AcDetailxmlString = AcDetailxmlString + "<Acxml nAcID=''" + xmlAttr(cc.getString(2)) + "'' nCustID=''" + xmlAttr(cc.getString(3)) + "'' nBranchID=''" + xmlAttr(cc.getString(7)) + "'' ";
                        AcDetailxmlString = AcDetailxmlString + " nSchID=''" + xmlAttr(cc.getString(8)) + "'' nHolderTYpe=''" + xmlAttr(cc.getString(9)) + "'' cPRDMode=''" + xmlAttr(cc.getString(14)) + "'' ";
                        AcDetailxmlString = AcDetailxmlString + " dDateofEffect=''" + xmlAttr(cc.getString(15)) + "'' dEnddt=''" + xmlAttr(cc.getString(16)) + "'' nPRD=''" + xmlAttr(cc.getString(19)) + "'' nPrincipalAmt=''" + xmlAttr(cc.getString(20)) + "''  ";
                        AcDetailxmlString = AcDetailxmlString + " iIntRate=''" + xmlAttr(cc.getString(23)) + "'' nMaturityAmt=''" + xmlAttr(cc.getString(24)) + "'' cNomineeName=''" + xmlAttr(cc.getString(25)) + "'' nNomineeRelation=''" + xmlAttr(cc.getString(26)) + "''  ";
                        AcDetailxmlString = AcDetailxmlString + " nNomineeAge=''" + xmlAttr(cc.getString(27)) + "'' cNomineeAddress=''" + xmlAttr(cc.getString(28)) + "''  cMinorName=''" + xmlAttr(cc.getString(29)) + "'' cAcType=''" + xmlAttr(cc.getString(31)) + "'' cAcStatus=''"+xmlAttr(cc.getString(6))+"''";
                        AcDetailxmlString = AcDetailxmlString + " nAdditionalAmt=''" + xmlAttr(cc.getString(33)) + "'' nMeetingPlace=''"+xmlAttr(cc.getString(34))+"'' nColGroup=''"+xmlAttr(cc.getString(30))+"'' nAgentId=''"+xmlAttr(cc.getString(11))+"'' nColAgentId=''"+xmlAttr(cc.getString(1))+"'' />";
                        maxAcRowid = Math.max(maxAcRowid, cc.getLong(cc.getColumnCount() - 1));
                    } while(cc.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLogger.WriteToFile("SyncTP SENDCUST AC: " + cnt + " will be send.");
        }
        AcDetailxmlString = AcDetailxmlString + "</Acxml>";
        cc.close();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Both batches go in one call as two SQL string literals followed by UserId, so customers
        // and their accounts are accepted or rejected together.
        String qs1 = "exec App_InsertProvisionAccount '" + xmlString + "','" + AcDetailxmlString + "'," + UserId;
        params.put("querys", qs1);
        client.post(apiURL,params, new SyncResponseHandler() {
            @Override
            public void onSuccess(int j, cz.msebera.android.httpclient.Header[] headers, org.json.JSONObject response) {
                SMarray = new JSONArray();
                try {
                    SMarray = response.getJSONArray("msg");
                    // Only a first reply element whose "msg" is "1" confirms the batch. With no
                    // rows the bounds stay 0, so the deletes remove no row that SQLite numbered
                    // itself.
                    if (SMarray.getJSONObject(0).getString("msg").equals("1")) {
                        DebugLogger.WriteToFile("SyncTP SENDCUST : sync success.");

                        // Sent rows are deleted rather than marked; the bounds stop rows not in
                        // this batch from being removed.
                        String updateQs = "Delete from CustomerMasterNew WHERE cIsSync='N' and rowid<=?";
                        db.execSQL(updateQs, new Object[]{maxCustRowid});
                        updateQs = "Delete from AccountMasterNew WHERE cIsSync='N' and rowid<=?";
                        db.execSQL(updateQs, new Object[]{maxAcRowid});

                    }
                } catch (JSONException je) {
                    DebugLogger.WriteToFile("SyncTP SENDCUST: sync error " + je.getMessage());
                }
                // Reached after any reply, confirmed or not, so the next tick can start a new
                // pass.
                issyncfromBPrunning = false;
                toggleForeground();
            }
        });
    }

}
