/*
 * Adds nothing to FlutterActivity and behaves just as its parent does.
 */
package brimerio.qzt.wxapi;

import io.flutter.embedding.android.FlutterActivity;

public class WXPayEntryActivity extends FlutterActivity {



}
