/*
 * Plain mutable holder for one purchase record, with public fields for store code, identifiers,
 * receipt, signature, purchase token, currency, price and invoice time.
 */
package com.ixlerel.android.iap;

public class IapProduct2 {
    public String bundle_name;
    public String receipt;
    public String signature;

    public String product_id;
    public int store;
    public String purchase_token;
    public String currency;
    public long price;
    public long invoice_time;
    public String aid;
    public String pid;
    public String user_id;
    public String order_id;
    public String sid;
}
