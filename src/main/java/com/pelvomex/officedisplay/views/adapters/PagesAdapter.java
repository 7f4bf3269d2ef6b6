package com.pelvomex.officedisplay.views.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.pelvomex.officedisplay.controllers.DirectDisplayManager;
import com.pelvomex.officedisplay.controllers.events.AfterinstantiateItemEvent;
import com.pelvomex.officedisplay.models.ImageModel;
import com.pelvomex.officedisplay.utils.DownloadUtils;
import com.pelvomex.officedisplay.views.fragments.Movie.MoviePageFragment;
import com.pelvomex.officedisplay.views.fragments.Page.PageFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The slideshow's pages: a MoviePageFragment for a movie file and a PageFragment for any other.
 * Each page added to the pager gets its own fragment tag, which MoviePlayEvent uses to address it,
 * and is removed again when the pager lets it go. Positions given to getItem and getmCurrentItem
 * are indexes into the image list; in right-to-left mode the pager shows them mirrored.
 */
public class PagesAdapter extends PagerAdapter {
    private static final String TAG_PREFIX = "PagesAdapter:";

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;
    /** index -> the fragment added for it */
    private final SparseArray<Fragment> mCurrentItems = new SparseArray<>();
    private int mTagCount;
    private int mFirstInstantiated = -1;

    private List<ImageModel> mImageModels = new ArrayList<>();
    private String mConnectService = DirectDisplayManager.DirectFolder;
    private boolean mIsOffline;
    private String mProjectid;
    private boolean mIsRightToLeftDirection;

    public PagesAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        // Pages the fragment manager restored after a recreation belong to no adapter: the pages
        // are built again from the presenter's list.
        FragmentTransaction transaction = null;
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.getTag() != null && fragment.getTag().startsWith(TAG_PREFIX)) {
                if (transaction == null) {
                    transaction = fragmentManager.beginTransaction();
                }
                transaction.remove(fragment);
            }
        }
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
        }
    }

    public void setmImageModels(List<ImageModel> imageModels) {
        mImageModels = imageModels == null ? new ArrayList<ImageModel>() : new ArrayList<>(imageModels);
    }

    public void setmConnectService(String connectService) {
        mConnectService = connectService;
    }

    public void setmIsOffline(boolean isOffline) {
        mIsOffline = isOffline;
    }

    public void setmProjectid(String projectid) {
        mProjectid = projectid;
    }

    public void setIsRightToLeftDirection(boolean isRightToLeftDirection) {
        mIsRightToLeftDirection = isRightToLeftDirection;
    }

    public boolean getIsRightToLeftDirection() {
        return mIsRightToLeftDirection;
    }

    @Override
    public int getCount() {
        return mImageModels.size();
    }

    /**
     * Builds a new fragment for the file at index position.
     */
    public Fragment getItem(int position) {
        ImageModel imageModel = mImageModels.get(position);
        if (DownloadUtils.isMovieFile(imageModel.getExt())) {
            return MoviePageFragment.newInstance(imageModel, mConnectService);
        }
        return PageFragment.newInstance(imageModel, mConnectService);
    }

    /**
     * @return the fragment in the pager for the file at index position, or null when that page is
     * not instantiated
     */
    public Fragment getmCurrentItem(int position) {
        return mCurrentItems.get(position);
    }

    private int toIndex(int pagerPosition) {
        return mIsRightToLeftDirection ? getCount() - pagerPosition - 1 : pagerPosition;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int index = toIndex(position);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(index);
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mCurTransaction.add(container.getId(), fragment, TAG_PREFIX + (mTagCount++) + ":" + index);
        mCurrentItems.put(index, fragment);
        if (mFirstInstantiated < 0) {
            mFirstInstantiated = index;
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove(fragment);
        int key = mCurrentItems.indexOfValue(fragment);
        if (key >= 0) {
            mCurrentItems.removeAt(key);
        }
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    /**
     * Commits the pages added and removed, then posts AfterinstantiateItemEvent when pages were
     * added, so the presenter finds them through getmCurrentItem.
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
        if (mFirstInstantiated >= 0) {
            int first = mFirstInstantiated;
            mFirstInstantiated = -1;
            EventBus.getDefault().post(new AfterinstantiateItemEvent(first));
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * A page keeps its fragment while the same file stays at the same index; any other page is
     * built again.
     */
    @Override
    public int getItemPosition(Object object) {
        Fragment fragment = (Fragment) object;
        int key = mCurrentItems.indexOfValue(fragment);
        if (key >= 0 && fragment.getArguments() != null) {
            int index = mCurrentItems.keyAt(key);
            ImageModel shown = fragment.getArguments().getParcelable(PageFragment.IMAGE_ARGUMENT_KEY);
            if (index < getCount() && shown != null && shown.getFile_id() != null
                    && shown.getFile_id().equals(mImageModels.get(index).getFile_id())
                    && mConnectService.equals(fragment.getArguments().getString(PageFragment.CONNECT_SERVICE_ARGUMENT_KEY))) {
                return mIsRightToLeftDirection ? getCount() - index - 1 : index;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
