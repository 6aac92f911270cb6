/*
 * Wraps an AudioRecord as a pull audio source for the speech SDK. Recording starts in the
 * constructor, the SDK pulls PCM bytes through read(), and close() stops and frees the recorder.
 * The format is 16 kHz, 16-bit, mono, which is 32,000 bytes per second of audio.
 */
package brimerio.qzt;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback;

public class MicrophoneStream extends PullAudioInputStreamCallback {

    private AudioRecord recorder;
    private static final int SAMPLE_RATE = 16000;
    private final AudioStreamFormat format;

    public MicrophoneStream() {
        // This must match the AudioRecord settings in initMic.
        format = AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE, (short) 16, (short) 1);
        initMic();
    }


    @Override
    public int read(byte[] dataBuffer) {
        // Once close() has set the recorder to null, reads return 0 bytes instead of touching the
        // freed recorder.
        if (recorder != null) {
            return recorder.read(dataBuffer, 0, dataBuffer.length);
        } else {
            return 0;
        }
    }

    @Override
    public void close() {
        recorder.stop();
        recorder.release();
        recorder = null;
    }

    private void initMic() {
        AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build();

        // Uses the voice-recognition source. Building and starting the recorder here means capture
        // begins as soon as the stream is constructed.
        recorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(audioFormat)
                .build();

        recorder.startRecording();
    }

    public AudioStreamFormat getFormat() {
        return format;
    }
}
