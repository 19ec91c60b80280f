// Stand-in for androidx.javascriptengine's JavaScriptSandbox (no served version): a small working
// replacement that hands each script to the Rhino JavaScript engine (JavaScriptIsolate).
package androidx.javascriptengine;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class JavaScriptSandbox {

    /**
     * Always true here; the library checks what the device's WebView supports.
     */
    public static boolean isSupported() {
        return true;
    }

    public static ListenableFuture<JavaScriptSandbox> createConnectedInstanceAsync(Context context) {
        return Futures.immediateFuture(new JavaScriptSandbox());
    }

    public JavaScriptIsolate createIsolate() {
        return new JavaScriptIsolate();
    }
}
