// Stand-in for the app container's stack of running engines; the host pushes and removes engines.
package com.alibaba.ariver.engine.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EngineStack {
    private static final EngineStack INSTANCE = new EngineStack();

    private static class Entry {
        final String type;
        final String instanceId;
        final RVEngine engine;

        Entry(String type, String instanceId, RVEngine engine) {
            this.type = type;
            this.instanceId = instanceId;
            this.engine = engine;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public static EngineStack getInstance() {
        return INSTANCE;
    }

    public synchronized void push(String type, String instanceId, RVEngine engine) {
        entries.add(new Entry(type, instanceId, engine));
    }

    public synchronized void remove(String type, String instanceId) {
        entries.removeIf(e -> e.type.equals(type) && Objects.equals(e.instanceId, instanceId));
    }

    public synchronized RVEngine getByInstanceId(String type, String instanceId) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (e.type.equals(type) && Objects.equals(e.instanceId, instanceId)) {
                return e.engine;
            }
        }
        return null;
    }

    // The most recently pushed engine of the type.
    public synchronized RVEngine getTopProxy(String type) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).type.equals(type)) {
                return entries.get(i).engine;
            }
        }
        return null;
    }
}
