/*
 * Shows project entries as rows with a name, the unformatted date and one of two icons. The icon
 * depends on whether the item's creator matches the logged-in user id in LoginUser. Rows are
 * recycled through a tagged ViewHolder. The toggle button's visibility is fixed for the whole
 * adapter by the constructor flag.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.MyListItem;

import java.util.ArrayList;

/**
 * The list passed to the constructor is read by reference and is never changed here.
 */
public class FolderSelectProjectAdapter extends BaseAdapter {

    private class ViewHolder {
        LinearLayout layout;
        TextView filename;
        TextView filedate;
        ImageView fileimage;

        RelativeLayout layoutDel;
        RelativeLayout layoutRename;

        Button btn;
    }

    Activity mActivity;

    ArrayList<MyListItem> items;
    /**
     * When true, the expandable toggle button is hidden on every row.
     */
    boolean btnHIDE;

    public FolderSelectProjectAdapter(Activity activity,
                                      ArrayList<MyListItem> items, boolean btnHIDE) {
        this.mActivity = activity;
        this.items = items;
        this.btnHIDE = btnHIDE;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyListItem item = (MyListItem) getItem(position);
        ViewHolder holder = null;

        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();

        } else {

            convertView = LayoutInflater.from(mActivity).inflate(
                    R.layout.list_project, parent, false);

            holder = new ViewHolder();
            holder.layout = (LinearLayout) convertView
                    .findViewById(R.id.layout);
            holder.filename = (TextView) convertView
                    .findViewById(R.id.filename);
            holder.filedate = (TextView) convertView
                    .findViewById(R.id.filedate);

            holder.fileimage = (ImageView) convertView.findViewById(R.id.icon);

            holder.btn = (Button) convertView
                    .findViewById(R.id.expandable_toggle_button);

            holder.layoutDel = (RelativeLayout) convertView
                    .findViewById(R.id.layout_del);
            holder.layoutRename = (RelativeLayout) convertView
                    .findViewById(R.id.layout_rename);

            // Set only when a row is first inflated. That is enough because the flag cannot change
            // after construction, so recycled rows already carry the right state.
            if (btnHIDE) {
                holder.btn.setVisibility(View.GONE);
            } else {
                holder.btn.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);
        }

        holder.filename.setText(item.getName());
        // The date is shown whole, unlike the folder list, which trims its last three characters.
        holder.filedate.setText(item.getDate());

        // Project icon one marks items the current user created and icon two marks all others.
        // getCreator must not be null for this comparison.
        if (item.getCreator().equals(LoginUser.user_id)) {
            holder.fileimage.setImageResource(R.drawable.projectbox01);
        } else {
            holder.fileimage.setImageResource(R.drawable.projectbox02);
        }

        return convertView;

    }
}
