// Stand-in for the R class the Android build generates for the work-runtime AAR (androidx.work), which
// this Maven build does not generate: the one resource WorkManager's code reads
// (res/values/work.xml), at the id res/values/public.xml gives it.
package androidx.work;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int workmanager_test_configuration = 0x7f050000;

        private bool() {
        }
    }
}
