/*
 * Robolectric tests that act as Dart on function/speech. A fresh MainActivity is built before each
 * test, calls go through the DartExecutor, and what the app pushes back is read from the
 * executor's record of sent calls. Timing is checked by advancing the paused main looper's clock
 * with idle, so a delay of exactly n milliseconds can be told apart from n minus one.
 */
package brimerio.qzt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;

import com.baidu.aip.asrwakeup3.core.wakeup.MyWakeup;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FunctionSpeechTest {
    private static final String CHANNEL = "function/speech";

    private DartExecutor dart;

    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    /** What was sent to Dart on the callback channel: each call's method and argument. */
    private List<String> sentToDart() {
        List<String> calls = new ArrayList<>();
        for (Map.Entry<String, MethodCall> sent : dart.getSentToDart()) {
            // Every pushed call must be on function_callback_channel; the record is never cleared,
            // so each read returns all calls since setup.
            assertEquals("function_callback_channel", sent.getKey());
            calls.add(sent.getValue().method + " " + sent.getValue().arguments);
        }
        return calls;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends a down event and then an up event as two media-button intents, reusing one intent with
     * its key extra replaced.
     */
    private static void press(MediaSession.Callback callback, int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        callback.onMediaButtonEvent(intent);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        callback.onMediaButtonEvent(intent);
    }

    @Test
    public void headsetButtonsGoToDart() throws Exception {
        // Registers a 1000 ms duration and zero preparation delay for R.raw.placeholder_audio,
        // since ShadowMediaPlayer needs media info registered for a data source before it can use
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "android.resource://" + activity.getPackageName() + "/" + R.raw.placeholder_audio),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(true, Answer.call(dart, CHANNEL, "startHeadphone", null).await().value);
        MediaSession session = ReflectionHelpers.getField(FunctionSpeechMethodChannel.mediaSessionHelper, "mediaSession");
        // The session's private mCallback holds a wrapper whose own mCallback is the callback the
        // helper registered.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        idle(1000);

        press(callback, KeyEvent.KEYCODE_HEADSETHOOK);
        // A single hook press reaches Dart only once 300 ms have passed: nothing at 299 ms, play
        // at 300 ms.
        idle(299);
        assertEquals(List.of(), sentToDart());
        idle(1);
        assertEquals(List.of("headphoneAction {event=play}"), sentToDart());

        press(callback, KeyEvent.KEYCODE_HEADSETHOOK);
        idle(100);
        press(callback, KeyEvent.KEYCODE_HEADSETHOOK);
        // Two hook presses 100 ms apart come out as a single next, listed before the next key's
        // own next.
        idle(300);
        press(callback, KeyEvent.KEYCODE_MEDIA_NEXT);
        press(callback, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        press(callback, KeyEvent.KEYCODE_MEDIA_PLAY);
        press(callback, KeyEvent.KEYCODE_MEDIA_PAUSE);
        idle(1000);
        press(callback, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        idle(1000);
        // Expected order: the first play, the double press as next, then next, pre, play and pause
        // for the four media keys, and play for the play/pause key.
        assertEquals(List.of("headphoneAction {event=play}", "headphoneAction {event=next}",
                "headphoneAction {event=next}", "headphoneAction {event=pre}",
                "headphoneAction {event=play}", "headphoneAction {event=pause}",
                "headphoneAction {event=play}"), sentToDart());

        assertEquals(true, Answer.call(dart, CHANNEL, "stopHeadphone", null).await().value);
    }

    @Test
    public void aHeardWakeWordGoesToDartUntilStopped() throws Exception {
        assertEquals(true, Answer.call(dart, CHANNEL, "startWakeUp", "xiaozhi").await().value);
        // MyWakeup passes the word to each started engine's listener, which posts it to a handler,
        // so idle(0) runs that message before the check.
        MyWakeup.heard("小智小智");
        idle(0);
        assertEquals(List.of("wakeupSuccess {content=小智小智}"), sentToDart());

        assertEquals(true, Answer.call(dart, CHANNEL, "stopWakeUp", null).await().value);
        MyWakeup.heard("小智小智");
        idle(0);
        // After stopWakeUp the engine is no longer started, so the second word reaches no listener
        // and only the first call remains.
        assertEquals(1, sentToDart().size());
    }
}
