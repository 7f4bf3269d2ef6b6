/*
 * Declares the OfficeBox REST endpoints for Retrofit, each with a path relative to the base URL
 * that OFB_RestfulAdapter sets up. Calls return rx Observables of either a parsed JsonObject or a
 * raw ResponseBody for file downloads.
 */
package com.pelvomex.officedisplay.network;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import rx.Observable;

public interface OFB_Interface {
    /**
     * Sends the form fields lang, id and password; OFB_network reads "success" and "all" from the
     * JSON reply.
     */
    @FormUrlEncoded
    @POST("app/pb/auth/login")
    Observable<JsonObject> Login(@Field("lang") String lang_code, @Field("id") String userid, @Field("password") String password);

    @GET("app/user/diskinfo")
    Observable<JsonObject> Diskinfo();

    /**
     * A POST with the folder id in the path and the sort order as a form field; OFFICEBOX passes
     * "+datetime".
     */
    @FormUrlEncoded
    @POST("app/item/lists/{folder_id}")
    Observable<JsonObject> GetFolderList(@Path("folder_id") String folder_id, @Field("sort") String sortDatetime);

    @GET("app/image/lists/{folder_id}")
    Observable<JsonObject> GetBoxImageList(@Path("folder_id") String folder_id, @Query("limit") String Limit);

    @GET("app/item/download/{file_id}")
    @Streaming
    Observable<ResponseBody> downloadfile(@Path("file_id") String file_id);

    /**
     * The trailing 1000 is fixed in the path; getThumbnailUrl builds the same path ending in 300.
     */
    @GET("app/item/image/{file_id}/1000")
    @Streaming
    Observable<ResponseBody> downloadimagefile(@Path("file_id") String file_id);

    /**
     * Each map key becomes the name of one multipart part.
     */
    @Multipart
    @POST("app/item/upload")
    Observable<JsonObject> FileUpload(@PartMap Map<String, RequestBody> params);
}
