package com.cyrifen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The reminder settings screen; its layout holds the NotificationSettingActivityFragment.
 */
public class NotificationSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
