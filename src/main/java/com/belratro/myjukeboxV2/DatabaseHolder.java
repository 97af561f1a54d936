/*
 * Creates the app's SQLite tables and writes the play log and play history rows for the screens
 * and the sync receiver. The open() method must be called before any write method, because they
 * all use the database field that it fills. Each play is keyed by the server's running number: it
 * is stored as PlayId in both PlayTrack_Log and Track_History. The status updates later find those
 * rows again through that same PlayId.
 */
package com.belratro.myjukeboxV2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: favourite jukeboxes and tracks, the play log that the sync receiver
 * sends, the play history, and the PayPal payment log. The screens read the tables directly
 * through database (or db); the columns some of them read by position come first.
 */
public class DatabaseHolder extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "myjukebox.db";
	/**
	 * IF NOT EXISTS lets onUpgrade run these again without failing on tables that already exist,
	 * and their rows are kept. Every column is TEXT except the Fav_Tracks id.
	 */
	static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS Fav_Jukeboxes (id TEXT, Name TEXT, Description TEXT, Coordinates TEXT, UserId TEXT)",
		"CREATE TABLE IF NOT EXISTS Fav_Tracks (id INTEGER PRIMARY KEY AUTOINCREMENT, TrackId TEXT, TrackName TEXT, ArtistId TEXT, ArtistName TEXT, FileType TEXT, LocalTrack TEXT, UserId TEXT, boxid TEXT, boxName TEXT, CreatedDate TEXT)",
		"CREATE TABLE IF NOT EXISTS PlayTrack_Log (PlayId TEXT, TrackId TEXT, Credits TEXT, PlayNext TEXT, RunningNo TEXT, TrackName TEXT, ArtistName TEXT, BoxName TEXT, Userid TEXT, Status TEXT, Remark TEXT, CreatedDate TEXT)",
		"CREATE TABLE IF NOT EXISTS Track_History (PlayId TEXT, TrackID TEXT, TrackName TEXT, ArtistID TEXT, ArtistName TEXT, FileTypeName TEXT, LocalTrack TEXT, NoOfPlays TEXT DEFAULT '1', Credits TEXT, PlayNext TEXT, BoxName TEXT, UserId TEXT, Status TEXT, Remark TEXT, CreatedDate TEXT)",
		"CREATE TABLE IF NOT EXISTS PayPal_Log (PaymentID TEXT, Userid TEXT, SyncStatus TEXT, AmountRequsted TEXT, CreditRequested TEXT, Datetime TEXT, PayKey TEXT, PaypalStatus TEXT, TransactionStatus TEXT, TransactionId TEXT, Amount TEXT, PaypalAmount TEXT, PaymentDatetime TEXT, Remark TEXT, PaypalXml TEXT)"
	};

	/**
	 * Null until open() runs; the write methods here and the screens that query it need it opened
	 * first.
	 */
	public SQLiteDatabase database;

	public DatabaseHolder(Context context) {
		// Version 1, so onUpgrade only runs if this number is raised.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		for (String statement : SCHEMA)
			database.execSQL(statement);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Re-running the CREATE IF NOT EXISTS statements adds tables that are new, but it does not
		// change the columns of tables that already exist.
		onCreate(database);
	}

	public void open() {
		database = getWritableDatabase();
	}

	static String now() {
		// A 23-character GMT time with milliseconds in year-to-millisecond order, so string order
		// matches time order. A new formatter on each call avoids sharing SimpleDateFormat, which
		// is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime());
	}

	/**
	 * Logs a play as pending in PlayTrack_Log for the sync receiver. The running number the server
	 * issued is the play id, which is returned.
	 */
	public String addPlayed(String trackId, String credits, boolean playNext, String runningNo,
			String trackName, String artistName, String boxName) {
		ContentValues values = new ContentValues();
		// PlayId and RunningNo both hold runningNo, and PlayId is what updatePlayed matches on
		// later.
		values.put("PlayId", runningNo);
		values.put("TrackId", trackId);
		values.put("Credits", credits);
		// The boolean is stored as the text "true" or "false".
		values.put("PlayNext", String.valueOf(playNext));
		values.put("RunningNo", runningNo);
		values.put("TrackName", trackName);
		values.put("ArtistName", artistName);
		values.put("BoxName", boxName);
		// Takes the customer id current at call time, so plays logged before sign-in get an empty
		// Userid.
		values.put("Userid", AppState.getCustomerId());
		values.put("Status", "Pending");
		values.put("CreatedDate", now());
		database.insert("PlayTrack_Log", null, values);
		return runningNo;
	}

	/** Adds the play to Track_History under the same play id. */
	public void addOfflineplayed(String trackId, String credits, boolean playNext, String runningNo,
			String trackName, String artistName, String boxName, String artistId, String fileType,
			String localTrack) {
		// NoOfPlays is not set, so it takes its column default of '1', and Remark stays null until
		// updateOfflinePlayed.
		ContentValues values = new ContentValues();
		values.put("PlayId", runningNo);
		values.put("TrackID", trackId);
		values.put("TrackName", trackName);
		values.put("ArtistID", artistId);
		values.put("ArtistName", artistName);
		values.put("FileTypeName", fileType);
		values.put("LocalTrack", localTrack);
		values.put("Credits", credits);
		values.put("PlayNext", String.valueOf(playNext));
		values.put("BoxName", boxName);
		values.put("UserId", AppState.getCustomerId());
		values.put("Status", "Pending");
		values.put("CreatedDate", now());
		database.insert("Track_History", null, values);
	}

	public void updatePlayed(String playId, String status, String remark) {
		updateStatus("PlayTrack_Log", playId, status, remark);
	}

	public void updateOfflinePlayed(String playId, String status, String remark) {
		updateStatus("Track_History", playId, status, remark);
	}

	void updateStatus(String table, String playId, String status, String remark) {
		ContentValues values = new ContentValues();
		values.put("Status", status);
		values.put("Remark", remark);
		// Updates every row with this PlayId in the given table: nothing happens when none match,
		// and all of them change when the id appears twice.
		database.update(table, values, "PlayId = ?", new String[] { playId });
	}
}
