package com.dalsaria.flames.ui.detail;

import b.a.d.e;
import b.a.g_2;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

import java.util.List;

/**
 * Used in buildMessages to turn the whole message list into per-message items. The input is cast
 * to List.
 */
class MessageDetailActivity$11 implements e {
   final MessageDetailActivity this$0;
   
   MessageDetailActivity$11(final MessageDetailActivity this$0) {
      this.this$0 = this$0;
   }
   
   @Override
   public Object a(Object list) {
      return this.mapToMessages(list);
   }
   
   public g_2<MessageData> mapToMessages(Object o) {
      new MessageListObservable(this);
      return MessageListObservable.a((List) o);
   }
}
