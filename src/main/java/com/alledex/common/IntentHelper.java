package com.alledex.common;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Helper class for launching files and URIs on an Android device.
 *
 * Uses Android's MimeTypeMap to determine the MIME type for a file,
 * then starts an Intent.ACTION_VIEW intent with the appropriate data URI
 * so that the system can open it with the default application for that
 * file type.
 *
 * Handles .website and .url shortcut files (text-based Internet shortcuts)
 * by parsing the embedded URL and opening it instead of treating them as
 * generic text files.
 *
 * On Android N (API 24+), file:// URIs are no longer permitted in intents.
 * This class uses FileProvider to generate content:// URIs with temporary
 * read/write grants.
 */

public class IntentHelper {


    private static final String TAG = "IntentHelper";

    /**
     * Opens a file on the device using the appropriate Android Intent.
     *
     * Steps:
     * 1. Resolve the MIME type from the file's extension.
     *    Falls back to "star/star" if the extension is unknown.
     * 2. Create an Intent with action ACTION_VIEW
     *    and set its data to the file's URI.
     * 3. On API < 24: use Uri.fromFile() to create a file:// URI.
     * 4. On API 24+:  use FileProvider.getUriForFile() to create a content:// URI
     *    with temporary read/write permission grants.
     * 5. Launch the Intent so that the system chooser or the default
     *    app can handle the file.
     *
     * .website and .url files are handed to openShortcutFile() instead.
     *
     * @param context Android Context, used to get the app's package name
     *                for FileProvider URI generation.
     * @param file    The File object to open. Silently returns if null
     *                or if it is not an existing regular file.
     * @throws ActivityNotFoundException if no app on the device can handle
     *                                   the file type.
     * @throws Exception                 on other errors.
     */
    public static void openFile(Context context, File file)
            throws ActivityNotFoundException, Exception {
        // Directories and missing paths are ignored without error, so callers get no signal that
        // nothing was opened.
        if ((file == null) || !file.isFile() )
            return;

        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String extension = file.getName().substring(
                file.getName().lastIndexOf('.') + 1).toLowerCase();

        // Shortcut files are opened by the link they contain rather than as files, so no MIME
        // lookup happens for them.
        if(extension.equals("website") || extension.equals("url")){
            openShortcutFile(context,file);
            return;
        }

        String type = myMime.getMimeTypeFromExtension(extension);
        // A wildcard type still lets startActivity resolve against activities that accept any
        // type.
        if(type == null)
            type = "*/*";

        Intent intent = new Intent(Intent.ACTION_VIEW);

        //setflag 를 해주지 않으면 context 가 없는 상태에서 실행되었다는 메세지가 출력된다.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT < 24) {
            Uri fileUri = Uri.fromFile(file);
            intent.setDataAndType(fileUri, type);
        }
        else {
            //in Android 7
            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            // The authority used just above must match a provider declared with packageName +
            // ".fileprovider", and the file must lie under its configured paths, or getUriForFile
            // throws IllegalArgumentException. These flags give the receiving app temporary access
            // to that URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, type);
        }

        // Throws ActivityNotFoundException when no installed activity handles this type and URI.
        context.startActivity(intent);
    }

    /**
     * Convenience overload — opens a file by its absolute file path.
     *
     * @param context   Android Context.
     * @param file_path Absolute path to the target file.
     * @throws ActivityNotFoundException if no suitable app is found.
     * @throws Exception                 on I/O error.
     */
    public static void openFilePath(Context context, String file_path) throws ActivityNotFoundException, Exception {
        // The path is not checked here; openFile silently ignores one that is not an existing
        // regular file.
        openFile(context, new java.io.File(file_path));
    }

    /**
     * Convenience overload — opens a file by combining a directory
     * path with a file name.
     *
     * @param context   Android Context.
     * @param dir_path  Absolute path of the containing directory.
     * @param file_name Name (with extension) of the file within dir_path.
     * @throws ActivityNotFoundException if no suitable app is found.
     * @throws Exception                 on I/O error.
     */
    public static void openFileInDirectory(Context context, String dir_path, String file_name) throws ActivityNotFoundException, Exception {
        // File(parent, child) joins the two with the platform separator, and the result goes
        // through the same existence check in openFile.
        openFile(context, new java.io.File(dir_path, file_name));
    }

    /**
     * Starts an activity to open the given URI.
     *
     * This is a simpler variant of openFile() that takes a Uri
     * instead of a File object and sets no MIME type.
     *
     * @param context Android Context.
     * @param uri     The Uri to open. Silently returns if null.
     * @throws Exception on failure.
     */
    public static void  openUri(Context context, Uri uri) throws ActivityNotFoundException, Exception {

        if( uri == null ) return;

        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setData(uri);

        context.startActivity(intent);
    }


    /**
     * Extracts the lowercase file extension from a file name or path.
     *
     * Looks for the last '.' character and returns everything after it,
     * lowercased. If no '.' is found, the whole name is returned lowercased.
     *
     * Example: "Document.PDF" → "pdf"
     *
     * @param file_name File name or path to parse (can be a URI).
     * @return Lowercase extension without the dot.
     */
    public static String getFileExtension( String file_name) {
        // With no dot, lastIndexOf gives -1 and pos is 0, so the whole name comes back lowercased.
        // A dot only in a directory, as in "a.b/file", yields "b/file".
        int pos = file_name.lastIndexOf('.') + 1;

        if( -1 == pos ) return "";

        return file_name.substring(pos).toLowerCase();
    }

    /**
     * Returns the MIME type string for a given file extension.
     *
     * Uses Android's MimeTypeMap database. If the extension is not
     * recognized by the map, returns the wildcard "star/star"
     * so that the system chooser still appears.
     *
     * @param extension Lowercase file extension without the leading dot
     *                  (e.g., "pdf", "docx", "mp4").
     * @return The MIME type string (e.g., "application/pdf") or
     *         "star/star" if the extension is unknown.
     */
    public static String getMimeType( String extension ) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "*/*":type;
    }

    /**
     * Convenience method — extracts the extension from a file name
     * and returns its MIME type in a single call.
     *
     * @param file_name File name or path (can be a content URI).
     * @return The MIME type string.
     */
    public static String getMimeTypeFromFileName(String file_name) {
        // Same extension rule as getFileExtension: with no dot the whole lowercased name, e.g.
        // "readme", is passed as the extension.
        int pos = file_name.lastIndexOf('.') + 1;

        if( -1 == pos ) return "";

        return getMimeType(file_name.substring(pos).toLowerCase());
    }

    /**
     * Checks whether an application with the given package name is installed.
     *
     * Uses PackageManager.getLaunchIntentForPackage(), which returns
     * non-null only if a launchable activity exists for that package.
     *
     * @param context Android Context.
     * @param appName Java-style application package name
     *                (e.g., "com.example.app").
     * @return true if the application is installed and launchable.
     */
    public static boolean isAppInstalled(Context context,String appName){
        // Null or empty names return false before PackageManager is touched.
        if(appName==null || appName.equals("")) return false;

        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(appName);
        // Only packages exposing a launchable activity count. An installed package without one, or
        // one hidden by package visibility rules, also reports false.
        return intent != null ? true : false;
    }

    /**
     * Opens a URL in an app that can browse it.
     *
     * Uses Intent.ACTION_VIEW with the BROWSABLE and DEFAULT categories.
     *
     * @param context Android Context.
     * @param url     URL string to open.
     * @throws Exception on failure.
     */
    public static void openUrl(Context context, String url) throws Exception {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // SINGLE_TOP keeps an instance of the target activity that is already on top from being
        // stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uri.parse does no validation, so a malformed string is only noticed when no activity
        // resolves it.
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Opens a URL using Intent.ACTION_VIEW.
     *
     * @param context Android Context.
     * @param url     URL to open. Does nothing if empty.
     * @throws ActivityNotFoundException if no app can handle the URL.
     * @throws Exception                 on failure.
     */
    public static void openHttpUrl( Context context, String url) throws ActivityNotFoundException, Exception {
        // Only the length is checked, so any non-empty text is handed to Uri.parse as is.
        if(url.length() > 0) {

            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
            linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            linkIntent.setData(Uri.parse(url));
            context.startActivity(linkIntent);
            
        }
    }

    /**
     * Attempts to open a URL in Google Chrome specifically.
     *
     * If Chrome is installed ("com.android.chrome"), Chrome's launch
     * intent is given the URL so the page opens in Chrome.
     *
     * On Android 13+ (API 33+), a new ACTION_VIEW intent is sent to
     * Chrome's IntentDispatcher component instead.
     *
     * Falls back to openHttpUrl() if Chrome is not installed.
     *
     * @param context Android Context.
     * @param url     URL string to open. Silently does nothing if empty.
     * @throws ActivityNotFoundException on failure.
     * @throws Exception                 on failure.
     */
    public static void openInChrome( Context context, String url) throws ActivityNotFoundException, Exception {
        if(url.length() > 0) {

            // Create a new Chrome Launch Intent.
            Intent linkIntent = context.getPackageManager()
                    .getLaunchIntentForPackage("com.android.chrome");

            // The non-null launch intent serves as proof that Chrome is installed. Below API 33
            // that same intent then carries the URL.
            if( linkIntent != null ) {

                if (Build.VERSION.SDK_INT >= 33) {
                    linkIntent = new Intent(Intent.ACTION_VIEW);
                    linkIntent.setData(Uri.parse(url));
                    // Naming Chrome's dispatcher component makes the intent bypass resolution
                    // among other browsers. If that component is absent, startActivity throws
                    // ActivityNotFoundException.
                    linkIntent.setComponent(new ComponentName("com.android.chrome", "com.google.android.apps.chrome.IntentDispatcher"));
                    linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(linkIntent);
                    return;
                }

                // The launch intent keeps its MAIN action and LAUNCHER category, so the URL rides
                // along as data on Chrome's launcher activity.
                linkIntent.setData(Uri.parse(url));
                linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(linkIntent);
            }
            else{
                //Not install chrome, use default url application
                openHttpUrl( context, url );
            }
        }
    }

    /**
     * Opens a .website or .url internet shortcut file on the device.
     *
     * Internet shortcut files are simple text files containing a
     * URL= line (or containing an http:// or https:// URL on its own
     * line).
     *
     * This method:
     * 1. Reads the file line by line.
     * 2. Looks for a line starting with "URL=" and extracts its value
     *    (skipping the first 4 characters).
     * 3. Otherwise uses the last line that directly starts with "http://"
     *    or "https://".
     * 4. If a URL is found, opens it via Intent.ACTION_VIEW.
     *
     * @param context Android Context.
     * @param file    The .website or .url file to open.
     * @throws ActivityNotFoundException if no browser is available.
     * @throws Exception                 on I/O error.
     */
    public static void openShortcutFile( Context context,File file) throws ActivityNotFoundException, Exception {

        FileInputStream inStream = new FileInputStream(file);
        BufferedReader reader=new BufferedReader(new InputStreamReader(inStream));

        String line;
        String url = "";

        while((line = reader.readLine()) != null) {
            if( line.indexOf("URL=") == 0){
                url = line.substring(4);
                break;
            }
            else if( line.indexOf("http://") == 0 || line.indexOf("https://") == 0){
                url = line;
            }
        }

        inStream.close();

        // If neither pattern matched, url stays "" and nothing is launched, with no error
        // reported.
        if(url.length() > 0) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
            linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            linkIntent.setData(Uri.parse(url));
            context.startActivity(linkIntent);
        }
    }


    /**
     * Launches an installed application by its package name.
     *
     * First tries to get a pre-configured launcher Intent via
     * PackageManager. If none exists, constructs a MAIN/LAUNCHER
     * intent with the package specified explicitly.
     *
     * @param context    Android Context.
     * @param packageName Java package name of the app to launch.
     * @throws ActivityNotFoundException if the package is not installed.
     * @throws Exception                 on failure.
     */
    public static void launchApp(Context context,String packageName) throws ActivityNotFoundException, Exception {
        PackageManager manager = context.getPackageManager();
        // getLaunchIntentForPackage returns null for packages without a launcher entry or not
        // visible to this app.
        Intent intent = manager.getLaunchIntentForPackage(packageName);

        // The fallback intent, restricted to the package, still fails at startActivity with
        // ActivityNotFoundException when nothing in that package matches.
        if( intent == null ){
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
