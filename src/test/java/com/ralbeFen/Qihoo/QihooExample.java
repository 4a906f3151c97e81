/*
 * Runs the whole game flow once (initialise, login, pay, exit dialog) against the 360 screens and
 * a local app server, and provides the helpers QihooApiTest imports. open builds the screen the
 * game last started. signInScreen fills in and answers the sign-in screen. waitFor pumps the main
 * looper until a condition holds. Heard records every callback as one line.
 */
package com.ralbeFen.Qihoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

/**
 * 示例：游戏依次调用初始化、登录、支付、退出框
 * mvn -q test -Dtest=QihooExample
 */
@RunWith(RobolectricTestRunner.class)
public class QihooExample {

    @Test
    public void play() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // QihooUserInfoTask finds this server on its free port through the qihoo.appserver
        // property set just below.
        HttpServer server = AppServer.start(0);
        System.setProperty("qihoo.appserver",
                "http://127.0.0.1:" + server.getAddress().getPort());
        Heard heard = new Heard();
        QihooApi api = QihooApi.getInstance();

        api.initSdk(game);

        api.login(heard);
        signInScreen(game, "player1", android.R.id.button1); // Login
        // Login ends only after the background user-info request answers through the main looper,
        // hence the wait.
        waitFor(() -> !heard.said.isEmpty());

        api.pay("gold_100", "100 Gold", 6, heard);
        open(game).findViewById(android.R.id.button1).performClick(); // Pay

        api.showExitDialog(heard);
        open(game).findViewById(android.R.id.button1).performClick(); // Exit
        server.stop(0);
    }

    // 打开游戏刚拉起的360界面
    static ContainerActivity open(Activity game) {
        // getNextStartedActivity removes the intent from the queue, so each call opens the next
        // started screen; with none pending, the intent is null and this line throws.
        Intent intent = shadowOf(game).getNextStartedActivity();
        System.out.println("360 screen " + intent.getIntExtra("function_code", 0)
                + ", landscape " + intent.getBooleanExtra("screen_orientation", false));
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    // 在登录界面填入账号并按下按钮
    static void signInScreen(Activity game, String account, int button) {
        Activity screen = open(game);
        ((EditText) screen.findViewById(android.R.id.edit)).setText(account);
        screen.findViewById(button).performClick();
    }

    // 主线程处理消息，直到应用服务器的回答到达
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds. On timeout it returns quietly and leaves
        // the failure to the caller's assertions.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // 记下并打印游戏收到的回调
    static class Heard implements QihooApi.LoginListener, QihooApi.PayListener,
            QihooApi.DialogListener {
        /**
         * Each entry is the callback name followed by its arguments, in arrival order, e.g.
         * "onPayCancel -1 支付取消".
         */
        final List<String> said = new ArrayList<>();

        void hear(String s) {
            said.add(s);
            System.out.println(s);
        }

        public void onLoginSuccess(String msg) { hear("onLoginSuccess " + msg); }
        public void onLoginFailed(String msg) { hear("onLoginFailed " + msg); }
        public void onLoginCancel(String msg) { hear("onLoginCancel " + msg); }
        public void onPaySuccess(int code, String msg) { hear("onPaySuccess " + code + " " + msg); }
        public void onPayFailed(int code, String msg) { hear("onPayFailed " + code + " " + msg); }
        public void onPayCancel(int code, String msg) { hear("onPayCancel " + code + " " + msg); }
        public void onFirstButton() { hear("onFirstButton"); }
        public void onSecondButton() { hear("onSecondButton"); }
    }
}
