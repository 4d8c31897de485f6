/*
 * Fetches the message list from the server, caches its JSON in shared preferences, and filters it
 * against saved message history before handing it on. loadMessageList rebuilds the same filtered
 * list from that cache without a network call. saveMessageHistory stores a history record through
 * DownloadDbManager, and those records are what mark messages read during filtering. Filtering
 * edits the page data in place by replacing its message list.
 */
package com.dalsaria.flames.provider.bll.interactor.impl;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalsaria.flames.phrike.db.DownloadDbManager;
import com.dalsaria.flames.provider.app.CarpoManager;
import com.dalsaria.flames.provider.bll.interactor.service.MessageService;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.AppStatusUtil;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.dal.util.collection.CollectionUtil;
import com.dalsaria.flames.provider.request.HttpClient;
import com.dalsaria.flames.ui.util.SpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息提供者服务
 */
public class MessageServiceImpl implements MessageService {

    public Observable<ALLMessagePageData> fetchAllMessages() {
        HashMap<String, String> params = new HashMap<>();
        HttpClient.addCommonParams(CarpoManager.getInstance().getAppContext(), CarpoManager.getInstance().getChannel(), params);
        // The cache is written before the filtering step, so it holds the full unfiltered list,
        // and later filters by loadMessageList start from all messages.
        return HttpClient.get("http://api.service.example/v9/mlst", params, ALLMessagePageData.class)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Consumer<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData pageData) {
                        SpUtil.put(CarpoManager.getInstance().getAppContext(), "all_message", new GsonBuilder().create().toJson(pageData));
                    }
                })
                .doOnNext(new Consumer<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData pageData) {
                        // A null current message means every type 7 message whose app is installed
                        // is dropped.
                        filterMessageList(pageData, null);
                    }
                })
                .observeOn(Schedulers.trampoline());


    }

    @Override
    public Observable<MessageHistory> saveMessageHistory(MessageHistory history) {
        // The database write happens on a computation thread, and the same record is emitted after
        // it.
        return Observable.just(history)
                .subscribeOn(Schedulers.computation())
                .doOnNext(new Consumer<MessageHistory>() {
                    @Override
                    public void accept(MessageHistory history) {
                        //保存操作记录
                        DownloadDbManager.getInstance().saveHistory(history);
                    }
                });
    }

    @Override
    public Observable<ALLMessagePageData> loadMessageList(final MessageData messageData) {
        // The empty string only starts the chain, and the map ignores it. With trampoline, the
        // whole chain runs synchronously on the subscribing thread.
        return Observable.just("")
                .map(new Function<String, ALLMessagePageData>() {
                    @Override
                    public ALLMessagePageData apply(String parKey) {
                        ALLMessagePageData pageData;
                        String data = (String) SpUtil.get(CarpoManager.getInstance().getAppContext(), "all_message", "");
                        // With nothing cached, the caller gets a newly constructed
                        // ALLMessagePageData instead of an error. Malformed JSON makes fromJson
                        // throw, which ends the stream with an error.
                        if (TextUtil.isEmpty(data)) {
                            pageData = new ALLMessagePageData();
                        } else {
                            pageData = new Gson().fromJson(data, ALLMessagePageData.class);
                        }
                        return pageData;
                    }
                })
                .doOnNext(new Consumer<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData pageData) {
                        filterMessageList(pageData, messageData);
                    }
                })
                .subscribeOn(Schedulers.trampoline());


    }

    //过滤列表
    //类型为7且已安装的消息过滤掉,有操作记录的标记为已读
    private void filterMessageList(ALLMessagePageData pageData, MessageData currentMessageData) {
        // History is keyed by its id and matched against each message's openid. Only presence
        // matters, so duplicate ids are harmless. Example: with no current message, a type 7
        // message whose app is installed is skipped, while a type 1 message with a history entry
        // is kept and marked read_yes.
        List<MessageHistory> allHistory = DownloadDbManager.getInstance().getAllHistory();
        List<MessageData> messageList = pageData.getMessageList();
        // An empty list leaves pageData unchanged.
        if (!CollectionUtil.isEmpty(messageList)) {
            Map<String, MessageHistory> messageReaded = new HashMap<>();
            if (!CollectionUtil.isEmpty(allHistory)) {
                for (MessageHistory messageHistory : allHistory) {
                    messageReaded.put(messageHistory.getId(), messageHistory);
                }
            }
            List<MessageData> filteredMessageList = new ArrayList<>();
            for (MessageData message : messageList) {
                if (TextUtil.isEquals(message.getType(), "7")
                        && AppStatusUtil.isAppInstalled(message.getBaoming())
                ) {
                    // A type 7 message whose package equals the current message's package is kept
                    // even though its app is installed.
                    if (currentMessageData != null
                            && TextUtil.isEquals(message.getBaoming(), currentMessageData.getBaoming())
                            ) {

                    } else {
                        continue;
                    }
                }
                MessageHistory messageHistory = messageReaded.get(message.getOpenid());

                if (messageHistory != null) {
                    message.setIsRead("read_yes");
                }

                // Type 7 messages are always marked read_no, overriding any read mark set just
                // above.
                if (TextUtil.isEquals(message.getType(), "7"))

                    message.setIsRead("read_no");

                filteredMessageList.add(message);
            }
            pageData.setMessageList(filteredMessageList);
        }

    }

}
