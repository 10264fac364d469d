/*
 * Plain mutable holder for another purchase record. Beside the shared purchase fields, it carries
 * payment and origin payment IDs, custom data and an account token.
 */
package com.ixlerel.android.iap;

public class IapProduct3 {
    public String origin_payment_id;
    public String bundle_id;
    public String product_id;
    public long invoice_time;
    public String id;
    public String payment_id;
    public int store;
    public String purchase_token;
    public String currency;
    public long price;
    public String custom_data;
    public String account_token;
}
