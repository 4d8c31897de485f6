/*
 * Observable of MessageData tied to a MessageListSplitter. Its subscribeActual leaves the observer
 * untouched, so an instance emits nothing; the splitter's items come from the inherited static
 * fromIterable.
 */
package com.dalsaria.flames.ui.detail;

import io.reactivex.Observable;
import io.reactivex.Observer;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

/**
 * Keeps a back reference to the MessageListSplitter that created it.
 */
class MessageListObservable extends Observable<MessageData> {
   final MessageDetailActivity.MessageListSplitter splitter;
   
   MessageListObservable(MessageDetailActivity.MessageListSplitter splitter) {
      this.splitter = splitter;
   }
   
   @Override
   protected void subscribeActual(Observer<? super MessageData> observer) {
   }
}
