/*
 * Lists files kept in the user's local cache and opens them after decryption. Each onResume runs
 * init, which rebuilds the helpers and starts recentload on a new thread; it takes the first file
 * from each cache subdirectory and passes the list to mHandler, which sorts it newest first and
 * shows either the list or the noimage placeholder. Tapping a row sends images to
 * FullImageActivity when the custom viewer is on; other files are decrypted into
 * CommonInfo.descDir on a worker thread and opened through an ACTION_VIEW intent with a
 * FileProvider URI. removeAllFiles asks for confirmation, deletes the whole cache on a worker
 * thread and reloads. Worker threads report back only through mHandler's message codes, so views
 * are touched on the handler's thread.
 */
package com.pelvomex.officebox.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvomex.officebox.MainActivity;
import com.pelvomex.officebox.R;
import com.pelvomex.officebox.adapter.RecentAdapter;
import com.pelvomex.officebox.common.AppUtils;
import com.pelvomex.officebox.common.CommonInfo;
import com.pelvomex.officebox.common.LoginUser;
import com.pelvomex.officebox.data.MyListItem;
import com.pelvomex.officebox.dec.FileCoder;
import com.pelvomex.officebox.viewer.FullImageActivity;
import com.pelvomex.officebox.viewer.ViewImagePosition;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecentFragment extends Fragment {
    MainActivity mMainActivity;
    ListView lv;
    /**
     * Replaced only in mHandler on message 0; null until the first load finishes, and displayList,
     * the row taps and moveFullView all read it.
     */
    ArrayList<MyListItem> list;
    ImageView noimage;
    RecentAdapter recentAdapter;
    /**
     * Maps a cached file's name to its server id, read when rows are built.
     */
    SharedPreferences sp;
    SharedPreferences.Editor ed;
    /**
     * Created in init from CommonInfo.getSecureKey and used to decrypt files before they are
     * opened.
     */
    FileCoder mFileCoder;
    ProgressDialog mProgressDialog;


    public RecentFragment() {
        // Keeps this instance, and so the loaded list, across activity re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logNode("  onCreate() ==========================================");
        // Clears the shared flag that onCreateAnimation reads, so this fragment starts out using
        // normal transitions.
        MainActivity.sDisableExitAnimation = false;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While the flag is set, a leaving fragment uses clear_stack_exit; entering uses the
        // default either way.
        if (MainActivity.sDisableExitAnimation) {
            if (!enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.clear_stack_exit);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the XML root are not applied against
        // the container.
        return inflater.inflate(R.layout.frag_recent, null);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so coming back to this screen rescans the cache and rebuilds the
        // dialog and the decoder.
        init();
        super.onResume();
    }

    void init() {
        mMainActivity = (MainActivity) getActivity();
        lv = (ListView) getActivity().findViewById(R.id.lv);
        noimage = (ImageView) getActivity().findViewById(R.id.noimage);
        sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        ed = sp.edit();
        mFileCoder = new FileCoder(CommonInfo.getSecureKey());
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please wait...");
        getFiles();
    }

    public void getFiles() {
        // Each call starts its own thread; if loads overlap, each posts message 0 and the last one
        // to arrive sets the list.
        new Thread(recentload).start();
    }

    public void removeAllFiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Yes starts deleteRunnable; No closes the dialog with no other effect.
        builder.setMessage(getResources().getString(R.string.msg_delete))
                .setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new Thread(deleteRunnable).start();
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }


    Runnable recentload = new Runnable() {
        @Override
        public void run() {
            // Filled here and handed over with message 0, so a tap never reads a list being built.
            ArrayList<MyListItem> list = new ArrayList<MyListItem>();
            // listFiles returns null when the path is not a readable directory; both null and
            // empty report message 1, the empty state.
            File[] mFileDirs = new File(CommonInfo.getUserCacheDir()).listFiles();
            if (mFileDirs == null) {
                mHandler.sendEmptyMessage(1);
                return;
            } else if (mFileDirs.length < 1) {
                mHandler.sendEmptyMessage(1);
                return;
            } else {
                for (int i = 0; i < mFileDirs.length; i++) {
                    // Only non-empty subdirectories give a row, using the first file listed;
                    // listFiles has no set order, so which file is taken from a folder holding
                    // several is not defined.
                    File innerDirs = new File(mFileDirs[i].getPath());
                    if (innerDirs.isDirectory() && innerDirs.listFiles().length > 0) {
                        File cachedFile = new File(innerDirs.listFiles()[0].toString());
                        MyListItem item = new MyListItem();
                        // The server id comes from preferences keyed by file name, or "" when none
                        // is stored.
                        item.setId(sp.getString(cachedFile.getName(), ""));
                        item.setType(1);
                        item.setPath(cachedFile.getPath());
                        item.setName(cachedFile.getName());
                        // The date is the last-modified time in milliseconds, stored as text;
                        // firstSort compares it as text.
                        item.setDate(cachedFile.lastModified() + "");
                        item.setExtension(getExtension(cachedFile.getName()));
                        item.setSize(cachedFile.length() + "");
                        list.add(item);
                    }
                }

                // If no subdirectory had a file, an empty list is sent and displayList shows the
                // placeholder.
                mHandler.obtainMessage(0, list).sendToTarget();
            }
        }
    };


    Runnable deleteRunnable = new Runnable() {
        @Override
        public void run() {
            File[] mFileDirs = new File(CommonInfo.getUserCacheDir()).listFiles();
            // With no readable cache directory nothing is deleted and no message is sent, so no
            // toast or reload follows.
            if (mFileDirs == null)
                return;
            for (File f : mFileDirs) {
                DeleteRecursive(f);
            }
            mHandler.sendEmptyMessage(2);
        }
    };

    void DeleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a directory that still has
        // entries; failed deletes are not reported.
        if (fileOrDirectory.isDirectory()) for (File child : fileOrDirectory.listFiles())
            DeleteRecursive(child);

        fileOrDirectory.delete();
    }


    public String getExtension(String file) {
        // Returns the text after the last dot, e.g. "report.pdf" gives "pdf". With no dot,
        // lastIndexOf is -1 and the whole name comes back, so "README" gives "README".
        return file.substring(file.lastIndexOf(".") + 1, file.length());
    }

    public void displayList() {
        if (list.size() == 0) {
            noimage.setVisibility(View.VISIBLE);
            lv.setVisibility(View.INVISIBLE);
        } else {
            noimage.setVisibility(View.INVISIBLE);
            lv.setVisibility(View.VISIBLE);
            // A new adapter each time, wrapped so that each row's toggle button opens that row's
            // expandable area.
            recentAdapter = new RecentAdapter(getActivity(), list);
            lv.setAdapter(new SlideExpandableListAdapter(lv, recentAdapter, R.id.expandable_toggle_button, R.id.expandable));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Images go to the in-app viewer only while LoginUser.isCustomImageView is
                    // set; other files are decrypted and handed to an external app.
                    if (LoginUser.isCustomImageView && AppUtils.isImage(list.get(position).getExtension())) {
                        moveFullView(list.get(position));
                    } else {
                        mProgressDialog.show();
                        openFile(list.get(position));

                    }
                }
            });
        }
    }

    private void openFile(final MyListItem myListItem) {
        // No separator is added between descDir and the name; a later file with the same name
        // overwrites this copy.
        final File destfile = new File(CommonInfo.descDir + myListItem.getName());
        // Decrypted on a worker thread, so the progress dialog shows meanwhile. The viewer is then
        // launched on the main thread; a failed decryption launches nothing (message 3).
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mFileCoder.decrypt(new File(myListItem.getPath()), destfile);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(3);
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        MimeTypeMap myMime = MimeTypeMap.getSingleton();
                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        // Looked up from the lowercase extension; the result is null when the type
                        // is unknown.
                        String mimeType = myMime.getMimeTypeFromExtension(myListItem.getExtension().toLowerCase());
                        Uri fileUri = FileProvider.getUriForFile(mMainActivity, "com.pelvomex.officebox.fileprovider", destfile);

                        // These overrides compare the extension as stored, so "DWG" in upper case
                        // keeps the looked-up type.
                        if (myListItem.getExtension().equals("dwg")) {
                            mimeType = "application/acad";
                        }
                        if (myListItem.getExtension().equals("hwp")) {
                            mimeType = "application/hwp";
                        }
                        newIntent.setDataAndType(fileUri, mimeType);
                        // The read grant lets the viewing app open the content URI; NEW_TASK
                        // starts it in its own task.
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            // Set before the launch and left set even when no app can open the
                            // file.
                            CommonInfo.PINCODE_RELEASE = true;
                            mMainActivity.startActivity(newIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_open),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 means a list was loaded, 1 means there is nothing to show, 2 means deletion
            // finished and the list is reloaded, and 3 means a file could not be decrypted.
            if (msg.what == 0) {
                // The list built by recentload becomes the shown list only here, after which it is
                // sorted and displayed.
                list = (ArrayList<MyListItem>) msg.obj;
                firstSort();
                displayList();

            } else if (msg.what == 1) {
                noimage.setVisibility(View.VISIBLE);
                lv.setVisibility(View.INVISIBLE);
            } else if (msg.what == 2) {
                Toast.makeText(getActivity(), getResources().getString(R.string.delete_complete), Toast.LENGTH_SHORT).show();
                // Reloads after deletion, which normally ends in the empty state through message 1
                // or an empty message 0.
                getFiles();
            } else if (msg.what == 3) {
                // Decryption failed: the dialog is closed and no viewer is launched.
                mProgressDialog.dismiss();
                Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.err_unknown), Toast.LENGTH_SHORT).show();
            }
        }
    };


    public void firstSort() {
        // Type 2 ties with anything; a file against a folder gives 0 and a folder against a file
        // gives 1; otherwise the rows go newest first. Every row built here is type 1, so only the
        // date rule applies: "1700000000000" sorts before "1600000000000".
        Collections.sort(list, new Comparator<MyListItem>() {
            @Override
            public int compare(MyListItem e1, MyListItem e2) {

                if (e1.getType() == 2 || e2.getType() == 2) {
                    return 0;
                }
                int result;
                if (e1.getType() == 1) {
                    if (e2.getType() == 0) {
                        result = 0;
                        return result;
                    }
                } else {
                    if (e2.getType() == 1) {
                        result = 1;
                        return result;
                    }
                }
                // newest first
                result = -e1.getDate().compareTo(e2.getDate());
                return result;
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void moveFullView(MyListItem item) {
        // Sends the whole list, the tapped item and a Recent flag, and resets the shared
        // ViewImagePosition.position to -1 before launching.
        Intent mIntent = new Intent(mMainActivity, FullImageActivity.class);
        mIntent.putExtra("ListData", list);

        mIntent.putExtra("MyListItem", item);
        mIntent.putExtra("Recent", true);
        ViewImagePosition.position = -1;
        mMainActivity.startActivity(mIntent);
    }
}
