package com.dalsaria.flames.ui.detail;

import io.reactivex.Observable;
import io.reactivex.Observer;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

/**
 * Keeps a back reference to the MessageDetailActivity$11 that created it.
 */
class MessageListObservable extends Observable<MessageData> {
   final MessageDetailActivity$11 this$1;
   
   MessageListObservable(MessageDetailActivity$11 messageDetailActivity$11) {
      this.this$1 = messageDetailActivity$11;
   }
   
   @Override
   protected void subscribeActual(Observer<? super MessageData> observer) {
   }
}
