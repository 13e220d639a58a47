package com.jaltato.zuanbaocar.bean;

/**
 * A shop shown in the shop list.
 */
public class ShopInfo {
    public String name;
    public String imageUrl;

    public ShopInfo(String name, String imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
