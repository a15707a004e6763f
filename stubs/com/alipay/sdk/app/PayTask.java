/*
 * Billing stand-in for Alipay's PayTask: no payment service can be reached here, so every payment
 * answers unpaid (resultStatus 4000, the payment failed); it never answers 9000.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "没有可用的支付服务");
        result.put("result", "");
        return result;
    }
}
