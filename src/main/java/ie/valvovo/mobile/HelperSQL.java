/*
 * Creates the REMIND table the first time reminders.db is opened. An upgrade drops the table and
 * recreates it empty, so saved reminders do not carry over.
 */
package ie.valvovo.mobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the reminders database; table REMIND holds one row per reminder, StartTime in ms.
 */
public class HelperSQL extends SQLiteOpenHelper {
    private static final String DB_NAME = "reminders.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which discards every existing row.
     */
    private static final int DB_VERSION = 1;

    public HelperSQL(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // DoneYN is 0 on insert unless given. A millisecond StartTime fits in SQLite's 64-bit
        // integer column.
        db.execSQL("create table REMIND (RemID integer primary key autoincrement, ChanCode text, ChanName text, ProgName text, StartTime integer, DoneYN integer not null default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists REMIND");
        onCreate(db);
    }
}
