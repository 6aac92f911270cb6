/*
 * Robolectric tests of the microsoft/speech channel, acting as Dart through the DartExecutor and
 * Answer, in which every recognition or synthesis session ends cancelled. The dictation test
 * compares the recognizer's private reco by identity to see when overlapping calls make a new
 * recognizer. The other tests check what is answered, and when, once speech or a file
 * transcription is cancelled.
 */
package brimerio.qzt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Azure Speech service can't be reached here, so recognition and speech end cancelled. */
@RunWith(RobolectricTestRunner.class)
public class MicrosoftSpeechTest {
    private static final String CHANNEL = "microsoft/speech";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DartExecutor dart;

    @Before
    public void startApp() {
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    private static Map<String, Object> keys() {
        Map<String, Object> keys = new HashMap<>();
        keys.put("subscription", "test-key");
        keys.put("region", "westus");
        return keys;
    }

    @Test
    public void dictationStartsPausesResumesAndEnds() throws Exception {
        assertEquals(true, Answer.call(dart, CHANNEL, "initMicrosoft", keys()).await().value);
        // initMicrosoft stores the key in a static field of MicrosoftSpeechRecognizer.
        assertEquals("test-key", MicrosoftSpeechRecognizer.SpeechSubscriptionKey);
        ArrayList<String> phrases = new ArrayList<>(Arrays.asList("小智", "会议纪要"));
        Answer begun = Answer.call(dart, CHANNEL, "beginRecord", phrases);
        // The current recognizer's private reco, kept so that later checks can tell by identity
        // whether it was replaced.
        Object recognizer = ReflectionHelpers.getField(MicrosoftSpeechMethodChannel.recognizer, "reco");
        // A second begin before the first has started is answered at once, with no second recognizer.
        assertEquals(true, Answer.call(dart, CHANNEL, "beginRecord", phrases).value);
        assertSame(recognizer, ReflectionHelpers.getField(MicrosoftSpeechMethodChannel.recognizer, "reco"));
        assertEquals(true, begun.await().value);
        // A resume right after a pause, before the stop has ended, starts a new recognizer.
        Answer paused = Answer.call(dart, CHANNEL, "pauseRecord", null);
        assertEquals(true, Answer.call(dart, CHANNEL, "resumeRecord", null).await().value);
        assertNotSame(recognizer, ReflectionHelpers.getField(MicrosoftSpeechMethodChannel.recognizer, "reco"));
        assertEquals(true, paused.await().value);
        assertTrue(Answer.call(dart, CHANNEL, "endRecord", null).await().value instanceof List);

        // endRecord drops the recognizer: pausing or ending again answers "NPE".
        assertEquals("NPE", Answer.call(dart, CHANNEL, "pauseRecord", null).await().errorCode);
        assertEquals("NPE", Answer.call(dart, CHANNEL, "endRecord", null).await().errorCode);
    }

    @Test
    public void speakingAnswersFalseWhenCancelled() throws Exception {
        Answer.call(dart, CHANNEL, "initMicrosoft", keys());
        Answer spoken = Answer.call(dart, CHANNEL, "beginSpeak", "你好");
        // Read right after the call returns and before any await: null means the handler returned
        // without waiting for synthesis and answers later.
        assertNull("the main thread waited for speech to end", spoken.value);
        assertEquals(false, spoken.await().value);
    }

    @Test
    public void fileTranscriptionAnswersEmptyTextWhenCancelledOrMissing() throws Exception {
        File wav = folder.newFile("speech.wav");
        // 16000 zero bytes after a 44-byte header: at 16 kHz, mono and 16 bits, that is 8000
        // samples, or half a second of silence.
        byte[] pcm = new byte[16000];
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard little-endian PCM WAV header. The RIFF size is 36 plus the data length (16036
        // here), followed by fmt size 16, format 1, one channel and 16000 Hz. The byte rate is
        // 16000 × 2 = 32000, then block align 2, 16 bits, and the data size.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(header.array());
            out.write(pcm);
        }
        Map<String, Object> args = keys();
        args.put("filePath", wav.getPath());
        // No final text was recognized before the cancel, so the joined text is empty.
        assertEquals("", Answer.call(dart, CHANNEL, "transAudioFile", args).await().value);

        // A missing file is answered "" too, then the failure is rethrown.
        args.put("filePath", new File(folder.getRoot(), "missing.wav").getPath());
        Answer answer = new Answer();
        // Called directly with an Answer held here, so that the thrown exception can be caught and
        // the answer read afterwards.
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> dart.invokeMethod(CHANNEL, "transAudioFile", args, answer));
        // AudioFileToTextManager throws FileNotFoundException for the missing path, and it arrives
        // here as the cause.
        assertTrue(thrown.getCause() instanceof FileNotFoundException);
        // Read without await: the empty answer was set before the throw, with no looper idling.
        assertEquals("", answer.value);
    }
}
