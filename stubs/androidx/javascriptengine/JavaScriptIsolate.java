// Stand-in for androidx.javascriptengine's JavaScriptIsolate (no served version): one Rhino scope
// that keeps what earlier scripts defined; each script's result comes back as a string.
package androidx.javascriptengine;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class JavaScriptIsolate implements AutoCloseable {
    private final Scriptable scope;

    JavaScriptIsolate() {
        Context context = Context.enter();
        try {
            scope = context.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public synchronized ListenableFuture<String> evaluateJavaScriptAsync(String code) {
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_ES6);
            Object result = context.evaluateString(scope, code, "isolate", 1, null);
            return Futures.immediateFuture(Context.toString(result));
        } catch (RuntimeException e) {
            return Futures.immediateFailedFuture(e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Does nothing here, unlike the library, where a closed isolate evaluates no more.
     */
    @Override
    public void close() {
    }
}
