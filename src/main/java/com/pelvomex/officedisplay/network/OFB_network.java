/*
 * Performs the OfficeBox login and reduces every outcome to a Pair of a success flag and a
 * payload. On success the payload is the whole JSON reply; on a refused login it is the reply's
 * "all" text. Empty credentials, or any request or parse error, give a fixed failure value instead
 * of an error signal, and the work runs on the io scheduler.
 */
package com.pelvomex.officedisplay.network;

import android.support.v4.util.Pair;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pelvomex.officedisplay.utils.rx.RxUtils;

import rx.Observable;
import rx.schedulers.Schedulers;

public class OFB_network {
    public static Observable<Pair<Boolean, Object>> officeBoxLogin(String lang, String id, String password) {
        // Empty id or password returns a failure pair with an empty JsonObject and makes no
        // request; both must be non-null, since equals is called on them.
        if (id.equals("") || password.equals("")) {
            return Observable.just(new Pair(false, new JsonObject()));
        }

        // A fresh interface for each login, so a server address changed through setOfficeboxServer
        // takes effect.
        return OFB_RestfulAdapter.getNewInterface()
                .Login(lang, id, password)
                .retryWhen(new RxUtils.RetryWithDelay(2, 1000))
                .map(res -> {
                    if (res.get("success").getAsBoolean()) {
                        return new Pair<Boolean, Object>(true, res);
                    } else {
                        // When success is false, the second element is the reply's "all" string
                        // rather than the JsonObject.
                        return new Pair<Boolean, Object>(false, res.get("all").getAsString());
                    }
                })
                .onErrorResumeNext(throwable -> {
                    throwable.printStackTrace();
                    Log.i("TESTTEST", throwable.toString());
                    return Observable.just(new Pair<Boolean, Object>(false, "Network Error"));
                })
                .subscribeOn(Schedulers.io());
    }
}
