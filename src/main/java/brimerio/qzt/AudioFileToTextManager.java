/*
 * Runs Azure Speech continuous recognition over a WAV file and blocks the caller until it ends.
 * Listeners append each final text to a shared StringBuilder and release a semaphore on cancel or
 * session stop. The caller waits on that semaphore, stops recognition, closes the SDK objects, and
 * only then answers the result.
 */
package brimerio.qzt;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

/**
 * zh-CN transcription of a whole WAV file. The final texts are joined in order; a cancelled
 * recognition answers what was recognized before it.
 */
public class AudioFileToTextManager {

    /**
     * Blocks until the file has been recognized to its end or recognition is cancelled.
     */
    static void recognizeFromFile(MethodChannel.Result result, String subscription, String region, String filePath)
            throws ExecutionException, InterruptedException, IOException {
        // Checked before any SDK object exists, so a bad path throws with nothing to close and the
        // result left unanswered.
        if (!new File(filePath).isFile()) {
            throw new FileNotFoundException(filePath);
        }
        SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscription, region);
        AudioConfig audioInput = AudioConfig.fromWavFileInput(filePath);
        SpeechRecognizer reco = new SpeechRecognizer(speechConfig, "zh-CN", audioInput);
        StringBuilder text = new StringBuilder();
        // Starts with no permits, so acquire blocks until cancel or session stop releases one;
        // either event alone wakes the caller.
        Semaphore stopped = new Semaphore(0);
        try {
            reco.recognized.addEventListener((s, e) -> {
                if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                    // Texts are joined with no separator, so the finals "你好" then "世界" give
                    // "你好世界".
                    text.append(e.getResult().getText());
                }
            });
            reco.canceled.addEventListener((s, e) -> {
                System.out.println("微软文件识别取消: " + e.getReason() + " " + e.getErrorDetails());
                stopped.release();
            });
            reco.sessionStopped.addEventListener((s, e) -> stopped.release());
            // get() waits for the start to finish, so a start failure surfaces here as
            // ExecutionException and the finally block still closes everything.
            reco.startContinuousRecognitionAsync().get();
            stopped.acquire();
            reco.stopContinuousRecognitionAsync().get();
        } finally {
            reco.close();
            audioInput.close();
            speechConfig.close();
        }
        result.success(text.toString());
    }
}
