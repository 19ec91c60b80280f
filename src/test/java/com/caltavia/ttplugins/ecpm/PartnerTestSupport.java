package com.caltavia.ttplugins.ecpm;

import android.os.Looper;

import com.caltavia.ttplugins.core.TTPServiceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import localbackend.LocalBackend;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the partner-module tests (appsflyer, elephant, ecpm, billing, popupmgr, facebook). */
public final class PartnerTestSupport {
    private PartnerTestSupport() {
    }

    /** The local backend on its fixed port; waits (bounded) while another run on this machine holds it. */
    public static LocalBackend startBackend(File dataDir) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new LocalBackend(dataDir);
            } catch (BindException e) {
                if (i >= 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Runs the main looper and waits (at most 5 s) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A service the manager loaded that Unity has no getter for (other modules use it). */
    public static <E> E service(TTPServiceManager manager, Class<E> type) throws Exception {
        Field field = TTPServiceManager.class.getDeclaredField("mServiceMap");
        field.setAccessible(true);
        return ((TTPServiceManager.ServiceMap) field.get(manager)).getService(type);
    }
}
