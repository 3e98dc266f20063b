// Stand-in for the HMS agent's pay-result check: it really verifies a SHA256withRSA signature over the
// result's fields with a Base64 X.509 public key, and refuses when either does not parse.
package com.huawei.android.hms.agent.pay;

import com.huawei.hms.support.api.pay.PayResultInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class PaySignUtil {
    public static boolean checkSign(PayResultInfo result, String publicKey) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            String content = "amount=" + result.amount + "&orderID=" + result.orderID + "&requestId=" + result.requestId;
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(result.sign));
        } catch (Exception e) {
            return false;
        }
    }
}
