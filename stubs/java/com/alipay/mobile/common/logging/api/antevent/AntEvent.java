// Stand-in for the app framework's telemetry event: send() keeps the event in a list a test can
// read and prints it to standard output.
package com.alipay.mobile.common.logging.api.antevent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AntEvent {
    private static final List<AntEvent> SENT = Collections.synchronizedList(new ArrayList<AntEvent>());

    private final String eventId;
    private final String bizType;
    private final int loggerLevel;
    private final Map<String, String> extParams;

    private AntEvent(Builder builder) {
        eventId = builder.eventId;
        bizType = builder.bizType;
        loggerLevel = builder.loggerLevel;
        extParams = Collections.unmodifiableMap(new LinkedHashMap<>(builder.extParams));
    }

    public static List<AntEvent> getSentEvents() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    public static void clearSentEvents() {
        SENT.clear();
    }

    public void send() {
        SENT.add(this);
        System.out.println("AntEvent " + eventId + " bizType=" + bizType + " level=" + loggerLevel + " " + extParams);
    }

    public String getEventID() {
        return eventId;
    }

    public String getBizType() {
        return bizType;
    }

    public int getLoggerLevel() {
        return loggerLevel;
    }

    public Map<String, String> getExtParams() {
        return extParams;
    }

    public static class Builder {
        private String eventId;
        private String bizType;
        private int loggerLevel;
        private final Map<String, String> extParams = new LinkedHashMap<>();

        public Builder setEventID(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder setBizType(String bizType) {
            this.bizType = bizType;
            return this;
        }

        public Builder setLoggerLevel(int loggerLevel) {
            this.loggerLevel = loggerLevel;
            return this;
        }

        public Builder addExtParam(String key, String value) {
            extParams.put(key, value);
            return this;
        }

        public AntEvent build() {
            return new AntEvent(this);
        }
    }
}
