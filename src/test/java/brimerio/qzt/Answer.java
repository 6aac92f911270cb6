/*
 * Test helper that stands in for Dart's reply callback. call sends a method through the
 * DartExecutor with a fresh Answer, and await blocks the test until one of the three reply methods
 * has recorded its outcome through given.
 */
package brimerio.qzt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The answer to one call that Dart makes. Flutter takes answers on the main thread only, so await
 * runs the main looper until the answer comes, then checks where it came from.
 */
class Answer implements MethodChannel.Result {
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * Volatile because a reply may be written on a different thread from the test thread that
     * reads it.
     */
    volatile Object value;
    volatile String errorCode;
    volatile boolean notImplemented;
    private volatile boolean onMain;

    static Answer call(DartExecutor dart, String channel, String method, Object arguments) {
        Answer answer = new Answer();
        dart.invokeMethod(channel, method, arguments, answer);
        return answer;
    }

    Answer await() throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        // Polls every 10 ms and idles the main looper between polls, since Robolectric runs
        // replies posted there only when the looper is idled; after 60 seconds the "no answer"
        // assertion fails instead of hanging.
        while (!answered.await(10, TimeUnit.MILLISECONDS)) {
            assertTrue("no answer", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("answered off the main thread", onMain);
        return this;
    }

    private void given() {
        onMain = Looper.getMainLooper().isCurrentThread();
        answered.countDown();
    }

    @Override
    public void success(Object result) {
        value = result;
        given();
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
        given();
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        given();
    }
}
