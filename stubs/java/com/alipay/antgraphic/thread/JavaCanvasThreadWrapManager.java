// Stand-in for the canvas engine's render-thread registry: one thread per session id, shared by
// the tokens attached to it; the thread quits when its last token detaches.
package com.alipay.antgraphic.thread;

import java.util.HashMap;
import java.util.Map;

public class JavaCanvasThreadWrapManager {
    private static final JavaCanvasThreadWrapManager INSTANCE = new JavaCanvasThreadWrapManager();

    private final Map<String, JavaCanvasThreadWrap> threads = new HashMap<>();

    public static JavaCanvasThreadWrapManager getInstance() {
        return INSTANCE;
    }

    public synchronized JavaCanvasThreadWrap attachCanvasThread(String sessionId, String token) {
        JavaCanvasThreadWrap wrap = threads.get(sessionId);
        if (wrap == null) {
            wrap = new JavaCanvasThreadWrap(sessionId);
            threads.put(sessionId, wrap);
        }
        wrap.tokens.add(token);
        return wrap;
    }

    public synchronized void detachCanvasThread(String sessionId, String token) {
        JavaCanvasThreadWrap wrap = threads.get(sessionId);
        if (wrap != null && wrap.tokens.remove(token) && wrap.tokens.isEmpty()) {
            threads.remove(sessionId);
            wrap.quit();
        }
    }
}
