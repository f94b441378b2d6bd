/*
 * Checked exception whose constructor logs its message as an error the moment it is created,
 * before any catch runs.
 */
package com.intel.authenticate.exception;

import com.intel.authenticate.utils.MfaLog;

public class AuthenticationException extends Exception {
    public AuthenticationException(String s)
    {
        super(s);
        MfaLog.e("********* AuthenticationException=" + s + "\n" );
    }
}
