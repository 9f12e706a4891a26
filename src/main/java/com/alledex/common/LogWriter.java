/*
 * Appends timestamped text lines to one log file per day and prunes files outside a seven-day
 * window. The constructors fix the storage directory and call updateLogFile, which picks today's
 * file. On API 30+ that is a Uri from MediaStoreFiles, with today's name and date remembered in
 * AppPreferences so a restart reuses it; below that it is a plain File written directly. writeLine
 * calls refreshIfDayChanged before every write, so a run crossing midnight moves to a new file.
 * Lines can also be queued with addPendingLine and written in order by flushPendingLines.
 */
package com.alledex.common;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.alledex.uclassremoconlogin.AppPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Writes timestamped log lines to persistent files on external storage
 * and supports automatic daily file rotation.
 *
 * On Android 11+ (API 30+), uses MediaStoreFiles for scoped storage
 * under Downloads/U-Class/Log_Remocon.
 * On older APIs (< 30), uses direct File I/O to
 * getExternalStorageDirectory()/U-Class/Log_Remocon/.
 *
 * Each calendar day gets its own log file named yyyy-MM-dd + fileName.
 * Files older than 7 days are deleted on file creation/rotation.
 *
 * Pending lines can be buffered in memory and flushed in a batch.
 */
public class LogWriter {

    final private static String TAG = "LogWriter";

    private Context context;

    /**
     * Static, so every instance shares them; each constructor recomputes the same values before
     * using them.
     */
    private static String baseDir = "";
    private static String logDir = "";

    private MediaStoreFiles storage;

    /**
     * Set only on the pre-API-30 path. On API 30+ it stays null, so getLogFileName and
     * getLogFilePath return "" there.
     */
    private File logFile = null;
    /**
     * Set only on the API 30+ path; writeLine there does nothing while it is null.
     */
    private Uri logUri = null;

    /**
     * The yyyy-MM-dd date the current file was chosen for; refreshIfDayChanged compares against
     * it.
     */
    private String today = "";
    private String fileName = "_Log.txt";
    private static final String DEFAULT_FILE_NAME = "_Log.txt";
    private static final int DEFAULT_MAX_LINES = 100;

    private List<String> pendingLines = new ArrayList<String>();
    /**
     * addPendingLine drops the head only when the size already exceeds this, so the buffer peaks
     * at maxPendingLines + 1 lines, 101 by default.
     */
    private int maxPendingLines = DEFAULT_MAX_LINES;

    /**
     * Creates a LogWriter with the default file name suffix ("_Log.txt").
     * Log files will be named like: yyyy-MM-dd_Log.txt
     * Initializes the storage directory and creates/opens today's log file.
     *
     * @param context Android Context (needed for MediaStoreFiles on API 30+
     *                and AppPreferences for file name persistence).
     */
    public LogWriter(Context context) {
        this.context = context;

        // On API 30+ the directory is relative to the shared Downloads collection for MediaStore.
        // Below that it is an absolute external-storage path used with direct File I/O.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // Android 11 (API 30) or higher
            baseDir = Environment.DIRECTORY_DOWNLOADS + File.separator + "U-Class";
            logDir = baseDir + File.separator + "Log_Remocon";
        }
        else{
            baseDir = String.valueOf(Environment.getExternalStorageDirectory()) + File.separator + "U-Class";
            logDir = baseDir + File.separator + "Log_Remocon";
        }

        // The same directory is passed for both MediaStoreFiles directory arguments.
        storage = new MediaStoreFiles(context, logDir, logDir);

        // Must follow the directory setup, since it builds names and deletes files under logDir.
        updateLogFile();
    }

    /**
     * Creates a LogWriter with a custom file name suffix.
     * If fileName is empty, the default "_Log.txt" is used.
     *
     * Example: LogWriter(ctx, "_MyApp.txt") → files named yyyy-MM-dd_MyApp.txt
     *
     * @param context  Android Context.
     * @param fileName Custom suffix appended to the date, e.g. "_MyApp.txt".
     */
    public LogWriter(Context context,String fileName) {
        // An empty suffix keeps "_Log.txt", so files are never named by the date alone.
        if(! fileName.equals("")){
            this.fileName = fileName;
        }

        this.context = context;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // Android 11 (API 30) or higher
            baseDir = Environment.DIRECTORY_DOWNLOADS + File.separator + "U-Class";
            logDir = baseDir + File.separator + "Log_Remocon";
        }
        else{
            baseDir = String.valueOf(Environment.getExternalStorageDirectory()) + File.separator + "U-Class";
            logDir = baseDir + File.separator + "Log_Remocon";
        }

        storage = new MediaStoreFiles(context, logDir, logDir);

        updateLogFile();
    }

    /**
     * Creates or opens today's log file. Called on construction and on day changes.
     *
     * Android 11+ path (API 30+):
     *   1. Compute the current date string.
     *   2. Build a list of the last 7 days' file names to keep.
     *   3. Get the log file name saved in AppPreferences for today.
     *   4. Delete other log files via MediaStoreFiles.
     *   5. Get or create the log file Uri via MediaStoreFiles.
     *   6. Save the date and the file's path back to AppPreferences.
     *
     * Pre-11 path (API < 30):
     *   1. Compute current date, ensure base directories exist.
     *   2. Delete old logs via deleteOldLogs().
     *   3. Create the log file File object if it doesn't already exist for today.
     */
    private void updateLogFile() {

        //For Android 11 or higher
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String date = getDateString(0);
            today = date;

            String[] logDateList = new String[7];
            for(int i=0; i<7; i++){
                // Offsets 0 through -6 give today plus the six previous days, the seven names that
                // survive pruning.
                logDateList[i] = getDateString(-i) + fileName;
            }
            String logFileName = getDateString(0) + fileName;
            Uri uri;

            // get previous file name
            String prevLogFile = getSavedFileName();

            // delete log files outside the kept dates
            storage.deleteExceptNames(logDir, logDateList, prevLogFile);

            //prepare log file uri
            String curLogFile = "";
            // A name saved earlier today takes priority over the computed one, so after a restart
            // the same day keeps writing to the stored file.
            if( ! prevLogFile.equals("") ){
                curLogFile = prevLogFile;
            }
            else{
                curLogFile = logFileName;
            }

            uri = storage.getOrCreate( logDir , curLogFile, false);
            logUri = uri;

            // Stores the name UriPathResolver derives from the returned Uri, not curLogFile, so
            // the next getSavedFileName sees that derived name.
            saveLogUri( date , uri );
            return;
        }

        String date = getDateString(0);

        // ensure directories exist
        File bDir = new File(baseDir);
        if (!bDir.exists()) {
            bDir.mkdirs();
        }

        File dir = new File(logDir);
        // mkdirs creates any missing parents as well.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // delete previous day logs files
        deleteOldLogs( dir );

        // The File is replaced only on first use or after a day change. A File object does not
        // create anything on disk; the first FileOutputStream in writeLine does.
        if (logFile == null || ! date.equals(today)) {
            today = date;

            String log_file = logDir + "/" + getDateString(0) + fileName;
            logFile = new File(log_file);
        }
    }

    /**
     * Deletes old log files from a directory, keeping those that match
     * the most recent 7 dates (rolling window).
     *
     * Logic: generates a list of filenames for the last 7 days.
     * Any file whose name contains the fileName suffix after its first
     * character, that is NOT today's file, NOT in the keep-list and NOT
     * the file saved in AppPreferences for today, is deleted.
     *
     * @param dir The directory to clean up.
     */
    private void deleteOldLogs( File dir) {
        String[] keep_names;

        if( dir == null )  return;

        // listFiles returns null when dir is not a readable directory, which ends the cleanup
        // quietly.
        File[] list = dir.listFiles();
        if( list == null ) return;

        keep_names = new String[7];
        for(int i=0; i<7; i++){
            keep_names[i] = getDateString(-i) + fileName; // After 7 days, files are deleted.
        }
        boolean bKeep = false;
        String today_name = getDateString(0) + fileName;
        String cur_date = getDateString(0);
        String prev_date = AppPreferences.getTodayDate(context);
        String today_file = "";
        // The AppPreferences file name is honored only when its stored date is today, the same
        // rule getSavedFileName applies.
        if( ! prev_date.equals("") && cur_date.equals(prev_date)){ // keep the file saved for today
            today_file = AppPreferences.getLogTodayFile(context);
        }

        for(int i = 0; i < list.length; i++){
            String file_name = list[i].getName();
            // indexOf > 0 requires the suffix after at least one character, so only prefixed names
            // are candidates. A file named exactly "_Log.txt" is never touched, and files with
            // another suffix are left alone.
            if( file_name.indexOf(fileName) > 0 ){
                bKeep = false;
                if(today_name.equals(file_name) ){
                    continue;
                }

                for(int j = 0; j < keep_names.length; j++){
                    if(keep_names[j] != null && keep_names[j].equals(file_name)) {
                        bKeep = true;
                        break;
                    }
                }

                if(bKeep) continue;

                if( file_name.equals(today_file)) continue;

                // delete() reports failure by returning false, which is ignored, so such a file is
                // simply tried again on the next rotation.
                try {
                    list[i].delete();
                }
                catch(java.lang.Exception e){
                }
            }
        }
    }

    /**
     * Returns the log file saved in AppPreferences, if it was saved
     * for today's date.
     *
     * Compares today's date against the date stored in AppPreferences
     * and returns the saved file only if the date matches.
     *
     * @return The saved log file path/name, or "" if the date
     *         doesn't match today.
     */
    private String getSavedFileName() {
        String cur_date = getDateString(0);
        String file_name = "";

        file_name = AppPreferences.getLogTodayFile(context);

        // A name saved on an earlier day is discarded, so a new day always starts from a
        // date-based name.
        if( ! cur_date.equals(AppPreferences.getTodayDate(context)) ){
            file_name = "";
        }

        return file_name;
    }

    /**
     * Saves today's date and log file Uri path to AppPreferences.
     * Called after creating or opening the log file so that on
     * app restart the same file can be reused on the same day.
     *
     * @param date Today's date string in yyyy-MM-dd format.
     * @param uri  The Uri of today's log file.
     */
    private void saveLogUri(String date, Uri uri) {
        UriPathResolver up = new UriPathResolver(context);
        String path = up.getFileName(uri);

        // Date and file are saved together; getSavedFileName and deleteOldLogs use the file only
        // when this date equals today.
        AppPreferences.setTodayDate( context, date );
        AppPreferences.setLogTodayFile( context, path );
    }

    /**
     * Adds a log line to the in-memory pending buffer instead of
     * writing to file immediately. Lines accumulate until
     * flushPendingLines() is called.
     *
     * If the buffer exceeds maxPendingLines (default 100), the
     * oldest line is dropped.
     * Each line is prefixed with a [yyyy-MM-dd HH:mm:ss]
     * timestamp.
     *
     * @param line The raw log text to buffer (timestamp auto-added).
     */
    public void addPendingLine(String line) {

        if(pendingLines == null) return;

        if( pendingLines.size() > maxPendingLines ){
            pendingLines.remove(0);
        }

        // This [yyyy-MM-dd HH:mm:ss] prefix records when the line was queued. writeLine later
        // prepends its own [MM-dd HH:mm:ss] write time, so a flushed line starts with the write
        // time followed by the queue time.
        line = getTimestamp() + line;

        pendingLines.add(line);
    }


    /**
     * Checks if the calendar day has changed since the log file was
     * last prepared. If so, creates or opens the file for the new day.
     *
     * @return true if the day changed and updateLogFile() was called,
     *         false if still the same day (no action taken).
     */
    public boolean refreshIfDayChanged() {
        // Compares date strings only, so this stays cheap enough to run before every write.
        if (getDateString(0).equals(today))
            return false;// if dates are equal, return false

        updateLogFile();// if dates are not equal, call updateLogFile() to update the log file

        return true;
    }


    /**
     * Returns a date string offset by the given number of days.
     * Used by the file rotation logic to generate filenames for
     * the last 7 days.
     *
     * @param offset Number of days to offset from today.
     *               0 = today, -1 = yesterday,
     *               -6 = six days ago.
     * @return The date string in yyyy-MM-dd format.
     */
    public String getDateString(int offset)
    {

        // A new SimpleDateFormat is built per call, so no formatter state is shared between
        // threads.
        DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls across month and year boundaries, so -1 on the first of a month gives
        // the last day of the previous month.
        if( offset != 0) calendar.add(Calendar.DATE, offset);// will print previous day if offset=-1

        // update date with the specified format
        String date = date_format.format(calendar.getTime());
        return date;
    }

    /**
     * Returns the current timestamp as a formatted string.
     *
     * Format: [yyyy-MM-dd HH:mm:ss]
     *
     * @return Bracketed timestamp string.
     */
    public String getTimestamp() {
        String date = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]", Locale.getDefault()).format(new Date());
        return date;
    }

    /**
     * Returns the filename (without path) of the current active log file.
     *
     * @return The log file name (e.g., "yyyy-MM-dd_Log.txt"),
     *         or "" if the log file has not been initialized.
     */
    public String getLogFileName() {
        if(logFile == null) return "";

        return logFile.getName();
    }

    /**
     * Returns the full path of the current active log file.
     *
     * @return The file path, or "" if not initialized.
     */
    public String getLogFilePath() {
        if(logFile == null) return "";

        return logFile.toString();
    }


    /**
     * Writes all buffered pending lines to the log file and clears
     * the buffer.
     *
     * The first line is passed to writeLine(line, overwrite) with the
     * overwrite flag; the lines after it are appended.
     *
     * If logFile is null (not yet initialized), updateLogFile() is
     * called first.
     *
     * Does nothing if the pending buffer is empty or null.
     *
     * @param overwrite true = replace the file's content, false = append
     */
    public void flushPendingLines(boolean overwrite) {

        if(pendingLines == null) return;

        int size = pendingLines.size();
        // After this check, a null logFile triggers updateLogFile. On API 30+ logFile is never
        // set, so every non-empty flush re-runs it, pruning included.
        if(size == 0) return;

        // create log file
        if(logFile == null) updateLogFile();

        // Only the first write gets the overwrite flag. With overwrite true and three queued
        // lines, the file is reset once and then holds exactly those three.
        for (int a = 0; a < size; a++) {
            writeLine(pendingLines.get(a), overwrite && a == 0);
        }
        // Cleared after all writes regardless of their results, so lines whose write failed are
        // not kept for retry.
        pendingLines.clear();
    }

    /**
     * Writes a single log line to the file with a [MM-dd HH:mm:ss]
     * timestamp prefix.
     *
     * @param line      The text to log.
     * @param overwrite false = append to end of file.
     *                  true = delete/truncate the file before writing.
     *
     * @return true on success, false on I/O error.
     */
    public boolean writeLine(String line, boolean overwrite) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //For Android 11
            // A missing Uri is reported as success without writing anything.
            if (logUri == null) return true;

            // Runs before any write so a line logged after midnight lands in the new day's file.
            refreshIfDayChanged();

            // Overwrite here means deleting the document and resolving a fresh one through
            // updateLogFile, which sets logUri anew.
            if( overwrite ){
                //delete file, and create new file.
                storage.deleteUri( logUri );
                updateLogFile();
            }

            SimpleDateFormat sdf = new SimpleDateFormat("[MM-dd HH:mm:ss]", Locale.getDefault());
            String current = sdf.format(new Date());

            // No trailing newline is added on this path, unlike the File path below.
            line = current + line;

            if( ! storage.writeText(logUri, line) ){
                //fail...
                Log.e(TAG, "logfile uri error");
                // After a failed write the Uri is re-resolved for later calls; this line itself is
                // not retried.
                updateLogFile();
                return false;
            }

            return true;
        }

        // Reached only below API 30, where updateLogFile has set logFile during construction.
        if (logFile == null) return true;

        refreshIfDayChanged();

        SimpleDateFormat sdf = new SimpleDateFormat("[MM-dd HH:mm:ss]", Locale.getDefault());
        String current = sdf.format(new Date());
        line = current + line + "\n";

        // With append false, FileOutputStream truncates or creates the file. With true, it creates
        // a missing file and writes at the end.
        boolean append = !overwrite;
        try {
            FileOutputStream fout = new FileOutputStream(logFile, append);
            OutputStreamWriter outsw = new OutputStreamWriter(fout, "UTF-8");
            BufferedWriter writer = new BufferedWriter(outsw);
            // Closing the BufferedWriter flushes it and closes the wrapped streams, so the
            // following fout.close has no further effect.
            writer.write(line);
            writer.close();
            fout.close();

        } catch (Exception e) {
            // Any I/O or encoding error is reported only as false, with no log output.
            return false;
        }

        return true;
    }


}
