/*
 * Sends message event statistics and error statistics to the stats server as POST requests, each
 * carrying the common request parameters added by HttpClient. Both requests run on the io
 * scheduler and deliver their response on that same thread through trampoline.
 */
package com.dalsaria.flames.provider.bll.interactor.impl;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import com.dalsaria.flames.provider.app.CarpoManager;
import com.dalsaria.flames.provider.bll.interactor.service.MessageStatService;
import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;
import com.dalsaria.flames.provider.request.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息数据统计服务
 */
public class MessageStatServiceImpl implements MessageStatService {

    @Override
    public Observable<BaseResponse> reportMessageStat(String messageId, String messageType, String appId, String eventType) {
        Map<String, String> container = new HashMap<>();
        container.put("msgid", messageId);
        container.put("msgtype", messageType);
        container.put("appid", appId);
        container.put("type", eventType);
        // The app key from CarpoManager is sent under dbid alongside the caller's event fields.
        container.put("dbid", CarpoManager.getInstance().getAppKey());
        //公共参数
        HttpClient.addCommonParams(CarpoManager.getInstance().getAppContext(), CarpoManager.getInstance().getChannel(), container);
        return HttpClient.post("http://stats.service.example/mdata/msgtj", container, BaseResponse.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline());
    }

    @Override
    public Observable<BaseResponse> reportErrorStat(Map<String, String> container) {
        // A null map is replaced so the report still goes out, carrying only the common
        // parameters.
        if (container == null) {
            container = new HashMap<>();
        }
        HttpClient.addCommonParams(CarpoManager.getInstance().getAppContext(), CarpoManager.getInstance().getChannel(), container);
        return HttpClient.post("http://stats.service.example/mdata/errtj", container, BaseResponse.class)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline());
    }
}
