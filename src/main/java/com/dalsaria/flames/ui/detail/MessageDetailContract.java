/*
 * Contract between the message detail screen and its presenter: the view supplies a Context,
 * receives the loaded message page and hears when a message was read, besides the navigation and
 * item-action callbacks it inherits.
 */
package com.dalsaria.flames.ui.detail;

import android.content.Context;

import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.ui.detail.view.LastAndNextView;
import com.dalsaria.flames.ui.detail.view.MessageDetailItemView;

public interface MessageDetailContract {

    interface MessageDetailView extends LastAndNextView.OnNavigateListener, MessageDetailItemView.OnItemActionListener {

        Context getViewContext();

        void onMessagePageLoaded(ALLMessagePageData data);

        void onMessageRead(MessageData message, boolean showMessage);


    }
}
