package com.dalsaria.flames.ui.detail;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;

import java.util.List;

/**
 * Used in buildMessages to turn the whole message list into per-message items. The input is cast
 * to List.
 */
class MessageDetailActivity$11 implements Function {
   final MessageDetailActivity this$0;
   
   MessageDetailActivity$11(final MessageDetailActivity this$0) {
      this.this$0 = this$0;
   }
   
   @Override
   public Object apply(Object list) {
      return this.mapToMessages(list);
   }
   
   public Observable<MessageData> mapToMessages(Object o) {
      new MessageListObservable(this);
      return MessageListObservable.fromIterable((List) o);
   }
}
