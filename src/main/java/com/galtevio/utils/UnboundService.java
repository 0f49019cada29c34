/*
 * Base for started services that refuse binding: onBind returns null, so clients calling
 * bindService get no interface.
 */
package com.galtevio.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class UnboundService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
