package com.pelvomex.officedisplay.utils.rx;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class RxUtils {
    private RxUtils() {
    }

    /**
     * For retryWhen: resubscribes after delayMs, up to retries times, then passes the error on.
     * The count belongs to the instance, so each request takes a new one.
     */
    public static class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {
        private final int mMaxRetries;
        private final int mRetryDelayMillis;
        private int mRetryCount;

        public RetryWithDelay(int retries, int delayMs) {
            mMaxRetries = retries;
            mRetryDelayMillis = delayMs;
        }

        @Override
        public Observable<?> call(Observable<? extends Throwable> attempts) {
            return attempts.flatMap(throwable -> {
                if (++mRetryCount <= mMaxRetries) {
                    return Observable.timer(mRetryDelayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            });
        }
    }
}
