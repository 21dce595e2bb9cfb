/*
 * Adapts a list of resolved media receivers for a dialog list, inflating one row per item from a
 * layout and filling it with the owning app's label and icon from the PackageManager. Its
 * two-argument constructor falls back to a generic row layout.
 */
package com.cylalix.handycontroller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MediaAppsAdapter extends ArrayAdapter<ResolveInfo>{

    /**
     * Any row layout used must contain views with the ids media_app_name and icon.
     */
    private static int genericRowLayout = R.layout.services_generic_list_item;
    private int rowLayout;
    private Context context;
    private PackageManager pm;

    public MediaAppsAdapter(Context context, List<ResolveInfo> objects) {
        this(context, genericRowLayout, objects);
    }

    public MediaAppsAdapter(Context context, int rowLayout, List<ResolveInfo> objects) {
        super(context, rowLayout, objects);
        this.rowLayout = rowLayout;
        this.context = context;
        pm = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is not reused. When the item is
        // null, the view passed in is returned as it is.
        ResolveInfo info = getItem(position);
        if(info!=null){
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(rowLayout, parent, false);

            TextView mediaAppName = (TextView) convertView.findViewById(R.id.media_app_name);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            ApplicationInfo app = info.activityInfo.applicationInfo;
            mediaAppName.setText(app.loadLabel(pm));
            icon.setImageDrawable(app.loadIcon(pm));
        }
        return convertView;
    }
}
