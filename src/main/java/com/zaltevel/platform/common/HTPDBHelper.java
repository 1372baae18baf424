/*
 * Stores the accounts that have logged in on this device in one SQLite table keyed by user name
 * and reads them back in insertion order. A single shared helper is bound to the application
 * context of HTPDataCenter's mContext, so that field must be set before getInstance is called.
 * Reads turn each row into an HTPDBUser, and update and delete write by user name.
 */
package com.zaltevel.platform.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltevel.platform.model.HTPDBUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地帐号库: the accounts logged in on this device, the latest one last
 */
public class HTPDBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "users";
    private static HTPDBHelper mInstance = null;
    private final Context mContext;

    private HTPDBHelper(Context context) {
        super(context, "htp_users.db", null, 1);
        mContext = context;
    }

    public static synchronized HTPDBHelper getInstance() {
        Context context = HTPDataCenter.getInstance().mContext.getApplicationContext();
        // Compares by identity, so the helper is rebuilt only when the application context object
        // changes.
        if (mInstance == null || mInstance.mContext != context) {
            mInstance = new HTPDBHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // username is the primary key, so the table holds at most one row per name.
        db.execSQL("CREATE TABLE " + TABLE + " (username TEXT PRIMARY KEY, uid TEXT, password TEXT,"
                + " ltime TEXT, ltoken TEXT, mobile TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<HTPDBUser> query() {
        return query(null, null);
    }

    public HTPDBUser queryWithUserName(String userName) {
        List<HTPDBUser> list = query("username = ?", new String[]{userName});
        // Because of the primary key the list has zero or one row; zero gives null.
        return list.size() == 0 ? null : list.get(0);
    }

    private List<HTPDBUser> query(String selection, String[] args) {
        List<HTPDBUser> list = new ArrayList<HTPDBUser>();
        // Ordered by rowid, so the oldest row comes first and the most recently written account
        // last.
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "rowid");
        while (cursor.moveToNext()) {
            HTPDBUser user = new HTPDBUser();
            user.userName = cursor.getString(cursor.getColumnIndexOrThrow("username"));
            user.userId = cursor.getString(cursor.getColumnIndexOrThrow("uid"));
            user.password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
            user.ltime = cursor.getString(cursor.getColumnIndexOrThrow("ltime"));
            user.ltoken = cursor.getString(cursor.getColumnIndexOrThrow("ltoken"));
            user.mobile = cursor.getString(cursor.getColumnIndexOrThrow("mobile"));
            list.add(user);
        }
        cursor.close();
        return list;
    }

    /**
     * Inserts the account, or replaces the stored one of the same name and moves it last.
     */
    public long update(HTPDBUser user) {
        ContentValues values = new ContentValues();
        values.put("username", user.userName);
        values.put("uid", user.userId);
        values.put("password", user.password);
        values.put("ltime", user.ltime);
        values.put("ltoken", user.ltoken);
        values.put("mobile", user.mobile);
        // SQLite's REPLACE deletes the row with the same username and inserts a new one with a
        // fresh rowid, which puts it last. Returns that rowid, or -1 on error.
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the number of rows deleted, or -1 on failure
     */
    public int delete(HTPDBUser user) {
        try {
            // Returns 0 when no row has that name.
            return getWritableDatabase().delete(TABLE, "username = ?", new String[]{user.userName});
        } catch (Exception e) {
            return -1;
        }
    }
}
