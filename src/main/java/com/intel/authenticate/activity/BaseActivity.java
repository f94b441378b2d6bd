package com.intel.authenticate.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.intel.auth13217.R;
import com.intel.authenticate.alerts.AuthenticateAlert;
import com.intel.authenticate.service.AuthenticationService;
import com.intel.authenticate.utils.AuthenticateSettings;
import com.intel.authenticate.utils.MfaLog;

//
// Base class for the app's activities
//
public abstract class BaseActivity extends Activity {

	/**
	 * These tags tell OnAuthenticateAlert which alert the user answered.
	 */
	protected final String ALERT_TAG_FATAL_EXCEPTION = "AlertTagFatalException";
	protected final String ALERT_TAG_NOT_ENROLLED = "AlertNotEnrolled";
	protected final String ALERT_TAG_CANCEL_ENROLL = "AlertTagCancelEnroll";

	/**
	 * These request codes tell the results apart in onActivityResult and
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_ENABLE_BT = 0;
	private static final int REQUEST_WRITE_LOG = 1;

	/**
	 * True only between onResume and onPause.
	 */
	private boolean _isForeground = false;
	/**
	 * Set when a Bluetooth request was deferred because the activity was in the background.
	 * onResume retries it.
	 */
	private boolean _checkBluetoothState = false;
	AuthenticateAlert _authenticateAlert;

	private Context getAppContext() { return getApplicationContext(); }

	protected MfaLog getLogger() { return MfaLog.instance(); }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the current thread gets this handler. On it, a crash shows the fatal alert instead
		// of taking the process-wide path in MainApplication.
		setUncaughtExceptionHandler();
		MfaLog.i("BaseActivity.onCreate()");
		setTitle(R.string.app_name);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		_isForeground = true;
		// On every resume these two screens send the user to the one that matches the current
		// enrollment state.
		if ((this instanceof EnrollmentActivity) || (this instanceof AuthenticateActivity)) {
			startDefaultActivity();
		}
		if (_checkBluetoothState) {
			requestBTEnablePermission();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		_isForeground = false;
	}

	/**
	 * The screen that matches the state stays open. Any other activity starts that screen and
	 * finishes itself.
	 */
	protected void startDefaultActivity() {
		boolean isEnrolled = isEnrolled();
		if (isEnrolled && !(this instanceof AuthenticateActivity)) {
			startActivity(AuthenticateActivity.class);
			finish();
		} else if (!isEnrolled && !(this instanceof EnrollmentActivity)) {
			startActivity(EnrollmentActivity.class);
			finish();
		}
	}

	protected void requestBTEnablePermission() {
		MfaLog.d("BaseActivity requestBTEnablePermission");
		// avoid crashes - if not in foreground - say we checked BT but don't dismmiss dialog
		if (! _isForeground) {
			_checkBluetoothState = true;
			return;
		}

		_checkBluetoothState = false;

		// Ensures Bluetooth is available on the device and it is enabled. If not,
		// displays a dialog requesting user permission to enable Bluetooth.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			MfaLog.e("BaseActivity requestBTEnablePermission, bluetoothAdapter == null");
			return;
		}

		// If Bluetooth is already on, no dialog is shown.
		if (bluetoothAdapter.isEnabled()) return;

		// Start the activity that requests the users permission to enable bluetooth
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	protected void requestBtDiscoverable() {
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		MfaLog.i("Ask permission to BTDiscoverable for default sec(120)");
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, -1);
		startActivity(discoverableIntent);
	}

	/**
	 * If permission has to be requested, this returns false right away. The answer arrives later
	 * in onRequestPermissionsResult.
	 */
	protected boolean hasLoggingPermission() {
		// check user has allowed write external storage permission, otherwise ask for it
		if (ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_WRITE_LOG);

			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		boolean isGranted = false;
		switch (requestCode) {
			case REQUEST_WRITE_LOG: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					isGranted = true;
				}
				// A denied or cancelled request turns logging off.
				getLogger().setEnabled(isGranted);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MfaLog.i("onActivityResult: requestCode=" + requestCode + " resultCode=" + resultCode);

		// Make sure the request was successful
		if (requestCode != REQUEST_ENABLE_BT) return;
		// Only a refusal of the Bluetooth enable request stops the app. Other request codes are
		// ignored.
		if (resultCode == RESULT_OK) return;

		// Bluetooth was not enabled - stop the application
		MfaLog.e("onActivityResult: User did not grant permission or the activity for the BT" +
				" resultCode=" + resultCode);
		StopApplication();
	}

	/**
	 * A new settings object is built on every call. No instance is kept in the activity.
	 */
	protected AuthenticateSettings getSettings() {
		return new AuthenticateSettings(getAppContext());
	}

	protected boolean isEnrolled() {
		return getSettings().getIsEnrolled();
	}
    	
    protected String getRemoteDeviceName() {
    	return getSettings().getRemoteDeviceName();
    }

    public long showToast(String text) {
          Toast toast = Toast.makeText(getAppContext(), text, Toast.LENGTH_SHORT);

          int xOffset = 0;
          int yOffset = 150;
          
          toast.setGravity(Gravity.TOP, xOffset, yOffset);
          toast.show();

          // A fixed 2000 is returned, not a value read from the toast.
          return 2000; 
    }
    
    public long showToast(int resourceId) {
           return this.showToast(this.getString(resourceId));
    }

	public void startAuthenticationService(ResultReceiver receiver) {
		Intent intent = new Intent(getApplicationContext(), AuthenticationService.class);
		intent.putExtra("receiver", receiver);

		MfaLog.i("Starting AuthenticationService from " + this.getLocalClassName());

		// android 8+ require startForegroundService instead of startService
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
	}

	protected void stopAuthenticationService() {
		MfaLog.i("stopAuthenticationService");
		Intent serviceIntent = new Intent(getBaseContext(), AuthenticationService.class);
		stopService(serviceIntent);
	}
    
    private void startActivity(Class<?> cls)
    {
    	MfaLog.i("startActivity class="+cls.getSimpleName());
    	Intent intent = new Intent(getBaseContext(), cls);
        // If the target activity is already in the task, the activities above it are closed and it
        // is brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

	protected void startAboutActivity() {
		startActivity(AboutActivity.class);
	}

	protected void startSettingsActivity() { startActivity(SettingsActivity.class); }


	protected void showAlert(String tag, String text, int positiveResId) {
		showAlert(tag, text, positiveResId, 0);
	}

	protected void showAlert(String tag, String text, int positiveResId, int negativeResId) {
		MfaLog.i("BaseActivity.showAlert tag="+tag+" message="+text);

		// Show only one dialog at a time
		if ( _authenticateAlert == null) {
			// _authenticateAlert is cleared only in OnAuthenticateAlert. Until then, any further
			// alerts are dropped.
			_authenticateAlert = AuthenticateAlert.newInstance(tag, text, positiveResId, negativeResId);

			_authenticateAlert.show(getFragmentManager(), getClass().getName());
		}
	}

	protected void showFatalAlert() {
		showAlert(ALERT_TAG_FATAL_EXCEPTION, getString(R.string.fatal_exception_message), R.string.ok);
	}

	protected void showNotEnrolled(String machineName) {
		showAlert(ALERT_TAG_NOT_ENROLLED, getString(R.string.not_enrolled_message, machineName), R.string.ok);
	}

	/**
	 * The service is stopped before the process is killed.
	 */
	private void StopApplication() {
		stopAuthenticationService();

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

    public void OnAuthenticateAlert(String tag, int result) {
		MfaLog.i("OnAuthenticateAlert tag="+tag+"result="+result);

		switch (tag) {
			case ALERT_TAG_CANCEL_ENROLL:
				// if user pressed 'yes' then cancel the enrollment
				if (result == 1) {
					OnCancelEnroll();
				}
				break;

			case ALERT_TAG_FATAL_EXCEPTION:
				StopApplication();
				break;

			case ALERT_TAG_NOT_ENROLLED:
				StopApplication();
				break;
		}

		// Now we can show another dialog if we need to
		_authenticateAlert = null;
    }

	private void OnCancelEnroll(){
		// Mark the device as no longer enrolled
		getSettings().setIsEnrolled(false, "");

		stopAuthenticationService();

		// start default activity (should be the enrollment) - after cancelling enrollment
		startDefaultActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
			case R.id.action_about: {
				startAboutActivity();
				return true;
			}

			case R.id.action_cancel_enrollment: {
				showAlert(ALERT_TAG_CANCEL_ENROLL, getString(R.string.activity_enrollment_cancellationdialogue_text), R.string.yes, R.string.no);
				return true;
			}

			case R.id.action_settings: {
				startSettingsActivity();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
          // DO NOT call super.onSaveInstanceState(outState) in order to prevent the application from storing internal state !!!
    }

	private void setUncaughtExceptionHandler() {
		Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				onHandleUncaughtException(thread, ex);
			}
		});
	}

	/**
	 * This handler does not end the process. The exception has ended this thread's message loop,
	 * so it loops again to show the fatal alert, whose OK reaches StopApplication through
	 * OnAuthenticateAlert.
	 */
	private void onHandleUncaughtException(Thread thread, Throwable ex) {
		MfaLog.e("----- Activity Unhandled exception: tread=" + thread.getId() + "Exception=" + ex.getMessage() +
				" stack=\n" + MfaLog.traceStack(ex) + "\n\n\n");
		showFatalAlert();
		Looper.loop();
	}
}
