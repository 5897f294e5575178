/*
 * Wraps a SQLite database obtained from HelperSQL to store programme reminders in a REMIND table.
 * dbOpen must run before any other method, because the queries use the db field it sets.
 * CreateReminder adds rows, and GetNextReminder returns one due reminder at a time and marks it
 * done. DeleteOldRows and HasFutureReminders compare StartTime, stored as epoch milliseconds,
 * against the current clock.
 */
package ie.valvovo.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.exoplayer2.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataLayer {
		private SQLiteDatabase db;
		private HelperSQL helpSQL;
		
		public DataLayer(Context context) {
	    helpSQL = new HelperSQL(context);
	  } 
	  
		public void dbOpen() throws SQLException {
			db = helpSQL.getWritableDatabase();
	  } 
		public void dbClose() {
			helpSQL.close();
		}	  
		
		/**
		 * StartTime must be in epoch milliseconds, since later queries compare it with
		 * Date.getTime(). DoneYN is not written here. Passing "StartTime" as the null-column hack
		 * only matters when values is empty, and it never is here.
		 */
		public void CreateReminder(String channelCode, String channelName, String progName, long progStart) {
			ContentValues values = new ContentValues(4);
			values.put("ChanCode", channelCode);
			values.put("ChanName", channelName);
			values.put("ProgName", progName);
			values.put("StartTime", progStart);
			db.insert("REMIND", "StartTime", values);
		}
		
		public void DeleteOldRows() {
			// delete rows older than 1 day
			final Date nowDate = new Date();
			// 60*60*24*1000 = 86,400,000 ms, one day; the product fits in an int before widening
			// to long.
			final Long lYesterday = nowDate.getTime() - 60*60*24*1000;
			String sql = "delete from REMIND where StartTime < " + Long.toString(lYesterday);
			db.execSQL(sql);
		}
		
		public boolean HasFutureReminders() {
			final Date nowDate = new Date();
			// Counts rows starting after 15 minutes ago (15*60*1000 = 900,000 ms), so a programme
			// that began ten minutes ago still counts. Rows already marked done are counted as
			// well.
			final Long lWindow = nowDate.getTime() - 15*60*1000;
			String sql = "select count(*) as TheCount from REMIND where StartTime > " + Long.toString(lWindow);
			final Cursor cursor = db.rawQuery(sql, null);
			if(cursor != null){
				// count(*) always returns exactly one row, so moveToFirst succeeds even on an
				// empty table and the value read is 0.
				cursor.moveToFirst();
				final int ci = cursor.getInt(0);
				if (ci > 0) {
					cursor.close();
					return true;
				}
				cursor.close();
			} 
			return false;
		}
		
		public RemindProg GetNextReminder() {
			// get reminders within a window to either side of now
			// On API 26 and up, 20 minutes each side of now (a 40 minute span); otherwise 10 each
			// side.
			final Long lWindow = (Util.SDK_INT >= 26) ? 1000L*60*20 : 1000L*60*10 ;
			final Date nowDate = new Date();
			final Long lUntil = nowDate.getTime() + lWindow; 
			final Long lFromwhen = nowDate.getTime() - lWindow;
			String sql = "select RemID, ChanCode, ChanName, ProgName, StartTime from REMIND where DoneYN != 1 and StartTime > " + Long.toString(lFromwhen) + " and StartTime < " + Long.toString(lUntil) + " order by RemID limit 1";
			final Cursor cursor = db.rawQuery(sql, null);
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				final RemindProg rp = new RemindProg(cursor.getString(1),cursor.getString(2),cursor.getString(3),MilliTimeToHHMM(cursor.getString(4)));
				final int rid = cursor.getInt(0);
				cursor.close();
				// Marking the row done before returning means each reminder is handed out once;
				// the next call picks the next-lowest RemID in the window.
				sql = "update REMIND set DoneYN = 1 where RemID = " + Integer.toString(rid);
				db.execSQL(sql);
				return rp;
			} else {
				if (cursor != null) cursor.close();
				return null;
			}
		}
		
		private String MilliTimeToHHMM(String sMilliTime){
			final long lMillitime = Long.parseLong(sMilliTime);
			// Formats in the device's default time zone; Locale.UK only fixes the symbols, and HH
			// gives 24-hour time, for example 19:05.
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.UK );
			return formatter.format(new Date(lMillitime));
		}
}
