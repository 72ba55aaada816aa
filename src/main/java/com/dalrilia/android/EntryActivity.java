/*
 * Takes a launch, reads its data URI as a string and starts MainActivity in a new, cleared task
 * with that string as the "intentUrl" extra, then finishes itself.
 */
package com.dalrilia.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EntryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launch has no data URI; the null is passed on as the extra.
        String intentUrl = getIntent().getDataString();

        // Forward the launch URL to MainActivity in a fresh task.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("intentUrl", intentUrl);
        // The timestamp action makes each forwarded intent differ from earlier ones.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        startActivity(intent);
        finish();
    }
}
