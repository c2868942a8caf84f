// Stand-in for the downgrade service: keeps every abnormal record saved, and answers a query with a
// downgrade (type 1) when a saved record matches its business id and its abnormalType/abnormalData
// ext entries, else with type 0, no downgrade.
package com.alipay.mobile.downgrade;

import com.alipay.mobile.downgrade.abnormal.Abnormal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DowngradeService {
    private final List<Abnormal> abnormals = new ArrayList<>();

    public synchronized void saveAbnormalInfo(Abnormal abnormal) {
        abnormals.add(abnormal);
    }

    public synchronized List<Abnormal> getAbnormals() {
        return new ArrayList<>(abnormals);
    }

    public synchronized DowngradeResult getDowngradeResult(DowngradeInfo info) {
        Map<String, String> ext = info.getExt();
        for (Abnormal a : abnormals) {
            if (a.getBizId() != null && a.getBizId().equals(info.getBizId())
                    && a.getAbnormalType() != null && a.getAbnormalType().equals(ext.get("abnormalType"))
                    && a.getAbnormalData() != null && a.getAbnormalData().equals(ext.get("abnormalData"))) {
                return new DowngradeResult(1, "recorded " + a.getAbnormalType() + " failure of " + a.getBizId());
            }
        }
        return new DowngradeResult(0, null);
    }
}
