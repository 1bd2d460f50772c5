/*
 * Builds WeChat result intents with the OpenSDK's own MMessageActV2.send and feeds them to
 * WXPayEntryActivity and WXEntryActivity. Robolectric records the started intent instead of
 * running it, and the test takes that intent back to start the screen. A paid result must open the
 * recharge success screen with the amount from the "payMoney" preferences, and any other pay
 * result or share result must toast and close.
 */
package com.melraria.zwq.kxwansdk.wxapi;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.app;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.intent;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.melraria.zwq.kxwansdk.activity.KxwSucceedRechargeActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** WeChat's result intents, built and sent through the SDK's own public channel API as WeChat would send them. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryScreensTest {

    private static Intent fromWeChat(Class<? extends Activity> screen, BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response is serialised into the bundle that WeChat would send.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        // Addresses the intent to the given screen class inside this app's package.
        args.targetClassName = screen.getName();
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send must report success, otherwise no started intent would be recorded to take back.
        assertTrue(MMessageActV2.send(app(), args));
        // the token WeChat adds to every message it sends (handleIntent drops an intent without it)
        return shadowOf(app()).getNextStartedActivity()
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    }

    private static PayResp pay(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // A fixed prepay id; the cases differ only in their error code.
        resp.prepayId = "wx-prepay-1";
        return resp;
    }

    @Test
    public void paidResultOpensTheSuccessScreenWithTheStoredAmountAndCloses() {
        // The amount must be stored before the screen starts, because it is read from here when
        // the result arrives.
        app().getSharedPreferences("payMoney", 0).edit().putString("money", "6").commit();
        Activity screen = start(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, pay(BaseResp.ErrCode.ERR_OK)));
        // The intent from fromWeChat was already taken, so the next one is the screen's own start
        // of the success screen.
        Intent success = shadowOf(app()).getNextStartedActivity();
        assertEquals(KxwSucceedRechargeActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("6", success.getStringExtra("money"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherPayResultDeliveredAsANewIntentToastsFailureAndCloses() {
        // A plain launch intent without the token or a response, which the screen must ignore.
        ActivityController<WXPayEntryActivity> controller = Robolectric.buildActivity(WXPayEntryActivity.class,
                intent(WXPayEntryActivity.class)).setup();
        assertFalse("not from WeChat: nothing handled", controller.get().isFinishing());
        // The result arrives through onNewIntent on the already running screen.
        controller.newIntent(fromWeChat(WXPayEntryActivity.class, pay(BaseResp.ErrCode.ERR_USER_CANCEL)));
        // Runs the main looper so the toast is shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // A failed payment starts no success screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void shareResultToastsOneMessagePerCodeAndCloses() {
        // 42 matches none of the listed codes and so reaches the last toast.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED,
                BaseResp.ErrCode.ERR_SENT_FAILED, BaseResp.ErrCode.ERR_UNSUPPORT, BaseResp.ErrCode.ERR_COMM, 42};
        String[] toasts = {"分享成功", "用户取消", "认证被否决", "发送失败", "不支持错误", "一般错误", "其他不可名状的情况"};
        for (int i = 0; i < codes.length; i++) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = codes[i];
            Activity screen = start(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, resp));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The count rises by exactly one on each pass, so every result shows only one toast.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertTrue(screen.isFinishing());
        }
    }
}
