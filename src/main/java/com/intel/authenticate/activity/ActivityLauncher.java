/*
 * Entry activity that moves any legacy key from the named preferences into the secure store. It
 * then hands off to the authentication or enrollment screen, whichever matches the stored
 * enrollment state, and finishes itself.
 */
package com.intel.authenticate.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.intel.authenticate.security.SecureDataStore;
import com.intel.authenticate.utils.MfaLog;

public class ActivityLauncher extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MfaLog.d("ActivityLauncher.onCreate()");

		try {
			checkDataStore();

			startDefaultActivity();
		}
		catch (Exception ex){
			// Any failure in either step leaves the user on the fatal alert, whose OK ends the
			// process.
			showFatalAlert();
		}
	}

	private void checkDataStore(){

		MfaLog.i("MainApplication: SecureDataStore");
		SecureDataStore secureDataStore = new SecureDataStore(this);

		MfaLog.i("MainApplication: sharedPreferences");
		SharedPreferences sharedPreferences = getSharedPreferences("MFAB", MODE_PRIVATE);

		MfaLog.i("MainApplication: checkRsaPrivateKey");
		secureDataStore.importLegacyKey(sharedPreferences);
	}
}
