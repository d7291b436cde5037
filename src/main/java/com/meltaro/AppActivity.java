/*
 * Shared base for the app's activities: a reference to itself, debug logging through L under its
 * one tag, short toasts, and a back action each subclass must define.
 */
package com.meltaro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.meltaro.utility.L;

/**
 * Base of the app's activities: keeps itself in activity for helpers that need it, and gives
 * debug logging, toasts and a back action of its own.
 */
public abstract class AppActivity extends AppCompatActivity {

    protected Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate, so the field is null for code that reads it before the
        // activity is created.
        activity = this;
    }

    public void debug(String message) {
        L.debug(message);
    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public abstract void goBack();
}
