/*
 * Hands out one Glide request manager for the whole process, built on the first call from the
 * application context so that no activity or fragment lifecycle governs it. Its lifecycle puts
 * each listener into the started state at once and never stops it, and its tree node reports no
 * descendants, so requests go on until the process ends.
 */
package com.veltazo.wheellauncher;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

/**
 * Entry point of the image loader. Every caller gets the one application-wide request manager,
 * whatever Context it passes.
 */
public class AppImageLoader {

    /**
     * Created once under the class lock in with(); every later call gets this same instance,
     * whatever Context it passes.
     */
    private static AppRequestManager requestManager;

    public static synchronized AppRequestManager with(Context context) {
        if (requestManager == null) {
            Context appContext = context.getApplicationContext();
            requestManager = new AppRequestManager(Glide.get(appContext), new ApplicationLifecycle(),
                    new EmptyTreeNode(), appContext);
        }
        return requestManager;
    }

    /**
     * The application is always started and never stopped or destroyed.
     */
    private static class ApplicationLifecycle implements Lifecycle {
        @Override
        public void addListener(LifecycleListener listener) {
            // Calling onStart as soon as a listener is added starts it right away, and no stop or
            // destroy call ever follows.
            listener.onStart();
        }

        @Override
        public void removeListener(LifecycleListener listener) {
        }
    }

    /**
     * The application-wide manager has no child managers.
     */
    private static class EmptyTreeNode implements RequestManagerTreeNode {
        @Override
        public Set<RequestManager> getDescendants() {
            return Collections.emptySet();
        }
    }
}
