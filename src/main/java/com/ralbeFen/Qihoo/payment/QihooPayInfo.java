/*
 * Carries the parameters of one 360 SDK payment as plain strings: callers fill it through the
 * setters and read values back through the getters. It holds no state beyond its fields and does
 * no parsing, validation or conversion, so no call order is needed. Every field stays null until
 * its setter runs, and each getter returns exactly the reference last set.
 */
package com.ralbeFen.Qihoo.payment;

/**
 * 360SDK支付参数
 */
public class QihooPayInfo {
    private String qihooUserId;
    /**
     * Stored as text like every other field, so this class applies no number format, rounding,
     * sign or range check to the amount.
     */
    private String amount; // 订单金额
    private String appName;
    private String appUserName;
    private String appUserId;
    private String productName;
    private String productId;
    private String notifyUri;
    private String exchangeRate;
    private String appExt1;
    private String appExt2;
    private String appOrderId;

    public String getQihooUserId() {
        return qihooUserId;
    }

    /**
     * Like every setter here, it overwrites the field unconditionally, so null or empty input is
     * accepted and a later call replaces an earlier one.
     */
    public void setQihooUserId(String qihooUserId) {
        this.qihooUserId = qihooUserId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppUserName() {
        return appUserName;
    }

    public void setAppUserName(String appUserName) {
        this.appUserName = appUserName;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getNotifyUri() {
        return notifyUri;
    }

    public void setNotifyUri(String notifyUri) {
        this.notifyUri = notifyUri;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getAppExt1() {
        return appExt1;
    }

    public void setAppExt1(String appExt1) {
        this.appExt1 = appExt1;
    }

    public String getAppExt2() {
        return appExt2;
    }

    public void setAppExt2(String appExt2) {
        this.appExt2 = appExt2;
    }

    public String getAppOrderId() {
        return appOrderId;
    }

    public void setAppOrderId(String appOrderId) {
        this.appOrderId = appOrderId;
    }
}
