/*
 * Shows a browsable list of saved folders and files, where the user can step into folders, select
 * files, open one of them, or delete the selection after a confirmation dialog. On SDK 30 and
 * above the listing comes from MediaStore queries of relative paths and Downloads entries, and
 * below that from File.listFiles on the real directory. FileBrowserView holds the current path and
 * an items list that FileItemAdapter renders and toggles by reference, with the adapter enabling
 * the Open, OK and Delete buttons from its selection count. Thumbnail results arrive through
 * onResult and dialog answers arrive as message codes, and both are handled by FileMessageHandler
 * on the main looper. onCreate must resolve the directories and build the MediaStoreFiles helper
 * before initViews builds the list.
 */
package com.alledex.uclassremoconlogin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.alledex.common.IntentHelper;
import com.alledex.common.MediaStoreFiles;
import com.alledex.common.UriPathResolver;
import com.alledex.uclassremoconlogin.R;
import com.alledex.uclassremoconlogin.popup.MessageDialog;
import com.alledex.uclassremoconlogin.service.ResultListener;
import com.alledex.uclassremoconlogin.service.ScreenBitmapCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

public class FileListRActivity extends Activity implements ResultListener{
	static {
		System.loadLibrary("UClassRemoconLogin");
	}
	private static final String TAG = "FileListRActivity";

	private FileBrowserView fileBrowser;

	/**
	 * Message codes shared by the thumbnail callback, MessageDialog and FileMessageHandler;
	 * handleMessage acts only on MSG_THUMBNAIL and MSG_DELETE_CONFIRM, and every other code falls
	 * through to its default branch.
	 */
	private static final int MSG_THUMBNAIL = 3000;
	private static final int MSG_NOT_SELECTED = 30001;
	private static final int MSG_CANCEL = 30002;
	private static final int MSG_DELETE_CONFIRM = 30003;

	/**
	 * Static, so the icons decoded by the first FileItemAdapter are reused by later instances;
	 * thumbnailLoader is replaced each time initViews runs.
	 */
	private static Bitmap folderIcon = null;
	private static Bitmap fileIcon = null;
	private static ScreenBitmapCache thumbnailLoader = null;

	/**
	 * Set in onCreate: relative to the Downloads directory on SDK 30 and above, absolute under
	 * external storage below; todayDir is filled in by createTodayDir.
	 */
	private String storageRootDir = "";
	private String todayDir = "";

	private String saveRootDir = "";
	/**
	 * Full paths inside the app's files directory; reloadLegacy hides folders whose full path
	 * equals either one.
	 */
	private String downloadDir = "";
	private String shareDir = "";

	private MediaStoreFiles mediaStore;

	private LinearLayout rootLayout;
	private int thumbnailWidth;
	private int thumbnailHeight;

	/**
	 * Holds the browsing state; items is shared with the adapter by reference, so every reload
	 * clears and refills it in place instead of assigning a new list.
	 */
	private final class FileBrowserView extends FrameLayout {
		private Context context;
		private String currentPath = null;
		private ArrayList<FileItem> items = new ArrayList<FileItem>();
		private ArrayList<String> names = new ArrayList<String>();
		private FileItemAdapter adapter;
		private ListView listView = null;

		@RequiresApi(29)
		private void loadEntries(Context context2, String path_) {
			items.clear();
			names.clear();
			TreeSet<String> tree = new TreeSet<String>();
			Cursor cur = mediaStore.queryRelativePaths();
			if (cur != null) {
				// The do-while reads a row before calling moveToNext, so it expects
				// queryRelativePaths to hand back a cursor already positioned on its first row.
				do{
					int pathColumn = cur.getColumnIndexOrThrow(MediaStore.DownloadColumns.RELATIVE_PATH);
					String relativePath = cur.getString(pathColumn);
					tree.add(relativePath);
				}while(cur.moveToNext());
				cur.close();
			}
			// The TreeSet drops duplicate paths, and descendingSet puts the folders in reverse
			// lexical order.
			names = new ArrayList<String>(tree.descendingSet());
			// Adding "/" and then collapsing "//" leaves exactly one trailing slash, so
			// "Download/X" and "Download/X/" both become "Download/X/".
			String parent = (path_ +"/").replace("//", "/");
			// Direct sub-folders of the current path
			for(String element : names){
				// A match anywhere in the string counts, and replace removes every occurrence of
				// the prefix.
				if(element.contains(parent)){
					String path = element.replace(parent, "");
					if(path.equals("")) continue;
					int lastIdx = path.length()-1;
					if(path.charAt(lastIdx) == '/'){
						path = path.substring(0, lastIdx);
					}
					// A slash left in the remainder marks a deeper descendant, so only direct
					// children become folder items.
					if(path.indexOf('/') != -1) continue;
					items.add(new FileItem(false, path, false));
				}
			}
			cur = mediaStore.queryDirectory(path_);
			if (cur != null) {
				do{
					int idColumn = cur.getColumnIndexOrThrow(MediaStore.DownloadColumns._ID);
					// The content URI is the Downloads collection URI with the row _ID appended;
					// deleteSelected and openSelected use this uri.
					Uri contentUri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cur.getString(idColumn));
					int nameColumn = cur.getColumnIndexOrThrow(MediaStore.DownloadColumns.DISPLAY_NAME);
					String displayName = cur.getString(nameColumn);
					items.add(new FileItem(true, displayName, false, contentUri));

				}while(cur.moveToNext());
				cur.close();
			}
		}

		/**
		 * Returns false as soon as a selected entry exists on disk and has a name longer than 127
		 * characters; entries with no matching File pass.
		 */
		public boolean hasValidNames(){
			for (FileItem item : items) {
				if (item.selected) {
					String path = currentPath + File.separator + item.name;
					File file = new File(path);
					if(file.exists() && item.name.length()> 127){
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * The limit is 100 * 1024 * 1024 = 104,857,600 bytes, which still fits in an int; entries
		 * with no matching File pass.
		 */
		public boolean allFilesSmall(){
			for (FileItem item : items) {
				if (item.selected) {
					String path = currentPath + File.separator + item.name;
					File file = new File(path);
					if(file.exists() && file.length() > 100* 1024* 1024){
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * On SDK 30 and above, items with a URI are removed through the media store; all others
		 * are removed as files under currentPath. Exceptions are swallowed so that one failure
		 * does not stop the loop.
		 */
		public void deleteSelected() {
			ArrayList<File> deleted = new ArrayList<File>();
			for (FileItem item : items) {
				if (item.selected) {
					if(Build.VERSION.SDK_INT >= 30 && item.uri != null){
						mediaStore.deleteUri(item.uri);
					}else{
						File file = new File(currentPath + File.separator + item.name);
						try {
							if (file.exists()) {
								file.delete();
							}
						} catch (Exception e) {
						}
					}
				}
			}
			// The reload rebuilds every item as unselected, so the buttons are disabled and the
			// adapter's counter is zeroed to match.
			reloadLegacy(true);
			((Button)rootLayout.findViewById(R.id.btnOpen)).setEnabled(false);
			((Button)rootLayout.findViewById(R.id.btnOK)).setEnabled(false);
			((Button)rootLayout.findViewById(R.id.btnDelete)).setEnabled(false);
			if(adapter != null) adapter.resetSelection();
		}

		public String getCurrentPath() {
			return currentPath;
		}

		/**
		 * Looked up lazily from rootLayout, which must already be inflated; initViews does this
		 * before setupList.
		 */
		public ListView getListView() {
			if (listView == null) {
				listView = (ListView) rootLayout.findViewById(R.id.fileList);
			}
			return listView;
		}

		public int countSelected() {
			int selectedCnt = 0;
			for (FileItem item : items) {
				if (item.selected) {
					selectedCnt++;
				}
			}
			return selectedCnt;
		}

		/**
		 * Each path is currentPath plus the item name; DeleteClickListener uses it only to take
		 * the file name for the prompt.
		 */
		public ArrayList<String> getSelectedPaths() {
			ArrayList<String> paths = new ArrayList<String>();
			for (FileItem item : items) {
				if (item.selected) {
					paths.add(currentPath + File.separator + item.name);
				}
			}
			return paths;
		}

		public void setupList() {
			// No notify is needed yet because the adapter is created right after, over the same
			// items list.
			reloadLegacy(false);
			adapter = new FileItemAdapter(context, R.layout.file_list_item, items);
			ListView listView = getListView();
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setDivider(new ColorDrawable(Color.GRAY));
			listView.setDividerHeight(1);
			ImageButton btnBack = (ImageButton) rootLayout.findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Back stops at the root by searching backwards for a separator at or after
					// the root's length. With root "Download/" (length 9), "Download/X/Notes"
					// finds the slash at index 10 and moves to "Download/X"; from "Download/X" the
					// only slash is at index 8, so the method returns and the path does not
					// change.
					String rootPath = Build.VERSION.SDK_INT >= 30 ? Environment.DIRECTORY_DOWNLOADS+"/" : Environment.getExternalStorageDirectory().toString();
					int rootDirLen = rootPath.length();
					int len = currentPath.length() - 1;
					while(len >= rootDirLen){
						if(currentPath.charAt(len) == File.separatorChar){
							break;
						}
						len--;
					}
					if(len < rootDirLen) return;
					setCurrentDir(currentPath.substring(0, len));
					reloadLegacy(true);
					((Button)rootLayout.findViewById(R.id.btnOpen)).setEnabled(false);
					((Button)rootLayout.findViewById(R.id.btnOK)).setEnabled(false);
					((Button)rootLayout.findViewById(R.id.btnDelete)).setEnabled(false);
					adapter.resetSelection();
				}
			});
			// The buttons are handed to the adapter so that row clicks can toggle them; each one
			// starts disabled until a file is selected.
			Button b = (Button) rootLayout.findViewById(R.id.btnOpen);
			adapter.setOpenButton(b);
			b.setEnabled(false);
			b = (Button) rootLayout.findViewById(R.id.btnOK);
			adapter.setOkButton(b);
			b.setEnabled(false);
			b = (Button) rootLayout.findViewById(R.id.btnDelete);
			adapter.setDeleteButton(b);
			b.setEnabled(false);
		}

		/**
		 * A thumbnail is applied only if its row is currently on screen and the item there still
		 * has a name that ends the key, so a recycled row is not given another item's image. Any
		 * exception, such as a position past the end after a reload, counts as not visible.
		 */
		public boolean isVisibleAt(int position, String thumbnailKey) {
			ListView list = getListView();
			try{
				if(list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition()) {
					if(!thumbnailKey.endsWith(items.get(position).name)) return false;
					return true;
				}
			}catch(Exception e){}
			return false;
		}

		/**
		 * Acts only on the first selected item. Returns false for an apk, whose notice dialog
		 * keeps the activity open; otherwise it returns true after starting a viewer, so the
		 * caller finishes. URI items take their file name from the URI rather than from item.name.
		 */
		public boolean openSelected() {
			ArrayList<File> deleted = new ArrayList<File>();
			for (FileItem item : items) {
				if (item.selected) {
					if(item.uri != null){
						UriPathResolver util = new UriPathResolver(context);
						String filename = util.getFileName(item.uri);
						if(tryOpenApk(currentPath, filename)) {
							return false;
						}
						openUri(item.uri);
					}else{
						if(tryOpenApk(currentPath, item.name)) {
							return false;
						}
						openFile(currentPath, item.name);
					}
					break;
				}
			}
			return true;
		}

		public void setDirFromRes(int resId) {
			currentPath = context.getString(resId);
			TextView textDir = (TextView) rootLayout.findViewById(R.id.fileDir);
			if (textDir != null) textDir.setText(currentPath);
		}

		/**
		 * Updates the path and its label without reloading, so callers follow this with
		 * reloadLegacy.
		 */
		public void setCurrentDir(String dir_) {
			String path = dir_;
			if(Build.VERSION.SDK_INT >= 30){
				path.charAt(path.length()-1);
			}
			currentPath = path;
			TextView textDir = (TextView) rootLayout.findViewById(R.id.fileDir);
			if (textDir != null) textDir.setText(path);
		}

		public FileBrowserView(Context context_) {
			super(context_);
			context = context_;
			// initViews overrides this starting path through setCurrentDir.
			currentPath = todayDir;
		}

		public FileBrowserView(Context context_, String dir_) {
			super(context_);
			currentPath = dir_;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Semi-transparent black background
			canvas.drawColor(0x80000000);
		}


		/**
		 * Below SDK 30 lists the real directory and hides the private share and download folders
		 * by full path. A null listing leaves the list empty.
		 */
		public void reloadLegacy(boolean notify) {
			if(Build.VERSION.SDK_INT >= 30){
				reload(notify);
			}else{
				File dirObj = new File(currentPath);
				File[] dirs = dirObj.listFiles();
				items.clear();
				names.clear();
				if(dirs == null) dirs = new File[0];
				for (File f : dirs) {
					if (f.isDirectory()) {
						if(f.toString().equals(shareDir) || f.toString().equals(downloadDir)) continue;
					}
					// No sorting is applied, so rows keep the order that listFiles returns.
					items.add(new FileItem(f.isFile(), f.getName(), false));
				}
				if (notify && adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@RequiresApi(29)
		public void reload(boolean notify) {
			loadEntries(context, currentPath);
			if(notify && adapter != null) adapter.notifyDataSetChanged();

		}
	}

	/**
	 * One list row; isImage is decided once at construction from the name, and folders are never
	 * images.
	 */
	private class FileItem {
		boolean selected;
		boolean isFile;
		boolean isImage;
		String name;
		Uri uri;

		/**
		 * The checks are case-sensitive, so ".JPG" does not count; SDK 30 and above also accept
		 * ".png".
		 */
		private boolean isImageName(String name_){
			if(Build.VERSION.SDK_INT >= 30){
				return (name_.endsWith(".jpg") || name_.endsWith(".jpeg") || name_.endsWith(".png"));
			}
			return (name_.endsWith(".jpg") || name_.endsWith(".jpeg"));
		}

		public void setFile(boolean isFile_) {
			isFile = isFile_;
		}

		FileItem(boolean isfile, String name_, boolean select_){
			isFile = isfile;
			name = name_;
			selected = select_;
			uri = null;
			isImage = isfile?isImageName(name):false;
		}

		FileItem(boolean isfile, String name_, boolean select_, Uri uri_){
			isFile = isfile;
			name = name_;
			selected = select_;
			uri = uri_;
			isImage = isfile?isImageName(name):false;
		}
	}

	/**
	 * Renders the shared items and keeps selectedCount in step with row clicks. The buttons must
	 * be set through the setters before any click, which setupList does.
	 */
	private final class FileItemAdapter extends BaseAdapter {
		private int itemLayout;
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<FileItem> items;
		private Button deleteButton;
		private Button openButton;
		private Button okButton;
		private int selectedCount = 0;

		public FileItemAdapter(Context context_, int layoutId_, ArrayList<FileItem> items_) {
			context = context_;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = items_;
			itemLayout = layoutId_;
			if (folderIcon == null) {
				folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_type_folder);
			}
			if (fileIcon == null) {
				fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_type_file);
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = null;
			Bitmap bm = null;
			if (convertView == null) {
				row = inflater.inflate(itemLayout, parent, false);
			} else
				row = convertView;
			FileItem item = items.get(position);
			ImageView imgView = (ImageView) row.findViewById(R.id.itemImage);
			if(!item.isFile){
				bm = folderIcon;
			}else{
				if(!item.isImage){
					bm = fileIcon;
				}else{
					if(Build.VERSION.SDK_INT >= 30){
						if(item.uri != null){
							// On SDK 30 and above the thumbnail is loaded from the media store at
							// the configured size and passed to the cache with the row position
							// and the URI path as its key; a null or zero-sized result shows the
							// file icon.
							bm = mediaStore.loadThumbnail(item.uri, thumbnailWidth, thumbnailHeight);
							if(bm != null && bm.getWidth() != 0 && bm.getHeight() != 0){
								bm = thumbnailLoader.fetch(position, item.uri.getPath(), bm, imgView);
							}else{
								imgView.setImageBitmap(fileIcon);
							}
						}
					}else{
						// Below SDK 30 the cache is keyed by full path; a null return falls back
						// to the file icon at the next step.
						bm = thumbnailLoader.request(position, fileBrowser.getCurrentPath() + File.separator + item.name, imgView);
					}
				}
			}
			if(bm == null) bm = fileIcon;
			imgView.setImageBitmap(bm);
			TextView text = (TextView) row.findViewById(R.id.itemText);
			text.setText(item.name);
			// The selected state comes from the item because a recycled view may still carry the
			// state of another row.
			row.setSelected(item.selected);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FileItem item = items.get(position);
					// Tapping a folder moves into it; the reload replaces every item, so the count
					// is zeroed and all buttons are disabled.
					if(!item.isFile){
						item.selected = false;
						v.setSelected(false);
						selectedCount = 0;
						openButton.setEnabled(false);
						okButton.setEnabled(false);
						deleteButton.setEnabled(false);
						fileBrowser.setCurrentDir(fileBrowser.getCurrentPath() + File.separator + item.name);
						fileBrowser.reloadLegacy(true);
					}else{
						// Open needs exactly one selection, while OK and Delete need at least one.
						// Selecting two files gives a count of 2, with Open off and Delete on;
						// deselecting one brings the count to 1 and turns Open back on.
						item.selected = !item.selected;
						v.setSelected(item.selected);
						if (true == item.selected) {
							selectedCount++;
						} else {
							selectedCount--;
						}
						if (1 == selectedCount) {
							openButton.setEnabled(true);
						} else {
							openButton.setEnabled(false);
						}
						if (selectedCount > 0) {
							okButton.setEnabled(true);
							deleteButton.setEnabled(true);
						} else {
							okButton.setEnabled(false);
							deleteButton.setEnabled(false);
						}
					}
				}
			});
			return row;
		}

		/**
		 * Only the counter is reset; the items themselves are left as they are.
		 */
		public void resetSelection() {
			selectedCount = 0;
		}

		public void setDeleteButton(Button button) {
			deleteButton = button;
		}

		public void setOpenButton(Button button) {
			openButton = button;
		}

		public void setOkButton(Button button) {
			okButton = button;
		}
	}

	@Override
	public void onResult(ScreenBitmapCache.CacheEntry entry){
		messageHandler.obtainMessage(MSG_THUMBNAIL, entry).sendToTarget();
	}

	private void updateThumbnail(ScreenBitmapCache.CacheEntry entry){
		// The entry's getRotation value is checked as the list position and getPath as the key, so
		// the bitmap is applied only if that row still shows the same item.
		if (this.fileBrowser != null && fileBrowser.isVisibleAt(entry.getRotation(), entry.getPath())) {
			ImageView imgView = (ImageView) entry.getView();
			imgView.setImageBitmap(entry.getBitmap());
			imgView.invalidate();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SDK 30 and above keep the folder as a media-store relative path under Downloads; below,
		// it is an absolute path on external storage.
		if(Build.VERSION.SDK_INT >= 30){
			storageRootDir = Environment.DIRECTORY_DOWNLOADS + File.separator + "U-Class";
			saveRootDir = storageRootDir;
		}else{
			storageRootDir = Environment.getExternalStorageDirectory() + File.separator + "U-Class";
			saveRootDir = storageRootDir;
		}
		shareDir = getFilesDir() + File.separator + "_ShareDir_";
		downloadDir = getFilesDir() + File.separator + "_DownloadDir_";
		mediaStore = new MediaStoreFiles(this, saveRootDir, todayDir);
		// The thumbnail sizes are read before initViews creates the ScreenBitmapCache and getView
		// passes them to loadThumbnail.
		thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
		thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);
		prepareDirs();
		initViews(createTodayDir());
	}

	private void noop(){}

	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}

	private void showMessageRes(int titleId, int messageId, int confirmId, int cancelId) {
		showMessage(getString(titleId), getString(messageId), confirmId, cancelId);
	}

	private void showMessage(String title, String msg, int msgConfirm, int msgCancel) {
		// MessageDialog gets the handler and the confirm and cancel codes to post back; a code of
		// 0, or any code the handler does not list, is ignored there.
		Dialog d = new MessageDialog(this, messageHandler, title, msg, msgConfirm, msgCancel);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		d.setCanceledOnTouchOutside(false);
		d.show();
	}

	/**
	 * An apk is never launched from here. Instead a notice fills {_root_}, {_download_} and
	 * {_filename_}; on SDK 30 and above, dir "Download/X/Notes" gives {_download_} "X/Notes".
	 * Returning true tells openSelected to keep the activity open.
	 */
	private boolean tryOpenApk(String dir, String filename) {
		String ext = IntentHelper.getFileExtension(filename);
		if(ext.equals("apk")) {
			String rootDir = getString(R.string.note_saved_root_dir);
			int messageResId = R.string.file_apk_execute;
			if(Build.VERSION.SDK_INT >= 30) {
				rootDir = getString(R.string.note_saved_root_dir_android11);
				messageResId = R.string.file_apk_execute_android11;
			}
			String download = Build.VERSION.SDK_INT >= 30 ? dir.replace(Environment.DIRECTORY_DOWNLOADS + "/", "") : dir.replace(Environment.getExternalStorageDirectory() + "/", "");
			String confirmMessage = getString(messageResId);
			confirmMessage = confirmMessage.replace("{_root_}", rootDir);
			confirmMessage = confirmMessage.replace("{_download_}", download);
			confirmMessage = confirmMessage.replace("{_filename_}", filename);
			showMessage(getString(R.string.notice_msg_title), confirmMessage, 0, 0);
			return true;
		}
		return false;
	}

	private void initViews(String initialDir) {
		// The handler is created first because dialogs and thumbnail callbacks post to it.
		messageHandler = new FileMessageHandler(this.getMainLooper());

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootLayout = (LinearLayout) inflater.inflate(R.layout.activity_file_list, null);

		LinearLayout window = (LinearLayout) inflater.inflate(R.layout.file_list_window, null);
		window.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		rootLayout.addView(window);
		setContentView(rootLayout);

		// The cache must exist before setupList, because getView uses it as soon as rows are
		// drawn.
		thumbnailLoader = new ScreenBitmapCache(thumbnailWidth, thumbnailHeight, this);
		fileBrowser = new FileBrowserView(this);
		fileBrowser.setCurrentDir(initialDir);
		fileBrowser.setupList();
		Button btn = (Button) rootLayout.findViewById(R.id.btnCancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn = (Button) rootLayout.findViewById(R.id.btnOpen);
		btn.setOnClickListener(new OpenClickListener());

		btn = (Button) rootLayout.findViewById(R.id.btnOK);
		// The OK button is hidden on this screen, although the adapter still enables and disables
		// it.
		btn.setVisibility(View.GONE);

		btn = (Button) rootLayout.findViewById(R.id.btnDelete);
		btn.setOnClickListener(new DeleteClickListener());
	}

	private void prepareDirs(){
		// Only below SDK 30 are real folders created; storageRootDir and saveRootDir hold the same
		// path here. The share folder is always made with a single-level mkdir.
		if(Build.VERSION.SDK_INT < 30){
			File dir_ = null;
			dir_ = new File(storageRootDir);
			if (!dir_.exists()) {
				dir_.mkdirs();
			}
			dir_ = new File(saveRootDir);
			if (!dir_.exists()) {
				dir_.mkdirs();
			}
		}
		File fp = new File(shareDir);
		if(!fp.exists()){
			fp.mkdir();
		}
		createTodayDir();
	}

	/**
	 * Sets todayDir to saveRootDir plus the current date formatted as yyyy-MM-dd in the default
	 * locale, creating the folder only below SDK 30.
	 */
	private String createTodayDir(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Date date = new Date();
		String today = format.format(date);
		todayDir = saveRootDir + File.separator + today;
		if(Build.VERSION.SDK_INT >= 30) return todayDir;
		File fp = new File(todayDir);
		if(!fp.exists()){
			fp.mkdirs();
		}
		return todayDir;
	}

	/**
	 * When no app can handle the content a toast is shown; any other exception is only printed.
	 */
	public void openUri(Uri uri){
		try {
			IntentHelper.openUri(this, uri);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this, R.string.mimetype_not_found_app, Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void openFile(String path, String filename){
		try {
			IntentHelper.openFileInDirectory(this, path, filename);
		}catch(ActivityNotFoundException e){
			Toast.makeText(this, R.string.mimetype_not_found_app, Toast.LENGTH_SHORT).show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private class OpenClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// The activity finishes only if openSelected returns true, meaning a viewer was
			// started rather than an apk notice shown.
			if (fileBrowser.countSelected() <= 0) {
				showMessageRes(R.string.notice_msg_title, R.string.file_not_selected, MSG_NOT_SELECTED, 0);
			} else if (fileBrowser.openSelected()) {
				finish();
			}
		}

	}
	private class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The confirm code MSG_DELETE_CONFIRM leads the handler to deleteSelectedFiles, while
			// MSG_CANCEL is ignored there.
			if(fileBrowser.countSelected() <= 0) {
				showMessageRes(R.string.notice_msg_title, R.string.file_not_selected, MSG_NOT_SELECTED, 0);
				return;
			}
			ArrayList<String> files = fileBrowser.getSelectedPaths();
			int cnt = files.size();
			String confirm_message = "";
			if(cnt == 1) {
				String path = files.get(0);
				// For a single file, the name after the last "/" replaces {$file}; more than one
				// file uses the generic message.
				String name = path.substring(path.lastIndexOf("/")+1);
				confirm_message = getString(R.string.file_delete_file).replace("{$file}", name);
			}else{
				confirm_message = getString(R.string.file_delete_files);
			}
			showMessage(getString(R.string.app_name), confirm_message, MSG_DELETE_CONFIRM, MSG_CANCEL);
		}
	}

	private FileMessageHandler messageHandler = null;
	private final class FileMessageHandler extends Handler {
		public FileMessageHandler(Looper looper) { super(looper); }
		@Override
		public void handleMessage(Message msg) {
			// MSG_THUMBNAIL returns straight away after updating the row; MSG_NOT_SELECTED,
			// MSG_CANCEL and 0 fall to the default branch.
			switch (msg.what) {
				case MSG_THUMBNAIL:
					updateThumbnail((ScreenBitmapCache.CacheEntry) msg.obj);
					return;
				case MSG_DELETE_CONFIRM: {
					deleteSelectedFiles();
					break;
				}
				default:
					break;
			}
		}
	};

	private void deleteSelectedFiles() {
		// Returns early if the view has not been built yet.
		if(fileBrowser == null) return;
		fileBrowser.deleteSelected();
	}
}
