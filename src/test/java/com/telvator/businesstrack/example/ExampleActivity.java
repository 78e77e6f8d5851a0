/*
 * Calls ZampAppAnalytics from an activity's lifecycle: init with a fixed key and channel on
 * create, onResume and onPause after the framework's callbacks, and onRegister for user-1 on each
 * button click.
 */
package com.telvator.businesstrack.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.telvator.businesstrack.ZampAppAnalytics;

/**
 * An app screen that reports itself through the SDK and registers a user when its button is
 * pressed.
 */
public class ExampleActivity extends Activity {
    /**
     * ExampleApp puts the same key and channel into the meta-data before it creates this screen.
     */
    static final String APP_KEY = "example-appkey";
    static final String CHANNEL_ID = "example-channel";

    /**
     * Package-visible so ExampleApp can click it.
     */
    Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZampAppAnalytics.init(this, APP_KEY, CHANNEL_ID);
        registerButton = new Button(this);
        registerButton.setText("Register");
        registerButton.setOnClickListener(v -> ZampAppAnalytics.onRegister(this, "user-1", true));
        setContentView(registerButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZampAppAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ZampAppAnalytics.onPause(this);
    }
}
