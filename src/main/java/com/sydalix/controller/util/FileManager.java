/*
 * Resolves every folder through getFolder, which rebuilds the path from the root on each call and
 * creates the folder if absent. Callers may therefore use the paths before createFolder has run.
 * The current firmware pack is a name in SharedPreferences plus a file in the cache folder.
 * getUpdatePackFileName counts the record only while that file exists, and delUselessFiles keeps
 * just that file. Photos and the built-in pack are both copied through copyStream.
 */
package com.sydalix.controller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件管理：下载缓存目录（升级包、APK）、照片缓存目录，以及保存到相册
 * <p>
 * The folders live in the app's external files directory (the app's internal files directory
 * when no external storage is mounted), reached through the context that Util.init stored:
 * "cache/" holds the firmware pack and the downloaded APK, "photo/" the photos downloaded
 * from the lenses. The name of the current firmware pack is kept in SharedPreferences.
 */
public class FileManager {
    private static final String CACHE_FOLDER = "cache";
    private static final String PHOTO_CACHE_FOLDER = "photo";
    // 相册中保存照片的文件夹
    private static final String ALBUM_FOLDER = "Sydalix";
    private static final String UPDATE_SETTING = "UPDATE_PACK";
    private static final String UPDATE_PACK_NAME = "PACK_FILE_NAME";

    /**
     * Created lazily under the class lock by getInstance. The class has no other mutable state, so
     * one instance serves every caller.
     */
    private static FileManager instance = null;

    private FileManager() {
    }

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    private File getRootDir() {
        // Relies on Util.init having stored the context before any folder is resolved.
        Context context = Util.getmContext();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root;
    }

    /**
     * Returns the folder's path ending with '/', creating the folder if it is missing.
     */
    private String getFolder(String name) {
        File folder = new File(getRootDir(), name);
        if (!folder.exists()) {
            // The path is returned whether or not mkdirs succeeds.
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator;
    }

    /**
     * 获得存储权限后创建应用的文件夹
     */
    public void createFolder() {
        getFolder(CACHE_FOLDER);
        getFolder(PHOTO_CACHE_FOLDER);
    }

    /**
     * 下载缓存目录，以'/'结尾，可直接拼接文件名
     */
    public String getCacheDir() {
        return getFolder(CACHE_FOLDER);
    }

    /**
     * 照片缓存目录，以'/'结尾
     */
    public String getPhotoCacheDir() {
        return getFolder(PHOTO_CACHE_FOLDER);
    }

    /**
     * 删除缓存的照片
     */
    public void delPhotoCacheFile() {
        File[] files = new File(getPhotoCacheDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files are deleted; subfolders stay as they are.
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 把缓存的照片复制到手机相册（Pictures/Sydalix），并通知媒体库。
     * Returns true only when there was at least one photo and every one was copied.
     */
    public boolean savePhotoToAlbum() {
        File[] photos = new File(getPhotoCacheDir()).listFiles();
        // listFiles gives null when the folder cannot be listed.
        if (photos == null) {
            return false;
        }
        File album = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), ALBUM_FOLDER);
        // exists is checked first because mkdirs also returns false for a folder that is already
        // there.
        if (!album.exists() && !album.mkdirs()) {
            return false;
        }
        List<String> savedPaths = new ArrayList<String>();
        for (File photo : photos) {
            if (!photo.isFile()) {
                continue;
            }
            // A photo with the same name already in the album is overwritten, since copyStream
            // opens the target without append.
            File target = new File(album, photo.getName());
            try {
                copyStream(new FileInputStream(photo), target);
            } catch (IOException e) {
                e.printStackTrace();
                // The first failed copy ends the method. Photos copied before it stay in the album
                // but are not handed to the media scanner.
                return false;
            }
            savedPaths.add(target.getAbsolutePath());
        }
        // Reached when the photo folder held no plain files.
        if (savedPaths.isEmpty()) {
            return false;
        }
        // Scanning makes the copies visible in gallery apps. No callback is passed, so the scan is
        // not waited for.
        MediaScannerConnection.scanFile(Util.getmContext(),
                savedPaths.toArray(new String[savedPaths.size()]), null, null);
        return true;
    }

    /**
     * 当前升级包的文件名，如 "Y1AU_95_.yak"；没有记录或文件已不在缓存目录时返回 null
     */
    public String getUpdatePackFileName() {
        SharedPreferences settings = Util.getmContext().getSharedPreferences(UPDATE_SETTING,
                Context.MODE_PRIVATE);
        String name = settings.getString(UPDATE_PACK_NAME, null);
        // A stored name whose file is gone counts as no pack. For example, a recorded
        // "Y1AU_95_.yak" that is missing from cache/ returns null.
        if (name != null && !new File(getCacheDir() + name).isFile()) {
            name = null;
        }
        return name;
    }

    /**
     * 保存固件信息：记下版本号为 code 的升级包（下载到缓存目录的 "Y1AU_<code>_.yak"）为当前升级包
     */
    public void saveUpdateFileName(int code) {
        // Only the name is recorded. The file must already be in the cache folder, or
        // getUpdatePackFileName will report no pack.
        saveUpdatePackName(String.format(Constans.UPDATE_PACK_FILE_NAME, code));
    }

    private void saveUpdatePackName(String name) {
        SharedPreferences settings = Util.getmContext().getSharedPreferences(UPDATE_SETTING,
                Context.MODE_PRIVATE);
        // commit writes synchronously, so the name is stored before this returns.
        settings.edit().putString(UPDATE_PACK_NAME, name).commit();
    }

    /**
     * 把内置的强制升级包（Y1AU_95_.yak）复制到缓存目录，并记为当前升级包。The stream is closed.
     */
    public void copyUpdatePackFile(InputStream inputStream) {
        try {
            copyStream(inputStream, new File(getCacheDir() + Constans.ENFORCE_UPGRADE_NAME));
            // The name is saved only after the copy succeeds; a failed copy leaves the previous
            // record in place.
            saveUpdatePackName(Constans.ENFORCE_UPGRADE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除缓存目录中除当前升级包以外的文件（旧升级包、APK 等）
     */
    public void delUselessFiles() {
        // With no current pack, packName is null and never equals a file name, so every file in
        // the cache folder is deleted.
        String packName = getUpdatePackFileName();
        File[] files = new File(getCacheDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.getName().equals(packName)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 删除缓存目录中的指定文件
     */
    public void delFilebyName(String fileName) {
        File file = new File(getCacheDir() + fileName);
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * Copies the stream into target, replacing it, and closes the stream.
     */
    private void copyStream(InputStream in, File target) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            // The input is closed even when opening the target fails, so callers never close it
            // themselves.
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
