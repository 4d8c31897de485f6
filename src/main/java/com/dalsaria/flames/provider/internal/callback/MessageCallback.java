/*
 * Callback delivering a success flag together with a MessageData result.
 */
package com.dalsaria.flames.provider.internal.callback;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

public interface MessageCallback {
    void onMessage(boolean isSuccess, MessageData messageData);

}
