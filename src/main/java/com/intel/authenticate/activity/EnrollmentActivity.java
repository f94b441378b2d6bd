/*
 * Drives the phone side of enrollment with a PC. It shows Bluetooth discoverability, runs a
 * ConnectionListener, and reacts to the listener's messages by switching the screen between
 * waiting, PIN entry, error and connected states. Each creation replaces the RSA key pair in
 * SecureDataStore, so every restart of this screen begins enrollment with fresh keys. The listener
 * is started in onResume and stopped in onDestroy or after trust is established. Its messages
 * reach the views through EnrollmentHandler, which is built on the UI thread. A typed PIN is
 * decoded from Crockford Base32 and handed to the listener as raw bytes.
 */
package com.intel.authenticate.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.intel.auth13217.R;
import com.intel.authenticate.communication.ConnectionListener;
import com.intel.authenticate.communication.ConnectionMessenger;
import com.intel.authenticate.security.SecureDataStore;
import com.intel.authenticate.utils.MfaLog;
import com.intel.authenticate.utils.commonutils.CrockfordBase32;

public class EnrollmentActivity extends BaseActivity {

	private EditText _pinEditText;
	/**
	 * Used only to clear the PIN field after a send; its length is reset to zero before each use.
	 */
	private final StringBuffer _editTextStringBuffer = new StringBuffer();

    private TextView _pinDescriptionText;
    private TextView _pinErrorText;
	private View _pinKeypadContainer;

    private TextView _enrollmentStatus;
    private TextView _enrollmentStatusDetail;
    private ProgressBar _progressBar;

	private TextView _mainExplanation;
	private LinearLayout _discoverLinearLayout;
    private Button _enableDiscoverabilityButton;

    private Button _startAgainButton;

	/**
	 * Null whenever no listener is running; the null checks in the start and stop methods rely on
	 * this, so repeated resumes never start a second listener.
	 */
	private ConnectionListener _connectionListener;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MfaLog.i("EnrollmentActivity.onCreate()");

		setContentView(R.layout.enrollment_activity);

		initializeMainLayoutComponents();
		initializePinDisplay();
        initializeDiscoveryButton();

		// Deleting before generating means any key pair left from an earlier attempt is replaced,
		// including when returnToIntroduction recreates the activity.
		final SecureDataStore secureDataStore = new SecureDataStore(this);
		secureDataStore.deleteRsaKey();
		secureDataStore.generateRsaKeyPair();
    }

    @Override
    public void onResume() {
        super.onResume();
        MfaLog.i("EnrollmentActivity.onResume()");

        // Runs on every resume, so the discoverability text reflects changes made while the
        // activity was in the background, such as after the discoverability request.
        updateBtStatus();
        stopAuthenticationService();
        // Does nothing if a listener already exists, so resuming after a pause keeps the same
        // listener and its connection.
        startConnectionListener();
	}

    @Override
	public void onDestroy() {
		MfaLog.i("EnrollmentActivity.onDestroy()");

		// The listener is closed before super.onDestroy; recreate() also passes through here, so a
		// restart always drops the old connection.
		stopConnectionListener();
		super.onDestroy();
	}

	/**
	 * Starts listening for new connections
	 *
	 * Only call from the UI thread
	 */
	private void startConnectionListener() {
		if (_connectionListener == null) {
			_connectionListener = new ConnectionListener(this);
			// The handler is constructed here on the UI thread, so with the default Handler
			// constructor its messages run on the main looper and may touch views directly.
			_connectionListener.setHandler(new EnrollmentHandler());
			_connectionListener.start();
		}
	}

	/**
	 * Stops listening for connections
	 *
	 * Only call from the UI thread
	 */
	private void stopConnectionListener() {
		if (_connectionListener != null) {
			_connectionListener.closeConnection();
			// Clearing the field lets a later startConnectionListener create a new listener and
			// makes a second stop call harmless.
			_connectionListener = null;
		}
	}

    private void initializeDiscoveryButton() {
        _enableDiscoverabilityButton = findViewById(R.id.ButtonDiscoverable);
        _enableDiscoverabilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onDiscoverabilityButton();
            }
        });
    }

    private void onDiscoverabilityButton() {

        // Request discoverability unless the device is already discoverable.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Devices without Bluetooth return null; the button then does nothing beyond logging.
        if (bluetoothAdapter == null) {
            MfaLog.e("BluetoothAdapter.getDefaultAdapter returned null");
            return;
        }
        // A disabled adapter and an enabled but non-discoverable one both lead to the same
        // request; only an adapter already in SCAN_MODE_CONNECTABLE_DISCOVERABLE skips it.
        if (bluetoothAdapter.isEnabled()) {
            final int scanMode = bluetoothAdapter.getScanMode();
            if (scanMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                requestBtDiscoverable();
            } else {
                MfaLog.i("The devise is already discoverable");
            }
        } else {
            MfaLog.i("bluetoothAdapter is not enable, requesting BT discovery");
            requestBtDiscoverable();
        }
    }

    private void initializePinDisplay() {
		_pinKeypadContainer = findViewById(R.id.send_text_container);
		_pinEditText = findViewById(R.id.edit_text_out);
		_pinEditText.setOnEditorActionListener(pinWriteListener);

        _pinDescriptionText = findViewById(R.id.main_pin_description_text);
        // The PIN description, error text and start-again button stay hidden until the handler
        // reports that a PIN is needed or has failed.
        _pinDescriptionText.setVisibility(View.INVISIBLE);

        _pinErrorText = findViewById(R.id.main_pin_error_text);
        _pinErrorText.setVisibility(View.INVISIBLE);

        final Button sendButton = findViewById(R.id.pin_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				getPinFromEditText();
			}
		});

        _startAgainButton = findViewById(R.id.start_again_button);
        _startAgainButton.setVisibility(View.INVISIBLE);
    }

	private void initializeMainLayoutComponents() {
        _progressBar = findViewById(R.id.progress);

        _enrollmentStatus = findViewById(R.id.main_status);
        _enrollmentStatusDetail = findViewById(R.id.main_status_detail);

        // The spinner shows while waiting for a PC; showConnectionOpen hides it and
        // showConnectionClosed shows it again.
        _progressBar.setVisibility(View.VISIBLE);

        _mainExplanation = findViewById(R.id.main_explanation);
        _discoverLinearLayout = findViewById(R.id.discoverable_Layout);
	}

    @Override
	public void onBackPressed() {
		MfaLog.i("on back pressed");
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.enrollment_activity_menu, menu);
		return true;
	}

    /**
     * Returns true only when a non-empty PIN was sent. For an empty field a toast is shown and the
     * input area stays visible. The result decides the editor listener's return value.
     */
    private boolean getPinFromEditText() {
		final String enteredPin = _pinEditText.getText().toString();
		if (enteredPin.length() != 0) {
			sendMessage(enteredPin);
            _pinKeypadContainer.setVisibility(View.GONE);
            final String pinSubmitted = getString(R.string.activity_main_pinsubmitted);
            _enrollmentStatusDetail.setText(pinSubmitted);
			return true;
		} else {
			showToast(R.string.activity_main_invalidpin);
			return false;
		}
	}

	private void sendMessage(final String enteredPin) {
		// The entered text is treated as Crockford Base32, and the listener receives the decoded
		// bytes, not the text.
		final byte[] data = CrockfordBase32.decode(enteredPin);

		MfaLog.i("Sending PIN to the PC");

		sendPinToConnectionListener(data);

		// Both the buffer and the field are reset so the sent PIN does not remain on screen.
		_editTextStringBuffer.setLength(0);
		_pinEditText.setText(_editTextStringBuffer);

		hidePinKeypad();
	}

	private void sendPinToConnectionListener(final byte[] message) {
		_connectionListener.setPin(message);
	}

	private void showPinKeypad() {
		    MfaLog.d("showPinKeypad");

			// Focus is requested first because the soft keyboard is shown for the focused field.
			_pinEditText.requestFocus();
			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.showSoftInput(_pinEditText, InputMethodManager.SHOW_IMPLICIT);
			}
	}

	private void hidePinKeypad() {
		MfaLog.d("hidePinKeypad");

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(_pinEditText.getWindowToken(), 0);
		}

	}

	/**
	 * Returning true consumes the editor action. It returns false only after a send action with a
	 * non-empty PIN, which lets the keyboard's default handling run. Other actions and an empty
	 * PIN are consumed.
	 */
	private final TextView.OnEditorActionListener pinWriteListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			boolean retValue;
			if (actionId == EditorInfo.IME_ACTION_SEND && getPinFromEditText()) {
				MfaLog.i("End of pinWriteListener");
				retValue = false;
			} else {
				retValue = true;
			}
			return retValue;
		}
	};

    /**
     * recreate() runs onDestroy and onCreate again. That closes the current listener, regenerates
     * the RSA key pair and resets all views to their initial state before onResume starts a new
     * listener.
     */
    public void returnToIntroduction(final View view) {
        this.recreate();
    }

    private void updateBtStatus() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final TextView textView = findViewById(R.id.textViewDiscoverable);
        // Returns early if the layout lacks the status text view.
        if (textView == null) {
            return;
        }

        // With no adapter only a log entry is written, leaving the text and button as they were.
        if (bluetoothAdapter == null) {
            MfaLog.e("EnrollmentActivity: updateBtStatus, bluetoothAdapter == null");
        } else if (!bluetoothAdapter.isEnabled()) {
            MfaLog.i("EnrollmentActivity: updateBtStatus, isEnabled==false");
            textView.setText(getString(R.string.discoverable_only_visible_to_paired_devices));
            _enableDiscoverabilityButton.setVisibility(View.VISIBLE);
        } else {
            final int scanMode = bluetoothAdapter.getScanMode();
            MfaLog.i("EnrollmentActivity: updateBtStatus, scanMode=" + scanMode);
            // Example: SCAN_MODE_CONNECTABLE means only paired devices can see the phone, so the
            // button to become discoverable is shown. SCAN_MODE_CONNECTABLE_DISCOVERABLE hides it.
            // Any other mode, such as SCAN_MODE_NONE, clears the text and hides the button.
            switch (scanMode) {
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                    textView.setText(getString(R.string.discoverable_only_visible_to_paired_devices));
                    _enableDiscoverabilityButton.setVisibility(View.VISIBLE);
                    break;
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                    textView.setText(getString(R.string.discoverable_device_is_discoverable));
                    _enableDiscoverabilityButton.setVisibility(View.INVISIBLE);
                    break;
                default:
                    textView.setText("");
                    _enableDiscoverabilityButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Receives the listener's status messages and maps each MessageId to a screen change; it is
     * created in startConnectionListener, on the UI thread.
     */
    private class EnrollmentHandler extends Handler {

        @Override
		public void handleMessage(final Message msg) {

            // msg.what carries the MessageId as an int; string payloads, when present, are read
            // from the message bundle under "message" or "device_name".
            final ConnectionMessenger.MessageId messageId = ConnectionMessenger.MessageId.fromInt(msg.what);
            MfaLog.i("EnrollmentHandler:handleMessage messageId=" + messageId);

            switch (messageId) {
                case UI_MSG_WRITE_ON_SCREEN:
                    final String message = msg.getData().getString("message");
                    _enrollmentStatusDetail.setText(message);
                    MfaLog.d("EnrollmentHandler: written = '" + message + "'");
                    break;
                case UI_MSG_TOAST:
                    final String toast = msg.getData().getString("message");
                    showToast(toast);
                    break;
                case UI_MSG_SHOW_PIN:
                    showPin();
                    break;
                case UI_PIN_ERROR:
                    showPinError();
                    break;
                case UI_PIN_TIMEOUT:
                    showPinTimeout();
                    break;
                case UI_MSG_CONNECTION_OPEN:
                    final String deviceName = msg.getData().getString("device_name");
                    showConnectionOpen(deviceName);
                    break;
                case UI_MSG_CONNECTION_CLOSED:
                    showConnectionClosed();
                    break;
                case UI_MSG_SCAN_MODE_CHANGED:
                    updateBtStatus();
                    break;
                case UI_MSG_TRUST_ESTABLISHED:
                    // The value returned by showToast is used as the postDelayed delay in
                    // milliseconds, so the switch to the default activity waits that long after
                    // the toast appears. The listener is stopped just before leaving so its
                    // connection is closed first.
                    final long trustToastId = showToast(R.string.activity_main_toast_trustestablished);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    MfaLog.d("EnrollmentHandler: startDefaultActivity");
                                    stopConnectionListener();
                                    startDefaultActivity();
                                }
                            }, trustToastId);
                        }
                    });
                    break;
                case UI_MSG_UPGRADE_APPLICATION:
                    _enrollmentStatus.setText(getResources().getString(R.string.incompatible_versions));
                    _enrollmentStatusDetail.setText(
                          getResources().getString(R.string.mobile_version_not_supported));
                    break;
                case UI_MSG_UPGRADE_ENGINE:
                    _enrollmentStatus.setText(getResources().getString(R.string.incompatible_versions));
                    _enrollmentStatusDetail.setText(
                           getResources().getString(R.string.engine_version_not_supported));
                    break;
                case UI_MSG_FATAL_ERROR:
                    showFatalAlert();
                    break;
                case UI_MSG_NOT_ENROLLED:
                    final String notEnrolledDevice = msg.getData().getString("device_name");
                    showNotEnrolled(notEnrolledDevice);
                    break;
                case UI_MSG_BLUETOOTH_NOT_ENABLED:
                    requestBTEnablePermission();
                    break;
                // Ids without a case here are ignored.
                default:
                    break;
            }
		}

        /**
         * Hides the introduction and discoverability section and shows PIN entry with the
         * keyboard; it also clears any earlier error and hides start-again.
         */
        private void showPin() {
            MfaLog.i("EnrollmentHandler: showPin");
            _mainExplanation.setVisibility(View.GONE);
            _discoverLinearLayout.setVisibility(View.GONE);
            _pinKeypadContainer.setVisibility(View.VISIBLE);
            _pinDescriptionText.setVisibility(View.VISIBLE);
            _pinErrorText.setVisibility(View.INVISIBLE);
            _startAgainButton.setVisibility(View.INVISIBLE);
            showPinKeypad();
		}

        /**
         * Unlike a timeout, a mismatch leaves the PIN input area visible and only hides the soft
         * keyboard, while start-again becomes visible.
         */
        private void showPinError() {
            MfaLog.i("EnrollmentHandler: showPinError");
            _pinErrorText.setVisibility(View.VISIBLE);
            final String noPinMatch = getString(R.string.activity_main_pindoesnotmatch);
            _pinErrorText.setText(noPinMatch);
            _startAgainButton.setVisibility(View.VISIBLE);
            hidePinKeypad();
        }

        /**
         * Removes the input area and clears the typed text, so entry can only resume after another
         * UI_MSG_SHOW_PIN.
         */
        private void showPinTimeout() {
            MfaLog.i("EnrollmentHandler: showPinTimeout");
            _pinErrorText.setVisibility(View.VISIBLE);
            final String pinTimeout = getString(R.string.pin_entry_timeout);
            _pinErrorText.setText(pinTimeout);
            _startAgainButton.setVisibility(View.VISIBLE);
            _pinKeypadContainer.setVisibility(View.GONE);
            hidePinKeypad();
            _pinEditText.setText("");
        }

        /**
         * Hides the spinner once a PC is connected; the device name is formatted into the status
         * string resource.
         */
        private void showConnectionOpen(final String deviceName) {
            MfaLog.i("EnrollmentHandler: showConnectionOpen");

            final String connectedTo = getString(R.string.activity_main_connectedto, deviceName);
            MfaLog.i(connectedTo);

            _enrollmentStatus.setText(connectedTo);
            _progressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Restores the waiting state: default status text, the not-connected detail and a visible
         * spinner.
         */
        private void showConnectionClosed() {
            MfaLog.i("EnrollmentHandler: showConnectionClosed");
            _enrollmentStatusDetail.setText(R.string.activity_main_notconnected);
            _enrollmentStatus.setText(R.string.activity_main_status);
            _progressBar.setVisibility(View.VISIBLE);
        }
    }

}
