/*
 * Fills the navigation drawer list, one row per DrawerItem. It inflates the layout passed in and
 * reuses recycled rows through a view holder.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Drawer rows: icon and title of each DrawerItem, in list order.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

    Context context;
    int layoutResID;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
        super(context, layoutResourceID, listItems);
        this.context = context;
        this.layoutResID = layoutResourceID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerItemHolder drawerHolder;
        View view = convertView;

        // A row is inflated only when there is no recycled view. Its holder is stored as the tag,
        // so later reuse skips findViewById.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            drawerHolder = new DrawerItemHolder();

            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder.itemName = (TextView) view.findViewById(R.id.drawer_itemName);
            drawerHolder.icon = (ImageView) view.findViewById(R.id.drawer_itemIcon);

            view.setTag(drawerHolder);

        } else {
            // A recycled view carries the holder set above. The layout must contain
            // drawer_itemName and drawer_itemIcon.
            drawerHolder = (DrawerItemHolder) view.getTag();
        }

        DrawerItem dItem = getItem(position);

        // Both icon and text are set on every bind, since a recycled row still shows its previous
        // item.
        drawerHolder.icon.setImageResource(dItem.getImgResID());
        drawerHolder.itemName.setText(dItem.getItemName());

        return view;
    }

    /**
     * Caches one row's two views.
     */
    private static class DrawerItemHolder {
        TextView itemName;
        ImageView icon;
    }
}
