/*
 * Startup step that passes the classpath resource config.properties to PropertiesDifference, which
 * writes mergedConfig.properties to external storage for MenuSetupHelper to load. Only after that
 * merge returns does it launch com.evsalia.tabook.MainActivity with CLEAR_TOP and finish.
 */
package ch.nortario.tabook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsalia.tabook.PropertiesDifference;

/**
 * Merges the bundled config, then starts the main activity and finishes itself.
 */
public class MainActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PropertiesDifference.getInstance().compareConfigFiles(getClass().getClassLoader().getResourceAsStream("config.properties"));

        Intent mainIntent = new Intent(MainActivity.this, com.evsalia.tabook.MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        MainActivity.this.finish();

    }
}
