/*
 * Keeps in-memory caches of the template and SN/PIN tables over one writable database opened
 * through DatabaseHelper. The constructor loads both tables once, and after that the getters read
 * only the caches. Each write runs its SQL under the static Lock and then updates the matching
 * cache on success. Templates whose name ends in _DEF are held by name in a map as device
 * defaults; all others go into a list used for name checks, filtering and deletion.
 */
package com.sydalix.controller.model.dbase;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sydalix.controller.util.LogU;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class dbaseManager {
    /**
     * Zero-length array used only as a monitor to serialize the write statements.
     */
    private static final byte[] Lock = new byte[0];
    private static dbaseManager instance = null;
    private SQLiteDatabase db = null;
    private List<TemplateData> mListTemplateData = null;
    private Map<String, TemplateData> mDefaultTemplate = null;
    private Map<String, String> mListSNPinInfo = null;
    private dbaseManager(Context context) {
        DatabaseHelper dbHelper = DatabaseHelper.obain(context);
        db = dbHelper.getWritableDatabase();
        mListTemplateData = new ArrayList<>();
        mListSNPinInfo = new HashMap<>();
        mDefaultTemplate = new HashMap<>();
        LoadAllTemplate();
        LoadAllSnPinInfo();
    }

    /**
     * Clears the user list and refills the caches from every row. mDefaultTemplate is not cleared,
     * so a reload replaces default entries by name rather than rebuilding the map. If the query
     * throws, the error is logged and the user list stays empty.
     */
    public void LoadAllTemplate() {
        if (mListTemplateData == null) {
            mListTemplateData = new ArrayList<>();
        } else {
            mListTemplateData.clear();
        }

        String sql = "select * from " + "template_table";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException e) {
            LogU.d(e.getMessage());
        }

        if (cursor != null) {
            int col = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                TemplateData templateData = new TemplateData();
                for (int i = 0; i < col; i++) {
                    parseTemplateColumn(i, cursor, templateData);
                }
                // A row named, for example, X1_DEF goes into the default map under that name,
                // which is the key getCurTemplateBySN builds for serial X1.
                if (templateData.TemplateName.endsWith(TemplateData.DEF_TEMPLATE_SUFFIX)) {
                    mDefaultTemplate.put(templateData.TemplateName, templateData);
                } else {
                    mListTemplateData.add(templateData);
                }
            }
            cursor.close();
        }
    }

    /**
     * Rebuilds the SN-to-PIN map from every row, reading SN at index 1 and Pin at index 2 only
     * when at least three columns exist. If an SN appears in several rows, the row read last wins.
     */
    public void LoadAllSnPinInfo() {
        if (mListSNPinInfo == null) {
            mListSNPinInfo = new HashMap<>();
        } else {
            mListSNPinInfo.clear();
        }

        String sql = "select * from " + "sn_pin_table";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
        } catch (SQLiteException e) {
            LogU.d(e.getMessage());
        }

        if (cursor != null) {
            int col = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                if ( col > 2 ) {
                    mListSNPinInfo.put(cursor.getString(1), cursor.getString(2));
                }

            }
            cursor.close();
        }
    }

    /**
     * Maps a column index to a field, following the column order of DatabaseHelper's template
     * array. Indexes past 11 are ignored, so a column added later stays unread until a case is
     * added here.
     */
    private void parseTemplateColumn(int col, Cursor cursor, TemplateData templateData) {
        switch (col) {
            case 0:
                templateData.id = cursor.getInt(col);
                break;
            case 1:
                templateData.TemplateName = cursor.getString(col);
                break;
            case 2:
                templateData.shootMode = cursor.getInt(col);
                break;
            case 3:
                templateData.CameraMode = cursor.getInt(col);
                break;
            case 4:
                templateData.PictureProfile = cursor.getString(col);
                break;
            case 5:
                templateData.VideoSize = cursor.getString(col);
                break;
            case 6:
                templateData.VideoBitrate = cursor.getInt(col);
                break;
            case 7:
                templateData.VideoCodec = cursor.getString(col);
                break;
            case 8:
                templateData.TimeLapse = cursor.getInt(col);
                break;
            case 9:
                templateData.AllISP = cursor.getString(col);
                break;
            case 10:
                templateData.PhotoFormat = cursor.getString(col);
                break;
            case 11:
                templateData.Fps = cursor.getInt(col);
                break;
            default:
                break;
        }
    }

    /**
     * Created lazily on the first call, which opens the database and loads both caches; later
     * calls ignore their context.
     */
    public static dbaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new dbaseManager(context);
        }
        return instance;
    }

    /**
     * Always inserts a new row, since the table has no unique SN column, and the cache then maps
     * the SN to the newest Pin. Returns false without touching the cache when SQLite rejects the
     * insert.
     */
    public boolean addSnPinInfo(String SN, String Pin) {
        boolean bRet = true;
        String sql = "insert into " + "sn_pin_table" + "(SN,Pin)" + " values(?,?)";
        synchronized (Lock) {
            try {
                db.execSQL(sql, new Object[]{SN, Pin});
            } catch (SQLiteException e) {
                LogU.d(e.getMessage());
                return false;
            }
        }
        mListSNPinInfo.put(SN,Pin);
        return bRet;
    }

    /**
     * Returns null when no PIN has been stored for this SN.
     */
    public String getSavedPin(String strSN) {
        String strRet = null;
        if (mListSNPinInfo.containsKey(strSN)) {
            strRet = mListSNPinInfo.get(strSN);
        }
        return strRet;
    }

    /**
     * Looks up the SN plus _DEF, so for SN X1 the key is X1_DEF. Returns null when no default has
     * been saved.
     */
    public TemplateData getCurTemplateBySN(String SN) {
        String defaultKey = SN + TemplateData.DEF_TEMPLATE_SUFFIX;
        TemplateData CueTemplate = null;
        if (mDefaultTemplate.containsKey(defaultKey)) {
            CueTemplate = mDefaultTemplate.get(defaultKey);
        }
        return CueTemplate;
    }

    /**
     * The name must already be the SN plus _DEF for getCurTemplateBySN to find it. Update or
     * insert is chosen from the cache, not the table, and the cache keeps the caller's object
     * itself. A first insert also adds the object to the user list through addTemplate until the
     * next LoadAllTemplate sorts it into the defaults.
     */
    public boolean saveDefaultTemplate(TemplateData data) {
        boolean bRet = false;
        if (mDefaultTemplate.containsKey(data.TemplateName)) {
            bRet = updateDefaultTemplate(data);
        } else {
            bRet = addTemplate(data);
        }

        if (bRet) {
            mDefaultTemplate.put(data.TemplateName, data);
        }

        return bRet;
    }

    /**
     * Rewrites every row with this TemplateName. The args follow the placeholder order, with the
     * name last for the where clause.
     */
    private boolean updateDefaultTemplate(TemplateData data) {
        boolean bRet = true;
        String sql = "update " + "template_table" +
                " set " +
                "shootMode=?,CameraMode=?,PictureProfile=?,VideoSize=?,VideoBitrate=?,VideoCodec=?,TimeLapse=?,AllISP=?,PhotoFormat=?,Fps=?" +
                " where TemplateName=?";
        Object[] args = {data.shootMode, data.CameraMode, data.PictureProfile, data.VideoSize,
                data.VideoBitrate, data.VideoCodec, data.TimeLapse, data.AllISP, data.PhotoFormat, data.Fps, data.TemplateName};
        synchronized (Lock) {
            try {
                db.execSQL(sql, args);
            } catch (SQLiteException e) {
                LogU.d(e.getMessage());
                return false;
            }
        }
        return bRet;
    }

    /**
     * Does not check for an existing name; existTemplateName is a separate check. The args match
     * the column list one for one, and the object joins the user list only after the insert
     * succeeds.
     */
    public boolean addTemplate(TemplateData data) {
        boolean bRet = true;
        String sql = "insert into " + "template_table" +
                "(TemplateName,shootMode,CameraMode,PictureProfile,VideoSize,VideoBitrate,VideoCodec,TimeLapse,AllISP,PhotoFormat,Fps)" +
                " values(?,?,?,?,?,?,?,?,?,?,?)";
        Object[] args = {data.TemplateName, data.shootMode, data.CameraMode, data.PictureProfile, data.VideoSize,
                data.VideoBitrate, data.VideoCodec, data.TimeLapse, data.AllISP, data.PhotoFormat, data.Fps};
        synchronized (Lock) {
            try {
                db.execSQL(sql, args);
                // The cached entry takes the row id, so deleteTemplateById finds its row.
                data.id = (int) DatabaseUtils.longForQuery(db, "select last_insert_rowid()", null);
            } catch (SQLiteException e) {
                LogU.d(e.getMessage());
                return false;
            }
        }
        mListTemplateData.add(data);
        return bRet;
    }

    /**
     * Scans only the user list, so names of _DEF defaults are not found here. The match is exact
     * and case-sensitive.
     */
    public boolean existTemplateName(String TemplateName) {
        boolean bExist = false;

        for (int i = 0; i < mListTemplateData.size(); i++) {
            if (TemplateName.equals(mListTemplateData.get(i).TemplateName)) {
                bExist = true;
                break;
            }
        }

        return bExist;
    }

    /**
     * Returns null when the user list is empty, but an empty list when templates exist and none
     * match both CameraType and shootMode, so callers must handle both. The result holds the
     * cached objects themselves.
     */
    public List<TemplateData> filterTemplate(int CameraType, int shootMode) {
        List<TemplateData> FilterTemplateData = null;
        do {
            if ((mListTemplateData == null) || (mListTemplateData.size() <= 0)) {
                break;
            }
            FilterTemplateData = new ArrayList<>();
            for (int i = 0; i < mListTemplateData.size(); i++) {
                if ((mListTemplateData.get(i).CameraMode == CameraType)
                        && (mListTemplateData.get(i).shootMode == shootMode)) {
                    FilterTemplateData.add(mListTemplateData.get(i));
                }
            }
        } while (false);
        return FilterTemplateData;
    }

    /**
     * Returns true whenever the delete statement runs, even if no row has this id, and then
     * removes the first cached user template with that id. Entries in the default map are not
     * removed from the cache.
     */
    public boolean deleteTemplateById(int id) {
        boolean bRet = false;
        String sql = String.format(Locale.US,
                "delete from " + "template_table" + " where id=%d", id);
        synchronized (Lock) {
            try {
                db.execSQL(sql);
            } catch (SQLiteException e) {
                LogU.d(e.getMessage());
                return false;
            }
            for (int i = 0; i < mListTemplateData.size(); i++) {
                if (mListTemplateData.get(i).id == id) {
                    mListTemplateData.remove(i);
                    break;
                }
            }
            bRet = true;
        }
        return bRet;
    }

}
