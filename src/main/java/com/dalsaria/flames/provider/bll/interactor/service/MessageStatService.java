package com.dalsaria.flames.provider.bll.interactor.service;

import io.reactivex.Observable;

import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;

import java.util.Map;

/**
 * 消息数据统计服务
 */
public interface MessageStatService {
    /**
     * 消息统计
     *
     * @param messageId   消息id
     * @param messageType 消息类型
     * @param appId       应用id
     * @param eventType   事件类型
     */
    Observable<BaseResponse> reportMessageStat(String messageId, String messageType, String appId, String eventType);

    /**
     * 错误统计
     */
    Observable<BaseResponse> reportErrorStat(Map<String, String> container);
}
