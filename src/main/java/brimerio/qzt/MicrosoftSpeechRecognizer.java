/*
 * Runs continuous zh-CN recognition from the microphone and streams the transcript to Flutter.
 * beginRecord starts a fresh transcript, and resumeRecord starts a new recognizer that appends to
 * the existing one. pauseRecord and stopRecord stop recognition and close the microphone, and
 * stopRecord also answers with the list of phrases. Each start builds a new microphone stream and
 * recognizer, registers partial and final listeners, and hands the SDK start task to
 * setOnTaskCompletedListener, which answers Flutter on the main thread. The key and region are
 * static, shared with the synthesizer, and set through initMicrosoft.
 */
package brimerio.qzt;

import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.PhraseListGrammar;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MicrosoftSpeechRecognizer {

    /**
     * Set by initMicrosoft and read by init() and by the synthesizer on every speak call.
     */
    public static String SpeechSubscriptionKey = "";
    public static String SpeechRegion = "";
    private static final String logTag = "microsoft_speech_config";

    private SpeechRecognizer reco = null;
    private AudioConfig audioInput = null;
    /**
     * Holds final phrases in arrival order; the transcript sent to Flutter joins them with no
     * separator.
     */
    private ArrayList<String> content = new ArrayList<>();


    private interface OnTaskCompletedListener<T> {
        void onCompleted(T taskResult);
    }

    /**
     * Becomes true when a start is issued, and false when a pause or stop is issued or a start or
     * stop task fails.
     */
    boolean isStarted = false;


    /**
     * A cached pool, so each pending start or stop wait gets its own thread instead of queuing
     * behind another.
     */
    private static ExecutorService s_executorService;
    static {
        s_executorService = Executors.newCachedThreadPool();
    }


    private SpeechConfig speechConfig;

    // Speech-to-text from microphone.
    private MicrophoneStream microphoneStream;

    public void initMicrosoft(String subscriptionKey, String region) {
        SpeechSubscriptionKey = subscriptionKey;
        SpeechRegion = region;
        System.out.println("----------------取得microsoft密钥");
    }

    private void init() {
        System.out.println("----------------初始化speech config");
        // Built once per recognizer instance, on the first begin or resume; later key or region
        // changes do not reach it.
        speechConfig = SpeechConfig.fromSubscription(SpeechSubscriptionKey, SpeechRegion);

    }

    public synchronized void beginRecord(MethodChannel.Result result, ArrayList<String> keyWords) {
        if (speechConfig == null) {
            init();
        }

        // A second start while one is active answers true without creating a new recognizer or
        // microphone.
        if (isStarted){
            System.out.println("----------------微软录音已经开始，返回");
            result.success(true);
            return;
        }

        try {
            System.out.println("----------------清空列表");
            // Starting fresh drops any earlier transcript on this object; resumeRecord keeps it.
            content.clear();
            // createMicrophoneStream closes the previous stream first, so this object holds at
            // most one open AudioRecord.
            audioInput = AudioConfig.fromStreamInput(createMicrophoneStream());
            reco = new SpeechRecognizer(speechConfig, "zh-CN", audioInput);

            // Each partial replaces the previous one and is sent as finished phrases plus the
            // current guess. Example: content ["a","b"] with partial "c" sends "abc" as
            // "recording_trans".
            reco.recognizing.addEventListener((s, e) -> {
                String partialText = e.getResult().getText();
                lastString = partialText;
                System.out.println("----------------微软录音收到内容：" + partialText);
                String all = "";
                Iterator<String> it = content.iterator();
                while (it.hasNext()) {
                    String x = it.next();
                    all += x;
                }
                all += partialText;
                Map<String, Object> args = new HashMap<>();
                args.put("content", all);
                // Posted to the main handler because Flutter channel calls must be made on the
                // platform thread.
                MicrosoftSpeechMethodChannel.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MicrosoftSpeechMethodChannel.flutterChannel.invokeMethod("recording_trans", args);
                    }
                });

            });

            reco.recognized.addEventListener((s, speechRecognitionResultEventArgs) -> {
                final String finalText = speechRecognitionResultEventArgs.getResult().getText();
                System.out.println("===============================================");
                System.out.println("微软录音收到最终内容：" + finalText);

                // The final phrase is appended and the pending partial cleared, so stopRecord does
                // not add it twice. Example: content ["a"] plus final "b" sends "ab" as
                // "record_trans".
                content.add(finalText);

                String display = "";
                lastString = "";
                Iterator<String> it = content.iterator();
                while (it.hasNext()) {
                    String x = it.next();
                    display += x;
                }

                Map<String, Object> args = new HashMap<>();
                args.put("content", display);
                MicrosoftSpeechMethodChannel.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MicrosoftSpeechMethodChannel.flutterChannel.invokeMethod("record_trans", args);
                    }
                });
            });

            // Phrase hints bias recognition toward the given words; an empty list skips the
            // grammar.
            if (keyWords.size() > 0) {
                PhraseListGrammar phraseListGrammar = PhraseListGrammar.fromRecognizer(reco);
                for (int i = 0; i < keyWords.size(); i++) {
                    phraseListGrammar.addPhrase(keyWords.get(i));
                }
            }
            // Saved so that resumeRecord can apply the same hints to its new recognizer.
            tempKeyWords.clear();
            tempKeyWords.addAll(keyWords);
            setOnTaskCompletedListener(reco.startContinuousRecognitionAsync(), result, taskResult -> {
                System.out.println("----------------method channel 回调结果");
                result.success(true);
            });
            // Set as soon as the start is issued, before the task completes; a failed start clears
            // it again through setOnTaskCompletedListener.
            isStarted = true;
        } catch (Exception e) {
            // A failure thrown here is answered with the exception message as a success value, not
            // as an error, and isStarted stays unchanged.
            result.success(e.getMessage());
            System.out.println(e.getMessage());
        }
    }



    /**
     * The latest partial text not yet finalized; it is emptied on each final result.
     */
    String lastString;

    private ArrayList<String> tempKeyWords = new ArrayList<>();

    /**
     * Works like beginRecord, except that it keeps the transcript and reuses the hints saved by
     * the last beginRecord, so new phrases continue the earlier text.
     */
    public synchronized void resumeRecord(MethodChannel.Result result) {
        if (speechConfig == null) {
            init();
        }

        if (isStarted){
            System.out.println("----------------微软录音已经开始，返回");
            result.success(true);
            return;
        }

        try {
            audioInput = AudioConfig.fromStreamInput(createMicrophoneStream());
            reco = new SpeechRecognizer(speechConfig, "zh-CN", audioInput);

            reco.recognizing.addEventListener((s, e) -> {
                String partialText = e.getResult().getText();
                System.out.println("----------------微软录音收到内容：" + partialText);
                lastString = partialText;
                String all = "";
                Iterator<String> it = content.iterator();
                while (it.hasNext()) {
                    String x = it.next();
                    all += x;
                }
                all += partialText;
                Map<String, Object> args = new HashMap<>();
                args.put("content", all);
                MicrosoftSpeechMethodChannel.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MicrosoftSpeechMethodChannel.flutterChannel.invokeMethod("recording_trans", args);
                    }
                });

            });

            reco.recognized.addEventListener((s, speechRecognitionResultEventArgs) -> {
                final String finalText = speechRecognitionResultEventArgs.getResult().getText();
                System.out.println("===============================================");
                System.out.println("微软录音收到最终内容：" + finalText);

                content.add(finalText);

                String display = "";
                lastString = "";
                Iterator<String> it = content.iterator();
                while (it.hasNext()) {
                    String x = it.next();
                    display += x;
                }

                Map<String, Object> args = new HashMap<>();
                args.put("content", display);
                MicrosoftSpeechMethodChannel.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MicrosoftSpeechMethodChannel.flutterChannel.invokeMethod("record_trans", args);
                    }
                });
            });

            if (tempKeyWords.size() > 0) {
                PhraseListGrammar phraseListGrammar = PhraseListGrammar.fromRecognizer(reco);
                for (int i = 0; i < tempKeyWords.size(); i++) {
                    phraseListGrammar.addPhrase(tempKeyWords.get(i));
                }
            }
            setOnTaskCompletedListener(reco.startContinuousRecognitionAsync(), result, taskResult -> {
                System.out.println("----------------method channel 回调结果");
                result.success(true);
            });
            isStarted = true;
        } catch (Exception e) {
            result.success(e.getMessage());
            System.out.println(e.getMessage());
        }
    }

    /**
     * Clears isStarted at once. The answer comes when the stop task finishes, or immediately when
     * no recognizer exists. The transcript and hints are kept for resumeRecord.
     */
    public void pauseRecord(MethodChannel.Result result){
        System.out.println("----------------pause record");
        if (reco != null){
            isStarted = false;
            setOnTaskCompletedListener(reco.stopContinuousRecognitionAsync(), result, taskResult -> {
                System.out.println("----------------连续录音暂停");
                result.success(true);
            });
        }else {
            isStarted = false;
            result.success(true);
        }
        // Closes the microphone right after the stop is issued, without waiting for the task; once
        // closed, its read returns 0.
        releaseMicrophoneStream();
    }

    /**
     * Answers with the phrase list itself, so Flutter receives a list of strings; with no
     * recognizer it answers the current list unchanged.
     */
    public void stopRecord(MethodChannel.Result result) {
        System.out.println("----------------stop record");
        if (reco != null){
            isStarted = false;
            setOnTaskCompletedListener(reco.stopContinuousRecognitionAsync(), result, taskResult -> {
                System.out.println("----------------连续录音已结束，method channel 回调结果");
                // Keeps words heard but not yet finalized. Example: ["a"] with partial "b" gives
                // ["a","b"]. Nothing is added when no partial is pending.
                if (!TextUtils.isEmpty(lastString)) {
                    content.add(lastString);
                }
                result.success(content);
            });
        }else {
            isStarted = false;
            result.success(content);
        }
        releaseMicrophoneStream();
    }

    private MicrophoneStream createMicrophoneStream() {
        releaseMicrophoneStream();
        microphoneStream = new MicrophoneStream();
        return microphoneStream;
    }

    /**
     * Does nothing when no stream is open, so both pause and stop can call it.
     */
    private void releaseMicrophoneStream() {
        if (microphoneStream != null) {
            microphoneStream.close();
            microphoneStream = null;
            System.out.println("----------------microphoneStream 置空");
        }
    }

    /**
     * Calls the listener on the main thread after the task finishes. If the task fails, the
     * listener never runs: recording counts as stopped and channelResult answers the error.
     */
    private <T> void setOnTaskCompletedListener(Future<T> task, MethodChannel.Result channelResult, OnTaskCompletedListener<T> listener) {
        s_executorService.submit(() -> {
            try {
                // Blocks this pool thread until the SDK task ends.
                T result = task.get();
                MicrosoftSpeechMethodChannel.mainHandler.post(() -> listener.onCompleted(result));
            } catch (ExecutionException e) {
                MicrosoftSpeechMethodChannel.mainHandler.post(() -> {
                    isStarted = false;
                    channelResult.error("TASK_FAILED", e.getMessage(), null);
                });
            }
            return null;
        });
    }
}
