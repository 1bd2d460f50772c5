/*
 * Drives the login-flow screens one at a time under Robolectric against a server started per test.
 * The intent a screen starts is taken with awaitStarted or the shadow's started activities and
 * then launched by hand with start, and results are handed back with receiveResult, so each step
 * runs as its own activity. A finished login is seen only through the broadcast on
 * Constants.CHANNEL, which setUp's receiver collects into logins; its "sdk" extra holds fields
 * joined by "???" and ends with how the user logged in. awaitSms, awaitLogin and awaitFinishing
 * poll until the worker threads have done their part.
 */
package com.melraria.zwq.kxwansdk.activity;

import static com.melraria.zwq.kxwansdk.KxwTestSupport.saveAccount;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.app;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.await;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitStarted;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitToast;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.awaitWorkerEnded;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.click;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.initDone;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.intent;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.start;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.type;
import static com.melraria.zwq.kxwansdk.KxwTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melraria.zwq.kxwansdk.KxwTestSupport;
import com.melraria.zwq.kxwansdk.simcpux.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import stub.kxw.KxwServer;

/** The login-flow screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowScreensTest {
    /**
     * The one phone number used for SMS codes, binding and phone login.
     */
    private static final String PHONE = "13800138000";
    private KxwServer server;
    /**
     * Filled by the receiver registered in setUp; an empty list at the end of a test means no
     * login was completed.
     */
    private final List<Intent> logins = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        server = KxwTestSupport.startServer();
        initDone(server);
        // Registered before any screen starts, so no login broadcast can be missed.
        app().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                logins.add(intent);
            }
        }, new IntentFilter(Constants.CHANNEL));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent awaitLogin() throws Exception {
        await("the login broadcast", new Callable<Boolean>() {
            public Boolean call() {
                return !logins.isEmpty();
            }
        });
        // Returns the first broadcast; each test here completes at most one login.
        return logins.get(0);
    }

    private void awaitFinishing(final Activity... screens) throws Exception {
        await("screens closing", new Callable<Boolean>() {
            public Boolean call() {
                // All given screens must be finishing; one that stays open keeps the condition
                // false.
                for (Activity a : screens) {
                    if (!a.isFinishing()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private String awaitSms(final String phone) throws Exception {
        await("an SMS to " + phone, new Callable<Boolean>() {
            public Boolean call() {
                // server.sms gives the code sent to a phone, and null until one has been sent.
                return server.sms(phone) != null;
            }
        });
        return server.sms(phone);
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /**
     * Takes extras as name, value pairs, e.g. ("reg", "3", "notice", "") puts reg=3 and notice="";
     * an odd count throws on the missing value.
     */
    private static Intent withExtras(Class<?> type, String... kv) {
        Intent i = intent(type);
        for (int n = 0; n < kv.length; n += 2) {
            i.putExtra(kv[n], kv[n + 1]);
        }
        return i;
    }

    private static void save(String name, Map<String, String> account) {
        // Saves the account locally with the uid and key the server gave it.
        saveAccount(name, account.get("uid"), account.get("key"));
    }

    /** Opens the protocol link for result, presses a button there and hands the answer back. */
    private static void protocol(KxwRegisterActivity register, String link, String button, String tag) {
        click(register, link);
        // The link must start the protocol screen for a result; tag "1" picks the text checked for
        // the first link, any other tag the second.
        IntentForResult asked = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(tag, asked.intent.getStringExtra("tag"));
        KxwProtocolActivity screen = start(KxwProtocolActivity.class, asked.intent);
        assertTrue(text(screen, "kxw_tv_text").startsWith("1".equals(tag) ? "用户协议" : "隐私政策"));
        click(screen, button);
        assertTrue(screen.isFinishing());
        // The protocol screen's result code and intent are handed back to the register screen,
        // which ticks or unticks its agree box from them.
        shadowOf(register).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private String post(String path, String form) throws Exception {
        // Sends a raw form POST to the server, bypassing the screens; the \A delimiter makes
        // next() return the whole body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void accountLoginFillsTheLastNameChooserPicksAnotherAndSignLoginCompletes() throws Exception {
        save("player01", server.addAccount("player01", "pw123456"));
        // player01 keeps the key the server gave it, while player02 is saved with a key that did
        // not come from the server.
        saveAccount("player02", server.addAccount("player02", "pw654321").get("uid"), "stale-key");
        // The last login name is player02, so the screen pre-fills it and the first login fails
        // with the expired-login toast.
        app().getSharedPreferences("loginName", 0).edit().putString("loginName", "player02").commit();
        KxwAccountLoginActivity login = start(KxwAccountLoginActivity.class,
                withExtras(KxwAccountLoginActivity.class, "reg", "3", "notice", ""));
        assertEquals("player02", text(login, "kxw_et_number"));
        click(login, "kxw_btn_login");
        awaitToast("登录信息已失效，请重新登录");
        // Waiting for the worker keeps the failed login finished before the chooser opens.
        awaitWorkerEnded(KxwAccountLoginActivity.class);

        click(login, "kxw_iv_arrow");
        IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        KxwChooseActivity chooser = start(KxwChooseActivity.class, asked.intent);
        ListView list = (ListView) view(chooser, "kxw_lv_choose");
        // Both locally saved accounts are offered; position 0 is player01, the first saved.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
        // The chooser's result is handed back by hand, and the login screen fills in the chosen
        // name.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("player01", text(login, "kxw_et_number"));

        click(login, "kxw_btn_login");
        String sdk = awaitLogin().getStringExtra("sdk");
        // The sdk extra starts with 0, carries the name between "???" separators and ends with
        // accountLogin.
        assertTrue(sdk, sdk.startsWith("0???") && sdk.contains("???player01???") && sdk.endsWith("???accountLogin"));
        awaitFinishing(login);
        assertEquals("2", app().getSharedPreferences("judgeInfo", 0).getString("judge", ""));
    }

    @Test
    public void visitorButtonGetsAnAccountWhoseScreenShowsItAndStartCompletesTheLogin() throws Exception {
        KxwLoginActivity login = start(KxwLoginActivity.class, withExtras(KxwLoginActivity.class, "reg", "3", "notice", ""));
        // A visitor account is made on the server, and its name is saved as the last login name
        // before the visitor screen is shown.
        click(login, "kxw_btn_visitor");
        Intent shown = awaitStarted(login);
        assertEquals(KxwVisitorLoginActivity.class.getName(), shown.getComponent().getClassName());
        String name = shown.getStringExtra("loginName");
        assertEquals(name, app().getSharedPreferences("loginName", 0).getString("loginName", ""));

        KxwVisitorLoginActivity visitor = start(KxwVisitorLoginActivity.class, shown);
        assertEquals(name, text(visitor, "kxw_tv_account"));
        assertEquals(shown.getStringExtra("password"), text(visitor, "kxw_tv_pwd"));
        // The shown password logs in directly, so the screen shows the account's real credentials.
        assertTrue(post("/login", "loginName=" + name + "&password=" + text(visitor, "kxw_tv_pwd")).contains("\"code\":\"1\""));
        click(visitor, "kxw_btn_startgame");
        Intent result = awaitLogin();
        assertEquals(shown.getStringExtra("server"), result.getStringExtra("server"));
        // The pattern fixes the field order: 0, the scode extra, the name, a yyyy-MM-dd HH:mm:ss
        // time, further text, then visitorLogin.
        assertTrue(result.getStringExtra("sdk").matches("0\\?\\?\\?" + shown.getStringExtra("scode") + "\\?\\?\\?" + name
                + "\\?\\?\\?\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\?\\?\\?.*\\?\\?\\?visitorLogin"));
        // Starting the game closes both the visitor screen and the login screen behind it.
        awaitFinishing(visitor, login);
    }

    @Test
    public void acceptingTheProtocolTicksTheBoxAndARealNameRegisterCompletesTheLogin() throws Exception {
        KxwRegisterActivity register = start(KxwRegisterActivity.class,
                withExtras(KxwRegisterActivity.class, "reg", "8", "reg2", ""));
        // Accepting on the first link's protocol screen ticks the agree box.
        protocol(register, "kxw_tv_protocol", "kxw_btn_accept", "1");
        assertTrue(((CheckBox) view(register, "kxw_cb_agree")).isChecked());
        type(register, "kxw_et_number", "newbie01");
        type(register, "kxw_et_pwd", "pw123456");
        type(register, "kxw_et_name", "张三");
        type(register, "kxw_et_card", "11010519491231002X");
        // With the box ticked, a Chinese name and an 18-character ID number, the register
        // completes and broadcasts a login.
        click(register, "kxw_btn_register");
        assertTrue(awaitLogin().getStringExtra("sdk").contains("???newbie01???"));
        awaitFinishing(register);
        // The new account becomes the first entry of the saved user list.
        assertEquals("newbie01", KxwBaseActivity.getUserList(app()).get(0).getLoginName());
    }

    @Test
    public void registerStopsOnDeclinedProtocolNonChineseNameAndBadIdCard() throws Exception {
        KxwRegisterActivity register = start(KxwRegisterActivity.class,
                withExtras(KxwRegisterActivity.class, "reg", "8", "reg2", ""));
        CheckBox agree = (CheckBox) view(register, "kxw_cb_agree");
        // The box starts ticked so the declined protocol has something to untick.
        agree.setChecked(true);
        protocol(register, "kxw_tv_protocol2", "kxw_btn_disaccept", "2");
        assertFalse(agree.isChecked());
        type(register, "kxw_et_number", "newbie02");
        type(register, "kxw_et_pwd", "pw123456");
        type(register, "kxw_et_name", "张三");
        type(register, "kxw_et_card", "11010519491231002X");
        // Every field is valid, so the unticked box is the only thing that stops this register.
        click(register, "kxw_btn_register");
        awaitToast("未同意协议");

        agree.setChecked(true);
        // With the box ticked again, a Latin-letter name is refused.
        type(register, "kxw_et_name", "Zhang San");
        click(register, "kxw_btn_register");
        awaitToast("请输入中文姓名！");
        type(register, "kxw_et_name", "张三");
        // 16 characters instead of the 18 used above, so the format check refuses it.
        type(register, "kxw_et_card", "1101051949123100");
        click(register, "kxw_btn_register");
        awaitToast("身份证号码格式不正确！");
        // None of the three attempts completed a login.
        assertTrue(logins.isEmpty());
        assertTrue(server.addAccount("newbie02", "x") != null);
    }

    @Test
    public void loginWithoutPhoneUnderBindBitBindsThePhoneThenCompletesTheLogin() throws Exception {
        server.addAccount("binder01", "pw123456");
        // With reg "4", a login by an account without a phone goes to the bind screen first and
        // broadcasts nothing until the phone is bound.
        KxwLoginActivity login = start(KxwLoginActivity.class, withExtras(KxwLoginActivity.class, "reg", "4", "notice", ""));
        type(login, "kxw_et_number", "binder01");
        type(login, "kxw_et_pwd", "pw123456");
        click(login, "kxw_btn_login");
        Intent asked = awaitStarted(login);
        assertEquals(KxwBindPhoneActivity.class.getName(), asked.getComponent().getClassName());
        assertTrue(logins.isEmpty());

        KxwBindPhoneActivity bind = start(KxwBindPhoneActivity.class, asked);
        type(bind, "et_number", PHONE);
        click(bind, "btn_get");
        // The code typed is the one the server recorded for the phone after btn_get.
        type(bind, "et_code", awaitSms(PHONE));
        click(bind, "btn_sure");
        // The broadcast after binding carries exactly the sdk string the login screen handed to
        // the bind screen.
        assertEquals(asked.getStringExtra("sdk"), awaitLogin().getStringExtra("sdk"));
        awaitFinishing(bind, login);
        // The password-find answer now lists the phone, so the bind reached the server.
        assertTrue(post("/passwordFind", "name=binder01").contains("\"phone\":\"" + PHONE + "\""));
    }

    @Test
    public void bindPhoneRefusesEmptyFieldsAndAWrongCodeAndSkipShowsTheVisitorAccount() throws Exception {
        // With reg "6" the visitor login also passes through the bind screen, flagged
        // visitorLogin.
        KxwLoginActivity login = start(KxwLoginActivity.class, withExtras(KxwLoginActivity.class, "reg", "6", "notice", ""));
        click(login, "kxw_btn_visitor");
        Intent asked = awaitStarted(login);
        assertEquals("visitorLogin", asked.getStringExtra("flag"));

        KxwBindPhoneActivity bind = start(KxwBindPhoneActivity.class, asked);
        // Checks in order: no phone, then a phone without a code, then a code the server did not
        // send, the real one with a 9 appended.
        click(bind, "btn_get");
        awaitToast("请输入手机号");
        type(bind, "et_number", PHONE);
        click(bind, "btn_sure");
        awaitToast("手机号或验证码不能为空");
        click(bind, "btn_get");
        type(bind, "et_code", awaitSms(PHONE) + "9");
        click(bind, "btn_sure");
        awaitToast("验证码错误");
        // A wrong code keeps the bind screen open.
        assertFalse(bind.isFinishing());

        // Skipping shows the visitor screen with the name and password the bind screen got, closes
        // the bind screen and completes no login.
        click(bind, "btn_cancel");
        Intent shown = shadowOf(bind).getNextStartedActivity();
        assertEquals(KxwVisitorLoginActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(asked.getStringExtra("loginName"), shown.getStringExtra("loginName"));
        assertEquals(asked.getStringExtra("password"), shown.getStringExtra("password"));
        assertTrue(bind.isFinishing());
        assertTrue(logins.isEmpty());
    }

    @Test
    public void smsCodeLoginShowsTheServersMessageForAWrongCodeThenLogsIn() throws Exception {
        KxwMessageCodeActivity screen = start(KxwMessageCodeActivity.class, intent(KxwMessageCodeActivity.class));
        type(screen, "kxw_et_phone", PHONE);
        click(screen, "kxw_btn_seconds");
        String code = awaitSms(PHONE);
        // The real code with a 9 appended is refused with the server's message and no login.
        type(screen, "kxw_et_code", code + "9");
        click(screen, "kxw_btn_login");
        awaitToast("验证码错误");
        assertTrue(logins.isEmpty());

        type(screen, "kxw_et_code", code);
        click(screen, "kxw_btn_login");
        String sdk = awaitLogin().getStringExtra("sdk");
        assertTrue(sdk, sdk.contains("???" + PHONE + "???") && sdk.endsWith("???phoneLogin"));
        awaitFinishing(screen);
        // A phone login saves the phone both as the last login name and as the first saved
        // account.
        assertEquals(PHONE, app().getSharedPreferences("loginName", 0).getString("loginName", ""));
        assertEquals(PHONE, KxwBaseActivity.getUserList(app()).get(0).getLoginName());
    }

    @Test
    public void resetStepsCheckTheSmsCodeSetTheNewPasswordAndShutTogether() throws Exception {
        // Binds a phone to the account through raw requests, asking for a code before using it, so
        // step 2 has a phone to show.
        String uid = server.addAccount("resetme", "oldpw123").get("uid");
        post("/code", "phone=" + PHONE);
        assertTrue(post("/bindPhone", "uid=" + uid + "&phone=" + PHONE + "&code=" + server.sms(PHONE)).contains("\"code\":\"1\""));

        KxwResetPwd1Activity step1 = start(KxwResetPwd1Activity.class, withExtras(KxwResetPwd1Activity.class, "reg", "3"));
        type(step1, "kxw_et_account", "nobody");
        click(step1, "kxw_btn_send");
        // An unknown account stops at step 1 with a toast, and its worker ends before the account
        // name is changed.
        awaitToast("账号不存在");
        awaitWorkerEnded(KxwResetPwd1Activity.class);
        type(step1, "kxw_et_account", "resetme");
        click(step1, "kxw_btn_send");
        // A known account moves on to step 2, which shows its bound phone.
        KxwResetPwd2Activity step2 = start(KxwResetPwd2Activity.class, awaitStarted(step1));
        assertEquals(PHONE, text(step2, "kxw_tv_phone_number"));
        click(step2, "kxw_btn_seconds");
        awaitToast("验证码已发送");
        String code = server.sms(PHONE);
        type(step2, "kxw_et_code", code + "9");
        click(step2, "kxw_btn_next");
        awaitToast("验证码错误");
        // A wrong code starts no step 3.
        assertNull(shadowOf(step2).getNextStartedActivity());

        type(step2, "kxw_et_code", code);
        click(step2, "kxw_btn_next");
        // This intent is kept to open step 3 a second time below.
        Intent toStep3 = awaitStarted(step2);
        KxwResetPwd3Activity step3 = start(KxwResetPwd3Activity.class, toStep3);
        type(step3, "kxw_et_pwd", "newpw456");
        type(step3, "kxw_et_pwd2", "newpw456");
        click(step3, "kxw_btn_sure");
        Intent next = awaitStarted(step3);
        assertEquals(KxwLoginActivity.class.getName(), next.getComponent().getClassName());
        // Step 3 leads back to the login screen with the reg value given to step 1, and all three
        // steps close together.
        assertEquals("3", next.getStringExtra("reg"));
        awaitFinishing(step1, step2, step3);
        // The new password now logs in on the server.
        assertTrue(post("/login", "loginName=resetme&password=newpw456").contains("\"code\":\"1\""));

        // The same step-3 intent used a second time is refused, so one successful code check
        // allows one reset.
        KxwResetPwd3Activity again = start(KxwResetPwd3Activity.class, toStep3);
        type(again, "kxw_et_pwd", "newpw789");
        type(again, "kxw_et_pwd2", "newpw789");
        click(again, "kxw_btn_sure");
        awaitToast("验证信息已失效，请重新找回");
        awaitWorkerEnded(KxwResetPwd3Activity.class);
    }
}
