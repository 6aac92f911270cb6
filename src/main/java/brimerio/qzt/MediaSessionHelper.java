/*
 * Bridges headset and media buttons to Flutter. The constructor starts a looping clip, opens an
 * active MediaSession that handles media buttons and transport controls, and requests music audio
 * focus. The session callback turns key presses into "headphoneAction" calls on the headphone
 * channel, each carrying an "event" of play, pause, next or pre. Play/pause and hook presses go
 * through a 300 ms timer, so a double press becomes "next" and a single press becomes "play".
 * release() deactivates the session and frees the player.
 */
package brimerio.qzt;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.view.KeyEvent;

import io.flutter.Log;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class MediaSessionHelper {

    private MediaSession mediaSession;

    private MediaPlayer mediaPlayer;


    public MediaSessionHelper(Context context) {
        // The channel is read once here, so the callback always sends to whatever headphoneChannel
        // held at construction, and it must already be set by then.
        MethodChannel channel = FunctionSpeechMethodChannel.headphoneChannel;
        // The clip loops until release() frees the player. MediaPlayer.create returns null if the
        // resource cannot be prepared, and the next line would then throw.
        mediaPlayer = MediaPlayer.create(context, R.raw.placeholder_audio);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();

        mediaSession = new MediaSession(context, "MyMediaSessionHelper");

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Request code 0 with FLAG_IMMUTABLE: this ACTION_MEDIA_BUTTON broadcast becomes the
        // session's media button receiver.
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);

        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Only the supported-action mask is set (play, pause, play/pause, next, previous); no
        // playback state or position is given.
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_PLAY_PAUSE)
                .build();
        mediaSession.setPlaybackState(playbackState);

        mediaSession.setCallback(new MediaSession.Callback() {
            // Acts only on ACTION_DOWN key events. Every event, including key-up and intents
            // without a key, is reported as handled by returning true.
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // A fresh map is made per key press, and each timer runnable captures the map
                    // of the press that posted it.
                    Map<String, String> params = new HashMap<>();
                    Log.d("headphone", String.valueOf(keyEvent.getKeyCode()));
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        // Worked timing: a first press at t=0 finds lastClickTime 0 (or more than
                        // 300 ms old), records t and schedules "play" at t=300. A second press at
                        // t=200 is inside the window, so it cancels that "play" and schedules
                        // "next" at t=500. Each runnable resets lastClickTime to 0 when it fires,
                        // so the next press starts a new sequence.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastClickTime < DOUBLE_CLICK_DELAY) {
                                // 双击事件
                                if (singleClickRunnable != null) {
                                    clickHandler.removeCallbacks(singleClickRunnable);
                                }
                                if (doubleClickRunnable != null){
                                    // A third quick press also lands here and replaces the pending
                                    // "next", so one burst sends only one "next".
                                    doubleClickHandler.removeCallbacks(doubleClickRunnable);
                                }
                                lastClickTime = currentTime;
                                doubleClickRunnable = () -> {
                                    params.put("event", "next");
                                    lastClickTime = 0;
                                    channel.invokeMethod("headphoneAction", params);
                                };

                                doubleClickHandler.postDelayed(doubleClickRunnable, DOUBLE_CLICK_DELAY);
                                return true;
                            } else {
                                lastClickTime = currentTime;
                                singleClickRunnable = () -> {
                                    params.put("event", "play");
                                    lastClickTime = 0;
                                    channel.invokeMethod("headphoneAction", params);
                                };
                                clickHandler.postDelayed(singleClickRunnable, DOUBLE_CLICK_DELAY);
                            }
                            break;
                        // The remaining media keys are sent at once, without any timer.
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            params.put("event", "next");
                            channel.invokeMethod("headphoneAction", params);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            params.put("event", "pre");
                            channel.invokeMethod("headphoneAction", params);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            params.put("event", "play");
                            channel.invokeMethod("headphoneAction", params);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            params.put("event", "pause");
                            channel.invokeMethod("headphoneAction", params);
                            break;
                        // Key codes not listed are logged above and then ignored.
                        default:
                            break;
                    }
                    return true;
                }
                return true;
            }
        });

        // The session is activated only after its receiver, flags, state and callback are set, so
        // the first button events already reach the handler.
        mediaSession.setActive(true);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener only logs gain and loss; transient loss and ducking match no case. The
        // request result is only logged, so construction goes on even when focus is denied.
        int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int state) {
                switch (state) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.d("headphone", "获取焦点");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.d("headphone", "失去焦点");
                        break;
                }
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("headphone", "成功获取音频焦点");
        }
    }

    /**
     * Field initializers run before the constructor body even though they appear below it, so
     * these handlers exist when the callback first fires. The no-argument Handler binds to the
     * constructing thread's Looper, and the timer runnables run on that thread.
     */
    private final Handler clickHandler = new Handler();
    private Handler doubleClickHandler = new Handler();
    /**
     * In milliseconds, this is both the double-press window and the delay before a pending event
     * is sent.
     */
    private static final int DOUBLE_CLICK_DELAY = 300; // 双击间隔时间
    private long lastClickTime = 0;
    private Runnable singleClickRunnable;
    private Runnable doubleClickRunnable;

    /**
     * Each resource is set to null after it is released, so a second call does nothing.
     */
    public void release() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
