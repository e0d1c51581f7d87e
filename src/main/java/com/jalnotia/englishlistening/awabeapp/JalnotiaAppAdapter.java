/*
 * Adapts a list of AppEntry objects for a ListView and reuses row views through a ViewHolder
 * stored in each view's tag. Each row shows the name, description and icon. An action button's
 * label and behaviour depend on whether the package is installed: it opens the market page if not
 * and launches the app if so. A share button passes the name, description and package to
 * Util.share.
 */
package com.jalnotia.englishlistening.awabeapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotia.englishlistening.R;
import com.jalnotia.englishlistening.common.Util;
import com.bumptech.glide.Glide;

import mivavo.lib.common.UtilFunction;

import java.util.ArrayList;

public class JalnotiaAppAdapter extends BaseAdapter {
    Activity mContext;
    ArrayList<AppEntry> entries = new ArrayList<>();

    public Resources res;

    /**
     * The caller's list replaces the default empty one, so every count and lookup below reads that
     * list directly.
     */
    public JalnotiaAppAdapter(Activity mContext, ArrayList<AppEntry> entries) {
        this.mContext = mContext;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the database id of the entry rather than its position.
        return entries.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final AppEntry entry = entries.get(position);
        // A new row is inflated only when no recycled view is supplied, and the holder then keeps
        // the child views so later binds skip findViewById.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_appawabe, null);
            holder = new ViewHolder();
            holder.tvtitle = convertView.findViewById(R.id.tv_title);
            holder.tvinstall = convertView.findViewById(R.id.tv_install);
            holder.tvdes = convertView.findViewById(R.id.tv_des);
            holder.img = convertView.findViewById(R.id.img_icon_app);
            holder.btnShare = convertView.findViewById(R.id.btn_share);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field is set again on each bind because a recycled row still holds the previous
        // entry's content.
        holder.tvtitle.setText(entry.getName());
        holder.tvdes.setText(entry.getDes());
        // The install state is read at bind time, so a change after binding shows only when the
        // row is bound again.
        if (!UtilFunction.isAppInstall(mContext, entry.getStrpackage())) {
            holder.tvinstall.setText(mContext.getString(R.string.btn_install));
        } else {
            holder.tvinstall.setText(mContext.getString(R.string.btn_open));
        }

        Glide.with(holder.img).load(entry.getLinkIcon()).placeholder(R.drawable.ic_android_app).error(R.drawable.ic_android_app).into(holder.img);

        // Listeners are replaced on each bind so they capture the current entry. The click checks
        // the install state again, because the app may have been installed or removed since the
        // row was bound.
        holder.tvinstall.setOnClickListener(v -> {
            if (!UtilFunction.isAppInstall(mContext, entry.getStrpackage())) {
                UtilFunction.gotoAppMarket(mContext, entry.getStrpackage());
            } else {
                UtilFunction.openApp(mContext, entry.getStrpackage());
            }
        });

        holder.btnShare.setOnClickListener(v -> {
            Util.share(mContext,entry.getName(),entry.getDes(),entry.getStrpackage());
        });

        return convertView;
    }

    /**
     * Caches the child views of one row.
     */
    static class ViewHolder {
        TextView tvtitle;
        TextView tvdes;
        ImageView img;
        ImageButton btnShare;
        TextView tvinstall;
    }
}
