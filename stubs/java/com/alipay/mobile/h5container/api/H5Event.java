// Stand-in for the web container's bridge event: an action name, its params and the target
// (the page) the host sets when it dispatches the event.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;

public class H5Event {
    public enum Error {
        INVALID_PARAM
    }

    private final String action;
    private final JSONObject param;
    private final String type;
    private final boolean dispatcherOnWorkerThread;
    private final Object target;

    private H5Event(Builder builder) {
        this.action = builder.action;
        this.param = builder.param;
        this.type = builder.type;
        this.dispatcherOnWorkerThread = builder.dispatcherOnWorkerThread;
        this.target = builder.target;
    }

    public String getAction() {
        return action;
    }

    public JSONObject getParam() {
        return param;
    }

    public String getType() {
        return type;
    }

    public boolean isDispatcherOnWorkerThread() {
        return dispatcherOnWorkerThread;
    }

    public Object getTarget() {
        return target;
    }

    public H5Page getH5page() {
        return target instanceof H5Page ? (H5Page) target : null;
    }

    public static class Builder {
        private String action;
        private JSONObject param;
        private String type;
        private boolean dispatcherOnWorkerThread;
        private Object target;

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder param(JSONObject param) {
            this.param = param;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder dispatcherOnWorkerThread(boolean onWorkerThread) {
            this.dispatcherOnWorkerThread = onWorkerThread;
            return this;
        }

        public Builder target(Object target) {
            this.target = target;
            return this;
        }

        public H5Event build() {
            return new H5Event(this);
        }
    }
}
