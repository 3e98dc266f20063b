// Stand-in for the HMS pay result.
package com.huawei.hms.support.api.pay;

/**
 * Holds only four public fields and two getters, unlike the HMS PayResultInfo, which also carries
 * a return code and an error message.
 */
public class PayResultInfo {
    public String orderID;
    public String requestId;
    public String amount;
    public String sign;

    public String getOrderID() {
        return orderID;
    }

    public String getRequestId() {
        return requestId;
    }
}
