/*
 * Catches any uncaught exception on the thread it is registered for, writes the stack trace under
 * a "U-Class" folder, and then ends the process. The constructor picks the folder: an absolute
 * path on external storage below API 30, or a relative path under the Downloads collection from
 * API 30 on. uncaughtException uses the same API level to send the trace either to a MediaStore
 * write or to a plain file write. Each writer puts a timestamp banner first and replaces the
 * previous log instead of appending to it.
 */
package com.alledex.uclassremoconlogin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.alledex.common.IntentHelper;
import com.alledex.common.MediaStoreFiles;
import com.alledex.common.UriPathResolver;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashLogger implements java.lang.Thread.UncaughtExceptionHandler {

    private static String logDir = "";
    private final Activity activity;
    private final String lineSeparator = "\n";
    private MediaStoreFiles fileSaver;

    public CrashLogger(Activity activity) {
        this.activity = activity;
        if (Build.VERSION.SDK_INT < 30) {
            this.logDir = Environment.getExternalStorageDirectory()+ File.separator + "U-Class";
        } else {
            this.logDir = Environment.DIRECTORY_DOWNLOADS + File.separator + "U-Class";
        }
        fileSaver = new MediaStoreFiles(activity,logDir, logDir);
    }

    /**
     * Called only from uncaughtException when the API level is 30 or higher, so the >= 29 checks
     * inside this method are always true here.
     */
    @RequiresApi(29)
    private void writeLogToMediaStore(StringWriter sw) {
        Uri newFileUri;

        String dir = logDir;
        String fileName = AppPreferences.getLogFileName(activity);
        String mimeType = IntentHelper.getMimeTypeFromFileName(fileName);

        // remove file again if exits
        fileSaver.deleteByName(dir, fileName);

        try {
            // Save a file: path for version Android 10+
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.DownloadColumns.MIME_TYPE, mimeType);
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.DownloadColumns.RELATIVE_PATH, dir);
                // IS_PENDING set to 1 hides the new entry from other apps while it is being
                // written. It is set back to 0 after the bytes have been written.
                values.put(MediaStore.DownloadColumns.IS_PENDING, 1);
            }

            // insert file to database, get content uri back
            ContentResolver resolver = activity.getContentResolver();
            newFileUri = resolver.insert(MediaStore.Files.getContentUri("external_primary"), values);

            // If the descriptor is null, the write is skipped, but the entry is still published
            // and its name is still stored.
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(newFileUri, "w", null);
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                // The banner is ten asterisks, then the time as [month-day hour:minute:second] in
                // the default locale, then nine asterisks and a newline.
                final String separator = "********** " +
                        new SimpleDateFormat("[MM-dd HH:mm:ss]", Locale.getDefault()).format(new Date()) +
                        " *********" + lineSeparator;

                try {
                    FileOutputStream fos = new FileOutputStream(fd);
                    // write crash log
                    fos.write(separator.getBytes());
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    fos.write(sw.toString().getBytes());
                    fos.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // notify available to used by others apps
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.DownloadColumns.IS_PENDING, 0);
                resolver.update(newFileUri, values, null, null);
            }
            UriPathResolver uriPathResolver = new UriPathResolver(activity);
            // The resolved name overwrites the "LogFile" preference, which getLogFileName returns
            // as the file name on the next crash.
            String realPath = uriPathResolver.getFileName(newFileUri);
            AppPreferences.setLogFile(activity,realPath);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used below API 30, where logDir is an absolute path. mkdir creates only the last folder, and
     * the file name is fixed as Log.txt instead of being read from the preferences.
     */
    private void writeLogFile(StringWriter sw) {
        File logDirFile = new File(logDir);
        if (logDirFile.exists() == false) {
            logDirFile.mkdir();
        }
        File logFile = new File(logDir + "/Log.txt");
        final String separator = "********** " +
                new SimpleDateFormat("[MM-dd HH:mm:ss]", Locale.getDefault()).format(new Date()) +
                " *********" + lineSeparator;

        try {
            // append is false, so each crash truncates Log.txt and only the latest trace is kept.
            FileOutputStream fos = new FileOutputStream(logFile, false);
            fos.write(separator.getBytes());
            fos.write(sw.toString().getBytes());
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The full trace, including its causes, is written into sw before either writer runs.
        throwable.printStackTrace(pw);
        if (Build.VERSION.SDK_INT >= 30) {
            writeLogToMediaStore(sw);
        } else {
            writeLogFile(sw);
        }
        // Both writers catch their own exceptions, so the process reaches exit with status 10
        // whether or not the log was saved.
        System.exit(10);
    }
}
