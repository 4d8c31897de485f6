package com.dalsaria.flames.provider.bll.interactor.impl;

import b.a.d.d;
import b.a.d.e;
import b.a.g_2;
import b.a.i.a_2;

import com.b.a.f;
import com.b.a.g;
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

    public g_2<ALLMessagePageData> fetchAllMessages() {
        HashMap<String, String> params = new HashMap<>();
        HttpClient.addCommonParams(CarpoManager.getInstance().getAppContext(), CarpoManager.getInstance().getChannel(), params);
        return HttpClient.get("http://api.service.example/v9/mlst", params, ALLMessagePageData.class)
                .b(a_2.b())
                .b(new d<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData pageData) {
                        SpUtil.put(CarpoManager.getInstance().getAppContext(), "all_message", new g().a().a(pageData));
                    }
                })
                .b(new d<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData pageData) {
                        filterMessageList(pageData, null);
                    }
                })
                .a(a_2.c());


    }

    @Override
    public g_2<MessageHistory> saveMessageHistory(MessageHistory history) {
        return g_2.a(history)
                .b(a_2.a())
                .b(new d<MessageHistory>() {
                    @Override
                    public void accept(MessageHistory history) {
                        //保存操作记录
                        DownloadDbManager.getInstance().saveHistory(history);
                    }
                });
    }

    @Override
    public g_2<ALLMessagePageData> loadMessageList(final MessageData messageData) {
        return g_2.a("")
                .b(new e<String, ALLMessagePageData>() {
                    @Override
                    public ALLMessagePageData a(String parKey) {
                        ALLMessagePageData pageData;
                        String data = (String) SpUtil.get(CarpoManager.getInstance().getAppContext(), "all_message", "");
                        if (TextUtil.isEmpty(data)) {
                            pageData = null;
                        } else {
                            pageData = new f().a(data, ALLMessagePageData.class);
                        }
                        return pageData;
                    }
                })
                .b(new d<ALLMessagePageData>() {
                    @Override
                    public void accept(ALLMessagePageData pageData) {
                        filterMessageList(pageData, messageData);
                    }
                })
                .b(a_2.c());


    }

    //过滤列表
    //类型为7且已安装的消息过滤掉,有操作记录的标记为已读
    private void filterMessageList(ALLMessagePageData pageData, MessageData currentMessageData) {
        List<MessageHistory> allHistory = DownloadDbManager.getInstance().getAllHistory();
        List<MessageData> messageList = pageData.getMessageList();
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

                if (TextUtil.isEquals(message.getType(), "7"))

                    message.setIsRead("read_no");

                filteredMessageList.add(message);
            }
            pageData.setMessageList(filteredMessageList);
        }

    }

}
