/*
 * Background service that copies the content behind an intent's data URI into a "hello" folder
 * under the public Pictures directory. It names the file with a timestamp and an extension derived
 * from the content's MIME type. On success it broadcasts a media-scan request for the new file; on
 * failure it deletes the partial file. In both cases it posts a toast through a Handler made in
 * onCreate and logs a success or failure event. Intents built by newIntent are handled one at a
 * time on the IntentService worker thread.
 */
package com.galtevio.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.galtevio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveMediaUriService extends IntentService {
	
	private static final String INTENT_SERVICE_NAME = "save_media_uri";
	
	public static final String SAVE_DIRECTORY = "hello";
	
	public static Intent newIntent(Context context, Uri mediaUri) {
		Intent intent = new Intent(context, SaveMediaUriService.class);
		intent.setData(mediaUri);
		return intent;
	}
	
	public SaveMediaUriService() {
		super(INTENT_SERVICE_NAME);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate on the main thread, so posted toasts run there rather than on the
		// worker thread that runs onHandleIntent.
		handler = new Handler();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		File mediaStorageDir = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), SAVE_DIRECTORY);
		
		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdirs();
		}
		
		Uri attachmentUri = intent.getData();
		
		String type = getContentResolver().getType(attachmentUri);
		
		String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);

		// A MIME type with no known extension yields a bare file name; for example, image/jpeg
		// gives ".jpg".
		if (fileExtension == null) {
			fileExtension = "";
		}
		else {
			fileExtension = "." + fileExtension;
		}
		
		// Locale.US keeps the digits ASCII whatever the device locale, giving names of the form
		// Saved_Image_yyyyMMdd_HHmmss plus the extension.
		String imageDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "Saved_Image_" + imageDate + fileExtension);

		boolean saved = false;
		OutputStream fos = null;
		InputStream fis = null;
		try {
			fos = new FileOutputStream(mediaFile);
			fis = getContentResolver().openInputStream(attachmentUri);

			IOUtils.copy(fis, fos, 1024);
			// Set only after the whole copy finishes; any IOException leaves it false.
			saved = true;
		} catch (IOException e) {}
		finally {
			IOUtils.closeQuietly(fis);
			IOUtils.closeQuietly(fos);
			if (!saved) {
				// Removes the empty or partly written file left by a failed copy.
				mediaFile.delete();
			}
		}

		if (saved) {
			galleryAddPic(mediaFile.getPath());
		}

		String messageText;
		if (saved) {
			// The folder name fills the success message's format argument.
			messageText = getResources().getString(R.string.save_image_success, SAVE_DIRECTORY);
		}
		else {
			messageText = getResources().getString(R.string.save_image_failed);
		}

		handler.post(new DisplayToast(getApplicationContext(), messageText));

		FlurryAgent.logEvent("saved_image_" + (saved ? "success" : "failed"));
	}
	
	private void galleryAddPic (String mCurrentPhotoPath) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		sendBroadcast(mediaScanIntent);
	}
	
	private Handler handler;
	
	private static class DisplayToast implements Runnable{
		private Context context;
		private String text;
		
		public DisplayToast(Context context, String text){
			this.context = context;
			this.text = text;
		}

		@Override
		public void run(){
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}
	
}
