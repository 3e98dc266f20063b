/*
 * Bridges a Cocos2d-x game's JavaScript side to Huawei HMS game and payment services through
 * static calls. Init stores the activity in a shared static field and initializes and connects the
 * HMS agent, so it must run before the other methods that read that field. Login and Pay forward
 * requests to HMSAgent, and their asynchronous results come back in handlers that post to the GL
 * thread with runOnGLThread before calling SDKAndroidHuaWei functions through evalString. Pay
 * results are routed through onPayResult, which checks the signature against the stored public key
 * before reporting success.
 */
package com.huawei;

import android.util.Log;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.android.hms.agent.game.handler.SaveInfoHandler;
import com.huawei.android.hms.agent.pay.PaySignUtil;
import com.huawei.android.hms.agent.pay.handler.PayHandler;
import com.huawei.hms.support.api.entity.game.GamePlayerInfo;
import com.huawei.hms.support.api.entity.game.GameUserData;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.PayResultInfo;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class HuaWei
{
    /**
     * Set only by Init, and used by every SDK call and every hop back to the script engine, so
     * those methods throw a NullPointerException if they run before Init.
     */
    private static Cocos2dxActivity appActivity;
    private static String appId = "YOUR_APP_ID";
    private static String cpId = "YOUR_CP_ID";
    /**
     * Passed to PaySignUtil.checkSign in onPayResult; a purchase is reported to script as
     * successful only when the result verifies against this key.
     */
    private static String pay_pub_key = "YOUR_PAY_PUBLIC_KEY"; // 华为支付 pay_pub_key

    /**
     * The connect and update-check results are only logged and nothing is reported to script;
     * nothing here blocks, so Login or Pay can be called before the connection finishes.
     */
    public static void Init(final Cocos2dxActivity act)
    {
        appActivity = act;
        HMSAgent.init(appActivity.getApplication()); // HMS sdk init
        HMSAgent.connect(appActivity, new ConnectHandler() {
            @Override
            public void onConnect(int rst)
            {
                Log.i("Cocos", "HMS connect end:" + rst);
            }
        });

        HMSAgent.checkUpdate(appActivity, new CheckUpdateHandler() { // 检测HMS Core的更新
            @Override
            public void onResult(int rst)
            {
                Log.i("Cocos", "HuaWei --> onCreate check app update rst:" + rst);
            }
        });
    }

    /**
     * 华为 华为登陆
     */
    public static void Login()
    {
        // The handler can fire more than once, because onChange re-enters Login after an account
        // switch, so the script side may receive several OnLoginSuccess calls in one session.
        HMSAgent.Game.login(new LoginHandler()
        {
            @Override
            public void onResult(final int retCode, GameUserData userData)
            {
                // Code zero with non-null user data counts as success; any other code, or code
                // zero with a null user, goes to the failure branch.
                if (retCode == 0 && userData != null)
                {
                    Log.i("Cocos", "huawei login: onResult: retCode=" + retCode + " user=" + userData.getDisplayName() + "|" + userData.getPlayerId() + "|" + userData.getIsAuth() + "|" + userData.getPlayerLevel());
                    // login success
                    if (userData.getIsAuth() == 1)
                    {
                        // login success and authenticated, get sign data
                        System.out.println("----------------------- HuaWei --> Login getGameAuthSign = " + userData.getGameAuthSign());
                        // Only an authenticated login reaches here, so with getIsAuth other than 1
                        // the script receives neither success nor failure. Fields are joined with
                        // underscores in the order player id, timestamp, level, sign; id 42, ts
                        // 1700, level 3 and sign S give 42_1700_3_S, which the script must split
                        // in that order.
                        final String info = userData.getPlayerId() + "_" + userData.getTs() + "_" + userData.getPlayerLevel() + "_" + userData.getGameAuthSign();
                        // evalString is posted to the GL thread, where the script engine runs,
                        // instead of being called from the SDK callback's thread; info is captured
                        // as a final local so the Runnable can read it.
                        appActivity.runOnGLThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                System.out.println("----------------------- HuaWei --> Login info = " + info);
                                Cocos2dxJavascriptJavaBridge.evalString("SDKAndroidHuaWei.TsLog(\"***** Try TsLog *****\")");
                                Cocos2dxJavascriptJavaBridge.evalString("SDKAndroidHuaWei.OnLoginSuccess(\"" + info + "\")");
                            }
                        });

                        // The float window is shown only after an authenticated login; OnResume
                        // shows it again and OnPause hides it.
                        HMSAgent.Game.showFloatWindow(appActivity);
                    }
                } else
                {
                    // login fail, notify the script side
                    appActivity.runOnGLThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // retCode is sent inside quotes, so the script receives a string, for
                            // example "0" when the code was zero but the user data was null.
                            Cocos2dxJavascriptJavaBridge.evalString("SDKAndroidHuaWei.OnLoginFail(\"" + retCode + "\")");
                        }
                    });
                }
            }

            // Called on an account switch; Login starts a fresh sign-in with a new handler, whose
            // result is handled by the same logic.
            @Override
            public void onChange()
            {
                // 切换账号hook，需要重新做登录
                Login();
            }
        }, 1);
    }

    /**
     * 华为 显示悬浮窗
     */
    public static void OnResume()
    {
        // Pairs with the activity lifecycle, showing the window on resume and hiding it on pause.
        HMSAgent.Game.showFloatWindow(appActivity);
    }

    /**
     * 华为 隐藏悬浮窗
     */
    public static void OnPause()
    {
        HMSAgent.Game.hideFloatWindow(appActivity);
    }

    /**
     * 华为 显示悬浮窗
     */
    private void showfloat()
    {
        // Makes the same call as OnResume, but as a private instance method it can only be reached
        // from an instance of this class.
        HMSAgent.Game.showFloatWindow(appActivity);
    }

    /**
     * 华为 隐藏悬浮窗
     */
    private void hidefloat()
    {
        // Makes the same call as OnPause, and is likewise private and per instance.
        HMSAgent.Game.hideFloatWindow(appActivity);
    }


    /**
     * 华为 保存游戏角色信息到华为
     *
     * @param info   json
     */
    private void SavePlayerInfo(String info)
    {
        Log.i("Cocos", "=====>> SavePlayerInfo --> info = " + info);
        try
        {
            // A parse failure or any missing key throws, lands in the catch below and is only
            // logged, so no player info is sent.
            JSONObject jsonObject = new JSONObject(info);

            String playerId = jsonObject.getString("playerId");//自己角色的唯一Id
            String playerName = jsonObject.getString("playerName");//角色名字
            String playerLevel = jsonObject.getString("playerLevel");//角色等级
            String packageId = jsonObject.getString("packageId");

            GamePlayerInfo gpi = new GamePlayerInfo();
            // Fields are mapped across names: playerId goes to area, playerLevel to rank and
            // playerName to role, while sociaty is sent empty.
            gpi.area = playerId;
            gpi.rank = playerLevel;
            gpi.role = playerName;
            gpi.sociaty = "";
            HMSAgent.Game.savePlayerInfo(gpi, new SaveInfoHandler()
            {
                @Override
                public void onResult(int retCode)
                {
                    Log.i("Cocos", "game savePlayerInfo: onResult=" + retCode);
                }
            });

        } catch (Exception e)
        {
            Log.e("Cocos", "cocos pay json to string error >>>" + e.toString());
        }
    }

    /**
     * 华为 支付
     *
     * @param info   json
     */
    public static void Pay(String info)
    {
        try
        {
            // Every key read below is required, because getString and getInt throw when a key is
            // missing; the catch then only logs, so neither the SDK nor the script side hears of
            // the attempt.
            JSONObject jsonObject = new JSONObject(info);

            String requestId = jsonObject.getString("requestId");//商户订单号
            String productName = jsonObject.getString("productName");
            String productDesc = jsonObject.getString("productDesc");
            String amount = jsonObject.getString("amount");//商品价格
            String url = jsonObject.getString("url");
            String applicationID = jsonObject.getString("applicationID");
            String merchantId = jsonObject.getString("merchantId");
            int sdkChannel = jsonObject.getInt("sdkChannel");//渠道号
            String serviceCatalog = jsonObject.getString("serviceCatalog");
            String merchantName = jsonObject.getString("merchantName");
            String sign = jsonObject.getString("sign");

            PayReq huawei_payInfo = new PayReq();
            huawei_payInfo.productName = productName;
            huawei_payInfo.productDesc = productDesc;
            huawei_payInfo.merchantId = merchantId;
            huawei_payInfo.applicationID = applicationID;
            huawei_payInfo.amount = amount;
            huawei_payInfo.requestId = requestId;
            huawei_payInfo.sdkChannel = sdkChannel;
            huawei_payInfo.url = url;
            huawei_payInfo.merchantName = merchantName;
            huawei_payInfo.serviceCatalog = serviceCatalog;
            // The sign is taken as given from the JSON and is not computed here, so the caller
            // must sign the same field values.
            huawei_payInfo.sign = sign;

            // The result is forwarded unchanged to onPayResult, which decides what the script is
            // told.
            HMSAgent.Pay.pay(huawei_payInfo, new PayHandler()
            {
                @Override
                public void onResult(int retCode, PayResultInfo payInfo)
                {
                    onPayResult(retCode, payInfo);
                }
            });
        } catch (Exception e)
        {
            Log.e("Cocos", "cocos pay json to string error >>>" + e.toString());
        }
    }

    /**
     * 华为 ID支付回调接口
     *
     * @param retCode 支付结果码
     * @param huawei_payInfo 支付结果
     */
    private static void onPayResult(final int retCode, PayResultInfo huawei_payInfo)
    {
        //支付结果码，retCode==0表示支付成功
        System.out.println("----------------------- HuaWei --> onPayResult retCode = " + retCode);
        // Success needs code zero and a result object; code zero with a null result falls to the
        // final else and is reported as failure.
        if (retCode == 0 && huawei_payInfo != null)
        {
            // If the signature does not verify, only the merchant request id is logged, and the
            // script gets no callback at all.
            boolean isCheckSuccess = PaySignUtil.checkSign(huawei_payInfo, pay_pub_key);
            Log.i("Cocos", "huawei pay success and checksign=" + isCheckSuccess);
            if (isCheckSuccess)
            {
                // 支付成功并且验签成功，发放商品
                Log.i("Cocos", "huawei pay 支付成功并且验签成功，发放商品");
                // The script receives the SDK's order id, not the merchant requestId it sent in.
                final String orderId = huawei_payInfo.getOrderID();
                appActivity.runOnGLThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Cocos2dxJavascriptJavaBridge.evalString("SDKAndroidHuaWei.OnPaySuccess(\"" + orderId + "\")");
                    }
                });
            } else
            {
                Log.i("Cocos", "huawei pay: 支付失败 商户订单号：" + huawei_payInfo.getRequestId());
            }
        } else if (retCode == -1005 || retCode == 30002 || retCode == 30005)
        {
            // These three codes and every other nonzero code take the same path, a log line and an
            // OnPayFail call with no arguments, so the script cannot tell them apart.
            Log.i("Cocos", "game pay: onResult: pay fail=" + retCode);
            appActivity.runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Cocos2dxJavascriptJavaBridge.evalString("SDKAndroidHuaWei.OnPayFail()");
                }
            });
        } else
        {
            Log.i("Cocos", "game pay: onResult: pay fail=" + retCode);
            appActivity.runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Cocos2dxJavascriptJavaBridge.evalString("SDKAndroidHuaWei.OnPayFail()");
                }
            });
        }
    }

    public static void Log(String message)
    {
        // Writes to standard output with an HWLog prefix instead of Android Log, and does not
        // touch appActivity, so it works before Init.
        System.out.println("HWLog => " + message);
    }
}
