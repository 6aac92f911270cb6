package brimerio.qzt;

import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The answer to one call that Dart makes; calls answered from another thread are waited for. */
class Answer implements MethodChannel.Result {
    private final CountDownLatch answered = new CountDownLatch(1);
    volatile Object value;
    volatile String errorCode;
    volatile boolean notImplemented;

    static Answer call(DartExecutor dart, String channel, String method, Object arguments) {
        Answer answer = new Answer();
        dart.invokeMethod(channel, method, arguments, answer);
        return answer;
    }

    Answer await() throws InterruptedException {
        assertTrue("no answer", answered.await(60, TimeUnit.SECONDS));
        return this;
    }

    @Override
    public void success(Object result) {
        value = result;
        answered.countDown();
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
        answered.countDown();
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered.countDown();
    }
}
