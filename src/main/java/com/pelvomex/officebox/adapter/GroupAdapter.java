/*
 * Lays out an organisation list in which each GroupItem shows either as a group header or as a
 * member row, both in the same list_org layout. getView reuses rows through a tagged ViewHolder
 * and switches between the two child layouts by item type. A log helper writes debug messages
 * tagged with the class name.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.data.GroupItem;
import com.pelvomex.officebox.dec.DLog;

import java.util.ArrayList;

public class GroupAdapter extends BaseAdapter {

    /**
     * Tag for log, taken from the runtime class name so that subclasses log under their own name.
     */
    private final String tag = this.getClass().getName();
    private final boolean isDebug = true;

    private class ViewHolder {
        RelativeLayout layoutGroup;
        RelativeLayout layoutMember;
        TextView nameGroup;
        TextView nameMember;
        ImageView img;
    }

    Activity activity;

    ArrayList<GroupItem> items;

    public GroupAdapter(final Activity activity, final ArrayList<GroupItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GroupItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GroupItem item = getItem(position);

        ViewHolder holder = null;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.list_org, parent, false);

            holder = new ViewHolder();
            holder.layoutGroup = (RelativeLayout) convertView.findViewById(R.id.layout_group);
            holder.layoutMember = (RelativeLayout) convertView.findViewById(R.id.layout_member);
            holder.nameGroup = (TextView) convertView.findViewById(R.id.txt_group);
            holder.nameMember = (TextView) convertView.findViewById(R.id.txt_member);
            holder.img = (ImageView) convertView.findViewById(R.id.img_send);

            convertView.setTag(holder);

        }

        // Type 0 shows the group layout and any other type the member layout. The unused text is
        // cleared so that a recycled row shows no stale name.
        if (item.getType() == 0) {// 그룹
            holder.layoutGroup.setVisibility(View.VISIBLE);
            holder.layoutMember.setVisibility(View.GONE);
            holder.nameGroup.setText(item.getTitle());
            holder.nameMember.setText("");
        } else {
            holder.layoutGroup.setVisibility(View.GONE);
            holder.layoutMember.setVisibility(View.VISIBLE);
            holder.nameGroup.setText("");
            holder.nameMember.setText(item.getName());
        }

        return convertView;
    }

    /**
     * Sends the message at info level through DLog under this class's tag; isDebug is not checked
     * here.
     */
    public void log(String msg) {
        DLog.i(tag, msg);
    }

}
