/*
 * Serves a Robolectric content provider for the MediaStore authority that passes every call to one
 * FakeMediaProvider, so MediaStore rows and their files live in that fake. Only insert and update
 * change anything on the way, through asStored, which appends a trailing '/' to RELATIVE_PATH. A
 * later query that matches RELATIVE_PATH exactly with the slash then finds rows written either
 * way. The nested shadow lets ImageDecoder decode from a file descriptor by first reading the
 * whole file into memory.
 */
package com.alledex.uclassremoconlogin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The host's part, standing in for the device's MediaStore in the start and the tests:
 * Robolectric's own FakeMediaProvider does the work, and this keeps each RELATIVE_PATH the way the
 * device keeps it, ending in '/'. install() serves it for the media authority.
 */
public class MediaStoreHost extends ContentProvider {
	private final FakeMediaProvider fake = new FakeMediaProvider();

	public static void install() {
		// Registers a new instance with Robolectric, which attaches it and calls onCreate; the
		// tests call this before each test so the resolver reaches it.
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
	}

	/**
	 * Returns the same object when RELATIVE_PATH is absent or already ends in '/', otherwise a
	 * copy with the slash added, so the caller's values stay untouched; e.g. "Download/U-Class" is
	 * stored as "Download/U-Class/".
	 */
	private static ContentValues asStored(ContentValues values) {
		String dir = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
		if (dir == null || dir.endsWith("/")) return values;
		values = new ContentValues(values);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
		return values;
	}

	@Override
	public boolean onCreate() {
		// Gives the fake this provider's context, with no ProviderInfo, before any call is
		// forwarded to it.
		fake.attachInfo(getContext(), null);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
		return fake.query(uri, projection, queryArgs, signal);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return fake.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return fake.getType(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only insert and update carry values, so only they pass through asStored; query and
		// delete selections go through unchanged and must already use the trailing slash.
		return fake.insert(uri, asStored(values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return fake.update(uri, asStored(values), selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return fake.delete(uri, selection, selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return fake.openFile(uri, mode);
	}

	/** Decodes the file a provider's descriptor opens, for loadThumbnail (README); in robolectric.properties. */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class ImageDecoderFd extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
			// Reads from the descriptor's current position to its end; the length argument is not
			// used, and the bytes go to the byte-array overload.
			byte[] data = new FileInputStream(fd).readAllBytes();
			return nCreate(data, 0, data.length, preferAnimation, src);
		}
	}
}
