/*
 * Entry point of the messaging client: a process-wide singleton is configured by chained setters,
 * then init hands the context, channel and app key to CarpoManager. requestMessages fetches all
 * messages on an I/O thread and delivers the resulting page to the caller's callback on the
 * Android main thread. Static helpers open the message list and message detail screens.
 */
package com.dalsaria.flames;

import android.app.Activity;
import android.content.Context;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.dalsaria.flames.provider.bll.interactor.impl.MessageServiceImpl;
import com.dalsaria.flames.provider.app.CarpoManager;
import com.dalsaria.flames.provider.support.rx.subscriber.MessageSubscriber;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.internal.callback.BooleanCallback;
import com.dalsaria.flames.provider.internal.callback.MessagePageCallback;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;
import com.dalsaria.flames.ui.list.MessageListActivity;

public class FlamesClient {
    private Context context;
    private String appKey;
    private String channel;

    private MessageServiceImpl messageRequest;
    private BooleanCallback repository;

    /**
     * The holder defers creating the instance until getInstance first touches it, and class
     * initialization makes that creation happen once.
     */
    public static class SingletonHolder {
        public static FlamesClient INSTANCE = new FlamesClient();
    }

    private FlamesClient() {
    }

    public static FlamesClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Reads the fields set by setContext, setChannel and setAppKey, so those must be called first;
     * any left unset reach CarpoManager as null.
     */
    public FlamesClient init() {
        CarpoManager.getInstance().init(context, channel, appKey);
        return this;
    }

    public FlamesClient setContext(Context context) {
        this.context = context;
        return this;
    }

    public FlamesClient setAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public FlamesClient setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Creates the message service on first use and reuses it for later requests.
     */
    public void requestMessages(MessagePageCallback callback) {
        if (messageRequest == null) {
            messageRequest = new MessageServiceImpl();
        }
        messageRequest.fetchAllMessages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MessageSubscriber() {
                    @Override
                    public void onNext(Object messageData) {
                        // The subscriber receives a plain Object, which is cast here to the page
                        // type.
                        onPageData((ALLMessagePageData) messageData);
                    }

					@Override
					public void onSubscribe(Disposable disposable) {
					}

                    public void onPageData(ALLMessagePageData data) {
                        // A null callback simply drops the result.
                        if (callback != null) {
                            callback.onPage(data);
                        }
                    }
                });
    }

    public static void openMessageDetail(Context context, MessageData data) {
        MessageDetailActivity.start(context, data);
    }

    public static void openMessageDetail(Activity activity, MessageData data) {
        MessageDetailActivity.start(activity, data);
    }

    public static void openMessageList(Context context) {
        MessageListActivity.start(context);
    }

    public BooleanCallback getRepository() {
        return repository;
    }

}
