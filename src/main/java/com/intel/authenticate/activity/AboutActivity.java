/*
 * Shows the installed version, the enrollment state and two links that open their pages in another
 * app. The version text is filled once at creation. The link colours and the enrollment text are
 * refreshed on each resume, so the status reflects settings changes made elsewhere.
 */
package com.intel.authenticate.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.intel.auth13217.R;
import com.intel.authenticate.utils.MfaLog;

//
// Activity showing the current version, the enrollment status and the privacy and support links
//
public class AboutActivity extends BaseActivity {
	/**
	 * Kept as fields so that onResume can reset the colours the click handlers change.
	 */
	private TextView privacyLink = null;
	private TextView supportLink = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MfaLog.i("AboutActivity.onCreate()");

		setContentView(R.layout.about_activity);
		setVersionNumber();
		setAboutLinks();
	}

	private void setAboutLinks(){

		privacyLink = findViewById(R.id.privacyLink);
		privacyLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					// The tapped link turns white before its page opens and goes back to blue in
					// onResume, so the colour marks a link just followed.
					privacyLink.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.intel_white));
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.activity_about_privacy_link)));
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// With no app able to open the link, the failure is only logged and the screen
					// stays as it is.
					MfaLog.i("ActivityNotFoundException");
				}
			}});

		supportLink = findViewById(R.id.supportLink);
		supportLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {

					supportLink.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.intel_white));
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.activity_about_support_link)));
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					MfaLog.i("ActivityNotFoundException");
				}
			}
		});
	}

	private void setVersionNumber(){
		TextView textView = findViewById(R.id.versionText);
		// If the package lookup fails, the formatting step is skipped, so the raw default text is
		// displayed.
		String versionName = "unknown version";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// The resource string is a template that receives the version name, so a version of
			// 2.1 is shown inside that wording.
			versionName = String.format(getResources().getString(R.string.version_number), versionName);
			MfaLog.d("setVersionNumber: " + versionName);

		} catch (PackageManager.NameNotFoundException nnfe) {
			MfaLog.d("setVersionNumber: Exception " + nnfe.getMessage());
		}
		textView.setText(versionName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MfaLog.i("onResume About Activity");

		privacyLink.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.intel_blue));
		supportLink.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.intel_blue));

		TextView connectionText = findViewById(R.id.connectionDetails);
		// An enrolled device gets the paired message with the remote device name from settings;
		// otherwise the unenrolled message is shown.
		String statusText = isEnrolled() ? getResources().getString(R.string.activity_about_status_paired,
				getRemoteDeviceName()) : getResources().getString(R.string.activity_about_status_unenrolled);
		connectionText.setText(statusText);
	}
}
