package com.intel.authenticate.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class MfaLog {
    private static final String APP_TAG = "MFA";
    private static final int MAX_LOG_SIZE = 2048000;
    private static final String FILE_NAME_STUB = "authenticateLog";
    private static final String FILE_NAME_TYPE = ".txt";

    @SuppressLint("StaticFieldLeak")
    private static MfaLog _mfaLogInstance;

    private FileOutputStream _logOutputStream;
    private Context _context;
    private File _logFile;
    private String _versionName;
    private SimpleDateFormat _dateFormatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS ", Locale.getDefault());

    private MfaLog() { }

    //*****************************************************************************
    public static void i(String message) {
        logMessage("i", message);
    }

    //*****************************************************************************
    public static void d(String message) {
        logMessage("d", message);
    }

    //*****************************************************************************
    public static void e(String message) {
        logMessage("e", message);
    }

    //*****************************************************************************
    public static String traceStack(Throwable e) {
        return Log.getStackTraceString(e);
    }

    //*****************************************************************************
    private String versionName() {
        return _versionName;
    }

    public void setVersionName(String versionName) {
        _versionName = versionName;
    }

    //*****************************************************************************
    private String getOsVersion() {
        return " os=" + Build.VERSION.BASE_OS + " release=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT;
    }

    //*****************************************************************************
    public void setContext(Context context) {
        _context = context;
    }

    //*****************************************************************************
    public boolean isEnabled() {
        synchronized (this) {
            return _context != null && _logOutputStream != null;
        }
    }

    //*****************************************************************************
    public void setEnabled( boolean enabled ) {
        synchronized (this) {
            AuthenticateSettings settings = new AuthenticateSettings(_context);
            if (enabled) {
                enabled = openLogFile();
            } else {
                closeLogFile();
            }
            settings.setIsLogging(enabled);
        }
    }

    //*****************************************************************************
    public void initLogging(Context context, String versionName) {
        setContext(context);
        setVersionName(versionName);
        AuthenticateSettings authenticateSettings = new AuthenticateSettings(context);
        boolean isLogging = authenticateSettings.getIsLogging();
        setEnabled( isLogging );
    }

    //*****************************************************************************
    // Returns information added to the log messages.
    private static String messageHeader(String severity) {
        return severity + "(" + Thread.currentThread().getId() + ") ";
    }

    //*****************************************************************************
    // Prepare the message to be logged, log it to logcat and to the log file if enabled
    private static void logMessage(String severity, String message) {
        String logMessage = messageHeader(severity) + message;
        switch (severity) {
            case "i":
                Log.i(APP_TAG, logMessage);
                break;

            case "d":
                Log.d(APP_TAG, logMessage);
                break;

            case "e":
            default:
                Log.e(APP_TAG, logMessage);
                break;
        }

        // Write the message into the file if it is enabled.
        MfaLog instance = MfaLog.instance();
        if (instance.isEnabled()) {
            instance.logMessage(logMessage);
        }
    }

    //*****************************************************************************
    // Return the one and only instance of this object.
    public static MfaLog instance() {
        if (_mfaLogInstance == null) {
            _mfaLogInstance = new MfaLog();
        }

        return _mfaLogInstance;
    }

    //*****************************************************************************
    public static void release() {
        if (_mfaLogInstance != null) {
            _mfaLogInstance.closeLogFile();
        }
        _mfaLogInstance = null;
    }

    //*****************************************************************************
    private void logMessage( String message ) {
        synchronized (this) {
            if (isEnabled()) {
                writeFile(message);
            }
        }
    }

    //*****************************************************************************
    private void writeFile( String message ) {
        if (!isEnabled()) {
            return;
        }
        try {
            String oneLine = _dateFormatter.format(new Date()) + message + "\n";
            _logOutputStream.write(oneLine.getBytes());

        } catch (java.io.IOException  e) {
            // Get here if the file is closed
            closeLogFile();
        } finally {
            rollLogFile();
        }
    }

    //*****************************************************************************
    private void rollLogFile() {
        if (_logFile != null && _logFile.length() > MAX_LOG_SIZE) {
            openLogFile(createLogFile());
        }
    }

    //*****************************************************************************
    /**
     * Get the count of the log files on the device.
     */
    public int getLogFileCount() {
        ArrayList<File> logFiles = getLogFiles();
        return logFiles == null ? 0 : logFiles.size();
    }

    //*****************************************************************************
    /**
     * Get the list of log files on the device.
     */
    public ArrayList<File> getLogFiles() {
        File[] files = logDirectory().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(FILE_NAME_STUB);
            }
        });
        // If the directory can't be listed return a null list
        if (files == null) {
            return null;
        }
        // Sort the list so that the most recent log is first.
        ArrayList<File> logFiles = new ArrayList<File>(Arrays.asList(files));
        Collections.sort(logFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o2.getPath().compareTo(o1.getPath());
            }
        });
        return logFiles;
    }

    //*****************************************************************************
    /**
     * Delete all the log files.
     */
    public void deleteAllLogFiles() {
        ArrayList<File> logFiles = getLogFiles();
        if (logFiles != null) {
            cleanupFiles(logFiles, 0);
        }
    }

    //*****************************************************************************
    /**
     * Cleanup the log files to the max number indicated.  Delete the files starting
     * at the end of the list.
     *
     * @param logFiles - list of files to reduce
     * @param maxFiles - number of files to keep
     */
    public void cleanupFiles( ArrayList<File> logFiles, int maxFiles ) {
        if (maxFiles < 0) {
            maxFiles = 0;
        }
        for (int i = logFiles.size() - 1; i >= maxFiles; i--) {
            File fileToDelete = logFiles.get(i);
            if ( fileToDelete.delete() ) {
                logFiles.remove(i);
            }
        }
    }

    //*****************************************************************************
    private File getLatestLogFile() {
        ArrayList<File> logFiles = getLogFiles();
        if (logFiles == null || logFiles.size() == 0) {
            return null;
        }
        cleanupFiles(logFiles, 5);
        return logFiles.get(0);
    }
    //*****************************************************************************
    public File logDirectory() {
        return Environment.getExternalStoragePublicDirectory("Intel/");
    }

    //*****************************************************************************
    private boolean openLogFile() {
        // Returns true if file is already enabled.
        if (isEnabled()) {
            return true;
        }
        // If external storage is not available do not start the logging.
        if (!isExternalStorageWritable()) {
            return false;
        }
        // Get the latest logging file on the system or creates a new one if none are available.
        File logFile = getLatestLogFile();
        if (logFile == null) {
            logFile = createLogFile();
        }
        if (logFile == null) {
            // Couldn't get a log file
            return false;
        }
        // Open the log file for output and write that logging has started.
        openLogFile(logFile);
        String message = "Logging started";
        if (versionName() != null) {
            message += " version=" + versionName() + getOsVersion();
        }
        writeFile(message + " **************************************");
        return isEnabled(); // Returns true only when the log file was opened and written into.
    }

    //*****************************************************************************
    // Close the log file and clear the references to it.
    private void closeLogFile() {
        if (isEnabled()) {
            try {
                _logOutputStream.flush();
                _logOutputStream.close();
            } catch (IOException e) {
                // Nothing to do here, can't close the file
            } finally{
                _logOutputStream = null;
                _logFile = null;
            }
        }
    }

    //*****************************************************************************
    // Open a file for output to the log
    private void openLogFile(File outFile) {
        if (outFile != null) {
            // A rolled log closes the file it replaces.
            closeLogFile();
            try {
                _logFile = outFile;
                _logOutputStream = new FileOutputStream(outFile, true);
            } catch (IOException e) {
                // Can't write into the file
                _logFile = null;
                _logOutputStream = null;
            }
        }
    }

    //*****************************************************************************
    // Create a new log file with a timestamp in its name and return the latest log file.
    private File createLogFile() {
        String fileTimestamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(new Date());
        String fileName = FILE_NAME_STUB + fileTimestamp + FILE_NAME_TYPE;
        File logDir = new File(logDirectory() + "/");
        // Create the directory if it doesn't exist
        if (!logDir.exists()) {
            if (!logDir.mkdir()) {
                return null;
            }
        }
        File logFile = new File(logDir, fileName);
        try {
            if (logFile.exists()) {
                logFile.delete();
            }
            logFile.createNewFile();
        }
        catch (IOException e) {
            // Can't create file
            return null;
        }

        return getLatestLogFile();
    }

    //*****************************************************************************
    // Check if the external storage is writable, return 'false' if it is not
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
