/*
 * Shows a modal alert whose title, message and button labels come from its arguments bundle, and
 * reports the pressed button to the hosting activity. newInstance packs the values into the
 * bundle, onCreateDialog reads them back and adds only the parts that are present, and each button
 * listener calls BaseActivity.OnAuthenticateAlert with the caller's tag and a fixed button code.
 */
package com.intel.authenticate.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.intel.auth13217.R;
import com.intel.authenticate.activity.BaseActivity;

public class AuthenticateAlert extends DialogFragment {
    public static final String ARG_TITLE = "AuthenticateAlert.Title";
    public static final String ARG_MESSAGE = "AuthenticateAlert.Message";
    public static final String ARG_POSITIVE = "AuthenticateAlert.Positive";
    public static final String ARG_NEGATIVE = "YesNoDialog.Negative";
    public static final String ARG_TAG = "YesNoDialog.Tag";

    /**
     * Pass 0 for a button resource to leave that button out; the title is always
     * notification_title, whatever the caller passes.
     */
    public static AuthenticateAlert newInstance(
            String tag,
            String message,
            int positiveResource,
            int negativeResource) {
        AuthenticateAlert alertBox = new AuthenticateAlert();

        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, R.string.notification_title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_POSITIVE, positiveResource);
        args.putInt(ARG_NEGATIVE, negativeResource);
        args.putString(ARG_TAG, tag);
        // Values go into the fragment arguments rather than fields, so the framework can rebuild
        // the dialog with the same content after the fragment is recreated.
        alertBox.setArguments(args);

        return alertBox;
    }

    /**
     * The hosting activity must be a BaseActivity, or the cast throws ClassCastException.
     */
    private void onUserClick(String tag, int button) {
        BaseActivity baseActivity = (BaseActivity) this.getActivity();
        baseActivity.OnAuthenticateAlert(tag, button);
    }

    /**
     * The which argument from the framework is ignored; the fixed code is 1 for the positive
     * button and 0 for the negative one.
     */
    private DialogInterface.OnClickListener createListener(final String tag, final int button) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onUserClick(tag, button);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and touches outside do not dismiss the dialog, so it only closes through one
        // of its buttons.
        setCancelable(false);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int title = args.getInt(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        int positiveResource = args.getInt(ARG_POSITIVE);
        int negativeResource = args.getInt(ARG_NEGATIVE);
        String tag = args.getString(ARG_TAG);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_launcher);

        // Bundle.getInt returns 0 for a missing key, and resource ids are never 0, so 0 here means
        // "not supplied".
        if (title  != 0) builder.setTitle(title);
        if (message  != null) builder.setMessage(message);
        if (positiveResource != 0)  builder.setPositiveButton(positiveResource, createListener(tag, 1));
        if (negativeResource != 0)  builder.setNegativeButton(negativeResource, createListener(tag, 0));

        return builder.create();
    }
}
