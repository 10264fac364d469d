package com.ixlerel.android.iap;

/**
 * Mutable pairing of a product identifier with its integer product type.
 */
public class ProductItem {
    public String productId;
    public int productType;
}
