// Stand-in for the downgrade service's abnormal record (a failure of some business).
package com.alipay.mobile.downgrade.abnormal;

public class Abnormal {
    private final String bizId;
    private final long time;
    private final String abnormalType;
    private final String abnormalData;

    private Abnormal(Builder builder) {
        bizId = builder.bizId;
        time = builder.time;
        abnormalType = builder.abnormalType;
        abnormalData = builder.abnormalData;
    }

    public String getBizId() {
        return bizId;
    }

    public long getTime() {
        return time;
    }

    public String getAbnormalType() {
        return abnormalType;
    }

    public String getAbnormalData() {
        return abnormalData;
    }

    public static class Builder {
        private String bizId;
        private long time;
        private String abnormalType;
        private String abnormalData;

        public Builder bizId(String bizId) {
            this.bizId = bizId;
            return this;
        }

        public Builder time(long time) {
            this.time = time;
            return this;
        }

        public Builder abnormalType(String abnormalType) {
            this.abnormalType = abnormalType;
            return this;
        }

        public Builder abnormalData(String abnormalData) {
            this.abnormalData = abnormalData;
            return this;
        }

        public Abnormal build() {
            return new Abnormal(this);
        }
    }
}
