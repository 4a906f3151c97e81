/*
 * Robolectric tests of QihooApi that drive login, pay and the exit dialog through the 360 screens
 * and a local app server. They assert the exact, ordered callback strings that Heard recorded.
 * setUp gives each test a new activity and server, points QihooUserInfoTask at that server and
 * re-initialises the shared singleton. Login answers come from a background thread, so those tests
 * wait with waitFor before asserting.
 */
package com.ralbeFen.Qihoo;

import static com.ralbeFen.Qihoo.QihooExample.open;
import static com.ralbeFen.Qihoo.QihooExample.signInScreen;
import static com.ralbeFen.Qihoo.QihooExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class QihooApiTest {
    private Activity game;
    private HttpServer server;
    private final QihooExample.Heard heard = new QihooExample.Heard();
    private final QihooApi api = QihooApi.getInstance();

    @Before
    public void setUp() throws Exception {
        // Both static flags are forced to true before each test, because the singleton's statics
        // outlive a single test and another test may have changed them.
        QihooApi.accessTokenValid = QihooApi.qtValid = true;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        server = AppServer.start(0);
        System.setProperty("qihoo.appserver", "http://127.0.0.1:" + server.getAddress().getPort());
        api.initSdk(game);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void signIn(String account, int button) {
        api.login(heard);
        signInScreen(game, account, button);
    }

    /**
     * Starts a pay and removes its screen intent from the queue without opening it. It then feeds
     * the answer straight into the callback Matrix kept, so any result string can be tried.
     */
    private void payAnswered(String answer) {
        api.pay("gold", "Gold", 6, heard);
        shadowOf(game).getNextStartedActivity();
        Matrix.takeCallback().onFinished(answer);
    }

    @Test
    @Config(qualifiers = "land")
    public void initTakesOrientation() {
        api.login(heard);
        assertTrue(open(game).getIntent().getBooleanExtra("screen_orientation", false));
        api.initSdkWithOrientation(game, false);
        api.showExitDialog(heard);
        // Comparing with Boolean.FALSE rather than using getBooleanExtra also proves the extra is
        // present, since a missing one would give null here.
        assertEquals(Boolean.FALSE, open(game).getIntent().getExtras().get("screen_orientation"));
    }

    @Test
    public void exitDialogButtons() {
        api.showExitDialog(heard);
        open(game).findViewById(android.R.id.button1).performClick();
        api.showExitDialog(heard);
        open(game).findViewById(android.R.id.button2).performClick();
        assertEquals(List.of("onFirstButton", "onSecondButton"), heard.said);
    }

    @Test
    public void signInThenPayCarriesUserId() throws Exception {
        signIn("alice", android.R.id.button1);
        waitFor(() -> !heard.said.isEmpty());
        assertEquals(List.of("onLoginSuccess 登录成功"), heard.said);
        api.pay("gold", "Gold", 6, heard);
        Intent pay = shadowOf(game).getNextStartedActivity();
        assertEquals(api.userInfo.getId(), pay.getStringExtra("qihoo_user_id"));
        assertEquals("6", pay.getStringExtra("amount"));
    }

    @Test
    public void signInCancelledOrWithoutToken() {
        signIn("alice", android.R.id.button2);
        // An empty account signs in without an access token, which must be reported as a login
        // failure.
        signIn("", android.R.id.button1);
        assertEquals(List.of("onLoginCancel 取消登录", "onLoginFailed 登录失败，获取AccessToken失败"),
                heard.said);
    }

    @Test
    public void signInWithoutAppServerFails() throws Exception {
        // With the server stopped, the user-info request cannot connect, so fetch yields null and
        // login must fail.
        server.stop(0);
        signIn("alice", android.R.id.button1);
        waitFor(() -> !heard.said.isEmpty());
        assertEquals(List.of("onLoginFailed 登录失败，获取用户信息失败"), heard.said);
    }

    @Test
    public void progressCancelledDropsRequest() throws Exception {
        signIn("alice", android.R.id.button1);
        ShadowDialog.getLatestDialog().cancel();
        // The sleep lets the background request finish and post its answer. Idling the looper then
        // runs that post, which must find the request cancelled and call nothing.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onLoginCancel 取消登录"), heard.said);
    }

    @Test
    public void payScreenAnswersUnpaidOrCancel() {
        api.pay("gold", "Gold", 6, heard);
        open(game).findViewById(android.R.id.button1).performClick();
        api.pay("gold", "Gold", 6, heard);
        open(game).findViewById(android.R.id.button2).performClick();
        assertEquals(List.of("onPayFailed 1 支付失败", "onPayCancel -1 支付取消"), heard.said);
    }

    @Test
    public void payAnswersMapped() {
        payAnswered("{\"error_code\":0}"); // paid, set by this test alone
        payAnswered("{\"error_code\":-2,\"error_msg\":\"no funds\"}");
        payAnswered("{\"error_code\":7}");
        payAnswered("{\"errno\":3}");
        // Text that is not JSON and an empty object both end as code -10.
        payAnswered("not json");
        payAnswered("{}");
        assertEquals(List.of("onPaySuccess 0 支付成功",
                "onPayFailed -2 支付失败,状态码:-2, 状态描述：no funds",
                "onPayFailed 7 支付失败", "onPayFailed 3 支付失败",
                "onPayFailed -10 支付失败，严重错误！！接口返回数据格式错误！！",
                "onPayFailed -10 支付失败，严重错误！！接口返回数据格式错误！！"), heard.said);
    }

    @Test
    public void expiredTokenSignsInAndReopensPay() throws Exception {
        // Error 4010201 means an expired token. After reporting it, the api starts sign-in, and
        // signing in again must reopen the same pay with the new user id.
        payAnswered("{\"error_code\":4010201}");
        assertEquals(List.of("onPayFailed 4010201 支付失败，AccessToken已失效，请重新登录"), heard.said);
        signInScreen(game, "alice", android.R.id.button1);
        // Peeking waits for the reopened pay intent without removing it, so the next line can
        // still take it.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent pay = shadowOf(game).getNextStartedActivity();
        assertEquals(1025, pay.getIntExtra("function_code", 0));
        assertEquals("gold", pay.getStringExtra("product_id"));
        assertEquals(api.userInfo.getId(), pay.getStringExtra("qihoo_user_id"));
    }

    @Test
    public void notSignedInOpensSignIn() {
        payAnswered("{\"errno\":-100}");
        assertEquals(List.of("onPayFailed -100 请先登录360账号"), heard.said);
        // 0x101 is the sign-in screen's function code, so not being signed in must also open
        // sign-in.
        assertEquals(0x101, shadowOf(game).getNextStartedActivity().getIntExtra("function_code", 0));
    }

    @Test
    public void payBeforeInitFails() {
        // A new instance has never seen initSdk, so pay must fail at once with -3.
        new QihooApi().pay("gold", "Gold", 6, heard);
        assertEquals(List.of("onPayFailed -3 支付失败，尚未初始化"), heard.said);
    }
}
