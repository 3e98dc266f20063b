/*
 * Robolectric tests of the HuaWei class inside a running AppActivity, checked through the lines
 * logged under the Cocos and JSBridge tags and through HMSAgent's static fields. HMSAgent answers
 * 0 to connect and to the update check, logs in whichever account signIn set, and leaves payments
 * unpaid unless Pay.paid is set.
 */
package com.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.hms.support.api.entity.game.GameUserData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HuaWeiTest {
    /**
     * A complete pay request in JSON; payJsonMissingAKeyStartsNoPayment renames its sign key.
     */
    private static final String ORDER = "{\"requestId\":\"r1\",\"productName\":\"Gems\",\"productDesc\":\"100 gems\","
            + "\"amount\":\"6.00\",\"url\":\"http://localhost/notify\",\"applicationID\":\"app\",\"merchantId\":\"m1\","
            + "\"sdkChannel\":1,\"serviceCatalog\":\"X6\",\"merchantName\":\"Shop\",\"sign\":\"s\"}";
    private ActivityController<AppActivity> game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void stopGame() {
        game.destroy();
    }

    private static List<String> logs(String tag) {
        // Keeps only the message texts, in logged order, so the assertions compare whole lines.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void gameStartConnectsAndChecksForUpdates() {
        assertTrue(logs("Cocos").contains("HMS connect end:0"));
        assertTrue(logs("Cocos").contains("HuaWei --> onCreate check app update rst:0"));
    }

    @Test
    public void loginFailsWithoutAccountAndSucceedsOnceOneSignsIn() {
        // signIn(null) clears any account, so login gets NOT_SIGNED_IN, which is -1, the code
        // expected inside OnLoginFail.
        HMSAgent.Game.signIn(null);
        // onResume already showed the float window; resetting the flag lets the next assertion
        // show that a failed login does not show it.
        HMSAgent.Game.floatWindowShown = false;
        HuaWei.Login();
        assertTrue(logs("JSBridge").contains("SDKAndroidHuaWei.OnLoginFail(\"-1\")"));
        assertFalse(HMSAgent.Game.floatWindowShown);

        // Login registered a handler with HMSAgent, so signIn calls its onChange; the test expects
        // success with p1, 1000, 5 and abc joined by underscores.
        HMSAgent.Game.signIn(new GameUserData("p1", "Player", 1, 5, "1000", "abc"));
        assertTrue(logs("JSBridge").contains("SDKAndroidHuaWei.OnLoginSuccess(\"p1_1000_5_abc\")"));
        assertTrue(HMSAgent.Game.floatWindowShown);
    }

    @Test
    public void floatWindowFollowsTheGameInFront() {
        assertTrue(HMSAgent.Game.floatWindowShown);
        game.pause();
        assertFalse(HMSAgent.Game.floatWindowShown);
    }

    @Test
    public void unpaidPaymentFails() {
        // Pay.paid is false, so HMSAgent answers NOT_PAID, and OnPayFail must be the only JSBridge
        // line.
        HuaWei.Pay(ORDER);
        assertEquals(List.of("SDKAndroidHuaWei.OnPayFail()"), logs("JSBridge"));
    }

    @Test
    public void payJsonMissingAKeyStartsNoPayment() {
        HuaWei.Pay(ORDER.replace("\"sign\"", "\"signature\""));
        assertTrue(logs("JSBridge").isEmpty());
    }

    @Test
    public void paidResultFailingTheSignCheckGrantsNothing() {
        // The paid result carries no signature; the finally restores the static flag so later
        // tests see unpaid payments again.
        HMSAgent.Pay.paid = true;
        try {
            HuaWei.Pay(ORDER);
        } finally {
            HMSAgent.Pay.paid = false;
        }
        assertTrue(logs("JSBridge").isEmpty());
    }

    @Test
    public void scriptLogIsPrintedWithItsPrefix() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swapping System.out captures what HuaWei.Log prints; the expected text ends in the
        // platform line separator.
        System.setOut(new PrintStream(printed, true));
        try {
            HuaWei.Log("hello");
        } finally {
            System.setOut(out);
        }
        assertEquals("HWLog => hello" + System.lineSeparator(), printed.toString());
    }
}
