/*
 * Wires the app's platform channels into the engine in configureFlutterEngine, which runs as the
 * activity is created, so they exist before Dart's first call. The launch intent goes to the link
 * channel here, and each later intent goes to it through onNewIntent.
 */
package brimerio.qzt;

import android.content.Intent;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's method channels on the Flutter engine and hands new intents to the deep-link
 * channel.
 */
public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        MicrosoftSpeechMethodChannel.registerWith(flutterEngine);
        UniLinkMethodChannel.registerWith(flutterEngine, getIntent());
        FunctionSpeechMethodChannel.registerWith(flutterEngine, this);
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        UniLinkMethodChannel.onNewIntent(intent);
    }
}
