package com.jaltato.zuanbaocar;

import android.text.TextUtils;

import com.jaltato.zuanbaocar.utils.SpUtils;

/**
 * Keeps the chosen shop in the preferences store: its title per bind number, and the last chosen
 * shop as a whole.
 */
public class ShopManager {
    private final SpUtils spUtils;

    public ShopManager(SpUtils spUtils) {
        this.spUtils = spUtils;
    }

    public void saveShopTitle(String bindNumber, String title) {
        spUtils.putString("sp_shop_title_" + (TextUtils.isEmpty(bindNumber) ? "" : bindNumber), title);
    }

    public void saveShopInfo(String bindNumber, String phone, String title, int imageRes, String imageUrl) {
        spUtils.putString("sp_shop_bind", bindNumber);
        spUtils.putString("sp_shop_phone", phone);
        spUtils.putString("sp_shop_title", title);
        spUtils.putInt("sp_shop_image_res", imageRes);
        spUtils.putString("sp_shop_image_url", imageUrl);
    }
}
