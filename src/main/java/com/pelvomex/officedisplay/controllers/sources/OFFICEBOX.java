/*
 * Fetches one OfficeBox folder listing and turns it into a stream of image and movie items for
 * display. The request's URL is used as the folder id for the list call, the JSON "files" array is
 * parsed into ImageModel objects, and any response that yields no files array or an empty one
 * becomes an error. The surviving items are sorted by their modified time, newest first. They are
 * then emitted one by one, capped at the slide_cnt preference unless the full-page preference is
 * on.
 */
package com.pelvomex.officedisplay.controllers.sources;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvomex.officedisplay.controllers.wrappers.DirectFolderRequestWrapper;
import com.pelvomex.officedisplay.models.ImageListModel;
import com.pelvomex.officedisplay.models.ImageModel;
import com.pelvomex.officedisplay.network.OFB_RestfulAdapter;
import com.pelvomex.officedisplay.utils.DownloadUtils;
import com.pelvomex.officedisplay.utils.PreferenceHelper;
import com.pelvomex.officedisplay.utils.rx.RxUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class OFFICEBOX implements Source_Folder {
    public static final String NAME = "OfficeBox";
    private static final String INITIAL_UPDATE_URL = "";
    public static final String BASE_URL = "www.sample-host.example";

    @Override
    public Observable<String> getName() {
        // Emits the fixed display name once and then completes.
        return Observable.just(NAME);
    }

    @Override
    public Observable<ImageModel> pullImageUrlsFromNetwork(DirectFolderRequestWrapper request) {
        // The request URL goes into the folder id path segment, with "+datetime" as the sort
        // field; RetryWithDelay(5, 5000) wraps the HTTP call before parsing, so a retry
        // resubscribes to the request itself, not to the parse.
        return OFB_RestfulAdapter.getInterface()
                .GetFolderList(request.getUrl(), "+datetime")
                .retryWhen(new RxUtils.RetryWithDelay(5, 5000))
                .flatMap(jsonObject -> Observable.create(new Observable.OnSubscribe<ImageListModel>() {
                    @Override
                    public void call(Subscriber<? super ImageListModel> subscriber) {
                        try {
                            ImageListModel imageListModel = new ImageListModel();
                            List<ImageModel> imagelist = new ArrayList<ImageModel>();

                            // A reply without a "files" array reaches the else branch below, where
                            // its "all" string becomes the error message.
                            JsonArray files = jsonObject.getAsJsonArray("files");

                            if (files != null && files.size() > 0) {
                                for (int i = 0; i < files.size(); i++) {
                                    JsonObject file = (JsonObject) files.get(i);
                                    // The key is spelled "extention" as the response carries it;
                                    // if an entry lacks it, get returns null and the call throws,
                                    // which the catch turns into onError.
                                    String extension = file.get("extention").getAsString();

                                    // Only entries that DownloadUtils classes as image or movie
                                    // are kept; if none qualify, an empty list is still emitted,
                                    // whereas an empty "files" array is an error.
                                    if (DownloadUtils.isImageFile(extension) || DownloadUtils.isMovieFile(extension)) {
                                        String boxid = request.getUrl();
                                        String id = file.get("id").getAsString();
                                        String datetime = file.get("datetime").getAsString();
                                        String name = file.get("name").getAsString();
                                        // Read with getAsInt and only then widened to long, so the
                                        // value is bounded by int range.
                                        long size = file.get("size").getAsInt();

                                        ImageModel item = new ImageModel(boxid, "", "", extension, id, datetime, name, "", size, "", 0, "");
                                        imagelist.add(item);
                                    }
                                }
                                imageListModel.setImageModels(imagelist);
                                subscriber.onNext(imageListModel);
                            } else {
                                String msg;
                                if (files == null) {
                                    msg = jsonObject.get("all").getAsString();
                                    throw new IllegalStateException(msg);
                                } else {
                                    msg = "ImageList size is Zero";
                                    throw new IllegalStateException(msg);
                                }
                            }
                            // Reached only after onNext, since both empty cases throw before this
                            // point.
                            subscriber.onCompleted();
                        } catch (Throwable e) {
                            subscriber.onError(e);
                        }
                    }
                }))
                .flatMap(imgLst -> {
                    // newest first; entries whose dates can't be parsed are treated as equal
                    Collections.sort(imgLst.getImageModels(), (o1, o2) -> {
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String modified1 = o1.getModified();
                        String modified2 = o2.getModified();
                        Date date1 = null;
                        Date date2 = null;
                        try {
                            date1 = sdf1.parse(modified1);
                            date2 = sdf1.parse(modified2);
                        } catch (ParseException e) {
                        }

                        // A parse failure skips the rest of the try, so date2 stays null even when
                        // modified2 was valid; date2.compareTo(date1) puts the later date first.
                        if (date1 != null && date2 != null) {
                            return date2.compareTo(date1);
                        }
                        return 0;
                    });
                    // With the full-page preference off, only the first slide_cnt items of the
                    // sorted list are emitted, default 10; for example, 25 files with slide_cnt 10
                    // emit the 10 newest.
                    boolean isUseFullPage = PreferenceHelper.getBoolean(PreferenceHelper.isUseFullPage, false);
                    if(!isUseFullPage){
                        int items_limit_in_folder = PreferenceHelper.getInt(PreferenceHelper.slide_cnt, 10);
                        return Observable.from(imgLst.getImageModels().toArray(new ImageModel[imgLst.getImageModels().size()]))
                                .limit(items_limit_in_folder);
                    }
                    return Observable.from(imgLst.getImageModels().toArray(new ImageModel[imgLst.getImageModels().size()]));
                });
    }
}
