package com.galtevio.notifications.newpicture;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives new picture broadcasts and hands them off to {@link com.galtevio.notifications.newpicture.NewPictureService}
 * for processing.
 */
public class NewPictureBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Holds a wake lock until the service calls completeWakefulIntent. The broadcast's data
		// URI is passed on as the photo.
		startWakefulService(context, NewPictureService.newIntent(context, intent.getData()));
	}
}
