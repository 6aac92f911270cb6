/*
 * Robolectric tests of MainActivity's wiring, acting as Dart through the DartExecutor and Answer.
 * Each test builds the activity with a controller whose setup runs onCreate and so
 * configureFlutterEngine. Links arrive as ACTION_VIEW intents, either at launch or later through
 * controller.newIntent, which calls onNewIntent.
 */
package brimerio.qzt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import brimerio.qzt.wxapi.WXEntryActivity;
import brimerio.qzt.wxapi.WXPayEntryActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent link(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void startsAndAnswersTheLinkItWasOpenedWith() throws Exception {
        // setup runs create, start and resume, and the intent given here is what getIntent returns
        // inside configureFlutterEngine.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link("qzt://open?id=7")).setup().get();
        Answer answer = Answer.call(activity.getFlutterEngine().getDartExecutor(), "uni/link", "getUniLink", null);
        assertEquals("qzt://open?id=7", answer.await().value);
    }

    @Test
    public void aNewLinkGoesToDartAndReplacesTheOldOne() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link("qzt://a")).setup();
        DartExecutor dart = controller.get().getFlutterEngine().getDartExecutor();
        // newIntent delivers the intent to onNewIntent of the running activity, which passes it on
        // to the link channel.
        controller.newIntent(link("qzt://b"));

        List<Map.Entry<String, MethodCall>> sent = dart.getSentToDart();
        // Only the later link is pushed: the launch link is answered on request, never sent.
        assertEquals(1, sent.size());
        assertEquals("unilink_callback_channel", sent.get(0).getKey());
        assertEquals("on_new_link", sent.get(0).getValue().method);
        assertEquals("qzt://b", sent.get(0).getValue().arguments);
        assertEquals("qzt://b", Answer.call(dart, "uni/link", "getUniLink", null).await().value);

        // A new intent with no link sends nothing, and getUniLink no longer answers the old link.
        controller.newIntent(new Intent());
        assertEquals(1, dart.getSentToDart().size());
        assertEquals("", Answer.call(dart, "uni/link", "getUniLink", null).await().errorCode);
    }

    @Test
    public void unknownMethodsAnswerNotImplementedOnEveryChannel() throws Exception {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // The three channels MainActivity registers; for function/speech, the final else branch of
        // onMethodCall gives notImplemented.
        for (String channel : new String[]{"uni/link", "microsoft/speech", "function/speech"}) {
            assertTrue(channel, Answer.call(dart, channel, "noSuchMethod", null).await().notImplemented);
        }
    }

    @Test
    public void weChatScreensOpenAsFlutterScreens() {
        // The FlutterActivity the app builds on creates its engine in onCreate, so the engine is
        // null until setup has run.
        assertNotNull(Robolectric.buildActivity(WXEntryActivity.class).setup().get().getFlutterEngine());
        assertNotNull(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().getFlutterEngine());
    }
}
