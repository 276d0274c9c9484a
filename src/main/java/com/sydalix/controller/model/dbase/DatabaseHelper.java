/*
 * Defines and versions the SQLite file database.db with two tables: template_table holds saved
 * camera settings and sn_pin_table holds serial-number and PIN pairs. obain hands out one shared
 * helper. On a fresh install, onCreate builds both tables from the column arrays, and an older
 * file is brought forward by onUpgrade, one step per version. Readers elsewhere fetch columns by
 * index, so the order of the arrays matters.
 */
package com.sydalix.controller.model.dbase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydalix.controller.util.LogU;

import java.util.Locale;

/**
 * DatabaseHelper for create database table in the SQL
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes the framework call onUpgrade with the stored and the new version, so each
     * new step needs its own case there, keyed by the version it upgrades from.
     */
    public static final int DATABASE_VERSION = 22;
    private static final String DATABASE_NAME = "database.db";
    private static final String TEMPLATE_TABLE = "template_table";
    // for sn pin table
    private static final String SN_PIN_TABLE = "sn_pin_table";
    private static final String TAG = "DatabaseHelper";
    private static DatabaseHelper instance = null;

    /**
     * Each pair is a column name and its SQL type clause, and creatTable joins them. Template rows
     * are read by index 0 to 11 in this order. The upgrade steps append PhotoFormat and then Fps
     * at the end, so upgraded and new tables share the same layout.
     */
    private static final String[][] TEMPLATE_PRAMETERA_CLOUMNS = {{
            "id", "INTEGER PRIMARY KEY AUTOINCREMENT"
    }, {
            "TemplateName", "char NOT NULL default 0"
    }, {
            "shootMode", "int NOT NULL default 0"
    }, {
            "CameraMode", "int NOT NULL default 0"
    }, {
            "PictureProfile", "char NOT NULL default 0"
    }, {
            "VideoSize", "char NOT NULL default 0"
    }, {
            "VideoBitrate", "int NOT NULL default 0"
    }, {
            "VideoCodec", "char NOT NULL default 0"
    }, {
            "TimeLapse", "int NOT NULL default 0"
    }, {
            "AllISP", "char NOT NULL default 0"
    }, {
            "PhotoFormat", "char NOT NULL default 0"
    }, {
            "Fps", "int NOT NULL default 0"
    }
    };

    /**
     * Readers take SN from index 1 and Pin from index 2, so this order must hold.
     */
    private static final String[][] SN_PIN_CLOUMNS = {{
            "id", "INTEGER PRIMARY KEY AUTOINCREMENT"
    }, {
            "SN", "char NOT NULL default 0"
    }, {
            "Pin", "char NOT NULL default 0"
    }
    };

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper; the context from the
     * first call is the one kept.
     */
    public static synchronized DatabaseHelper obain(Context context) {

        if (instance == null) {
            instance = new DatabaseHelper(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createAllTable(db);
    }

    /**
     * 创建数据库表
     *
     * @param db
     */
    private void createAllTable(SQLiteDatabase db) {
        // create template table
        creatTable(db, TEMPLATE_TABLE, TEMPLATE_PRAMETERA_CLOUMNS);

        creatTable(db, SN_PIN_TABLE, SN_PIN_CLOUMNS);
    }

    /**
     * Joins the pairs into a single statement, with no comma before the first column. It returns
     * false after logging if SQLite rejects the statement. Because of "if not exists", an existing
     * table is left untouched and the method still returns true.
     */
    public boolean creatTable(SQLiteDatabase db, String tableName,
                              String[][] parmNames) {
        boolean success = true;
        String mSql = "create table if not exists " + tableName + " ( ";
        for (int i = 0; i < parmNames.length; i++) {
            String[] tmp = parmNames[i];
            if (i == 0) {
                mSql += tmp[0] + "  " + tmp[1];
            } else {
                mSql += ", " + tmp[0] + "  "
                        + tmp[1];
            }
        }

        mSql += ")";

        try {
            db.execSQL(mSql);
        } catch (SQLiteException e) {
            LogU.d(e.getMessage());
            success = false;
        }
        return success;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass i applies the step from version i to i+1. Going from 19 to 22 runs the steps
        // for 20, 21 and 22 in that order, and values with no case change nothing.
        for (int i = oldVersion; i < newVersion; ++i) {
            switch (i) {
                case 19:
                    upgradeToVersion20(db);
                    break;
                case 20:
                    upgradeToVersion21(db);
                    break;
                case 21:
                    upgradeToVersion22(db);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Failures here are caught and dropped, so the upgrade goes on to the next step.
     */
    private void upgradeToVersion20(SQLiteDatabase db) {
        try {
            db.execSQL("alter table " + TEMPLATE_TABLE + " add PhotoFormat char NOT NULL default JPG");
        } catch (SQLiteException e) {
        }
    }

    private void upgradeToVersion21(SQLiteDatabase db) {
        try {
            db.execSQL("alter table " + TEMPLATE_TABLE + " add Fps int NOT NULL default 0");
        } catch (SQLiteException e) {
        }
    }

    private void upgradeToVersion22(SQLiteDatabase db) {
        // Removes every template row whose PictureProfile is Log1 or Log2.
        String stringSql = String.format(Locale.US, "delete from %s where PictureProfile='%s' or PictureProfile='%s'", TEMPLATE_TABLE, "Log1", "Log2");
        try {
            db.execSQL(stringSql);
        } catch (SQLiteException e) {
        }
    }
}
