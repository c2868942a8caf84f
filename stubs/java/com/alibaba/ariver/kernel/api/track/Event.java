// Stand-in for the app container's performance track event; Stub is a time marker with a track id.
package com.alibaba.ariver.kernel.api.track;

public interface Event {
    class Stub implements Event {
        private final long timestamp;
        private String trackId;

        public Stub(long timestamp) {
            this.timestamp = timestamp;
        }

        public Stub setTrackId(String trackId) {
            this.trackId = trackId;
            return this;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getTrackId() {
            return trackId;
        }
    }
}
