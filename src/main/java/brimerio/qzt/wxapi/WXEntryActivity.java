/*
 * An empty FlutterActivity subclass, so all its behaviour comes from FlutterActivity.
 */
package brimerio.qzt.wxapi;

import io.flutter.embedding.android.FlutterActivity;

public class WXEntryActivity extends FlutterActivity {

}
