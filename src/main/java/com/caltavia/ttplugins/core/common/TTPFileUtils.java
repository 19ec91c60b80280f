package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * utils for files
 *
 */
public class TTPFileUtils {
    private static final String TAG = TTPFileUtils.class.getName();

    /**
     * Cached from the first Activity passed in. Later calls return that same AssetManager whatever
     * activity they pass.
     */
    private static AssetManager assetManager = null;
    public static synchronized AssetManager getAssetManager(Activity activity) {
        if (assetManager == null) {
            assetManager = activity.getAssets();
        }
        return assetManager;
    }
    /**
     * copy {@code InputStream} to {@code OutputStream}
     * will close InputStream and OutputStream
     * @param in the InputStream
     * @param out the OutputStream
     * @throws IOException
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Stops on a read of 0 as well as -1. The streams are closed only on success; an exception
        // leaves both open.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.close();
    }

    /**
     * removes the given directory and its contents recursively
     * @param fileOrDir the dir to be deleted recursively
     */
    private void removeDir(File fileOrDir) {
        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // non-empty directory. A failed child delete is only logged and makes the parent delete
        // fail too.
        if (null != fileOrDir && fileOrDir.isDirectory()) {
            // recursively delete contents
            String[] files = fileOrDir.list();
            if (null != files) {
                for (String temp : files) {
                    File fileToDelete = new File(fileOrDir, temp);
                    if (fileToDelete.isDirectory()) {
                        removeDir(fileToDelete);
                    } else {
                        if (!fileToDelete.delete()) {
                            Log.e(TAG, "deletion of : " + fileToDelete.toString() + " failed!");
                        }

                    }
                }
            }
            if (!fileOrDir.delete()) {
                Log.e(TAG, "deletion of : " + fileOrDir.toString() + " failed!");
            }

        }
    }

    //region API

    /**
     * appends a new line to the file, creating the file if it doesn't exist
     * @param path the file path
     * @param line the line
     * @return true if succeed, false otherwise
     */
    public boolean appendLine(String path, String line) {
        boolean succeed = false;
        try{
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(path, true));
            PrintWriter out = new PrintWriter(buf);
            out.println(line);
            out.close();
            succeed = true;
        }catch (IOException e){
            e.printStackTrace();
        }

        return succeed;
    }


    /**
     * calculates the CRC for the given InputStream
     * @param in The given InputStream
     * @return the CRC
     */
    public long calcCRC(InputStream in) {
        // A result of 0 means an error, but it is also a legal CRC32, so callers cannot tell the
        // two apart. A close failure resets even a computed value to 0.
        long crc = 0;
        CRC32 checksum = new CRC32();
        int cnt = 0;
        byte[] buffer = new byte[65536]; // 64K

        try {
            while ((cnt = in.read(buffer)) > 0) {
                checksum.update(buffer, 0, cnt);
            }
            crc = checksum.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                crc = 0;
            }
        }

        return crc;
    }

    /**
     * calculates the CRC for the given String
     * @param string The given String
     * @return the CRC
     */
    public long calcCRC(String string) {
        // Uses the platform default charset (UTF-8 on Android), so the value depends on that
        // encoding.
        InputStream is = new ByteArrayInputStream(string.getBytes());
        return calcCRC(is);

    }

    /**
     * calculates the CRC for the given file
     * @param filePath the file
     * @return the CRC
     */
    public long calcFileCRC(String filePath) {
        InputStream in = null;

        try {
            in = new BufferedInputStream(new FileInputStream(new File(filePath)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        }

        return calcCRC(in);
    }

    /**
     * Returns null when the file is missing, while calcMD5 returns "" on other failures.
     */
    public String calcFileMD5(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        return calcMD5(is);
    }

    /**
     * Calculate the md5 in String base from an inputStream.
     *
     * @param in the input stream
     * @return md5 in string
     */
    public String calcMD5(InputStream in) {
        MessageDigest digest = null;
        byte buffer[] = new byte[4096];
        int read;
        StringBuilder sb = new StringBuilder();
        try {
            digest = MessageDigest.getInstance("MD5");
            read = 0;
            // Loops until -1 so that reads returning 0 do not end hashing early, unlike copyFile
            // and calcCRC.
            while (read != -1) {
                read = in.read(buffer);
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            in.close();
            byte[] megabyte = digest.digest();
            for (byte md5 : megabyte) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // every byte becomes exactly two digits. For example, 0x0A gives "10a" and then
                // "0a". The result is upper-cased below.
                sb.append(Integer.toString((md5 & 0xff) + 0x100, 16).substring(1));
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return sb.toString().toUpperCase();
    }

    /**
     * removes all files and sub-directories from directory
     * @param dir given directory full path
     */
    public void clearDir(String dir) {
        File tmp = new File(dir);
        removeDir(tmp);
        // Recreates the now-empty directory, so the path exists again afterwards.
        makeDir(tmp);
    }

    /**
     * converts InputStream to a String
     * the InputStream will be closed
     * @param inputStream the InputStream
     * @return String representation of the InputStream
     */

    public String convertStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // readLine strips "\n", "\r" and "\r\n" alike, so CRLF input comes back with plain
            // "\n" separators.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            // remove last "\n"
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
           reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * copies {@code File} to a destination {@code File}
     * will throw exception in case of failure
     * @param src source {@code File}
     * @param dst destination {@code File}
     * @throws IOException
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        // Opening dst truncates it first. If copyFile throws, both streams stay open.
        OutputStream out = new FileOutputStream(dst);

        copyFile(in, out);
    }

    /**
     * copies the content of given directory to a destination directory ("dst")
     * @param absolutePathSrcDir given directory full path
     * @param absolutePathDstDir destination directory full path
     * @return true if the copy succeed, false otherwise
     */
    public boolean copyDirContent(String absolutePathSrcDir, String absolutePathDstDir) {
        File src = new File(absolutePathSrcDir);
        if (!isFileExist(absolutePathDstDir)) {
            makeDir(absolutePathDstDir);
        }

        // listFiles returns null when src is not a readable directory, and then the copy
        // fails. Recursion handles nested directories, and the first
        // IOException aborts the rest of the copy.
        File[] sourceFiles = src.listFiles();
        if (sourceFiles == null) {
            return false;
        }
        for (File soursFile : sourceFiles) {
            try {
                if (soursFile.isDirectory()) {
                    makeDir(absolutePathDstDir + "/" + soursFile.getName());
                    copyDirContent(soursFile.getAbsolutePath(), absolutePathDstDir + "/" + soursFile.getName());
                }
                if (!soursFile.isDirectory()) {
                    File newFile = new File(absolutePathDstDir + "/" + soursFile.getName());
                    copy(soursFile.getAbsoluteFile(), newFile);
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * copies file from assets to input destination. if needed the code will create directories
     * @param assetsPath source file path in assets
     * @param dstPath destination file path
     * @param activity {@code Activity} for loading and assets files
     * @return true if the copy succeed, false otherwise
     */
    public boolean copyFromAssets(String assetsPath, String dstPath, Activity activity) {
        String cachedDir = getCacheDir(activity);
        String dstFullPath = cachedDir + dstPath;
        // Keeps everything up to and including the last '/' so that only the directory part is
        // created. dstPath is appended to the cache dir as-is, so it needs its own leading '/'.
        String dirPath = dstFullPath.substring(0, dstFullPath.lastIndexOf("/") + 1);

        if (!isFileExist(dirPath)) {
            makeDir(dirPath);
        }

        // FileOutputStream would create the file anyway; this only pre-creates it.
        createNewFileIfNotExist(dstFullPath);

        try {
            InputStream in = getAssetManager(activity).open(assetsPath);
            OutputStream out = new FileOutputStream(dstFullPath);
            copyFile(in, out);
        } catch (Exception e) {
            Log.e(TAG, "copyFromAssets:: failed to copy file. exception - "+e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * copies file from assets to input destination. if needed the code will create directories
     * @param assetsPath source file path in assets
     * @param dstPath destination file path
     * @param appInfo {@code TTPAppInfo} for loading and assets files
     * @return true if the copy succeed, false otherwise
     */
    public boolean copyFromAssets(String assetsPath, String dstPath, TTPAppInfo appInfo) {
        String cachedDir = appInfo.getCacheDir();
        String dstFullPath = cachedDir + dstPath;
        String dirPath = dstFullPath.substring(0, dstFullPath.lastIndexOf("/") + 1);

        if (!isFileExist(dirPath)) {
            makeDir(dirPath);
        }

        createNewFileIfNotExist(dstFullPath);

        try {
            InputStream in = getAssetManager(appInfo.getActivity()).open(assetsPath);
            OutputStream out = new FileOutputStream(dstFullPath);
            copyFile(in, out);
        } catch (Exception e) {
            Log.e(TAG, "copyFromAssets:: failed to copy file. exception - "+e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * creates an empty file if it doesn't exist in the given path.
     * @param fullPath the new file full path
     * @return true if the file already exist or created successfully, false otherwise
     */
    public boolean createNewFileIfNotExist(String fullPath) {
        File file = new File(fullPath);
        if (file.exists()) {
            return true;
        }
        try {
            if (file.createNewFile()) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * @return cache folder path
     * */
    public String getCacheDir(Activity activity) {
        // Prefers external cache storage and falls back to internal. If both are null it returns
        // "", which turns dstPath into a bare path rooted at whatever dstPath starts with.
        File cacheDirFile = activity.getExternalCacheDir();
        if(cacheDirFile == null) {
            cacheDirFile = activity.getCacheDir();
        }
        if(cacheDirFile == null) {
            return "";
        }

        return cacheDirFile.getAbsolutePath();
    }

    /**
     * loads a JSON configuration file from the assets
     * @param configFile - expecting full asset name path with file type
     * @param appInfo - the app info providing the activity
     * @return JSONObject of the configuration, empty if it couldn't be loaded
     */
    public JSONObject getConfiguration(String configFile, TTPAppInfo appInfo) {
        try {
            // The package context created here is discarded. Its only effect is that
            // NameNotFoundException can be thrown, which is caught below.
            appInfo.getActivity().createPackageContext(appInfo.getActivity().getPackageName(), 0);
            InputStream is;
            is = TTPFileUtils.getAssetManager(appInfo.getActivity()).open(configFile);
            TTPFileUtils fileUtils = new TTPFileUtils();
            String jsonData = fileUtils.convertStreamToString(is);
            // An empty asset gives null from convertStreamToString, so the method falls through to
            // an empty object.
            if(jsonData != null) {
                return new JSONObject(jsonData);
            }
        } catch (IOException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: "+e.getMessage());
        }
        catch (JSONException e) {
            Log.e(TAG, "start: failed to get InputStrem for psdk.json (is the file missing from assets?), exception: "+e.getMessage());
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "start: failed to create Asset Manager for psdk.json (is the file missing from assets?), exception: "+e.getMessage());
        }
        return new JSONObject();
    }

    /**
     * @param fileName the file name
     * @return the file size of the input fileName, 0 if the file doesn't exist.
     * */
    public long getFileSize(String fileName) {
        File file = new File(fileName);
        // File.length returns 0 for missing files and unspecified values for directories.
        return file.length();
    }

    /**
     * get string from file
     * @param path the path for the file
     * @return a String representation of the file or null if the file doesn't exist.
     */
    public String getStringFromFile(String path) {
        if(!isFileExist(path)) {
            // Together with the empty-file case in convertStreamToString, both a missing file and
            // an empty file return null.
            return null;
        }
        File file = new File(path);
        try {
            FileInputStream is = new FileInputStream(file);
            String result = convertStreamToString(is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * checks if the param "path" exist in the system
     * @param path the path
     * @return if file is exist, returns true, false otherwise
     */
    public boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * list all the files inside a directory.
     *
     * @param directoryPath directory full path
     * @return {@code File} array of files under the directory
     */
    public File[] listFiles(String directoryPath) {
        return new File(directoryPath).listFiles();
    }

    /**
     * makes new directory by {@param dir}
     * @param dir {@code File} to create
     */
    public void makeDir(File dir) {
        // An existing directory is left alone. A regular file at the path makes mkdirs fail, and
        // that is only logged at verbose level.
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                Log.v(TAG, "mkdir of : " + dir.toString() + " failed!");
            }
        }

    }

    /**
     * makes new directory by {@param absolutePath}
     * @param absolutePath the file path to create
     */
    public void makeDir(String absolutePath) {
        makeDir(new File(absolutePath));
    }

    /**
     * removes the directory and its sub-files
     * @param dir given directory full path
     */
    public void removeDir(String dir) {
        removeDir(new File(dir));
    }

    /**
     * removes the given file
     * @param path given file full path
     */
    public void removeFile(String path) {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Log.v(TAG, "deletion of : " + file.toString() + " failed!");
        }
    }

    /**
     * rename a file
     * @param absolutePathSrc the source file
     * @param absolutePathDst the destination file
     * @return true if succeed, false otherwise
     */
    public boolean rename(String absolutePathSrc, String absolutePathDst) {
        File src = new File(absolutePathSrc);
        File dest = new File(absolutePathDst);
        // renameTo can fail across filesystems or when dst exists, depending on the platform; only
        // the boolean reports it.
        return src.renameTo(dest);
    }

    /**
     * save string to file
     * @param content the string to write to the file
     * @param path the destination file
     * @return true if succeed, false otherwise
     */
    public boolean saveStringToFile(String path, String content) {
        try {
            File file = new File(path);
            // Overwrites any existing content. If the write throws, the writer is not closed.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(content);
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //endregion


}
