/*
 * Stand-in for Flutter's embedding FlutterActivity (the Flutter engine cannot run here). It does
 * for MainActivity what the embedding does: shows the SurfaceView Flutter draws into, creates the
 * engine and hands it to configureFlutterEngine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.addView(new SurfaceView(this));
        setContentView(content);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here; Flutter's own default registers the generated plugins with the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine the Dart side talks through. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
