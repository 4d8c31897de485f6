package com.dalsaria.flames.provider.bll.interactor.service;

import io.reactivex.Observable;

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
    Observable<MessageHistory> saveMessageHistory(MessageHistory history);

    /**
     * 加载消息列表
     */
    Observable<ALLMessagePageData> loadMessageList(MessageData message);
}
