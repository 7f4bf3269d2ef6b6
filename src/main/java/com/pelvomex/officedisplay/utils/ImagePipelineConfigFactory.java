package com.pelvomex.officedisplay.utils;

import android.content.Context;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import okhttp3.OkHttpClient;

public class ImagePipelineConfigFactory {
    private ImagePipelineConfigFactory() {
    }

    /**
     * A Fresco pipeline that fetches network images through the given client, so its session
     * cookies go along, and downsamples pictures larger than the view.
     */
    public static ImagePipelineConfig getNewOkHttpImagePipelineConfig(Context context, OkHttpClient okHttpClient) {
        return OkHttpImagePipelineConfigFactory.newBuilder(context.getApplicationContext(), okHttpClient)
                .setDownsampleEnabled(true)
                .build();
    }
}
