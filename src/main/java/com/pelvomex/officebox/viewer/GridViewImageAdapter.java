/*
 * Feeds the image list to the thumbnail grid: each cell is a square a third of the screen width,
 * showing either an icon for the file extension or a server thumbnail loaded through ThumbLoader.
 * Every bound cell reports its position to GridViewActivity. A tap starts FullImageActivity for
 * that item and closes the grid, so the context must be a GridViewActivity.
 */
package com.pelvomex.officebox.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.ThumbLoader;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.data.MyListItem;

import java.util.ArrayList;

public class GridViewImageAdapter extends BaseAdapter {

    boolean mRecent = false;
    Context mContext;
    int imagesize;
    private LayoutInflater mInflater;

    SharedPreferences sp;

    ArrayList<MyListItem> list;

    ThumbLoader mThumbLoader;

    public GridViewImageAdapter(Context context, ArrayList<MyListItem> imglist,
                                int width, boolean recent) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Three thumbnails fit across the screen; on a 1080 px wide display each cell is 360 px
        // square.
        this.imagesize = width / 3;
        list = imglist;

        mThumbLoader = new ThumbLoader(context);
        mRecent = recent;
        sp = PreferenceManager
                .getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {

        MyListItem item = (MyListItem) getItem(position);

        Holder holder = null;
        // Recycled views keep their holder in the tag, so the image view's size and scale type are
        // set only once per inflated cell.
        if (v == null) {
            holder = new Holder();
            v = mInflater.inflate(R.layout.thumbnail_item, null);
            holder.view = (ImageView) v.findViewById(R.id.thumbnail_item_img);
            holder.view.setLayoutParams(new RelativeLayout.LayoutParams(
                    imagesize, imagesize));
            holder.view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        // When the default preferences hold no entry keyed by the item name, the default "123"
        // comes back and the extension icon is shown; any other stored value loads the thumbnail
        // from the server by item id.
        if (sp.getString(item.getName(), "123").equals("123")) {
            holder.view.setImageResource(AppUtils.getExtensionIcon(item.getExtension()));
        } else {
            mThumbLoader.displayImage(mContext,
                    AppUtils.getThumbnailUrl(item.getId()), "0", holder.view,
                    true, false);
        }

        // The listener is replaced on each bind, so a recycled view opens the item it shows now,
        // not the one it first held.
        OnImageClickListener imgClick = new OnImageClickListener(position);
        v.setOnClickListener(imgClick);
        ((GridViewActivity) mContext).setGridPosition(position);

        return v;

    }

    class OnImageClickListener implements View.OnClickListener {

        int mPosition;

        // constructor
        public OnImageClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, FullImageActivity.class);
            intent.putExtra("ListData", list);
            intent.putExtra("MyListItem", list.get(mPosition));
            if (mRecent) {
                intent.putExtra("Recent", true);
            }
            // Resetting the shared index to -1 lets the viewer's getImageList set it to the tapped
            // item's place among the images.
            ViewImagePosition.position = -1;
            mContext.startActivity(intent);
            ((GridViewActivity) mContext).finish();
        }

    };

    public class Holder {
        ImageView view;
        ImageView check;
    }
}
