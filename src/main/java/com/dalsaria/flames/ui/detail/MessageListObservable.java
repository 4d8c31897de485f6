package com.dalsaria.flames.ui.detail;

import b.a.g_2;
import b.a.l;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

/**
 * Keeps a back reference to the MessageDetailActivity$11 that created it.
 */
class MessageListObservable extends g_2<MessageData> {
   final MessageDetailActivity$11 this$1;
   
   MessageListObservable(MessageDetailActivity$11 messageDetailActivity$11) {
      this.this$1 = messageDetailActivity$11;
   }
   
   @Override
   protected void a(l<? super MessageData> observer) {
   }
}
