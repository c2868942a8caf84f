// Stand-in for the downgrade service's answer: result type 0 means no downgrade.
package com.alipay.mobile.downgrade;

public class DowngradeResult {
    private final int resultType;
    private final String resultReasonDesc;

    public DowngradeResult(int resultType, String resultReasonDesc) {
        this.resultType = resultType;
        this.resultReasonDesc = resultReasonDesc;
    }

    public int getResultType() {
        return resultType;
    }

    public String getResultReasonDesc() {
        return resultReasonDesc;
    }
}
