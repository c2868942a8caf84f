// Stand-in for the canvas engine's Java render thread: a real HandlerThread per session.
package com.alipay.antgraphic.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class JavaCanvasThreadWrap extends BaseCanvasThreadWrap {
    private final String sessionId;
    private final HandlerThread thread;
    private final Handler handler;
    /** Tokens of the users attached through JavaCanvasThreadWrapManager. */
    final Set<String> tokens = new HashSet<>();

    JavaCanvasThreadWrap(String sessionId) {
        this.sessionId = sessionId;
        this.thread = new HandlerThread("CanvasThread-" + sessionId);
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /** Runs at once when already on this thread, otherwise posts. */
    public void run(Runnable runnable) {
        if (Looper.myLooper() == thread.getLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /** Runs on this thread and waits until done; returns at once if the thread has quit. */
    public void runBlocked(final Runnable runnable) {
        if (Looper.myLooper() == thread.getLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (!posted) {
            return;
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void quit() {
        thread.quitSafely();
    }
}
