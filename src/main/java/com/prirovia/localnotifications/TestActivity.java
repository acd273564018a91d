/*
 * Demo screen that inflates a layout and sets its toolbar as the action bar. A floating button
 * only shows a placeholder snackbar. Another button passes a title, body, link and two button
 * labels to NotificationGenerator.generateNotification.
 */
package com.prirovia.localnotifications;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        Button generateNotificationButton = findViewById(R.id.generate_notif_button);
        generateNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the base context rather than the activity. The second argument is the
                // current time in milliseconds cast to int, which keeps its low 32 bits, so taps
                // at least a millisecond apart pass different values.
                NotificationGenerator.generateNotification(TestActivity.this.getBaseContext(), (int)System.currentTimeMillis(), "Test notification", "This is test notification which is come from tap the button.", "http://google.com", "Confirm", "Decline");
            }
        });
    }

}
