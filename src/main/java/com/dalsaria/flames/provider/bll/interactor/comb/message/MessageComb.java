/*
 * Pairs a message with an AppDownloadComb so the two travel together, including through Java
 * serialization. Both references are set once in the constructor and only read afterwards.
 */
package com.dalsaria.flames.provider.bll.interactor.comb.message;

import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

import java.io.Serializable;

/**
 * 消息综合数据
 */
public class MessageComb  implements Serializable {

    private MessageData message;
    private AppDownloadComb appDownload;

    public MessageComb(MessageData message, AppDownloadComb appDownload) {
        this.message = message;
        this.appDownload = appDownload;
    }

    public MessageData getMessage() {
        return message;
    }

    public AppDownloadComb getAppDownload() {
        return appDownload;
    }
}
