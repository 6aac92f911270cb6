/*
 * Dispatches Flutter calls on the "microsoft/speech" channel to the speech classes: recording
 * calls go to one shared recognizer, speaking runs on a single background thread, and file
 * transcription runs inline. registerWith must run first, because it creates both channels,
 * including the callback channel the recognizer uses to push live transcripts to Flutter. All
 * state is static, so every handler instance shares the same recognizer, channels and executor.
 */
package brimerio.qzt;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MicrosoftSpeechMethodChannel implements MethodChannel.MethodCallHandler {

    static String CHANNEL = "microsoft/speech";

    /**
     * Posts onto the main looper; the recognizer and synthesizer use it so channel results and
     * invokeMethod calls happen on the main thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    static MethodChannel methodChannel;

    static MethodChannel flutterChannel;

    /**
     * Created lazily by initMicrosoft, beginRecord or resumeRecord, and dropped by endRecord, so
     * the next beginRecord starts from a fresh object with an empty transcript.
     */
    static MicrosoftSpeechRecognizer recognizer;

    /**
     * Runs speech off the main thread, which would otherwise stay blocked while the text is spoken.
     */
    static ExecutorService speechExecutor = Executors.newSingleThreadExecutor();

    static void registerWith(FlutterEngine flutterEngine) {
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        methodChannel.setMethodCallHandler(new MicrosoftSpeechMethodChannel());
        flutterChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "microsoft_callback_channel");
    }

    /**
     * Synchronized on the handler instance, so one call finishes its dispatch before the next
     * begins; the recording work itself completes later on other threads.
     */
    @Override
    public synchronized void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        System.out.println("收到methodChannel 消息：" + call.method);
        if (TextUtils.equals("initMicrosoft", call.method)) {
            if (recognizer == null) {
                recognizer = new MicrosoftSpeechRecognizer();
            }
            // initMicrosoft expects a map with "subscription" and "region" strings and answers
            // true at once. The values are only stored, and a recognizer whose config is already
            // built keeps the old ones.
            Map<String, Object> obj = (Map<String, Object>) call.arguments;
            String subscription = (String) obj.get("subscription");
            String region = (String) obj.get("region");
            recognizer.initMicrosoft(subscription, region);
            result.success(true);
        } else if (TextUtils.equals("beginRecord", call.method)) {
            if (recognizer == null) {
                recognizer = new MicrosoftSpeechRecognizer();
            }
            // beginRecord expects a list of phrase hints; an empty list adds none.
            ArrayList<String> obj = (ArrayList<String>) call.arguments;
            recognizer.beginRecord(result, obj);
        } else if (TextUtils.equals("resumeRecord", call.method)) {
            if (recognizer == null) {
                recognizer = new MicrosoftSpeechRecognizer();
            }
            recognizer.resumeRecord(result);
        } else if (TextUtils.equals("pauseRecord", call.method)) {
            // Pause and end never create a recognizer; without one they answer an "NPE" error.
            if (recognizer == null) {
                result.error("NPE", null, null);
                return;
            }
            recognizer.pauseRecord(result);
        } else if (TextUtils.equals("endRecord", call.method)) {
            if (recognizer == null) {
                result.error("NPE", null, null);
                return;
            }
            recognizer.stopRecord(result);
            // Cleared right after the stop is issued; the pending stop task still holds the old
            // recognizer and answers with its transcript.
            recognizer = null;
        } else if (TextUtils.equals("beginSpeak", call.method)) {
            // Speaks on speechExecutor, one text at a time; the answer comes back on the main thread.
            speechExecutor.execute(() -> {
                try {
                    MicrosoftSpeechSynthesizer.beginSpeak(call.arguments.toString(), result);
                } catch (RuntimeException e) {
                    mainHandler.post(() -> result.error("error", e.getMessage(), null));
                }
            });
        } else if (TextUtils.equals("transAudioFile", call.method)) {
            // transAudioFile runs on the calling thread and reads "subscription", "region" and
            // "filePath" from a map.
            Map<String, Object> obj = (Map<String, Object>) call.arguments;
            String subscription = (String) obj.get("subscription");
            String region = (String) obj.get("region");
            String path = (String) obj.get("filePath");
            try {
                AudioFileToTextManager.recognizeFromFile(result,
                        subscription,
                        region,
                        path);
            } catch (ExecutionException e) {
                // Each checked failure first answers an empty string, so the Dart side gets a
                // reply, and then rethrows it unchecked.
                result.success("");
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                result.success("");
                throw new RuntimeException(e);
            } catch (IOException e) {
                result.success("");
                throw new RuntimeException(e);
            }
        } else {
            // Method names that match no branch answer notImplemented.
            result.notImplemented();
        }

    }



}
