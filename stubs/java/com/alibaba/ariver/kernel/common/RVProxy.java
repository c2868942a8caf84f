// Stand-in for the app container's service registry: the host registers implementations with set.
package com.alibaba.ariver.kernel.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RVProxy {
    private static final Map<Class<?>, Object> impls = new ConcurrentHashMap<>();

    public static <T> void set(Class<T> clazz, T impl) {
        if (impl == null) {
            impls.remove(clazz);
        } else {
            impls.put(clazz, impl);
        }
    }

    public static <T> T get(Class<T> clazz) {
        return clazz.cast(impls.get(clazz));
    }
}
