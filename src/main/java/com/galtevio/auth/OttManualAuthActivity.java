/*
 * Screen for typing the received code by hand. While resumed it registers as the service's
 * listener and closes itself on success or failure. When it resumes and no verification is
 * waiting, or the install is not eligible, it closes at once. A submitted code is handed to the
 * service and the screen closes immediately, so any rejection is reported later by a toast.
 */
package com.galtevio.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.ott.OttUtils;
import com.galtevio.utils.ToastUtils;
import com.galtevio.utils.TransitionUtils;

public class OttManualAuthActivity extends BaseFragmentActivity implements OttAuthService.Listener {

	/**
	 * Holds the application context, because the callback can run after this activity has
	 * finished.
	 */
	private static class ShowFailedCodeToast implements OttAuthService.FailedConfirmationCallback {
		private final Context context;

		private ShowFailedCodeToast(Context context) {
			this.context = context;
		}

		@Override public void onFailed() {
			ToastUtils.showLongTopToast(context, R.string.ott_auth_manual_code_failed);
		}
	}
	
	private EditText smsCode;

	@Override
	public void onAuthSuccess() {
		finish();
	}

	@Override
	public void onAuthFailure() {
		finish();
	}

	/**
	 * Delays are ignored, so the screen stays open while the service keeps waiting.
	 */
	@Override
	public void onAuthDelayed() {
	}

	@Override
	public void finish() {
		super.finish();
		// The exit transition is applied after super.finish so that it replaces the default
		// closing animation.
		TransitionUtils.setExitTransition(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ott_manual_auth);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				tryCode();
			}
		});
		
		smsCode = (EditText) findViewById(R.id.sms_code);
		smsCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				// Only the Done action submits. Other actions return false so the editor's default
				// handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
				    tryCode();
				    handled = true;
				}
				
				return handled;
			}
		});
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		if (shouldFinishEarly()) {
			finish();
		} else {
			OttAuthService.setListener(this);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters so the service does not call back into a paused screen.
		OttAuthService.setListener(null);
	}

	private void tryCode() {
		String code = smsCode.getText().toString();
		if (TextUtils.isEmpty(code)) {
			return;
		}
		
		Event.logEvent("Ott auth manual code tried");
		OttAuthService.tryConfirmationCode(code, new ShowFailedCodeToast(getApplicationContext()));
		// Closes whether or not the code is accepted; a rejection arrives through the toast
		// callback.
		finish();
	}
	
	private boolean shouldFinishEarly() {
		if (!OttUtils.isOttEligible(this)) {
			return true;
		}
		
		OttAuthService.Status status = OttAuthService.getCurrentStatus();
		// Anything other than WAITING or WAITING_TOO_LONG closes the screen, for example NONE
		// after a reset or SUCCEEDED.
		boolean stillWaiting = OttAuthService.Status.WAITING == status || OttAuthService.Status.WAITING_TOO_LONG == status;
		boolean result = !stillWaiting;
		return result;
	}
}
