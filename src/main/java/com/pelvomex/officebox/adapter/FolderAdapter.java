/*
 * Backs a list of folders and files: each MyListItem becomes a recycled row, and each row gets its
 * own menu actions. getView fills a row from the item and from the global LoginUser state, then
 * attaches click handlers. These handlers lead to forwardFile, requestRename, requestDelete, the
 * link screen, a rename dialog or the guest folder screen, and a copy and move dialog. Rename and
 * delete go through the shared HttpUtils client. When the server reports success, they call
 * folderRefresh on the hosting activity, so that activity must be a MainActivity. requestDelete
 * sets CommonInfo.NOW_LOADING and clears it again when the server answers or the request fails.
 */
package com.pelvomex.officebox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvomex.officebox.GuestAddFolderActivity;
import com.pelvomex.officebox.LinkActivity;
import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.PrintActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.DownloadProgress;
import com.pelvomex.officebox.common.FolderSelectDialog;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.DLog;
import com.pelvomex.officebox.fragment.FragManger;
import com.pelvomex.officebox.image.ImageLoader;
import com.pelvomex.officebox.server.HttpUtils;
import com.pelvomex.officebox.server.ServerConn;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter keeps the caller's list by reference, so items the caller adds or removes show up
 * the next time the list redraws.
 */
public class FolderAdapter extends BaseAdapter {

    /**
     * Holds the row's looked-up child views. It is stored as the row's tag so that a recycled row
     * skips every findViewById call; layoutCopyMove is bound to the layout_info view.
     */
    private class ViewHolder {
        LinearLayout layout;
        TextView filename;
        TextView filedate;
        TextView filesize;
        ImageView fileimage;
        RelativeLayout layoutForward;
        RelativeLayout layoutDel;
        RelativeLayout layoutLink;
        RelativeLayout layoutRename;
        RelativeLayout layoutCopyMove;
        Button menuBtn;
    }

    Activity mActivity;

    ArrayList<MyListItem> items;
    /**
     * Affects only whether the expandable menu button is shown; the constructor always overwrites
     * this default.
     */
    boolean mShowMenu = true;

    /**
     * Passed as the target of requestDelete, to FolderSelectDialog and to GuestAddFolderActivity;
     * its length also decides whether guests see the link action.
     */
    String currentNode;

    public FolderAdapter(Activity activity, ArrayList<MyListItem> items,
                         boolean showMenu, String currentNode) {
        this.mActivity = activity;
        this.items = items;
        this.currentNode = currentNode;
        // Each adapter builds its own loaders around the given activity, so they are not shared
        // between lists.
        imageLoader = new ImageLoader(mActivity);
        this.mThumbLoader = new ThumbLoader(activity);
        this.mShowMenu = showMenu;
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
        // The position doubles as the id, so an id only names an item until the list changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Reads the item's own selection flag; getView uses the same flag to choose the row's
     * background.
     */
    public boolean getItemSelected(int position) {
        return items.get(position).getSelected();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyListItem item = (MyListItem) getItem(position);
        ViewHolder holder = null;

        // A recycled row already carries its holder in the tag. Every field below must therefore
        // be set on each call, or the row keeps values from the item it showed before.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(mActivity).inflate(
                    R.layout.list_folder, parent, false);

            holder = new ViewHolder();
            holder.layout = (LinearLayout) convertView
                    .findViewById(R.id.layout);
            holder.filename = (TextView) convertView
                    .findViewById(R.id.filename);

            holder.filedate = (TextView) convertView
                    .findViewById(R.id.filedate);
            holder.filesize = (TextView) convertView
                    .findViewById(R.id.filesize);

            holder.fileimage = (ImageView) convertView.findViewById(R.id.icon);

            holder.layoutForward = (RelativeLayout) convertView
                    .findViewById(R.id.layout_forward);
            holder.layoutDel = (RelativeLayout) convertView
                    .findViewById(R.id.layout_del);
            holder.layoutLink = (RelativeLayout) convertView
                    .findViewById(R.id.layout_link);
            holder.layoutRename = (RelativeLayout) convertView
                    .findViewById(R.id.layout_rename);
            holder.layoutCopyMove = (RelativeLayout) convertView
                    .findViewById(R.id.layout_info);

            holder.menuBtn = (Button) convertView
                    .findViewById(R.id.expandable_toggle_button);

            convertView.setTag(holder);
        }

        // Visibility is set in both directions because a recycled row may have had the other
        // state.
        if (mShowMenu) {
            holder.menuBtn.setVisibility(View.VISIBLE);
        } else {
            holder.menuBtn.setVisibility(View.GONE);
        }

        // The link action is decided in three steps, and later steps override earlier ones. The
        // FILE_LINK flag sets it first, the shared view always hides it, and in the guest view
        // with a known node it is shown only when currentNode is longer than five characters.
        if (LoginUser.FILE_LINK) {
            holder.layoutLink.setVisibility(View.VISIBLE);
        } else {
            holder.layoutLink.setVisibility(View.GONE);
        }

        if (LoginUser.VIEWING_FRAGMENT == MainActivity.SHARED) {
            holder.layoutLink.setVisibility(View.GONE);
        }

        if (LoginUser.VIEWING_FRAGMENT == MainActivity.GUEST
                && this.currentNode != null) {
            if (this.currentNode.length() > 5) {
                holder.layoutLink.setVisibility(View.VISIBLE);
            } else {
                holder.layoutLink.setVisibility(View.GONE);
            }
        }

        // Type 0 is a folder and type 1 is a file. Any other type leaves the icon, size and
        // forward action as the recycled row last had them.
        if (item.getType() == 0) {// folder
            holder.layoutForward.setVisibility(View.GONE);
            holder.filename.setText(item.getName());
            if(LoginUser.VIEWING_FRAGMENT == MainActivity.SHARED){
                if(item.getCreator().length() > 0){
                    // The date loses its last three characters; for example, a 19-character value
                    // shows its first 16. In the shared view the creator is appended after " / "
                    // only when the creator is non-empty.
                    holder.filedate.setText(item.getDate().substring(0,
                            item.getDate().length() - 3) + " / " + item.getCreator());
                } else {
                    holder.filedate.setText(item.getDate().substring(0,
                            item.getDate().length() - 3));
                }
            } else {
                holder.filedate.setText(item.getDate().substring(0,
                        item.getDate().length() - 3));
            }
            // Folders have no size, so the text is cleared rather than left over from a recycled
            // file row.
            holder.filesize.setText("");

            holder.fileimage.setImageResource(AppUtils.getExtensionIcon(item
                    .getExtension()));
            holder.fileimage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        } else if (item.getType() == 1) {// file
            // Only files get the forward action; folders hide it.
            holder.layoutForward.setVisibility(View.VISIBLE);
            holder.filename.setText(item.getName());

            if(LoginUser.VIEWING_FRAGMENT == MainActivity.SHARED){
                // Unlike folders, shared files always append the author, even when it is empty.
                holder.filedate.setText(item.getDate().substring(0,
                        item.getDate().length() - 3) + " / " + item.getAuthor());
            } else {
                holder.filedate.setText(item.getDate().substring(0,
                        item.getDate().length() - 3));
            }
            holder.filesize.setText(item.getSizeDP());

            // Image files get a thumbnail fetched by id through mThumbLoader. Every other file
            // gets a fixed icon chosen by its extension.
            if (AppUtils.isImage(item.getExtension())) {
                this.mThumbLoader.displayImage(mActivity, AppUtils.getThumbnailUrl(item.getId()), "0", holder.fileimage, true, false);
            } else {
                holder.fileimage.setImageResource(AppUtils
                        .getExtensionIcon(item.getExtension()));
            }

            holder.fileimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Selected rows get a fixed opaque colour and all others a transparent one. Both cases are
        // set so that recycled rows lose an old highlight.
        if (item.getSelected()) {
            holder.layout.setBackgroundColor(0xffd4d4d4);
        } else {
            holder.layout.setBackgroundColor(Color.TRANSPARENT);
        }

        // Listeners are attached again on every bind. Each one captures this call's item, so a
        // recycled row acts on the item it now shows.
        holder.layoutForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardFile(item);
            }
        });

        holder.layoutRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 게스트
                if (LoginUser.VIEWING_FRAGMENT == MainActivity.GUEST
                        && FragManger._manager.getBackStackEntryCount() <= 0) {
                    // This path is taken only in the guest view while the fragment back stack is
                    // empty. It sets the global PINCODE_RELEASE flag, then opens
                    // GuestAddFolderActivity with the current and item nodes under request code
                    // 789, so the result comes back to the activity's onActivityResult.
                    CommonInfo.PINCODE_RELEASE = true;
                    Intent intent = new Intent(mActivity,
                            GuestAddFolderActivity.class);
                    intent.putExtra("currentNode", currentNode);
                    intent.putExtra("node", item.getNode());
                    mActivity.startActivityForResult(intent, 789);
                } else {
                    // Any other case edits the name in place, through a title-less dialog with a
                    // transparent window so that only the inflated layout is seen.
                    final Dialog dlg = new Dialog(mActivity);
                    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dlg.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    RelativeLayout rl = (RelativeLayout) LayoutInflater.from(
                            mActivity).inflate(R.layout.dialog_rename, null);
                    final EditText edt = (EditText) rl.findViewById(R.id.edt);
                    // Only the trailing "." plus the extension is removed. For example, "a.txt.txt"
                    // with extension "txt" shows as "a.txt".
                    edt.setText(item.getName().replaceAll(
                            Pattern.quote("." + item.getExtension()) + "$", ""));
                    RelativeLayout layout_ok = (RelativeLayout) rl
                            .findViewById(R.id.layout_ok);
                    RelativeLayout layout_cancel = (RelativeLayout) rl
                            .findViewById(R.id.layout_cancel);

                    layout_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String str = edt.getText().toString();

                            // 파일명이 같으면..pass
                            if (str.equals(item.getName().replaceAll(
                                    Pattern.quote("." + item.getExtension()) + "$", ""))) {
                                // If the text is unchanged, the method returns before dismiss, so
                                // the dialog stays open.
                                return;
                            }

                            // A name must pass both fileNameCheck and
                            // AppUtils.containsIllegalCharacters. A rejected name shows a toast
                            // and closes the dialog without sending anything.
                            if (fileNameCheck(str)
                                    && !AppUtils.containsIllegalCharacters(str)) {
                                requestRename(item, str);
                            } else {
                                Toast.makeText(
                                        mActivity,
                                        mActivity.getResources().getString(
                                                R.string.err_rename_char),
                                        Toast.LENGTH_SHORT).show();
                            }
                            dlg.dismiss();
                        }

                    });
                    layout_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                        }

                    });
                    dlg.setContentView(rl);
                    dlg.show();
                }
            }

        });
        holder.layoutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only items whose link flag is set open LinkActivity, which is passed the item
                // with view "folder" under request code 123. Other items get an alert whose OK
                // button does nothing beyond closing it.
                if (item.getLink()) {
                    Intent link = new Intent(mActivity,
                            LinkActivity.class);
                    link.putExtra("view", "folder");
                    link.putExtra("linkitem", item);
                    mActivity.startActivityForResult(link, 123);
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
                    b.setMessage(mActivity.getResources().getString(
                            R.string.link_right));
                    b.setPositiveButton(mActivity.getResources().getString(
                                    R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {

                                }
                            });
                    b.show();
                }

            }
        });

        holder.layoutDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
                b.setMessage(mActivity.getResources().getString(
                        R.string.msg_delete));
                b.setPositiveButton(
                        mActivity.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // An item is sent as a folder node when its type is 0 and as a
                                // file id otherwise. The other list stays empty, and requestDelete
                                // then sends it as an empty string.
                                ArrayList<String> fids = new ArrayList<String>();
                                ArrayList<String> nodes = new ArrayList<String>();
                                if (item.getType() == 0) {
                                    nodes.add(item.getNode());
                                } else {
                                    fids.add(item.getId());
                                }
                                requestDelete(currentNode, fids, nodes);

                            }
                        });
                b.setNegativeButton(mActivity.getResources().getString(
                                R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });

                b.show();

            }
        });

        holder.layoutCopyMove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 파일 이동 복사!
                ArrayList<MyListItem> selectedList = new ArrayList<MyListItem>();
                // The copy and move dialog takes a list, so the single row item is wrapped in a
                // one-element list.
                selectedList.add(item);

                FolderSelectDialog fsDlg = new FolderSelectDialog(mActivity,
                        selectedList, currentNode, false);
                fsDlg.show();
            }
        });

        return convertView;

    }

    /**
     * Returns false as soon as any of nine characters appears: ? : < > | \ * / or a double quote.
     * An empty string has no characters to reject and returns true.
     */
    public static boolean fileNameCheck(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (str.substring(i, i + 1).equals("?")) {
                return false;
            } else if (str.substring(i, i + 1).equals(":")) {
                return false;
            } else if (str.substring(i, i + 1).equals("<")) {
                return false;
            } else if (str.substring(i, i + 1).equals(">")) {
                return false;
            } else if (str.substring(i, i + 1).equals("|")) {
                return false;
            } else if (str.substring(i, i + 1).equals("\\")) {
                return false;
            } else if (str.substring(i, i + 1).equals("*")) {
                return false;
            } else if (str.substring(i, i + 1).equals("/")) {
                return false;
            } else if (str.substring(i, i + 1).equals("\"")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches the thumbnail for the item id straight from the server. The MIME type derived from
     * the extension is given to BinaryHttpResponseHandler as its single allowed content type, and
     * the decoded bitmap is set on the given view when the download succeeds.
     */
    public void getThumb(final ImageView iv, MyListItem item) {
        String urls[] = new String[1];
        urls[0] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                item.getExtension());
        HttpUtils.getClient().get(mActivity,
                AppUtils.getThumbnailUrl(item.getId()),
                new BinaryHttpResponseHandler(urls) {
                    @Override
                    public void onSuccess(byte[] fileData) {
                        iv.setImageBitmap(byteArrayToBitmap(fileData));
                        super.onSuccess(fileData);
                    }
                });
    }

    /**
     * BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so the caller may
     * receive null.
     */
    public Bitmap byteArrayToBitmap(byte[] byteArray) {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    // 파일 전달..
    public void forwardFile(final MyListItem item) {

        // The options always start with other app at index 0 and mail at index 1. Save image is
        // added for images, then print when the extension is printable and LoginUser.isPRINT is
        // set, so print sits at index 2 or 3.
        List<String> tmpDlgItems = new ArrayList<String>();
        tmpDlgItems.add(mActivity.getResources().getString(R.string.otherapp));
        tmpDlgItems.add(mActivity.getResources().getString(R.string.send_mail));

        // 이미지인 경우 갤러리 추가
        if (AppUtils.isImage(item.getExtension())) {
            tmpDlgItems.add(mActivity.getResources().getString(
                    R.string.save_image));
        }

        // 인쇄 가능한 경우 인쇄 추가
        if (AppUtils.isPrint(item.getExtension()) && LoginUser.isPRINT) {

            tmpDlgItems.add(mActivity.getResources().getString(R.string.print));
        }

        CharSequence dialogItems[] = tmpDlgItems
                .toArray(new String[tmpDlgItems.size()]);

        final DownloadProgress downloadProgress = new DownloadProgress(
                mActivity);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mActivity);
        builderSingle.setTitle(item.getName());

        builderSingle.setItems(dialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes map back to the options built above. For a printable non-image
                        // file, index 2 fails the image test and reaches print. For a printable
                        // image, index 2 saves the image and index 3 reaches print through the
                        // which >= 2 test.
                        if (which == 0) {
                            downloadProgress.toSendFile(item, 1);

                        } else if (which == 1) {
                            downloadProgress.toSendFile(item, 2);

                        } else if (AppUtils.isImage(item.getExtension())
                                && which == 2) {
                            downloadProgress.toSendFile(item, 3);

                        } else if (AppUtils.isPrint(item.getExtension())
                                && LoginUser.isPRINT && which >= 2) {
                            // 프린트
                            Intent printIntent = new Intent(mActivity,
                                    PrintActivity.class);
                            printIntent.putExtra("printitem", item);
                            mActivity.startActivity(printIntent);
                        }
                    }
                });
        builderSingle.show();

    }

    // 이름 변경
    public void requestRename(final MyListItem item, final String name) {
        // Folders are renamed by node with the bare name. Files are renamed by id, with the
        // extension added back; for example, "report" with extension "pdf" is sent as
        // "report.pdf".
        RequestParams params = new RequestParams();

        String url = "";
        if (item.getType() == 0) {
            params.put("node", item.getNode());
            url = ServerConn.renameFolderUrl;
            params.put("name", name);
        } else {
            params.put("id", item.getId());
            url = ServerConn.renameFileUrl;
            params.put("name", name + "." + item.getExtension());
        }

        HttpUtils.getClient().post(ServerConn.URL + url, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        DLog.e("jiran rename", response.toString());
                        try {
                            // On success the hosting activity is cast to MainActivity and told to
                            // reload the folder.
                            if (response.getBoolean("success")) {
                                Toast.makeText(
                                        mActivity,
                                        mActivity.getResources().getString(
                                                R.string.rename_complete),
                                        Toast.LENGTH_SHORT).show();
                                ((MainActivity) mActivity).folderRefresh();
                            } else {
                                // A failure shows the server's "all" message. A missing key throws
                                // JSONException, which is caught, so no toast appears in that
                                // case.
                                String fail = response.getString("all");
                                Toast.makeText(mActivity, fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        super.onSuccess(response);
                    }

                    @Deprecated
                    @Override
                    public void onFailure(Throwable e) {
                        super.onFailure(e);
                    }

                });
    }

    // 삭제
    public boolean requestDelete(String targetNode, ArrayList<String> fids,
                                 ArrayList<String> nodes) {
        // Set before the request is sent; both response callbacks clear it again.
        CommonInfo.NOW_LOADING = true;

        String str_checked = "";
        String str_checked_folder = "";
        RequestParams params = new RequestParams();

        // 1. nowfolderlist에서 선택된 항목에 대한 fid정보 만들기
        if (fids.size() != 0) {
            // Joins the ids with commas and no trailing comma; for example, ["a", "b", "c"]
            // becomes "a,b,c". An empty list is skipped and leaves "".
            for (int i = 0; i < fids.size() - 1; i++) {
                str_checked = str_checked + fids.get(i);
                str_checked = str_checked + ",";
            }
            str_checked = str_checked + fids.get(fids.size() - 1);
        }

        // 2. 선택된 folder node 정보 만들기
        if (nodes.size() != 0) {
            for (int i = 0; i < nodes.size() - 1; i++) {
                str_checked_folder = str_checked_folder
                        + nodes.get(i);
                str_checked_folder = str_checked_folder + ",";
            }
            str_checked_folder = str_checked_folder
                    + nodes.get(nodes.size() - 1);
        }

        // Both keys are always sent, even when one is the empty string.
        params.put("nodes", str_checked_folder);
        params.put("fids", str_checked);

        // The target node is added directly to the end of the delete URL, not sent as a parameter.
        HttpUtils.getClient().post(ServerConn.URL + ServerConn.deleteUrl + targetNode,
                        params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {

                        try {
                            if (response.getBoolean("success")) {
                                ((MainActivity) mActivity).folderRefresh();

                                Toast.makeText(
                                        mActivity,
                                        mActivity.getResources().getString(
                                                R.string.delete_complete),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                String fail = response.getString("all");
                                // An empty "all" message falls back to the local delete_failed
                                // text.
                                if (fail == null || fail.length() == 0) {
                                    fail = mActivity
                                            .getResources()
                                            .getString(R.string.delete_failed);
                                }
                                Toast.makeText(mActivity, fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Cleared after the response is handled, including when JSON parsing
                        // failed.
                        CommonInfo.NOW_LOADING = false;
                        super.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        CommonInfo.NOW_LOADING = false;
                        super.onFailure(e);
                    }

                });
        // Always returns true at once, before the server answers, so the result says nothing about
        // whether the delete worked.
        return true;

    }

    ImageLoader imageLoader;
    ThumbLoader mThumbLoader;

    public ArrayList<Bitmap> iconsSmall;

    public String tempNode;
}
