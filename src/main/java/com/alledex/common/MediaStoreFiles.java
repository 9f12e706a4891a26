/*
 * Wraps Android's MediaStore to put files into the shared Downloads area and read them back, each
 * named by a relative path and a display name. The writers (insertFile, saveBitmap, getOrCreate)
 * insert a row, on Q and later with IS_PENDING set, stream bytes through a descriptor from the
 * ContentResolver, then clear the flag with an update. The readers query MediaStore.Downloads with
 * a RELATIVE_PATH LIKE pattern built the same way in each query method. findUri turns a directory
 * and name into a Downloads Uri from the row's _ID, which deleteByName and exportDownload then
 * rely on. Methods that return a Cursor leave it on its first row and hand closing to the caller.
 */
package com.alledex.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import androidx.annotation.RequiresApi;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class MediaStoreFiles {

    private static final String TAG = "MediaStoreFiles";
    /**
     * Relative paths that copyToPrimary and copyToSecondary pass as RELATIVE_PATH; defaultPath
     * starts as a copy of primaryPath.
     */
    private String primaryPath;
    private String secondaryPath;
    private String defaultPath;
    /**
     * Its ContentResolver serves the queries, inserts, updates and deletes; insertFile and
     * exportDownload take their own context parameter for those calls instead.
     */
    private Context context;
    public MediaStoreFiles(Context context, String primaryPath, String secondaryPath) {
        this.context = context;
        this.primaryPath = primaryPath;
        this.defaultPath = primaryPath;
        this.secondaryPath = secondaryPath;
    }

    /**
     * Copies the file at path into a new MediaStore row and returns the row's content Uri, or null
     * when the source can't be opened or any step throws. The source is opened before anything is
     * inserted, so a missing file leaves no row behind.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private Uri insertFile(Context context, String path, String displayName, String mimeType, String relativePath  ) {
        File fileToBeInserted = new File(path);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(fileToBeInserted);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {

            ContentValues values = new ContentValues();
            values.put(MediaStore.DownloadColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.DownloadColumns.MIME_TYPE, mimeType);
            // RELATIVE_PATH and IS_PENDING exist only from Android Q; below that the row gets just
            // the name and MIME type.
            int sdkInt = android.os.Build.VERSION.SDK_INT;
            if (sdkInt >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.DownloadColumns.RELATIVE_PATH, relativePath);
                // IS_PENDING = 1 keeps the entry hidden from other apps until the copy finishes
                // and the flag is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            ContentResolver contentResolver = context.getContentResolver();
            // The row goes into the Files collection of the primary external volume, so the
            // returned Uri has a different form from the Downloads Uri that findUri builds.
            Uri contentUri = contentResolver.insert(MediaStore.Files.getContentUri("external_primary"), values);
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(contentUri, "w", null);
            if (pfd != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                // loop.
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                fileOutputStream.close();
            }
            inputStream.close();

            // The same values are reused with IS_PENDING flipped to 0, so the update also rewrites
            // name, MIME type and path; before Q it only repeats name and MIME type.
            if (sdkInt >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            }
            contentResolver.update(contentUri, values, null, null);
            return contentUri;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;

        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Copies the Downloads entry named downloadName under relativePath to destDir/downloadName and
     * returns that file's path, or "" when the entry isn't found or copying fails. Example:
     * "Download/app", "a.txt" and "/data/x" yield "/data/x/a.txt".
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public String exportDownload(Context context, String relativePath, String downloadName, String destDir) {
        Uri downloadUri = findUri(relativePath, downloadName);
        if(downloadUri == null){
            return "";
        }

        try {
            // An existing file at the destination is deleted first, so the copy starts from an
            // empty file.
            File dst = new File(destDir + "/" + downloadName);
            if(dst.exists())
                dst.delete();
            FileOutputStream out = new FileOutputStream(dst);
            ContentResolver contentResolver = context.getContentResolver();
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(downloadUri, "r", null);
            if (pfd == null) {
                return "";
            }
            FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
            byte[] bytes = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(bytes)) > 0) {
                out.write(bytes, 0, bytesRead);
            }
            out.close();
            fileInputStream.close();
            return dst.getPath();
        } catch (FileNotFoundException e){
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Publishes an existing file under primaryPath with its own file name. It returns silently
     * when the file is missing or no MIME type is found for the name, and it drops the resulting
     * Uri.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public void copyToPrimary(String filePath) {

        File f = new File(filePath);
        if(!f.exists()) {
            return;
        }


        String mimeType = IntentHelper.getMimeTypeFromFileName(filePath);
        if(mimeType == null){
            return;
        }

        String displayName = f.getName();
        insertFile(context, filePath, displayName, mimeType, primaryPath);

    }

    /**
     * Same as copyToPrimary, but the entry goes under secondaryPath.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public void copyToSecondary(String filePath) {

        File f = new File(filePath);
        if(!f.exists()) {
            return;
        }


        String mimeType = IntentHelper.getMimeTypeFromFileName(filePath);
        if(mimeType == null){
            return;
        }

        String displayName = f.getName();
        insertFile(context, filePath, displayName, mimeType, secondaryPath);

    }

    /**
     * Like copyToPrimary, but the caller chooses the directory and display name. The MIME type
     * comes from displayName, not filePath, and is passed on even when null. Returns the new Uri,
     * or null if the file is missing or the insert fails.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public Uri insertFromPath(String filePath, String partentDir, String displayName ) {
        File file = new File(filePath);
        if(!file.exists()) {
            return null;
        }

        String mimeType = IntentHelper.getMimeTypeFromFileName(displayName);

        return insertFile(context, filePath, displayName, mimeType, partentDir);

    }

    /**
     * Returns the number of rows the provider deleted, or -1 for a null Uri; so -1 means there was
     * nothing to delete and 0 means the Uri matched no row.
     */
    public int deleteUri(Uri delUri){
        if(delUri == null) return -1;
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.delete(delUri, null, null);
    }

    /**
     * When findUri finds no match, its null becomes -1 through deleteUri.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public int deleteByName(String partentDir, String displayName){
        Uri delUri = findUri(partentDir, displayName);
        return deleteUri(delUri);
    }

    /**
     * Lists the relative path and display name of every Downloads entry, ordered by relative path
     * descending. Returns null, after closing the cursor, when there are no rows; otherwise the
     * cursor sits on its first row and the caller must close it.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public Cursor queryRelativePaths() {
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                MediaStore.Downloads.RELATIVE_PATH,
                MediaStore.Downloads.DISPLAY_NAME,
                } ;

        Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                null,
                null,
                MediaStore.Downloads.RELATIVE_PATH + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            return cursor;
        } else {
            Log. e(TAG, "cursor directory query null" );
            if (cursor != null) cursor.close();
            return null;
        }
    }

    /**
     * Appends newtext plus a newline as UTF-8, since "wa" opens for write-append, and returns
     * false on any exception. It also returns true when the provider hands back no descriptor and
     * nothing is written.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public boolean writeText(Uri file, String newtext) {

        if(file == null) return false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(file, "wa", null);
            if (pfd != null) {
                FileOutputStream  fileOutputStream = new FileOutputStream  (pfd.getFileDescriptor());
                OutputStreamWriter osw = new OutputStreamWriter(fileOutputStream , "UTF-8");
                // Closing the BufferedWriter flushes the text through to the descriptor's stream
                // before the stream itself is closed.
                BufferedWriter bw = new BufferedWriter(osw);
                bw.write(newtext + "\n");
                bw.close();
                fileOutputStream .close();
            }
        } catch (FileNotFoundException e){
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Returns full details of the Downloads entries whose RELATIVE_PATH matches partentDir, newest
     * DATE_MODIFIED first and higher _ID first on ties, or null when none match. The cursor is
     * left on its first row for a do/while read and must be closed by the caller.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public Cursor queryDirectory(String partentDir) {
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                MediaStore.Downloads._ID,
                MediaStore.Downloads.RELATIVE_PATH,
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.MIME_TYPE,
                MediaStore.Downloads.DATE_MODIFIED,
                MediaStore.Downloads.SIZE,
                MediaStore.Downloads.DATA,
        } ;

        // The pattern ends in one slash whether or not partentDir already has one: "Download/app"
        // gives "Download/app/", and "Download/app/" gives "Download/app//", collapsed to
        // "Download/app/". Every "//" in the string is replaced, not only the trailing one.
        String dir = partentDir + '/';
        String pattern = dir.replace("//", "/");
        // The pattern adds no wildcards, so it matches that one directory and not its subfolders;
        // a % or _ inside partentDir acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII
        // case.
        String selection = MediaStore.Downloads.RELATIVE_PATH + " like ?";
        String[] selectionArgs = new String[] { pattern };
        Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                MediaStore.Downloads.DATE_MODIFIED + " DESC, " + MediaStore.Downloads._ID + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
          return cursor;
        } else {
            Log. e(TAG, "cursor null" );
            if (cursor != null) cursor.close();
            return null;
        }
    }


    /**
     * Compresses someBitmap with the given format and quality into a new Downloads entry and
     * returns its Uri in the form findUri builds. Returns null for a null bitmap or on any
     * exception.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public Uri saveBitmap(String partentDir, String displayName, Bitmap someBitmap, Bitmap.CompressFormat compressFormat, int quality) {

        if(someBitmap == null) return null;
        String mimeType = IntentHelper.getMimeTypeFromFileName(displayName);
        try {

            ContentValues values = new ContentValues();
            values.put(MediaStore.DownloadColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.DownloadColumns.MIME_TYPE, mimeType);
            int sdkInt = android.os.Build.VERSION.SDK_INT;
            if (sdkInt >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.DownloadColumns.RELATIVE_PATH, partentDir);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = contentResolver.insert(MediaStore.Files.getContentUri("external_primary"), values);
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w", null);
            if (pfd != null) {

                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                // Bitmap.compress takes quality on a 0–100 scale and ignores it for lossless
                // formats such as PNG.
                someBitmap.compress(compressFormat, quality, fileOutputStream);
                fileOutputStream.close();
            }

            if (sdkInt >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            }
            contentResolver.update(uri, values, null, null);

            // The name is read back from the inserted Uri and used for the lookup, so the entry is
            // found even if the provider stored it under a name other than displayName.
            UriPathResolver resolver = new UriPathResolver(context);
            String storedName = resolver.getFileName(uri);
            return findUri(partentDir, storedName );

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes every entry in directory whose display name matches none of existsFileName,
     * movedFileName and movedFileName2, using exact, case-sensitive comparison. Does nothing when
     * the directory has no entries.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public void deleteExcept(String directory, String existsFileName, String movedFileName, String movedFileName2) {

        Cursor c = queryFilesIn(directory);
        if(c != null) {
            do {
                String pathDb = c.getString(c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
               if( (!existsFileName.equals(pathDb))
                       && (!movedFileName.equals(pathDb)
                       && (!pathDb.equals(movedFileName2)))
                ){
                    int idDb = c.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                    // Builds the row's Uri from the Downloads collection plus its _ID, the same
                    // form findUri returns.
                    Uri entryUri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(idDb));
                    deleteUri(entryUri);
                }
            } while(c.moveToNext());
            c.close();
        }
    }
    /**
     * Same pruning as deleteExcept, but with any number of kept names; null slots in
     * existsFileNameArray are skipped, and currentName is kept as well. Example: {"a.txt", null}
     * with currentName "b.txt" deletes "c.txt" but keeps a.txt and b.txt.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public void deleteExceptNames(String directory, String[] existsFileNameArray, String currentName) {
        Cursor c = queryFilesIn(directory);
        if(c != null) {
            do {
                String pathDb = c.getString(c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));
                boolean isSpared = false;
                for(int idx=0; idx < existsFileNameArray.length; idx++){
                    if( (existsFileNameArray[idx] !=null) && existsFileNameArray[idx].equals(pathDb)){
                        isSpared = true;
                        break;
                    }
                }
                if(pathDb.equals(currentName)){
                    isSpared = true;
                }
                if(!isSpared){
                    int idDb = c.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                    Uri entryUri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(idDb));
                    deleteUri(entryUri);
                }
            } while(c.moveToNext());
            c.close();
        }
    }

    /**
     * Returns the Downloads Uri for partentDir/displayName, creating the entry when needed; with
     * hardReset true a new entry is inserted even when one already exists under that name. Returns
     * null if the insert or the write throws.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public Uri getOrCreate(String partentDir, String displayName, boolean hardReset) {
        Uri ret;

        if (!hardReset) {
            // Reuse the existing entry unless a fresh one is requested
            ret = findUri(partentDir, displayName);
            if (ret != null) return ret;
        }

        String mimeType = IntentHelper.getMimeTypeFromFileName(displayName);
        try {

            ContentValues values = new ContentValues();
            values.put(MediaStore.DownloadColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.DownloadColumns.MIME_TYPE, mimeType);
            int sdkInt = android.os.Build.VERSION.SDK_INT;
            if (sdkInt >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.DownloadColumns.RELATIVE_PATH, partentDir);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = contentResolver.insert(MediaStore.Files.getContentUri("external_primary"), values);
            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w", null);
            if (pfd != null) {


                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                OutputStreamWriter osw = new OutputStreamWriter(fileOutputStream, "UTF-8");
                BufferedWriter bw = new BufferedWriter(osw);

                // Writes only "\n", so a newly created entry holds a single byte.
                bw.write("" + "\n");
                bw.close();
                fileOutputStream.close();
            }

            if (sdkInt >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            }
            contentResolver.update(uri, values, null, null);

            // As in saveBitmap, the lookup uses the name the provider actually stored.
            UriPathResolver resolver = new UriPathResolver(context);
            String storedName = resolver.getFileName(uri);
            return findUri(partentDir, storedName );

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Uses the same directory match as queryDirectory but returns only _ID, path and name, with no
     * sort order; deleteExcept and deleteExceptNames walk it. Returns null when nothing matches,
     * otherwise a cursor on its first row.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public Cursor queryFilesIn(String directory)
    {

        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                MediaStore.Downloads._ID,
                MediaStore.Downloads.RELATIVE_PATH,
                MediaStore.Downloads.DISPLAY_NAME,
        } ;

        String dir = directory + "/";
        String pattern = dir.replace("//", "/");
        String selection = MediaStore.Downloads.RELATIVE_PATH + " like ?";
        String[] selectionArgs = new String[] { pattern };
        Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
               null);
        if (cursor != null && cursor.moveToFirst()) {
            return cursor;
        } else {
            Log. e(TAG, "cursor directory query null" );
            if (cursor != null) cursor.close();
            return null;
        }

    }
    /**
     * Scans the directory's entries for one whose display name equals displayName and returns its
     * Downloads Uri built from _ID. Returns null when the directory is empty or no name matches.
     * The first match wins, and the cursor is closed on every path.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public Uri findUri(String directory, String displayName)
    {

        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                MediaStore.Downloads._ID,
                MediaStore.Downloads.RELATIVE_PATH,
                MediaStore.Downloads.DISPLAY_NAME,


        } ;

        String dir = directory + "/";
        String pattern = dir.replace("//", "/");
        String selection = MediaStore.Downloads.RELATIVE_PATH + " like ?";
        String[] selectionArgs = new String[] { pattern };
        Cursor c = context.getContentResolver().query(
                collection,
                projection,
                selection,
                selectionArgs,
                null);
        if (c != null && c.moveToFirst()) {
            do {
                String pathDb = c.getString(c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME));

                // The name is compared in Java, so the comparison is case-sensitive even though
                // the SQL directory match is not.
                if(displayName.equals(pathDb)){
                    int idDb = c.getColumnIndexOrThrow(MediaStore.Downloads._ID);
                    Uri entryUri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(idDb));
                    c.close();
                    return entryUri;
                }
            } while ( c.moveToNext() );
            c.close();
        } else {
            Log. e(TAG, "cursor directory query null" );
            if (c != null) c.close();
            return null;
        }
        return null;
    }


    /**
     * Asks the provider for a thumbnail sized to width x height; returns null for a null Uri or
     * when the provider throws IOException.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public Bitmap loadThumbnail(Uri u, int width, int height) {
        if(u != null) {
            try {
                return context.getContentResolver().loadThumbnail(u, new Size(width, height), null);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }



}
