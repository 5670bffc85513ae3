/*
 * Stand-in for the Flutter engine's activity base class (the engine is a host, not served here):
 * onCreate creates an engine and lets the activity configure it. The Dart side (the example and
 * the tests) sends its calls through that engine's messenger.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    /** The engine this activity created, handed to the Dart side. */
    public FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    /**
     * The body is empty here, whereas Flutter's own default registers the generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}
}
