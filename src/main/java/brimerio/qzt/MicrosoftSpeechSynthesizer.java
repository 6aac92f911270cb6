/*
 * Performs one blocking text-to-speech request per call. Each call builds a fresh config, speaker
 * output and synthesizer, speaks the text, answers the Flutter call through the main handler, and
 * closes every SDK object it opened. The method channel calls it on its single speech thread, so
 * requests are spoken one after another.
 */
package brimerio.qzt;

import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import io.flutter.plugin.common.MethodChannel;

public class MicrosoftSpeechSynthesizer {

    /**
     * Speaks text aloud with a zh-CN neural voice on the default speaker, using the key and region
     * set by initMicrosoft. It answers true when speech completes and false when cancelled, on the
     * main thread.
     */
    static void beginSpeak(String content, MethodChannel.Result result) {
        // Read on each call, so the latest key and region from initMicrosoft apply.
        SpeechConfig speechConfig = SpeechConfig.fromSubscription(MicrosoftSpeechRecognizer.SpeechSubscriptionKey, MicrosoftSpeechRecognizer.SpeechRegion);

        speechConfig.setSpeechSynthesisLanguage("zh-CN");
        speechConfig.setSpeechSynthesisVoiceName("zh-CN-XiaoxiaoNeural");

        AudioConfig audioConfig = AudioConfig.fromDefaultSpeakerOutput();

        SpeechSynthesizer speechSynthesizer = new SpeechSynthesizer(speechConfig, audioConfig);

        // SpeakText returns only after the text has been spoken, which is why the caller runs this
        // off the main thread.
        SpeechSynthesisResult speechSynthesisResult = speechSynthesizer.SpeakText(content);
        if (speechSynthesisResult.getReason() == ResultReason.SynthesizingAudioCompleted) {
            MicrosoftSpeechMethodChannel.mainHandler.post(() -> result.success(true));
        } else if (speechSynthesisResult.getReason() == ResultReason.Canceled) {
            // The answer is posted before the cancellation details are logged; only an Error
            // cancellation also logs its code and details. Only completed and cancelled results
            // answer the call.
            MicrosoftSpeechMethodChannel.mainHandler.post(() -> result.success(false));
            SpeechSynthesisCancellationDetails cancellation = SpeechSynthesisCancellationDetails.fromResult(speechSynthesisResult);

            System.out.println("CANCELED: Reason=" + cancellation.getReason());

            if (cancellation.getReason() == CancellationReason.Error) {
                System.out.println("微软文本转语音失败: ErrorCode=" + cancellation.getErrorCode());
                System.out.println("微软文本转语音失败: ErrorDetails=" + cancellation.getErrorDetails());
            }
        }
        // Objects are closed from the result back to the config, the reverse of their creation
        // order.
        speechSynthesisResult.close();
        speechSynthesizer.close();
        audioConfig.close();
        speechConfig.close();

    }
}
