/*
 * Stand-in for the Alipay SDK's PayTask, which no package registry here serves. It opens no
 * Alipay client and pays nothing: payV2 answers that the user cancelled (resultStatus 6001),
 * unless a test has set another status for the next call.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String CANCELLED = "6001";
    private static volatile String nextStatus = CANCELLED;

    public PayTask(Activity activity) {}

    /**
     * Both arguments are ignored here; the real SDK pays orderInfo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = nextStatus;
        nextStatus = CANCELLED;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", CANCELLED.equals(status) ? "用户中途取消" : "");
        result.put("result", "");
        return result;
    }

    /** For tests only: the status that the next payV2 call reports. */
    public static void setNextResultStatusForTest(String status) {
        nextStatus = status;
    }
}
