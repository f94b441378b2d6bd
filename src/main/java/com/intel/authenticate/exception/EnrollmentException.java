/*
 * Checked exception whose constructor logs its message as an error the moment it is created,
 * before any catch runs.
 */
package com.intel.authenticate.exception;

import com.intel.authenticate.utils.MfaLog;

public class EnrollmentException extends Exception {
    public EnrollmentException(String s)
    {
        super(s);
        MfaLog.e("*********  EnrollmentException=" + s + "\n" );
    }
}
