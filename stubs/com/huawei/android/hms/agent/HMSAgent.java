// Stand-in for the HMS agent, a sign-in and billing service that is not served here: connect and the
// update check answer 0, login answers with the account signed in on this stand-in (none until
// signIn), the float window calls keep whether the window shows, and pay answers unpaid.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.android.hms.agent.game.handler.SaveInfoHandler;
import com.huawei.android.hms.agent.pay.handler.PayHandler;
import com.huawei.hms.support.api.entity.game.GamePlayerInfo;
import com.huawei.hms.support.api.entity.game.GameUserData;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.PayResultInfo;

import java.util.UUID;

public final class HMSAgent {
    public static void init(Application application) {
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        handler.onConnect(0);
    }

    public static void checkUpdate(Activity activity, CheckUpdateHandler handler) {
        handler.onResult(0);
    }

    public static final class Game {
        public static final int NOT_SIGNED_IN = -1;
        public static boolean floatWindowShown;
        private static GameUserData account;
        private static LoginHandler loginHandler;

        // Signs an account in on the stand-in (null signs out); a game that has logged in hears of the change.
        public static void signIn(GameUserData user) {
            account = user;
            if (loginHandler != null) {
                loginHandler.onChange();
            }
        }

        public static void login(LoginHandler handler, int forceLogin) {
            loginHandler = handler;
            GameUserData user = account;
            handler.onResult(user == null ? NOT_SIGNED_IN : 0, user);
        }

        public static void showFloatWindow(Activity activity) {
            floatWindowShown = true;
        }

        public static void hideFloatWindow(Activity activity) {
            floatWindowShown = false;
        }

        public static void savePlayerInfo(GamePlayerInfo info, SaveInfoHandler handler) {
            handler.onResult(0);
        }
    }

    public static final class Pay {
        public static final int NOT_PAID = -1;
        // Payments stay unpaid; only a test sets this.
        public static boolean paid;

        public static void pay(PayReq request, PayHandler handler) {
            if (!paid) {
                handler.onResult(NOT_PAID, null);
                return;
            }
            // The stand-in has no key to sign with, so the result carries no signature.
            PayResultInfo result = new PayResultInfo();
            result.orderID = UUID.randomUUID().toString();
            result.requestId = request.requestId;
            result.amount = request.amount;
            handler.onResult(0, result);
        }
    }
}
