/*
 * Shows the message list: onCreate builds the list view and its string adapter, then loadMessages
 * fetches the list on the io scheduler and delivers it on the main thread to showMessages. The
 * messages list and the adapter are kept in step, so a row's position indexes the matching
 * MessageData, which onItemClick hands to the detail screen.
 */
package com.dalsaria.flames.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalsaria.flames.R;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageServiceImpl;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.support.rx.subscriber.MessageSubscriber;
import com.dalsaria.flames.ui.base.BaseActivity;
import com.dalsaria.flames.ui.detail.MessageDetailActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cached messages by title; choosing one opens its detail screen.
 */
public class MessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static void start(Context context) {
        Intent intent = new Intent(context, MessageListActivity.class);
        // A context that isn't an activity, such as a service or the application, has no task to
        // join, so startActivity needs NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private final List<MessageData> messages = new ArrayList<>();

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fla_activity_message_list);
        ListView listView = findViewById(R.id.fla_activity_message_list_view);
        adapter = new ArrayAdapter<>(this, R.layout.fla_item_message_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Loading starts only after the adapter exists, because the result callback writes into
        // it.
        loadMessages();
    }

    private void loadMessages() {
        new MessageServiceImpl().loadMessageList(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MessageSubscriber() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object o) {
                        // The stream's value must be an ALLMessagePageData; the cast fails on any
                        // other type.
                        showMessages(((ALLMessagePageData) o).getMessageList());
                    }
                });
    }

    /**
     * Rebuilds both lists from scratch, so a repeated load replaces rather than appends, and a
     * null list leaves the screen empty. Example: three messages give rows 0 to 2, and row 1's
     * title belongs to messages.get(1).
     */
    private void showMessages(List<MessageData> list) {
        messages.clear();
        adapter.clear();
        if (list != null) {
            for (MessageData message : list) {
                messages.add(message);
                adapter.add(message.getTitle());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageDetailActivity.start(this, messages.get(position));
    }
}
