/*
 * Shows a popup list of shops, built from the application's cached `shopInfos`, so the user can
 * pick one. Only entries with both a name and an image URL are listed, each with its image loaded
 * through Glide. When a listener is set, picking a row copies the shop into the shared
 * `app.userInfo`, saves it through the shop manager and reports 1. The window is dismissed in
 * every case.
 */
package com.jaltato.zuanbaocar.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jaltato.zuanbaocar.PhoneApplication;
import com.jaltato.zuanbaocar.R;
import com.jaltato.zuanbaocar.bean.ShopInfo;

import java.util.ArrayList;

public class CarXHInfoWindow extends PopupWindow implements PopupWindow.OnDismissListener {

    private Context context;
    private ListView listView;
    private final View contentView;
    private ArrayList<ShopItem> shops = new ArrayList<ShopItem>();
    private ShopAdapter adapter = new ShopAdapter();
    private PhoneApplication app;
    private PopWindowClikeLisenner listener;
    /**
     * Image loads are cropped to corners with a radius of 10 pixels.
     */
    RequestOptions imageOptions = new RequestOptions().transform(new RoundedCorners(10));

    public CarXHInfoWindow(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        app = (PhoneApplication) context.getApplicationContext();

        contentView = LayoutInflater.from(context).inflate(R.layout.car_popwindow_layout, null);
        setOutsideTouchable(false);

        this.setContentView(contentView);
        setFocusable(true);
        // `loadShops` must run first because it assigns `listView`, which `initShopClickListener`
        // uses.
        loadShops();
        initShopClickListener();
    }

    private void initShopClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Without a listener the selection is neither stored nor saved, but the window
                // still closes.
                if (listener != null) {
                    app.userInfo.shopImageUrl = shops.get(position).imageUrl;
                    app.userInfo.shopImageRes = shops.get(position).imageRes;
                    app.userInfo.shopTitle = shops.get(position).title;
                    // The title is saved against the current bind number, then the full shop info
                    // is saved with -1 as its image resource.
                    app.getShopManager().saveShopTitle(app.userInfo.bindNumber, app.userInfo.shopTitle);
                    app.getShopManager().saveShopInfo(null, null, app.userInfo.shopTitle, -1, app.userInfo.shopImageUrl);
                    listener.onWindowClike(1);
                }
                CarXHInfoWindow.this.dismiss();
            }
        });
    }

    private void loadShops() {
        listView = contentView.findViewById(R.id.list_cars);

        // 加载商家列表
        if (app.shopInfos.size() > 0) {
            for (ShopInfo shopInfo : app.shopInfos) {
                if (!TextUtils.isEmpty(shopInfo.name) && !TextUtils.isEmpty(shopInfo.imageUrl)) {
                    shops.add(new ShopItem(shopInfo.name, -1, shopInfo.imageUrl));
                }
            }
        }

        listView.setAdapter(adapter);
    }

    public void setListener(PopWindowClikeLisenner listener) {
        this.listener = listener;
    }

    public interface PopWindowClikeLisenner {
        void onWindowClike(int key);
    }

    @Override
    public void onDismiss() {

    }

    class ShopAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shops.size();
        }

        @Override
        public Object getItem(int position) {
            return shops.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ShopViewHolder holder;
            if (v == null) {
                holder = new ShopViewHolder();
                v = LayoutInflater.from(context).inflate(R.layout.list_carinfo_item, parent, false);
                holder.nameView = v.findViewById(R.id.carinfo_name);
                holder.addressView = v.findViewById(R.id.carinfo_adress);
                holder.imageView = v.findViewById(R.id.carinfo_imag);
                holder.selectedView = v.findViewById(R.id.carinfo_imag_selct);
                // The 18 sp text size is applied only when a row is first inflated, and recycled
                // rows keep it.
                holder.nameView.setTextSize(18);

                v.setTag(holder);

            } else {
                holder = (ShopViewHolder) v.getTag();
            }

            holder.nameView.setVisibility(View.VISIBLE);
            holder.addressView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            // The selection icon view shows the shop image here.
            holder.selectedView.setVisibility(View.VISIBLE);
            holder.nameView.setText(shops.get(position).title);

            // Rows built by `loadShops` always have a URL and take the Glide branch. The resource
            // id is used only when the URL is empty and the id is not -1. Otherwise the image view
            // is hidden.
            if (!TextUtils.isEmpty(shops.get(position).imageUrl)) {
                Glide.with(app).load(shops.get(position).imageUrl).apply(imageOptions).dontAnimate().into(holder.selectedView);
            } else if (shops.get(position).imageRes != -1) {
                holder.selectedView.setImageResource(shops.get(position).imageRes);
            } else {
                holder.selectedView.setVisibility(View.GONE);
            }
            return v;
        }

        private class ShopViewHolder {
            TextView nameView;
            TextView addressView;
            ImageView imageView;
            ImageView selectedView;
        }
    }

    /**
     * A row's data. -1 means no drawable resource, and a null URL means no remote image.
     */
    class ShopItem {
        public String imageUrl = null;
        public int imageRes = -1;
        public String title = "";

        public ShopItem(String title, int imageRes, String imageUrl) {
            this.title = title;
            this.imageRes = imageRes;
            this.imageUrl = imageUrl;
        }

        public ShopItem() {

        }
    }

}
