package com.dalsaria.flames.provider.bll.interactor.service;

import b.a.g_2;

import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

/**
 * 消息服务
 */
public interface MessageService {
    /**
     * 保存消息操作历史
     */
    g_2<MessageHistory> saveMessageHistory(MessageHistory history);

    /**
     * 加载消息列表
     */
    g_2<ALLMessagePageData> loadMessageList(MessageData message);
}
