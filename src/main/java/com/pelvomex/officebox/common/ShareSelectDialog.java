/*
 * Builds a folder picker dialog that chooses where a shared UploadItem is uploaded, then queues it
 * with UploadManager. firstList fills the root level from LoginUser flags. Tapping an entry calls
 * getList, whose asynchronous success callback pushes the node and its folder list onto two
 * parallel stacks and shows them with displayList. The up row pops both stacks and shows the
 * previous level, using displayTop once only the root remains. currentNode follows the level on
 * screen, and it is the node startUpload assigns to the item.
 */
package com.pelvomex.officebox.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvomex.officebox.R;
import com.pelvomex.officebox.ShareActivity;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.data.UploadItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareSelectDialog extends AlertDialog.Builder {
    Context mContext;
    /**
     * Parallel history stacks: listStack holds the items shown at each level and nodeStack the
     * node they were loaded for. Every push and pop touches both, so matching indexes describe the
     * same level, with the root at index 0.
     */
    Stack<ArrayList<MyListItem>> listStack;
    Stack<String> nodeStack;
    UploadItem mUploadItem;

    /**
     * Node of the level on screen; the Upload button uses it, so at the root it is "0".
     */
    String currentNode;
    String encodedNode;
    /**
     * Read by the adapter's getView when rows are drawn, so displayTop and displayList set it
     * before installing a new adapter; true means root rows, which hide dates and use per-folder
     * icons.
     */
    boolean isFIRST = true;

    ListView lv;
    ProgressBar prg;
    ArrayList<MyListItem> top3lists;
    RelativeLayout layoutUpper;

    /**
     * The context must be a ShareActivity, since both button handlers cast it to call endApp. The
     * "1" given to currentNode here is replaced by "0" when firstList runs.
     */
    public ShareSelectDialog(Context context, UploadItem uploadItem) {
        super(context);
        this.mContext = context;
        UploadManager.init(mContext);
        this.currentNode = "1";
        this.mUploadItem = uploadItem;
        init();

        firstList();
    }

    /**
     * Creates the views, the empty stacks and the two buttons; it must run before firstList, which
     * uses the stacks and the progress bar.
     */
    void init() {
        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_folder_select,null);
        lv = (ListView) dialogLayout.findViewById(R.id.lv);
        layoutUpper = (RelativeLayout) dialogLayout.findViewById(R.id.layout_upper);
        prg = (ProgressBar) dialogLayout.findViewById(R.id.prg);

        listStack = new Stack<>();
        nodeStack = new Stack<>();

        // Not cancelable, so the dialog closes only through Upload or Cancel, and both end the
        // ShareActivity.
        setCancelable(false);
        setView(dialogLayout);
        setNeutralButton("Upload", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startUpload();
            }
        });
        setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((ShareActivity) mContext).endApp();
            }
        });
    }

    /**
     * Uploads into whatever level is on screen: after opening the root entry with node "1{2" the
     * item gets "1{2", and at the root it gets "0".
     */
    public void startUpload() {
        mUploadItem.setUploadNode(currentNode);
        UploadManager.addItem(mUploadItem);
        UploadManager.requestUpload();
        ((ShareActivity) mContext).endApp();
    }

    /**
     * Shows the root entries with the up row hidden, since nothing lies above them; tapping one
     * loads its children through getList.
     */
    public void displayTop(final ArrayList<MyListItem> list) {

        isFIRST = true;
        layoutUpper.setVisibility(View.GONE);

        final FolderSelectAdapter adapter = new FolderSelectAdapter(mContext, list);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getList(list.get(position).getNode());
            }
        });

    }

    public void displayList(final ArrayList<MyListItem> list) {

        // A level below the root shows dates and folder icons.
        isFIRST = false;
        layoutUpper.setVisibility(View.VISIBLE);

        final FolderSelectAdapter adapter = new FolderSelectAdapter(mContext, list);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getList(list.get(position).getNode());
            }
        });

        // Go back up one level
        layoutUpper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the level being left from both stacks and makes the new top of nodeStack
                // current. Example: with root, A and B stacked, one pop leaves two entries, so A
                // is shown with displayList; another pop leaves only the root and displayTop is
                // used.
                listStack.pop();
                nodeStack.pop();
                currentNode = nodeStack.get(nodeStack.size()-1);
                if (listStack.size() == 1) {
                    displayTop(listStack.get(listStack.size()-1));
                } else {
                    displayList(listStack.get(listStack.size()-1));
                }
            }
        });
    }

    /**
     * Builds the root level without a server call, with one entry per enabled LoginUser flag (zero
     * to three items), and pushes it with node "0" as the bottom of both stacks.
     */
    public void firstList() {
        top3lists = new ArrayList<MyListItem>();

        if (LoginUser.MY_FOLDER) {
            MyListItem listItem0 = new MyListItem();
            listItem0.setType(0);
            listItem0.setNode("1");
            listItem0.setCurrentNode("1");
            listItem0.setExtension("folder");
            listItem0.setName("My Folder");
            listItem0.setDate("");
            listItem0.setThumbnail(false);
            top3lists.add(listItem0);
        }
        if (LoginUser.SHARED_FOLDER) {
            MyListItem listItem1 = new MyListItem();
            listItem1.setType(0);
            listItem1.setNode("1{2");
            listItem1.setCurrentNode("1{2");
            listItem1.setExtension("folder");
            listItem1.setName("Shared Folder");
            listItem1.setDate("");
            listItem1.setThumbnail(false);
            top3lists.add(listItem1);
        }
        if (LoginUser.GUEST_FOLDER) {
            MyListItem listItem2 = new MyListItem();
            listItem2.setType(0);
            listItem2.setNode("1{3");
            listItem2.setCurrentNode("1{3");
            listItem2.setExtension("folder");
            listItem2.setName("Guest Folder");
            listItem2.setDate("");
            listItem2.setThumbnail(false);
            top3lists.add(listItem2);
        }
        nodeStack.add("0");
        listStack.add(top3lists);
        prg.setVisibility(View.INVISIBLE);
        currentNode = "0";
        displayTop(top3lists);
    }

    /**
     * Requests the child folders of reqNode and returns true at once; the stacks, currentNode and
     * the shown list change only later, in the success callback.
     */
    public boolean getList(final String reqNode) {
        DLog.d("jiran ", reqNode);
        try {
            // Node ids such as "1{2" contain characters that must be percent-encoded before going
            // into the URL path.
            encodedNode = URLEncoder.encode(reqNode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final ArrayList<MyListItem> lists = new ArrayList<MyListItem>();
        prg.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("sort", "+datetime");
        HttpUtils.getClient().post(ServerConn.URL
                + ServerConn.listUrl + encodedNode, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing field raises a JSONException that skips the rest of this block:
                // nothing is pushed, the previous level stays shown and the progress bar stays
                // visible.
                try {
                    // A total of zero skips parsing, so an empty list is still pushed and shown,
                    // and the user can upload into that empty folder.
                    if (response.getInt("total") != 0) {
                        JSONArray jsonArray = response.getJSONArray("folders");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            MyListItem listItem = new MyListItem();
                            listItem.setType(0);
                            listItem.setCurrentNode(reqNode);
                            listItem.setExtension("folder");
                            listItem.setNode(jsonObject.getString("node"));
                            listItem.setName(jsonObject.getString("name"));
                            listItem.setDate(jsonObject.getString("datetime"));
                            listItem.setThumbnail(false);
                            lists.add(listItem);
                        }
                    }
                    nodeStack.add(reqNode);
                    listStack.add(lists);
                    prg.setVisibility(View.INVISIBLE);
                    currentNode = reqNode;
                    displayList(lists);
                } catch (JSONException ignored) {
                }
                super.onSuccess(response);
            }
        });
        return true;
    }

    /**
     * Adapter over one level's items; it reads the outer isFIRST at draw time to choose between
     * root rows and folder rows.
     */
    class FolderSelectAdapter extends BaseAdapter {
        Context mContext;
        public String tempNode;
        public ArrayList<Bitmap> iconsSmall;
        ArrayList<MyListItem> items;

        public FolderSelectAdapter(Context context, ArrayList<MyListItem> items) {
            this.mContext = context;
            this.items = items;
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

        public boolean getItemSelected(int position) {
            return items.get(position).getSelected();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            MyListItem listItem = (MyListItem)getItem(position);

            // Recycled rows carry the ViewHolder set as their tag below, so findViewById runs only
            // when a row is first inflated.
            if ((convertView != null)) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_folder_select, parent, false);
                holder = new ViewHolder();
                holder.filename = (TextView) convertView.findViewById(R.id.filename);
                holder.filedate = (TextView) convertView.findViewById(R.id.filedate);
                holder.filedateLayout = (RelativeLayout) convertView.findViewById(R.id.filedate_layout);
                holder.fileimage = (ImageView) convertView.findViewById(R.id.icon);
                holder.btn = (Button) convertView.findViewById(R.id.expandable_toggle_button);

                convertView.setTag(holder);
            }

            if (listItem.getType() == 0) {
                holder.filename.setText(listItem.getName());

                if (!isFIRST) {
                    holder.filedateLayout.setVisibility(View.VISIBLE);
                    // Drops the last three characters of the server datetime, so a 19-character
                    // value shows as its first 16; the value must be at least three characters
                    // long.
                    holder.filedate.setText(listItem.getDate().substring(0, listItem.getDate().length() - 3));
                    holder.fileimage.setImageResource(R.drawable.icon_folder);
                    holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    holder.filedateLayout.setVisibility(View.GONE);
                    // The root icon is chosen by display name, so these names must match the ones
                    // set in firstList; any other name gets the guest icon.
                    if (listItem.getName().equals("My Folder")) {
                        holder.fileimage.setImageResource(R.drawable.folder);
                    }
                    else if (listItem.getName().equals("Shared Folder")) {
                        holder.fileimage.setImageResource(R.drawable.shared_folder);
                    }
                    else {
                        holder.fileimage.setImageResource(R.drawable.guest);
                    }
                }
            }

            return convertView;
        }

        private class ViewHolder {
            TextView filename;
            TextView filedate;
            ImageView fileimage;
            RelativeLayout filedateLayout;
            Button btn;

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

    }
}
