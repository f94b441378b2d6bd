/*
 * Lets the user switch file logging on or off and delete saved logs, keeping the controls in step
 * with the logger. setLoggerActions wires the controls once in onCreate, and setLoggerState
 * rereads the logger after each change and on every resume.
 */
package com.intel.authenticate.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.intel.auth13217.R;
import com.intel.authenticate.utils.MfaLog;

public class SettingsActivity extends BaseActivity {

	private Button viewLogsButton = null;
	private Button clearLogsButton = null;
	/**
	 * Obtained when the activity is constructed, before onCreate runs.
	 */
	private final MfaLog _mfaLog = getLogger();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MfaLog.i("SettingsActivity.onCreate()");
		setContentView(R.layout.settings_activity);
		setLoggerActions();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MfaLog.i("SettingsActivity.onResume");
		setLoggerState();
	}

	private void setLoggerActions() {
		final Switch loggerToggle = findViewById(R.id.LoggerToggle);
		viewLogsButton = findViewById(R.id.ViewLog);
		clearLogsButton = findViewById(R.id.ClearLogButton);

		loggerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Without logging permission the change is ignored; the switch is reset to the
				// logger's state on the next resume.
				if (hasLoggingPermission()) {
					_mfaLog.setEnabled(isChecked);
					setLoggerState();
				}
			}
		});

		clearLogsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Logging is paused around the delete and switched back on, so it ends in the
				// state it started.
				if (_mfaLog.isEnabled()) {
					_mfaLog.setEnabled(false);
					_mfaLog.deleteAllLogFiles();
					_mfaLog.setEnabled(true);
				} else {
					_mfaLog.deleteAllLogFiles();
				}
				setLoggerState();
			}
		});
	}

	private void setLoggerState() {
		final Switch loggerToggle = findViewById(R.id.LoggerToggle);
		viewLogsButton = findViewById(R.id.ViewLog);
		clearLogsButton = findViewById(R.id.ClearLogButton);

		// Example: with zero log files the clear button is hidden; the view-logs button is always
		// hidden here.
		final int clearLogsVisibility = _mfaLog.getLogFileCount() == 0 ? View.GONE : View.VISIBLE;
		loggerToggle.setChecked(_mfaLog.isEnabled());
		viewLogsButton.setVisibility(View.GONE);
		clearLogsButton.setVisibility(clearLogsVisibility);
	}
}
