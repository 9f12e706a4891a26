/*
 * Shows a browsable file list rooted in app-private storage on Android 11 and later, or in a
 * "U-Class" folder on external storage on earlier versions, and lets the user open or delete
 * files. onCreate works out the directories, creates them plus a folder named for today's date,
 * then builds the views. FileListView keeps the current directory and the FileItem list, and
 * FileListAdapter binds that same list to rows and tracks selection. Image rows ask
 * ScreenBitmapCache for thumbnails, which arrive through onResult and are posted to MainHandler on
 * the main looper. MessageDialog gets the same handler, so a delete confirmation comes back as a
 * message that triggers deleteSelected.
 */
package com.alledex.uclassremoconlogin.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.alledex.common.IntentHelper;
import com.alledex.uclassremoconlogin.R;
import com.alledex.uclassremoconlogin.popup.MessageDialog;
import com.alledex.uclassremoconlogin.service.ResultListener;
import com.alledex.uclassremoconlogin.service.ScreenBitmapCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FileListActivity extends Activity implements ResultListener {
	
	private static final String TAG = "FileListActivity";
	
	static {
		// Runs once when the class is first initialized; if the native library can't be found, an
		// UnsatisfiedLinkError is thrown and the class can't be used.
		System.loadLibrary("UClassRemoconLogin");
	}
	
	/**
	 * rootDir and baseDir always hold the same path after onCreate; rootDir is also the prefix
	 * swapped for "Application" in the shown path.
	 */
	private String rootDir = "";
	private String todayDir = "";
	private String baseDir = "";
	/**
	 * Neither downloadDir nor shareDir is ever listed: reloadItems skips both folders by exact
	 * path match.
	 */
	private String downloadDir = "";
	private String shareDir = "";

	/** Message Handler */
	private MainHandler handler = null;
	
	/** Root Layout */
	private LinearLayout rootLayout;
	
	/* File List View */
	private FileListView fileListView;
	
	
	/**
	 * Static, so the decoded icons are shared by every instance and decoded only once, by the
	 * first adapter that finds them null.
	 */
	private static Bitmap folderIcon = null;
	private static Bitmap fileIcon = null;
	/**
	 * Static, but replaced with a new cache each time setupViews runs.
	 */
	private static ScreenBitmapCache thumbnailLoader = null;
	
	/** Thumbnail Size */
	private int thumbnailWidth, thumbnailHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// VERSION_CODES.R is API 30, the same cut-off that isImageName checks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
			rootDir = baseDir = getFilesDir().toString();
		else
			rootDir = baseDir = Environment.getExternalStorageDirectory() + File.separator + "U-Class";
		
		shareDir = getFilesDir() + File.separator + "_ShareDir_";
		downloadDir = getFilesDir() + File.separator + "_DownloadDir_";
		
		// Thumbnail Size
		thumbnailWidth = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_width);
		thumbnailHeight = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_height);
		
		// Create Directory
		createDirs();
		
		// Setup Views
		setupViews(createTodayDir());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Closing the activity whenever it stops means it is rebuilt from onCreate the next time,
		// starting again at today's folder.
		finish();
	}

	/** Setup Views */
	private void setupViews(String dir) {
		// Main Handler
		handler = new MainHandler(getMainLooper());
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The file window layout is added into the root layout before setContentView. FileListView
		// later finds its ListView, buttons and path text through rootLayout, so those lookups
		// depend on this order.
		rootLayout = (LinearLayout)inflater.inflate(R.layout.activity_file_list, null);
		LinearLayout fileWindow = (LinearLayout)inflater.inflate(R.layout.file_list_window, null);
		fileWindow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		rootLayout.addView(fileWindow);
		setContentView(rootLayout);
		
		// Created after handler, so onResult always has a handler to post to.
		thumbnailLoader = new ScreenBitmapCache(thumbnailWidth, thumbnailHeight, this);
		
		// File List View
		fileListView = new FileListView(this);
		fileListView.setDir(dir);
		fileListView.setupAdapter();
		
		Button btnCancel = (Button)rootLayout.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnOpen = (Button)rootLayout.findViewById(R.id.btnOpen);
		btnOpen.setOnClickListener(new OpenClickListener());

		Button btnShare = (Button)rootLayout.findViewById(R.id.btnOK);
		// The OK button is hidden, but the adapter and the delete paths still enable and disable
		// it along with the others.
		btnShare.setVisibility(View.GONE);

		Button btnDelete = (Button)rootLayout.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new DeleteClickListener());
	}
	
	/** FileListItem */
	private class FileItem {
		FileItem(boolean isFile, String name, boolean selected) {
			this.isFile = isFile;
			this.name = name;
			this.selected = selected;
			
			// reloadItems passes file.isFile() as isFile, so it is false only for folders. isImage
			// also requires an image extension before a thumbnail is requested.
			this.isImage = this.isFile && isImageName(this.name);
		}
		
		private boolean isImageName(String name) {
			int os = android.os.Build.VERSION.SDK_INT;
			// 30 is the same level as VERSION_CODES.R; below it, ".png" files are not treated as
			// images.
			if (os >= 30)
				return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
			return name.endsWith(".jpg") || name.endsWith(".jpeg");
		}

		boolean isFile;
		boolean isImage;
		boolean selected;
		String name;
	}
	
	/**
	 * FileListAdapter
	 */
	private final class FileListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private ArrayList<FileItem> items;
		private int itemLayoutRes;
		
		private Button openButton;
		private Button okButton;
		private Button deleteButton;
		/**
		 * Counts selection changes made through row clicks and is separate from
		 * FileListView.countSelected, which counts the selected flags. It has to be reset whenever
		 * the item list is rebuilt, or the button states drift.
		 */
		private int selectedCount = 0;
		
		public FileListAdapter(Context context, int itemLayoutRes, ArrayList<FileItem> items) {
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
			this.itemLayoutRes = itemLayoutRes;
			
			if (null == folderIcon)
				folderIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_type_folder);
			
			if (null == fileIcon)
				fileIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.file_type_file);
		}
		
		public void setOpenButton(Button button) {
			openButton = button;
		}

		public void setOkButton(Button button) {
			okButton = button;
		}
		
		public void setDeleteButton(Button button) {
			deleteButton = button;
		}
		
        public void resetSelection() {
            selectedCount = 0;
        }

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as its id, so ids are not stable across reloads.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field below, including the click listener, is set again
			// on each bind.
			if (null == convertView) {
				convertView = inflater.inflate(itemLayoutRes, parent, false);
			}

			final FileItem item = items.get(position);
			
			final ImageView ivItemImage = (ImageView)convertView.findViewById(R.id.itemImage);
			if (item.isFile == false) {
				ivItemImage.setImageBitmap(folderIcon);
			} else {
				if (item.isImage == false) {
					ivItemImage.setImageBitmap(fileIcon);
				} else {
					// May return null while a thumbnail is still pending; in that case the file
					// icon is shown until onResult delivers the bitmap for this position and
					// ImageView.
					Bitmap bitmap = thumbnailLoader.request(position, fileListView.getCurrentDir() + File.separator + item.name, ivItemImage);
					ivItemImage.setImageBitmap(bitmap != null ? bitmap : fileIcon);
				}
			}
			
			TextView tvItemText = (TextView)convertView.findViewById(R.id.itemText);
			tvItemText.setText(item.name);
			
			convertView.setSelected(item.selected);
			// The listener captures position and reads the item again on click. openButton,
			// okButton and deleteButton must have been set by setupAdapter first.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final FileItem item = items.get(position);
					if (item.isFile) {
						item.selected = !item.selected;
						v.setSelected(item.selected);

						// Handle the count of selected items
						if (true == item.selected)
							selectedCount += 1;
						else
							selectedCount -= 1;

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
					} else {
						item.selected = false;
						v.setSelected(false);
						selectedCount = 0;
						openButton.setEnabled(false);
						okButton.setEnabled(false);
						deleteButton.setEnabled(false);
						
						// Next Directory
						fileListView.setDir(fileListView.getCurrentDir() + File.separator + item.name);
						fileListView.reloadItems(true);
					}
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * FileListView
	 */
	private final class FileListView extends FrameLayout {
		private FileListAdapter adapter;
		private String currentDir = null;
		private ArrayList<FileItem> items = new ArrayList<FileItem>();
		private Context context;
		private ListView listView = null;
		
		public FileListView(Context context) {
			super(context);
			this.context = context;
			// Reads todayDir at construction time, so createDirs or createTodayDir must already
			// have run.
			this.currentDir = todayDir;
		}
		
		public FileListView(Context context, String initialDir) {
			super(context);
			this.currentDir = initialDir;
		}

		public boolean isNameLengthValid() {
			final ArrayList<FileItem> list = items;
			int count = list.size();
			for (int i = 0; i < count; i++) {
				FileItem item = list.get(i);
				if (item.selected) {
					File file = new File(currentDir + File.separator + item.name);
					if (file.exists()) {
						// Checks only selected entries that still exist on disk. A name of 128
						// characters or more fails the check.
						if (item.name.length() > 127)
							return false;
					}
				}
			}
			return true;
		}

		public boolean isFileSizeValid() {
			final ArrayList<FileItem> list = items;
			int count = list.size();
			for (int i = 0; i < count; i++) {
				FileItem item = list.get(i);
				if (item.selected) {
					File file = new File(currentDir + File.separator + item.name);
					if (file.exists()) {
						// The limit is 100 × 1024 × 1024 = 104,857,600 bytes; a file larger than
						// that fails the check.
						if (file.length() > 100 * 1024 * 1024)
							return false;
					}
				}
			}
			return true;
		}

		public void deleteSelected() {
			final ArrayList<FileItem> list = items;
			ArrayList<String> paths = new ArrayList<String>();
			int count = list.size();
			for (int i = 0; i < count; i++) {
				FileItem item = list.get(i);
				if (item.selected) {
					File file = new File(currentDir + File.separator + item.name);
					if (file.exists()) {
						// Only files can be selected through row clicks, so only files are removed
						// here.
						file.delete();
					}
				}
			}
			// Rebuilding the list drops every selection, so the three buttons and the adapter's
			// counter are reset to match.
			reloadItems(true);

			Button btnOpen = (Button)rootLayout.findViewById(R.id.btnOpen);
			btnOpen.setEnabled(false);

			Button btnOK = (Button)rootLayout.findViewById(R.id.btnOK);
			btnOK.setEnabled(false);

			Button btnDelete = (Button)rootLayout.findViewById(R.id.btnDelete);
			btnDelete.setEnabled(false);

			if (adapter != null)
				adapter.resetSelection();
		}

		public String getCurrentDir() {
			return currentDir;
		}
		
		public ListView getListView() {
			if (null == listView) {
				listView = (ListView)rootLayout.findViewById(R.id.fileList);
			}
			return listView;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Fills the view with half-transparent black (alpha 0x80) instead of drawing anything
			// else.
			canvas.drawColor(0x80000000);
		}

		public int countSelected() {
			int count = 0;
			
			final ArrayList<FileItem> list = items;
			int end = list.size();
			for (int i = 0; i < end; i++) {
				FileItem item = list.get(i);
				if (item.selected) {
					count++;
				}
			}
			
			return count;
		}

		public ArrayList<String> getSelectedPaths() {
			final ArrayList<FileItem> list = items;
			ArrayList<String> paths = new ArrayList<String>();
			int count = list.size();
			for (int i = 0; i < count; i++) {
				FileItem item = list.get(i);
				if (item.selected) {
					paths.add(currentDir + File.separator + item.name);
				}
			}
			return paths;
		}

		/**
		 * Acts only on the first selected item, in list order. It returns false only when that
		 * item is an APK, so the caller keeps the activity open for the notice dialog.
		 */
		public boolean openSelected() {
			final ArrayList<FileItem> list = items;
			ArrayList<String> paths = new ArrayList<String>();
			int count = list.size();
			for (int i = 0; i < count; i++) {
				FileItem item = list.get(i);
				if (item.selected) {
					if (handleApkFile(currentDir, item.name))
						return false;
					openFile(currentDir, item.name);
					break;
				}
			}
			return true;
		}
		
		/**
		 * Thumbnails load asynchronously, so the result is used only if its position is still on
		 * screen and its path still ends with that row's name. A stale result after scrolling or a
		 * reload is dropped, and an index that no longer exists throws and yields false.
		 */
		public boolean isThumbnailVisible(int position, String filename) {
			ListView listView = getListView();
			try {
				if (listView.getFirstVisiblePosition() <= position &&
						position <= listView.getLastVisiblePosition() &&
						filename.endsWith(items.get(position).name)) {
					return true;
				}
			} catch (Exception e) {
			}
			
			return false;
		}
		
		public void setDirRes(int resource) {
			// Reads context, which only the one-argument constructor sets.
			currentDir = context.getString(resource);

			final TextView tvDir = (TextView)rootLayout.findViewById(R.id.fileDir);
			if (tvDir != null) {
				String dirStr = currentDir;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
					dirStr = dirStr.replace(rootDir, "Application");
				tvDir.setText(dirStr);
			}
		}

		public void setDir(String dir) {
			this.currentDir = dir;
			
			final TextView tvDir = (TextView)rootLayout.findViewById(R.id.fileDir);
			if (tvDir != null) {
				String dirStr = dir;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
					dirStr = dirStr.replace(rootDir, "Application");
				tvDir.setText(dirStr);
			}
		}
		
		public void setupAdapter() {
			// The items are loaded before the adapter exists, which is why notify is false here.
			reloadItems(false);
			adapter = new FileListAdapter(context, R.layout.file_list_item, items);
			
			ListView listView = getListView();
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setDivider(new ColorDrawable(Color.GRAY));
			listView.setDividerHeight(1);
			
			ImageButton btnBack = (ImageButton)rootLayout.findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String sPath = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R ?
							context.getFilesDir().toString() : Environment.getExternalStorageDirectory().toString());
					// Sets the lowest point Back can reach. On Android 11 and later that is the
					// files dir, the same as rootDir. On earlier versions it is the external
					// storage root, one level above rootDir.
					int nMinLen = sPath.length();
					
					// Scans back from the end for the last separator. Example: with a root of
					// "/x/files" (length 8), "/x/files/A/B" finds '/' at 10 and becomes
					// "/x/files/A". That then finds '/' at 8 and becomes "/x/files". At "/x/files"
					// the loop ends with index 7, below 8, so nothing happens.
					int index = FileListView.this.currentDir.length() - 1;
					while (index >= nMinLen) {
						if (FileListView.this.currentDir.charAt(index) == File.separatorChar)
							break;
						index -= 1;
					}
					if (index >= nMinLen) {
						String dir = FileListView.this.currentDir.substring(0, index);
						FileListView.this.setDir(dir);
						FileListView.this.reloadItems(true);

						Button btnOpen = (Button)rootLayout.findViewById(R.id.btnOpen);
						btnOpen.setEnabled(false);

						Button btnOK = (Button)rootLayout.findViewById(R.id.btnOK);
						btnOK.setEnabled(false);

						Button btnDelete = (Button)rootLayout.findViewById(R.id.btnDelete);
						btnDelete.setEnabled(false);

						adapter.resetSelection();
					}
				}
			});

			Button btnOpen = (Button)rootLayout.findViewById(R.id.btnOpen);
			adapter.setOpenButton(btnOpen);
			btnOpen.setEnabled(false);

			Button btnOK = (Button)rootLayout.findViewById(R.id.btnOK);
			adapter.setOkButton(btnOK);
			btnOK.setEnabled(false);

			Button btnDelete = (Button)rootLayout.findViewById(R.id.btnDelete);
			adapter.setDeleteButton(btnDelete);
			btnDelete.setEnabled(false);
		}
		
		/**
		 * If listFiles returns null (missing or unreadable folder), the list is left empty; the
		 * adapter is told of the change either way. Entries keep listFiles order and are not sorted.
		 */
		public void reloadItems(boolean notify) {
			File directory = new File(currentDir);
			File[] files = directory.listFiles();
			
			items.clear();
			if (null != files) {
				for (File file : files) {
					// Only directories with exactly these paths are hidden; both sit in
					// getFilesDir, which is the root on Android 11 and later.
					if (file.isDirectory() && (file.toString().equals(shareDir) || file.toString().equals(downloadDir))) {
						continue;
					}
					// file.isFile() is false for directories, so FileItem treats those entries as
					// folders.
					items.add(new FileItem(file.isFile(), file.getName(), false));
				}
			}

			if (notify && adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	private boolean handleApkFile(String dir, String fileName) {
		// Instead of opening an APK, a notice is shown, built from the template by filling in its
		// {_root_}, {_download_} and {_filename_} placeholders.
		if (IntentHelper.getFileExtension(fileName).equals("apk")) {
			String rootDir = getString(R.string.note_saved_root_dir);
			int resourceMsg = R.string.file_apk_execute;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				rootDir = getString(R.string.note_saved_root_dir_android11);
				resourceMsg = R.string.file_apk_execute_android11;
			}

			String downloadDir = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R ?
					dir.replace(Environment.DIRECTORY_DOWNLOADS + "/", "") : dir.replace(Environment.getExternalStorageDirectory() + "/", ""));
			String msg = getString(resourceMsg)
					.replace("{_root_}", rootDir)
					.replace("{_download_}", downloadDir)
					.replace("{_filename_}", fileName);
			// Both ids are 0, so closing the notice posts nothing that handleMessage acts on.
			showDialog(getString(R.string.notice_msg_title), msg, 0, 0);

			return true;
		}
		
		return false;
	}

	private class OpenClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int count = fileListView.countSelected();
			if (count > 0) {
				// The count is computed a second time here and the result is not used.
				fileListView.countSelected();
				if (fileListView.openSelected()) {
					// Reached after a non-APK file is handed to openFile, even if no app could
					// open it and only a toast was shown.
					finish();
				}
			} else {
				showNoticeRes(R.string.notice_msg_title, R.string.file_not_selected, MainHandler.MSG_NOT_SELECTED, 0);
			}
		}
	}

	private class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int count = fileListView.countSelected();
			if (count > 0) {
				ArrayList<String> paths = fileListView.getSelectedPaths();
				String msg;
				if (paths.size() == 1) {
					String path = paths.get(0);
					// Takes the text after the last '/', for example "a/b/c.jpg" gives "c.jpg", to
					// fill the {$file} placeholder.
					String fileName = path.substring(path.lastIndexOf("/") + 1);
					msg = getString(R.string.file_delete_file).replace("{$file}", fileName);
				} else {
					msg = getString(R.string.file_delete_files);
				}
				// Nothing is deleted yet: MSG_DELETE_CONFIRM has to come back through handler
				// before refreshList runs deleteSelected.
				showDialog(getString(R.string.app_name), msg, MainHandler.MSG_DELETE_CONFIRM, MainHandler.MSG_DELETE_CANCEL);
			} else {
				showNoticeRes(R.string.notice_msg_title, R.string.file_not_selected, MainHandler.MSG_NOT_SELECTED, 0);
			}
		}
	}

	public void openFile(String dir, String file) {
		try {
			IntentHelper.openFileInDirectory(this, dir, file);
		} catch (ActivityNotFoundException e) {
			// Shown when no installed app can handle the file; any other failure is only logged.
			Toast.makeText(this, R.string.mimetype_not_found_app, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createDirs() {
		File rootDirFile = new File(rootDir);
		if (!rootDirFile.exists()) {
			rootDirFile.mkdirs();
		}
		File baseDirFile = new File(baseDir);
		if (!baseDirFile.exists()) {
			baseDirFile.mkdirs();
		}
		File shareDirFile = new File(shareDir);
		if (!shareDirFile.exists()) {
			// mkdir creates just one level, which works because getFilesDir, the parent, already
			// exists. downloadDir is not created here.
			shareDirFile.mkdir();
		}
		createTodayDir();
	}

	private String createTodayDir() {
		// The folder name comes from the date in the default locale. If the folder already exists
		// it is reused, so calling this twice, as onCreate does, is harmless.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String todayDirStr = sdf.format(new Date());
		todayDir = baseDir + File.separator + todayDirStr;
		File todayDirFile = new File(todayDir);
		if (!todayDirFile.exists()) {
			todayDirFile.mkdirs();
		}
		return todayDir;
	}

	/** Deletes the selected files and reloads the list */
	private void refreshList() {
		if (fileListView == null)
			return;
		fileListView.deleteSelected();
	}

	private void setThumbnail(ScreenBitmapCache.CacheEntry cacheEntry) {
		if (fileListView == null)
			return;
		String path = cacheEntry.getPath();
		// The entry's getRotation value is passed as the list position that isThumbnailVisible
		// checks.
		if (fileListView.isThumbnailVisible(cacheEntry.getRotation(), path)) {
			ImageView imageView = (ImageView)cacheEntry.getView();
			imageView.setImageBitmap(cacheEntry.getBitmap());
			imageView.invalidate();
		}
	}

	private void doNothing() {
	}

	private void showNoticeRes(int titleId, int msgId, int okId, int cancelId) {
		showDialog(getString(titleId), getString(msgId), okId, cancelId);
	}

	private void showDialog(String title, String msg, int okId, int cancelId) {
		// The dialog gets this activity's handler along with okId and cancelId, which is how
		// MSG_DELETE_CONFIRM reaches handleMessage.
		Dialog dialog = new MessageDialog(this, handler, title, msg, okId, cancelId);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// The dialog can't be dismissed by touching outside it; the user must press one of its
		// buttons.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onResult(ScreenBitmapCache.CacheEntry cacheEntry) {
		// Posting to handler means the ImageView is touched on the main looper, whatever thread
		// calls onResult.
		handler.obtainMessage(MainHandler.MSG_THUMBNAIL, cacheEntry).sendToTarget();
	}

	private final class MainHandler extends Handler {
		public static final int MSG_THUMBNAIL = 3000;
		public static final int MSG_NOT_SELECTED = 30001;
		public static final int MSG_DELETE_CANCEL = 30002;
		public static final int MSG_DELETE_CONFIRM = 30003;

		public MainHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_THUMBNAIL:
				setThumbnail((ScreenBitmapCache.CacheEntry)msg.obj);
				break;
			case MSG_DELETE_CONFIRM:
				// No break follows, so control falls into default, which only breaks.
				// MSG_NOT_SELECTED and MSG_DELETE_CANCEL take no action.
				refreshList();
			default:
				break;
			}
		}
	}
}
