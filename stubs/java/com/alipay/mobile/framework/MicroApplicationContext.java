// Stand-in for the app framework's service context: services are looked up by interface name
// from what the host registered; the top activity is the one the host set.
package com.alipay.mobile.framework;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MicroApplicationContext {
    private final Map<String, Object> services = new ConcurrentHashMap<>();
    private volatile WeakReference<Activity> topActivity;

    public void registerService(String interfaceName, Object service) {
        if (service == null) {
            services.remove(interfaceName);
        } else {
            services.put(interfaceName, service);
        }
    }

    public Object findServiceByInterface(String interfaceName) {
        return interfaceName == null ? null : services.get(interfaceName);
    }

    public Object getExtServiceByInterface(String interfaceName) {
        return findServiceByInterface(interfaceName);
    }

    public WeakReference<Activity> getTopActivity() {
        return topActivity;
    }

    public void setTopActivity(Activity activity) {
        topActivity = activity == null ? null : new WeakReference<>(activity);
    }
}
