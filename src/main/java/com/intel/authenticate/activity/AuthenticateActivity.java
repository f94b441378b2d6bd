/*
 * Screen shown while the device is enrolled. On creation it starts the authentication service and
 * passes it a receiver. The service reports conditions as integer codes, which the receiver maps
 * to message ids to update the status text, show the fatal alert or ask for Bluetooth. Back sends
 * the user home instead of closing the screen.
 */
package com.intel.authenticate.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Menu;
import android.widget.TextView;

import com.intel.auth13217.R;
import com.intel.authenticate.communication.ConnectionMessenger;
import com.intel.authenticate.utils.MfaLog;

public class AuthenticateActivity extends BaseActivity {
	
	/**
	 * Assigned in onResume and written by the receiver when the service reports a version
	 * mismatch.
	 */
	private TextView _mainStatusTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.authenticate_activity);
		startAuthenticationService(new AuthenticateResultReceiver());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		_mainStatusTextView = findViewById(R.id.status_textView);
		_mainStatusTextView.setText(getString(R.string.activity_enrollment_status, getRemoteDeviceName()));
	}
	
	@Override
	public void onBackPressed() {
		    // Bringing up the home screen leaves this activity alive in its task, whereas the
		    // default Back would finish it.
		    Intent i = new Intent(Intent.ACTION_MAIN);
		    i.addCategory(Intent.CATEGORY_HOME);
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(i); 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.authentication_activity_menu, menu);
		return true;
	}

	private class AuthenticateResultReceiver extends ResultReceiver {
		public AuthenticateResultReceiver() {
			// With a null handler, onReceiveResult runs on whatever thread delivers the result
			// rather than being posted to a looper.
			super(null);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			MfaLog.d("Received result from service resultCode=" + resultCode);

			// check the resultCode message from the service
			ConnectionMessenger.MessageId messageId = ConnectionMessenger.MessageId.fromInt(resultCode);
			// Message ids not listed here are ignored.
			switch(messageId) {
				case UI_MSG_UPGRADE_APPLICATION:{
					_mainStatusTextView.setText(getResources().getString(R.string.mobile_version_not_supported));
					break;
				}
				case UI_MSG_UPGRADE_ENGINE: {
					_mainStatusTextView.setText(getResources().getString(R.string.engine_version_not_supported));
					break;
				}
				case UI_MSG_FATAL_ERROR:{
					showFatalAlert();
					break;
				}
				case UI_MSG_BLUETOOTH_NOT_ENABLED: {
					// If this activity is not in the foreground, the request is deferred and
					// retried on its next resume.
					requestBTEnablePermission();
					break;
				}
			}
		}
	}
}
