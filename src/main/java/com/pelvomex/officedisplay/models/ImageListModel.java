package com.pelvomex.officedisplay.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The image and movie files of one folder listing.
 */
public class ImageListModel {
    private List<ImageModel> mImageModels = new ArrayList<>();

    public List<ImageModel> getImageModels() {
        return mImageModels;
    }

    public void setImageModels(List<ImageModel> imageModels) {
        mImageModels = imageModels;
    }
}
