/*
 * Wraps the Matrix game-center SDK to offer login, payment and an exit dialog to the caller's
 * activity. initSdk or initSdkWithOrientation must run first, because every later request builds
 * its Intent from the stored activity and orientation. Login opens the SDK's login screen, pulls
 * an access token out of its JSON reply, then fetches user info and keeps the result in userInfo,
 * whose id pay later writes into the order. Payment replies are parsed from JSON codes. Token and
 * QT expiry are recorded in static flags and answered by logging in again and resending the same
 * product once.
 */
package com.ralbeFen.Qihoo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralbeFen.Qihoo.payment.QihooPayInfo;
import com.ralbeFen.Qihoo.utils.ProgressUtil;
import com.ralbeFen.Qihoo.utils.QihooUserInfo;
import com.ralbeFen.Qihoo.utils.QihooUserInfoListener;
import com.ralbeFen.Qihoo.utils.QihooUserInfoTask;
import com.libVigame.VigameLoader;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds the activity, the orientation and the logged-in user, so all calls
 * should go through getInstance.
 */
public class QihooApi {
    /**
     * Created on the first getInstance call and then reused for the rest of the process.
     */
    private static QihooApi instance = null;
    /**
     * Cleared by PayCallback when payment reports an expired access token, and checked at the
     * start of pay. It is static, so every instance shares it, and only error_code -2 sets it back
     * to true.
     */
    protected static boolean accessTokenValid = true;
    /**
     * Same life cycle as accessTokenValid, but driven by the QT expiry code 4009911.
     */
    protected static boolean qtValid = true;
    /**
     * Set by loginWithToken on a valid user and nulled when user info fails, so it stays null
     * until the first successful login.
     */
    protected QihooUserInfo userInfo = null;

    /**
     * Stored by initSdkWithOrientation and used as the context for every Intent and SDK call.
     */
    private Activity activity = null;
    /**
     * Passed to the SDK screens as screen_orientation; true means landscape, as given to
     * initSdkWithOrientation.
     */
    private boolean screenOrientation = false;

    public static QihooApi getInstance() {
        if (instance == null) {
            instance = new QihooApi();
        }
        return instance;
    }

    /**
     * Fills an order from the product fields and the logged-in user; before login both user id
     * fields are null. The price arrives already as text: pay with price 600 passes "600", and
     * reloginAndPay passes the stored string back unchanged.
     */
    private QihooPayInfo buildPayInfo(String jsProductId, String jsProductName,
            String jsPrice) {
        String qihooUserId = null;
        if (userInfo != null) {
            qihooUserId = userInfo.getId(); // 用户的360 userId
        }

        QihooPayInfo qihooPayInfo = new QihooPayInfo();
        qihooPayInfo.setQihooUserId(qihooUserId);
        qihooPayInfo.setAmount(jsPrice); // 应用传入:订单金额
        qihooPayInfo.setAppName("AppName");
        qihooPayInfo.setAppUserName("AppUserName");
        qihooPayInfo.setAppUserId(userInfo != null ? userInfo.getId() : null);
        qihooPayInfo.setProductName(jsProductName); // 商品名称
        qihooPayInfo.setProductId(jsProductId); // 商品编号
        qihooPayInfo.setNotifyUri("http://ad.example:8998/PayCallback"); // 异步通知url
        // The rate and the extension values are fixed and sent as they are with every order, and
        // the app order id is left empty.
        qihooPayInfo.setExchangeRate("1");
        qihooPayInfo.setAppExt1("appExt1");
        qihooPayInfo.setAppExt2("appExt2");
        qihooPayInfo.setAppOrderId("");

        return qihooPayInfo;
    }

    /**
     * Asks QihooUserInfoTask for the user behind the token while a cancelable progress dialog is
     * shown. Cancelling the dialog reports a cancel; otherwise the task's result reports success
     * or failure. On success userInfo is replaced, and both later orders and the retry in
     * reloginAndPay rely on it.
     */
    private void loginWithToken(String accessToken,
            final LoginListener listener) {
        final QihooUserInfoTask task = QihooUserInfoTask.getInstance();
        final ProgressDialog dialog = ProgressUtil.show(activity, "正在获取用户信息",
                "正在请求应用服务器,请稍候……");
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface di) {
                // Cancelling the dialog also cancels the pending request and reports a cancel
                // rather than a failure.
                if (task != null) {
                    task.cancel();
                }

                if (listener != null) {
                    listener.onLoginCancel("取消登录");
                }
            }
        });
        task.requestUserInfo(activity, accessToken, Matrix.getAppKey(activity),
                new QihooUserInfoListener() {

                    @Override
                    public void onUserInfo(QihooUserInfo u) {
                        dialog.dismiss();
                        // A null or invalid result clears any earlier user, so a failed login
                        // leaves no old id for the next order.
                        if (u != null && u.isValid()) {
                            userInfo = u;
                            if (listener != null) {
                                listener.onLoginSuccess("登录成功");
                            }
                        } else {
                            userInfo = null;
                            if (listener != null) {
                                listener.onLoginFailed("登录失败，获取用户信息失败");
                            }
                        }
                    }
                });
    }

    /**
     * Treats the login reply as cancelled only when it parses as JSON and errno is -1 or absent.
     * {"errno":-1} and {"data":{...}} both give true, while unparsable text or {"errno":0} gives
     * false and goes on to token parsing.
     */
    private boolean isLoginCancelled(String jsonResult) {
        try {
            JSONObject jsonRes = new JSONObject(jsonResult);
            int errno = jsonRes.optInt("errno", -1);
            if (-1 == errno) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Login screen request. Its function_code extra is what sets it apart from pay (1025) and the
     * exit dialog (2050), which use the same ContainerActivity.
     */
    private Intent buildLoginIntent() {
        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtra("screen_orientation", screenOrientation); // 界面方向
        intent.putExtra("function_code", 0x101);
        intent.putExtra("login_show_close_icon", true);
        intent.putExtra("support_offline", true);
        intent.putExtra("show_autologin_switch", true);
        intent.putExtra("hide_wellcom", true);
        intent.putExtra("ui_background_pictrue", "");
        intent.putExtra("ui_background_picture_in_assets", "");
        intent.putExtra("autologin_noui", false);
        intent.putExtra("show_dlg_on_failed_autologin", false);

        return intent;
    }

    /**
     * Reads data.access_token from the login reply. A missing key, a wrong type or bad JSON is
     * caught and yields null, which the caller treats as a failed login.
     */
    private String parseAccessToken(String data) {
        String accessToken = null;
        try {
            JSONObject jsonRes = new JSONObject(data);
            accessToken = jsonRes.getJSONObject("data").getString(
                    "access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accessToken;
    }

    /**
     * Copies every order field into the Bundle under the keys the SDK screen reads, so payInfo
     * must not be null. reloginAndPay also uses it to resend an order.
     */
    protected Intent buildPayIntent(QihooPayInfo payInfo) {
        Bundle bundle = new Bundle();
        // 界面相关参数，360SDK界面是否以横屏显示。
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putString("qihoo_user_id", payInfo.getQihooUserId());
        bundle.putString("amount", payInfo.getAmount());
        bundle.putString("product_name", payInfo.getProductName());
        bundle.putString("product_id", payInfo.getProductId());
        bundle.putString("notify_uri", payInfo.getNotifyUri());
        bundle.putString("app_name", payInfo.getAppName());
        bundle.putString("app_user_name", payInfo.getAppUserName());
        bundle.putString("app_user_id", payInfo.getAppUserId());
        bundle.putString("app_ext_1", payInfo.getAppExt1());
        bundle.putString("app_ext_2", payInfo.getAppExt2());
        bundle.putString("app_order_id", payInfo.getAppOrderId());

        bundle.putInt("function_code", 1025);
        bundle.putString("ui_background_pictrue", "");

        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * 初始化360SDK
     */
    public void initSdk(Activity activity) {
        // Takes the orientation from VigameLoader instead of asking the caller.
        initSdkWithOrientation(activity, VigameLoader.isLandscape());
    }
    
    /**
     * 初始化360SDK
     */
    public void initSdkWithOrientation(Activity activity, boolean landscape) {
        // Stored before Matrix.init, which is given the same activity; login, pay and the exit
        // dialog all use it afterwards.
        this.activity = activity; // 调用方的activity
        // 设置回调class
        Matrix.init(this.activity, new CPCallBackMgr.MatrixCallBack() {
            @Override
            public void execute(Context context, int function, String message) {
                // 回调接口
            }
        });
        screenOrientation = landscape;
    }

    /**
     * 显示退出框
     */
    public void showExitDialog(DialogListener dialogListener) {
        // Builds the exit dialog request. The result comes back through DialogCallback, which maps
        // the pressed button onto the listener.
        Bundle bundle = new Bundle();
        // 界面相关参数，360SDK界面是否以横屏显示。
        bundle.putBoolean("screen_orientation", screenOrientation);
        bundle.putString("ui_background_pictrue", "");

        bundle.putInt("function_code", 2050);

        Intent intent = new Intent(activity, ContainerActivity.class);
        intent.putExtras(bundle);

        Matrix.invokeActivity(activity, intent, new DialogCallback(
                dialogListener));
    }

    /**
     * 执行登录
     */
    public void login(LoginListener loginListener) {

        Intent intent = buildLoginIntent();

        // Unlike pay and the exit dialog, login goes through Matrix.execute; the reply reaches
        // LoginCallback.onFinished as a JSON string.
        Matrix.execute(activity, intent, new LoginCallback(loginListener));

    }

    /**
     * Turns the SDK's login reply into one of three listener outcomes, and hands a found token on
     * to loginWithToken for the user info step.
     */
    private class LoginCallback implements IDispatcherCallback {
        LoginListener loginListener = null;

        LoginCallback(LoginListener l) {
            loginListener = l;
        }

        @Override
        public void onFinished(String data) {

            if (QihooApi.this.isLoginCancelled(data)) { // 用户取消登录
                if (loginListener != null) {
                    loginListener.onLoginCancel("取消登录");
                }
            } else { // 不是用户取消登录
                Log.d("QihooApi", "LoginCallback, data is " + data);
                String accessToken = QihooApi.this.parseAccessToken(data);
                // isEmpty covers both a null from a failed parse and an empty token string.
                if (!TextUtils.isEmpty(accessToken)) {
                    QihooApi.this.loginWithToken(accessToken, loginListener);
                } else {
                    if (loginListener != null) {
                        loginListener.onLoginFailed("登录失败，获取AccessToken失败");
                    }
                    Log.d("QihooApi", "get access_token failed!");
                }
            }
        }
    }

    /**
     * 执行支付
     */
    public void pay(String productCode, String productName, int price,
            PayListener payListener) {
        // These flags are cleared by PayCallback after an earlier payment reported an expired
        // token or QT.
        if (!accessTokenValid) {
            if (payListener != null) {
                payListener.onPayFailed(-1, "支付失败，AccessToken已失效，请重新登录");
            }
        }

        if (!qtValid) {
            if (payListener != null) {
                payListener.onPayFailed(-2, "支付失败，QT已失效，请重新登录");
            }
        }

        // Without initSdk there is no activity to launch from, so the request ends here with code
        // -3.
        if (activity == null) {
            if (payListener != null) {
                payListener.onPayFailed(-3, "支付失败，尚未初始化");
            }
            return;
        }

        // The int price becomes its decimal text, so 600 becomes "600".
        QihooPayInfo qihooPayInfo = buildPayInfo(productCode, productName, price + "");

        Intent intent = buildPayIntent(qihooPayInfo);

        // The callback keeps the order so that a token or login failure can resend the same
        // product through reloginAndPay.
        Matrix.invokeActivity(activity, intent, new PayCallback(payListener,
                qihooPayInfo));
    }

    /**
     * Maps the SDK's JSON payment reply to listener calls. error_code 0 is success, -1 is cancel
     * and other codes are failures, and an errno-only reply is also a failure. An empty reply
     * calls no listener method at all.
     */
    protected class PayCallback implements IDispatcherCallback {
        PayListener payListener = null;
        /**
         * Null on the callback made for a resent order, so a second expiry reported there does not
         * start another login.
         */
        QihooPayInfo payInfo = null;

        PayCallback(PayListener listener, QihooPayInfo info) {
            payListener = listener;
            payInfo = info;
        }

        /**
         * Runs a fresh login and, once it succeeds, rebuilds the order from the stored product
         * fields with the new userInfo and launches payment again. A failed or cancelled login
         * ends quietly, since the listener has already had onPayFailed.
         */
        void reloginAndPay() { // 需要重新登录并重试支付
            if (payInfo != null) {
                login(new LoginListener() {

                    @Override
                    public void onLoginSuccess(String msg) {

                        // --- 以新的支付参数再次拉起360SDK支付
                        QihooPayInfo qihooPayInfo = buildPayInfo(
                                payInfo.getProductId(),
                                payInfo.getProductName(), payInfo.getAmount());

                        Intent intent = buildPayIntent(qihooPayInfo);

                        // The resent order's callback keeps the listener but no order, so its
                        // result is still reported but cannot trigger a further retry.
                        Matrix.invokeActivity(activity, intent,
                                new PayCallback(payListener,
                                        null));
                    }

                    @Override
                    public void onLoginFailed(String msg) {
                        return; // 重新登录失败
                    }

                    @Override
                    public void onLoginCancel(String msg) {
                        return; // 取消重新登录
                    }
                });
            }
        }

        @Override
        public void onFinished(String data) {
            // An empty reply reaches none of the listener methods.
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject jsonRes = new JSONObject(data);
                    // error_code replies are checked before errno ones, so a reply with both keys
                    // is read only for error_code.
                    if (jsonRes.has("error_code")) { // 返回含error_code
                                                    // 通用错误码
                        int error_code = jsonRes
                                .getInt("error_code");
                        switch (error_code) {
                        case 0: {
                            if (payListener != null) {
                                payListener.onPaySuccess(error_code,
                                        "支付成功");
                            }
                        }
                            break;
                        case 1: {
                            if (payListener != null) {
                                payListener.onPayFailed(error_code,
                                        "支付失败");
                            }
                        }
                            break;
                        case -1: {
                            if (payListener != null) {
                                payListener.onPayCancel(error_code,
                                        "支付取消");
                            }
                        }
                            break;
                        // For an expired access token the static flag is cleared, the failure is
                        // reported, and then one login and retry starts. Both steps happen only
                        // when a listener was given.
                        case 4010201:
                            accessTokenValid = false;
                            if (payListener != null) {
                                payListener.onPayFailed(
                                        error_code,
                                        "支付失败，AccessToken已失效，请重新登录");

                                reloginAndPay();
                            }
                            break;
                        // For an expired QT the handling is the same as for 4010201, except that
                        // qtValid is cleared.
                        case 4009911: {
                            qtValid = false;
                            if (payListener != null) {
                                payListener.onPayFailed(
                                        error_code,
                                        "支付失败，QT已失效，请重新登录");

                                reloginAndPay();
                            }
                        }
                            break;
                        case -2: {
                            // This code clears both expiry flags and passes the SDK's error_msg
                            // through to the listener inside the message text.
                            accessTokenValid = qtValid = true; // 解除token已失效状态
                            String errmsg = jsonRes
                                            .optString("error_msg");
                            if (payListener != null) {
                                payListener.onPayFailed(error_code,
                                        "支付失败,状态码:"
                                                + error_code
                                                + ", 状态描述："
                                                + errmsg);
                            }
                        }
                            break;

                        default: {
                            if (payListener != null) {
                                payListener.onPayFailed(error_code,
                                        "支付失败");
                            }
                        }
                            break;
                        }
                    } else if (jsonRes.has("errno")) { // 返回含errno
                        int errno = jsonRes.getInt("errno");
                        switch (errno) {
                        // Not logged in: reported as a failure, followed by the same login and
                        // retry as the expiry codes.
                        case -100:
                            // -100表示360账号未登录
                            if (payListener != null) {
                                payListener
                                        .onPayFailed(errno, "请先登录360账号");

                                reloginAndPay();
                            }
                            break;

                        default: {
                            if (payListener != null) {
                                payListener.onPayFailed(errno, "支付失败");
                            }
                        }
                            break;
                        }

                    } else {
                        // Valid JSON with neither key is reported as -10, the same as a parse
                        // failure below.
                        if (payListener != null) {
                            payListener.onPayFailed(-10,
                                    "支付失败，严重错误！！接口返回数据格式错误！！");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    if (payListener != null) {
                        payListener.onPayFailed(-10, "支付失败，严重错误！！接口返回数据格式错误！！");
                    }
                }

            }

        }
    }

    /**
     * Reads which button of the exit dialog was pressed and routes it to the listener.
     */
    private class DialogCallback implements IDispatcherCallback {
        DialogListener dialogListener = null;

        DialogCallback(DialogListener listener) {
            dialogListener = listener;
        }

        @Override
        public void onFinished(String data) {
            try {
                JSONObject jsonRes = new JSONObject(data);
                // A missing which becomes -1 and falls to default, so no listener method runs. Bad
                // JSON is caught and likewise ignored.
                int which = jsonRes.optInt("which", -1);
                Log.d("QihooApi", "按钮标识：" + which + "，按钮描述:"
                        + jsonRes.optString("label"));

                // which 0 goes to onSecondButton and which 2 goes to onFirstButton; any other
                // value is ignored.
                switch (which) {
                case 0: {
                    if (dialogListener != null) {
                        dialogListener.onSecondButton();
                    }
                }
                    break;
                case 2: {
                    if (dialogListener != null) {
                        dialogListener.onFirstButton();
                    }
                }
                    break;

                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public interface DialogListener {
        void onFirstButton();

        void onSecondButton();
    }

    public interface LoginListener {
        void onLoginSuccess(String msg);

        void onLoginFailed(String msg);

        void onLoginCancel(String msg);
    }

    /**
     * errCode carries the SDK code, or -1, -2, -3 or -10 from this class's own checks.
     */
    public interface PayListener {
        void onPaySuccess(int errCode, String msg);

        void onPayFailed(int errCode, String msg);

        void onPayCancel(int errCode, String msg);
    }
}
