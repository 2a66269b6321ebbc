/*
 * Shows a splash layout for two seconds, then starts LibraryActivity. It forwards the launching
 * intent's extras, and also its data URI unless the launch came from history. onStart posts the
 * delayed start and onStop removes it, so leaving early cancels the start and coming back restarts
 * the full two seconds.
 */
package de.welralia.lookup.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import de.welralia.lookup.R;

public class SplashActivity extends Activity {

    private Handler handler;

    private Runnable openLibraryTask = () -> openLibrary();

    private void openLibrary() {
        Intent i = new Intent(this, LibraryActivity.class);
        // A relaunch from history carries the old intent's data again; the flag test keeps that
        // data from being forwarded.
        if(getIntent().getData()!=null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0) {
            i.setData(getIntent().getData());
        }
        if(getIntent().getExtras()!=null) {
            i.putExtras(getIntent().getExtras());
        }
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        handler = new Handler();

        // No external files directory means storage is unavailable; calling finish inside onCreate
        // skips onStart, so the library is never opened.
        if(getExternalFilesDir(null)==null) {
            Toast.makeText(this, R.string.dialog_message_sdcard_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        handler.postDelayed(openLibraryTask, 2000L);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(openLibraryTask);

        super.onStop();
    }

}
