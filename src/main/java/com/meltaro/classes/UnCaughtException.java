/*
 * As the default uncaught-exception handler, it logs the throwable through L, finishes the
 * activity it was given and kills its own process.
 */
package com.meltaro.classes;

import android.app.Activity;
import android.os.Process;

import com.meltaro.utility.L;

/**
 * Default handler for uncaught exceptions: logs the crash, finishes the activity and ends the
 * process.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public UnCaughtException(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        L.error(e);
        activity.finish();
        // The previous default handler is never called, so ending the process here is the only way
        // out.
        Process.killProcess(Process.myPid());
    }
}
