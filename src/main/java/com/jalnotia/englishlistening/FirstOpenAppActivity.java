/*
 * Shows a start screen whose button asks for notification permission, then opens HomeActivity once
 * any answer arrives, clears the first-open flag and closes itself.
 */
package com.jalnotia.englishlistening;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.jalnotia.englishlistening.controller.ReferenceControl;

public class FirstOpenAppActivity extends AppCompatActivity {
    private static final int MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_open_app);

        findViewById(R.id.tv_start).setOnClickListener(v -> {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Moves on whether the permission was granted or denied; only the request code is checked.
        if (requestCode == MY_PERMISSIONS_REQUEST_POST_NOTIFICATIONS) {
            startHomeActivity();
        }
    }

    private void startHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.zoom_enter, R.animator.zoom_exit);
        // Clears the first-open flag after the home screen has been started.
        ReferenceControl.setFirstOpenApp(FirstOpenAppActivity.this, false);
        // Closing this screen keeps Back from returning to it.
        finish();
    }
}
