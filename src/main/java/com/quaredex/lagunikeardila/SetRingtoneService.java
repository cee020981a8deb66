/*
 * Installs a track as a system sound on the IntentService worker thread, one intent at a time.
 * onHandleIntent reads the item, asset folder and type, and install does the work. install rejects
 * live streams, stages a copy through copy, describes the file in ContentValues and inserts it
 * into the media store. From Android 10 the store creates the file and the staged copy is streamed
 * into it; before that the file already sits in the public folder and its path is registered. The
 * result becomes the default for the type, and any IOException or RuntimeException is reported as
 * an ERROR broadcast.
 */
package com.quaredex.lagunikeardila;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Installs a playlist track as the default ringtone, notification sound or alarm sound: copies it
 * into the matching public folder (Ringtones, Notifications, Alarms) through the media store,
 * flagged for that use, and makes it the default. Ends with a RINGTONE_SET broadcast (extras
 * RINGTONE_TYPE and RINGTONE_URI) or an ERROR broadcast (extra ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.quaredex.lagunikeardila.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ACTION_ERROR = PREFIX + "ERROR";

	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Defaults to -1 when the extra is missing. directoryFor rejects -1 with
		// IllegalArgumentException, which ends in the ERROR broadcast.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		try {
			Uri uri = install(item, folder, type);
			Intent done = new Intent(ACTION_RINGTONE_SET);
			// setPackage keeps both result broadcasts inside this app.
			done.setPackage(getPackageName());
			done.putExtra(EXTRA_RINGTONE_TYPE, type);
			done.putExtra(EXTRA_RINGTONE_URI, uri.toString());
			sendBroadcast(done);
		} catch (IOException | RuntimeException e) {
			// SecurityException lands here when the user has not allowed the app to change system
			// settings.
			Intent error = new Intent(ACTION_ERROR);
			error.setPackage(getPackageName());
			error.putExtra(EXTRA_RINGTONE_TYPE, type);
			// Some exceptions carry no message, so their class name and text stand in.
			error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
			sendBroadcast(error);
		}
	}

	/** Returns the media store URI of the installed sound. */
	private Uri install(AudioItem item, String folder, int type) throws IOException {
		if (item == null || item.getUri() == null) {
			throw new IOException("No audio item");
		}
		// Live streams are rejected before any file or folder is touched.
		if (item.getType().isLiveStream()) {
			throw new IOException("A live stream cannot be a " + describe(type));
		}
		// From Android 10 the media store owns the public folders: the copy waits in the cache.
		File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? getCacheDir()
				: Environment.getExternalStoragePublicDirectory(directoryFor(type));
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create " + directory);
		}
		File target = new File(directory, fileNameFor(item));
		copy(item, folder, target);

		// The MIME type is taken from the sanitized name, so a URI query never affects it.
		String mimeType = mimeTypeOf(target.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : target.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		if (item.getArtist() != null) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
		}
		// For a valid type exactly one of the three flags is true. IS_MUSIC is false, so the sound
		// stays out of music lists.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The store refuses a DATA path; it makes the file in the type's folder, written here.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				OutputStream out = resolver.openOutputStream(uri);
				try {
					// The staged file is copied into the store's own file. The finally block
					// deletes the staged copy whether or not the copy worked.
					Files.copy(target.toPath(), out);
				} finally {
					out.close();
					target.delete();
				}
			}
		} else {
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			// Before Android 10 the file already sits at this path, so the store only records it.
			values.put(MediaStore.MediaColumns.SIZE, target.length());
			// A row left by an earlier install of the same file would block the insert.
			resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[] { target.getAbsolutePath() });
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		if (uri == null) {
			throw new IOException("The media store refused " + target);
		}
		// The store URI becomes the default for the type, and the same URI goes out in the
		// RINGTONE_SET broadcast.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return uri;
	}

	/** Copies the track to target: from the app's assets, over HTTP, or from a local file. */
	private void copy(AudioItem item, String folder, File target) throws IOException {
		String source = item.getUri();
		// Data goes to a .part file first, so an interrupted copy never replaces an existing
		// target.
		File partial = new File(target.getPath() + ".part");
		InputStream in;
		HttpURLConnection connection = null;
		if (item.isAsset()) {
			// Asset names are relative to the playlist folder, as the screens open them.
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + source : source);
		} else if (item.isRemote()) {
			connection = (HttpURLConnection) new URL(source).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Only 200 is accepted; any other code, 206 included, becomes an IOException with the
			// code in its message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				int code = connection.getResponseCode();
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + source);
			}
			in = connection.getInputStream();
		} else {
			in = new FileInputStream(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
		}
		try {
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed read or write leaves no partial file behind.
			partial.delete();
			throw e;
		} finally {
			// The source stream and any connection are closed on success and on failure.
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
		// This reads as (exists and not deleted) or rename failed, and either case drops the
		// partial file. The old target is removed first because File.renameTo over an existing
		// file differs between platforms.
		if (target.exists() && !target.delete() || !partial.renameTo(target)) {
			partial.delete();
			throw new IOException("Cannot write " + target);
		}
	}

	/**
	 * The same name serves as the public directory before Android 10 and as RELATIVE_PATH after.
	 */
	private static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String describe(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return "ringtone";
			case RingtoneManager.TYPE_NOTIFICATION:
				return "notification sound";
			case RingtoneManager.TYPE_ALARM:
				return "alarm sound";
			default:
				return "sound";
		}
	}

	/**
	 * The last path segment of the item's URI (query dropped), with anything but letters, digits,
	 * dots, dashes and underscores replaced. Example: "http://host/a/My Song.mp3?x=1" gives
	 * "My_Song.mp3".
	 */
	private static String fileNameFor(AudioItem item) {
		String name = item.getUri();
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// A URI ending in / gives an empty name, which becomes sound; a hidden-looking name such
		// as .mp3 becomes sound.mp3.
		if (name.length() == 0 || name.startsWith(".")) {
			name = "sound" + name;
		}
		return name;
	}

	/** The MIME type from the file extension, audio/mpeg when it is unknown. */
	private static String mimeTypeOf(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A name without a dot looks up an empty extension.
		String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType == null) {
			// Used when MimeTypeMap knows no type for the extension.
			mimeType = URLConnection.guessContentTypeFromName(fileName);
		}
		return mimeType != null ? mimeType : "audio/mpeg";
	}
}
