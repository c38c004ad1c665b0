package com.pelvobex.jueezy.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelvobex.jueezy.models.SavedSubjectMetaData;
import com.pelvobex.jueezy.models.Subject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps reading history per folder and a most-recently-used list across folders. In both tables a
 * row is identified by the pair (subjectFileName, folder), and this code keeps that pair unique
 * rather than the schema.
 */
public class LocalDBHelper extends SQLiteOpenHelper {

    private static LocalDBHelper mInstance = null;

    private static final String DB_NAME = "LocalDB.db";

    // history table
    private static final String SUBJECT_HISTORY_TABLE = "SubjectHistory";
    // mru table
    private static final String SUBJECT_MOST_RECENTLY_USED_TABLE = "SubjectMostRecentlyUsed";

    /**
     * One instance per process, built from the application context so that no Activity context is
     * kept alive.
     */
    public static LocalDBHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new LocalDBHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public LocalDBHelper(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which deletes all stored rows.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create tables
        String createHistoryTable = "CREATE TABLE " + SUBJECT_HISTORY_TABLE + "(subjectName VARCHAR, subjectFileName VARCHAR, noOfPages INTEGER, folder VARCHAR, savedTS VARCHAR);";
        // Column order matters, because getMRUs and getHistory read columns by position (0, 1, 2).
        String createMRUTable = "CREATE TABLE " + SUBJECT_MOST_RECENTLY_USED_TABLE + "(subjectFileName VARCHAR, folder VARCHAR, noOfPages INTEGER, lastAccessedTS VARCHAR);";
        // execute
        db.execSQL(createHistoryTable);
        db.execSQL(createMRUTable);
    }

    /**
     * Any version change drops both tables with their data and recreates them empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop tables
        db.execSQL("DROP TABLE IF EXISTS " + SUBJECT_HISTORY_TABLE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + SUBJECT_MOST_RECENTLY_USED_TABLE + ";");
        // recreate tables
        onCreate(db);
    }

    /**
     * Returns rows for one folder, newest first, or an empty list. savedTS is text holding epoch
     * milliseconds, and text order equals time order only while all values have the same digit
     * count, e.g. 13 digits.
     */
    public List<Subject> getHistory(String folder) {
        List<Subject> results = new ArrayList<>();
        // query to get all records from History table
        String selectQuery = "SELECT " + "* from " + SUBJECT_HISTORY_TABLE + " WHERE folder = ? " + " ORDER BY SavedTS DESC ";
        // get readable DB ref
        SQLiteDatabase db = this.getReadableDatabase();
        // send query to get cursor
        Cursor cursor = db.rawQuery(selectQuery, new String[] {folder});

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            // 3 options
            // we can move the cursor's pointer to first/last/current position
            // we usually move it to first to ensure we see all the records

            // we travel through the cursor and travel through it
            while(!cursor.isAfterLast()) {
                // update results
                Subject historyRow = new Subject(cursor.getString(0), cursor.getString(1),
                        cursor.getInt(2));
                results.add(historyRow);
                // move to next
                cursor.moveToNext();
            }
        }
        // close cursor
        cursor.close();
        // return the entire result
        return results;
    }

    /**
     * Inserts the row, or updates it when the same file and folder already exist. This also
     * refreshes savedTS, which moves the entry to the top of getHistory.
     */
    public void addToHistory(String folder, Subject history) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        ContentValues contentValues = new ContentValues();
        contentValues.put("subjectName", history.getSubjectName());
        contentValues.put("subjectFileName", history.getSubjectFileName());
        contentValues.put("noOfPages", history.getNoOfPages());
        contentValues.put("folder", folder);
        contentValues.put("savedTS", String.valueOf(Calendar.getInstance().getTimeInMillis()));

        if(historyAlreadyExists(folder, history.getSubjectFileName())) {
            // update
            db.update(SUBJECT_HISTORY_TABLE,contentValues, "subjectFileName=? AND folder=?", new String [] { history.getSubjectFileName(), folder });
        } else {
            // its a new document so save it
            db.insert(SUBJECT_HISTORY_TABLE,null,contentValues);
        }

        // Marking the transaction successful before endTransaction commits it. Without this call,
        // endTransaction rolls the change back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    public void removeFromHistory(String folder, String subjectFileName) {
        // delete entry
        this.getWritableDatabase().delete(SUBJECT_HISTORY_TABLE, "subjectFileName = ? AND folder = ?", new String[] { subjectFileName, folder} );
    }


    /**
     * Returns every folder's entries, most recently accessed first, or an empty list when the
     * table is empty.
     */
    public List<SavedSubjectMetaData> getMRUs() {
        List<SavedSubjectMetaData> results = new ArrayList<>();
        // query to get all records from MRU table
        String selectQuery = "SELECT " + "* from " + SUBJECT_MOST_RECENTLY_USED_TABLE + " ORDER BY lastAccessedTS DESC";
        // get readable DB ref
        SQLiteDatabase db = this.getReadableDatabase();
        // send query to get cursor
        Cursor cursor = db.rawQuery(selectQuery,null);

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            // 3 options
            // we can move the cursor's pointer to first/last/current position
            // we usually move it to first to ensure we see all the records

            // we travel through the cursor and travel through it
            while(!cursor.isAfterLast()) {
                // update results
                SavedSubjectMetaData mruRow = new SavedSubjectMetaData(cursor.getString(0),cursor.getString(1),cursor.getInt(2));
                results.add(mruRow);
                // move to next
                cursor.moveToNext();
            }
        }
        // close cursor
        cursor.close();
        // return the entire result
        return results;
    }
    /**
     * The same insert-or-update as addToHistory, keyed by file name and folder. It resets
     * lastAccessedTS to now.
     */
    public void addToMRU(SavedSubjectMetaData mru) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        ContentValues contentValues = new ContentValues();
        contentValues.put("subjectFileName", mru.getSubjectFileName());
        contentValues.put("folder", mru.getFolder());
        contentValues.put("noOfPages", mru.getNoOfPages());
        contentValues.put("lastAccessedTS", String.valueOf(Calendar.getInstance().getTimeInMillis()));
        if(mruAlreadyExists(mru.getFolder(), mru.getSubjectFileName())) {
            // update
            db.update(SUBJECT_MOST_RECENTLY_USED_TABLE, contentValues, "subjectFileName=? AND folder=?", new String [] { mru.getSubjectFileName(), mru.getFolder() });
        } else {
            // its a new MRU so save it
            db.insert(SUBJECT_MOST_RECENTLY_USED_TABLE, null, contentValues);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.v("MYY-DEBUG",contentValues + " added");
    }
    public void removeFromMRU(String folder, String subjectFileName) {
        // delete entry
        this.getWritableDatabase().delete(SUBJECT_MOST_RECENTLY_USED_TABLE, "subjectFileName = ? AND folder = ?", new String[] { subjectFileName, folder } );
    }

    /**
     * True when at least one row has this file name and folder.
     */
    public boolean historyAlreadyExists(String folder, String subjectFileName) {
        String selectQuery = "SELECT * from " + SUBJECT_HISTORY_TABLE + " where subjectFileName=? AND folder=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { subjectFileName, folder });
        if(cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }
    public boolean mruAlreadyExists(String folder, String subjectFileName) {
        String selectQuery = "SELECT * from " + SUBJECT_MOST_RECENTLY_USED_TABLE + " where subjectFileName=? AND folder=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { subjectFileName , folder });
        if(cursor.getCount() == 0) {
            cursor.close();
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Empties both tables but keeps their schema.
     */
    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + SUBJECT_HISTORY_TABLE + ";");
        db.execSQL("DELETE FROM " + SUBJECT_MOST_RECENTLY_USED_TABLE + ";");
    }

}
