// Stand-in for the downgrade service: keeps every abnormal record saved, and answers a query with
// the result the host set for its business id (type 0, no downgrade, when none was set).
package com.alipay.mobile.downgrade;

import com.alipay.mobile.downgrade.abnormal.Abnormal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DowngradeService {
    private final List<Abnormal> abnormals = new ArrayList<>();
    private final Map<String, DowngradeResult> results = new ConcurrentHashMap<>();

    public synchronized void saveAbnormalInfo(Abnormal abnormal) {
        abnormals.add(abnormal);
    }

    public synchronized List<Abnormal> getAbnormals() {
        return new ArrayList<>(abnormals);
    }

    public void setDowngradeResult(String bizId, DowngradeResult result) {
        results.put(bizId, result);
    }

    public DowngradeResult getDowngradeResult(DowngradeInfo info) {
        DowngradeResult result = info.getBizId() == null ? null : results.get(info.getBizId());
        return result != null ? result : new DowngradeResult(0, null);
    }
}
