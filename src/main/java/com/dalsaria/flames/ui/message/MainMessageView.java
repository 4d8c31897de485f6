package com.dalsaria.flames.ui.message;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.dalsaria.flames.FlamesClient;
import com.dalsaria.flames.R;
import com.dalsaria.flames.provider.internal.callback.BooleanCallback;
import com.dalsaria.flames.provider.internal.callback.MessageCallback;
import com.dalsaria.flames.provider.internal.callback.NamedValue;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.provider.support.bus.EventSubscriber;
import com.dalsaria.flames.provider.support.rx.common.RxSubscriber;
import com.dalsaria.flames.provider.support.rx.common.SchedulerProvider;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.LogUtils;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.dal.util.collection.CollectionUtil;
import com.dalsaria.flames.ui.base.view.FlaImageView;
import com.dalsaria.flames.ui.base.view.FlaRelativeLayout;
import com.dalsaria.flames.ui.base.view.FlaTextView;
import com.dalsaria.flames.ui.message.adapter.MessageAdapter;
import com.dalsaria.flames.ui.util.ViewUtil;
import com.dalsaria.gonzalez.view.GonRecyclerView;
import com.dalsaria.gonzalez.view.GonView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainMessageView extends FlaRelativeLayout implements View.OnClickListener,
        View.OnFocusChangeListener,
        MessageItemView.OnItemClickListener {
    private GonRecyclerView messageRv;
    private FlaTextView centerTv;
    private FlaImageView hotIv;
    private FlaImageView iconMessageIv;
    private GonView lineView;

    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;

    private Drawable messageFocusDrawable;
    private Drawable messageNormalDrawable;
    private Drawable centerFocusDrawable;
    private Drawable centerNormalDrawable;

    private int messageWidth;
    private int centerWidth;
    private boolean showCenter = true;
    private boolean showLeftMsg = true;
    private int itemLeftMargin = 0;
    private int itemRightMargin = 0;
    private boolean hasMessages = false;
    private int switchOn;
    private FlaRelativeLayout rootLayout;

    private MessageCallback readChangeListener;
    private int switchTime;//显示多少秒
    private Disposable timerDisposable;
    private EventSubscriber<NamedValue> messageSubscriber;
    private boolean paused = false;

    public MainMessageView(Context context) {
        super(context);
        initAttributes(context, null);
        initView();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MainMessageView);

            int focusId = typedArray.getResourceId(R.styleable.MainMessageView_fla_message_foc, R.drawable.fla_message_bg_foc);
            int normalId = typedArray.getResourceId(R.styleable.MainMessageView_fla_message_nor, R.drawable.fla_message_bg_nor);

            int centerFocId = typedArray.getResourceId(R.styleable.MainMessageView_fla_center_foc, R.drawable.fla_message_bg_foc);
            int centerNorId = typedArray.getResourceId(R.styleable.MainMessageView_fla_center_nor, R.drawable.fla_message_bg_nor);

            showLeftMsg = typedArray.getBoolean(R.styleable.MainMessageView_fla_left_msg_show, true);

            messageFocusDrawable = getResources().getDrawable(focusId);
            messageNormalDrawable = getResources().getDrawable(normalId);

            messageWidth = typedArray.getInt(R.styleable.MainMessageView_fla_message_width, 483);

            centerFocusDrawable = getResources().getDrawable(centerFocId);
            centerNormalDrawable = getResources().getDrawable(centerNorId);
            centerWidth = typedArray.getInt(R.styleable.MainMessageView_fla_center_width, 290);

            showCenter = typedArray.getBoolean(R.styleable.MainMessageView_fla_center_show, true);

            itemLeftMargin = typedArray.getInt(R.styleable.MainMessageView_fla_item_left_margin, 27);
            itemRightMargin = typedArray.getInt(R.styleable.MainMessageView_fla_item_right_margin, 15);

            typedArray.recycle();
        } else {
            messageFocusDrawable = getResources().getDrawable(R.drawable.fla_message_bg_foc);
            messageNormalDrawable = getResources().getDrawable(R.drawable.fla_message_bg_nor);
            messageWidth = 483;

            centerFocusDrawable = getResources().getDrawable(R.drawable.fla_message_bg_foc);
            centerNormalDrawable = getResources().getDrawable(R.drawable.fla_message_bg_nor);
            centerWidth = 290;

            showCenter = true;
            showLeftMsg = true;

            itemLeftMargin = 27;
            itemRightMargin = 15;
        }
    }

    @SuppressLint("RestrictedApi")
    private void initView() {
        ViewUtil.hide(this);
        setFocusable(false);
        setOnClickListener(this);
        setOnFocusChangeListener(this);
        LayoutInflater.from(getContext()).inflate(R.layout.fla_view_main_message, this);
        rootLayout = findViewById(R.id.fla_view_main_message_root);
        rootLayout.setGonMarginLeft(itemLeftMargin);
        rootLayout.setGonMarginRight(itemRightMargin);

        iconMessageIv = findViewById(R.id.fla_view_main_message_icon_message_iv);

        hotIv = findViewById(R.id.fla_view_main_message_hot_iv);
        centerTv = findViewById(R.id.fla_view_main_message_center_tv);
        messageRv = findViewById(R.id.fla_view_main_message_message_rv);
        lineView = findViewById(R.id.fla_view_main_message_line);

        layoutManager = new LinearLayoutManager(getContext());
        messageRv.setLayoutManager(layoutManager);
        messageRv.setHasFixedSize(true);
        messageRv.setItemAnimator(new DefaultItemAnimator());
        adapter = new MessageAdapter();
        adapter.setListener(this);
        adapter.setMessages(new ArrayList<>());
        messageRv.setAdapter(adapter);

        initSubscription();
    }

    private void initSubscription() {
        if (messageSubscriber == null) {
            messageSubscriber = EventBus.getInstance().subscribe(NamedValue.class);
            messageSubscriber.subscribeOn(SchedulerProvider.io())
                    .observeOn(SchedulerProvider.mainThread())
                    .subscribe(messageSubscriber.new Subscriber<NamedValue>(1) {
                        @Override
                        public void onEvent(final NamedValue value) {
                            onRead(value);
                        }

                        public void onRead(NamedValue nv) {
                            String mid = nv.getValue();
                            if (CollectionUtil.isEmpty(messages)) {
                                return;
                            }
                            for (MessageData od : messages) {
                                if (TextUtil.isEquals(mid, od.getOpenid())) {
                                    od.setIsRead("read_yes");
                                    messages.remove(od);
                                    notifyReadChanged(CollectionUtil.isEmpty(messages), od);
                                    refreshMessages();
                                    return;
                                }
                            }
                        }
                    });
        }
    }

    final void refreshMessages() {
        cancelAutoSwitch();
        if (CollectionUtil.isEmpty(messages)) {
            hasMessages = false;
            adapter.setMessages(new ArrayList<>());
            adapter.notifyDataSetChanged();
        } else {
            hasMessages = true;
            adapter.setMessages(messages);
            adapter.notifyDataSetChanged();
            startAutoSwitch();
        }
        updateVisibility();
        updateLayout();
        if (hasFocus()) {
            setBackgroundDrawable(hasMessages ? messageFocusDrawable : centerFocusDrawable);
        } else {
            setBackgroundDrawable(hasMessages ? messageNormalDrawable : centerNormalDrawable);
        }
    }

    private void updateLayout() {
        if (hasMessages) {
            if (showLeftMsg) {
                ViewUtil.show(hotIv);
            }
            ViewUtil.hide(centerTv);
            setGonWidth(messageWidth);
        } else {
            hasMessages = false;
            ViewUtil.show(centerTv);
            ViewUtil.hide(hotIv);
            setGonWidth(centerWidth);
        }
        if (showLeftMsg) {
            ViewUtil.show(iconMessageIv);
            ViewUtil.show(lineView);
            messageRv.setGonMarginLeft(89);
        } else {
            ViewUtil.hide(iconMessageIv);
            ViewUtil.hide(hotIv);
            ViewUtil.hide(lineView);
            messageRv.setGonMarginLeft(6);
        }
    }

    private void updateVisibility() {
        BooleanCallback booleanCallback = FlamesClient.getInstance().getRepository();
        if (!hasMessages && !showCenter) {
            ViewUtil.hide(this);
            this.setFocusable(false);
            if (booleanCallback != null) {
                booleanCallback.onResult(false);
            }
        } else {
            ViewUtil.show(this);
            this.setFocusable(true);
            if (booleanCallback != null) {
                booleanCallback.onResult(true);
            }
        }
    }

    List<MessageData> messages;
    private List<MessageData> allMessages;

    /**
     * 外部设置的消息，需要指定是否显示中央提示语
     * 如果不显示中央提示语，且无消息，则隐藏当前view
     */
    public void setMessageData(ALLMessagePageData data) {
        if (data == null) {
            ViewUtil.hide(this);
            this.setFocusable(false);
            notifyReadChanged(true, null);
        } else if (TextUtil.isEquals(data.getMessageOff(), "1")) {
            ViewUtil.hide(this);
            this.setFocusable(false);
            notifyReadChanged(true, null);
        } else {
            ViewUtil.show(this);
            this.setFocusable(true);
            switchTime = data.getSwitchTime(5);
            switchOn = data.getSwitchOn(0);
            allMessages = data.getMessageList();
            messages = new ArrayList<>();
            for (MessageData md : allMessages) {
                if (!md.getIsSave()) {
                    messages.add(md);
                }
            }
            refreshMessages();
            notifyReadChanged(CollectionUtil.isEmpty(messages), null);
        }
    }

    private void notifyReadChanged(boolean allRead, MessageData od) {
        if (readChangeListener != null) {
            readChangeListener.onMessage(allRead, od);
        }
    }

    private void startAutoSwitch() {
        if (paused) {
            return;
        }
        if (!CollectionUtil.isEmpty(messages) && messages.size() > 1 &&
                switchOn == 1) {
            cancelAutoSwitch();
            Observable.timer(switchTime, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxSubscriber<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            timerDisposable = d;
                        }

                        @Override
                        public void onComplete() {
                            switchToNext();
                        }
                    });
        }
    }

    // Moves the first message to the end of the list and schedules the next switch.
    private void switchToNext() {
        if (paused) {
            return;
        }
        List<MessageData> messageData = adapter.getMessages();
        if (!CollectionUtil.isEmpty(messageData)) {
            messageData.add(messageData.get(0));
            messageData.remove(0);
            adapter.notifyItemMoved(0, messageData.size() - 1);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            startAutoSwitch();
        }
    }

    @Override
    public void onClick(View view) {
        List<MessageData> messageData = adapter.getMessages();
        if (CollectionUtil.isEmpty(messageData)) {
            FlamesClient.openMessageList(getContext());
        } else {
            MessageData md = messageData.get(0);
            if (getContext() instanceof Activity) {
                FlamesClient.openMessageDetail((Activity) getContext(), md);
            } else {
                FlamesClient.openMessageDetail(getContext(), md);
            }

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.d("flames_debug", "onAttachedToWindow");
        initSubscription();
        startAutoSwitch();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.d("flames_debug", "onDetachedFromWindow");
        cancelAutoSwitch();
        if (messageSubscriber != null) {
            EventBus.getInstance().unsubscribe(NamedValue.class, messageSubscriber);
            messageSubscriber = null;
        }
    }

    public void cancelAutoSwitch() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }

    public void setMessageFocus(int res) {
        this.messageFocusDrawable = getResources().getDrawable(res);
    }

    public void setMessageNormal(int res) {
        this.messageNormalDrawable = getResources().getDrawable(res);
    }

    public void setCenterFocus(int res) {
        this.centerFocusDrawable = getResources().getDrawable(res);
    }

    public void setShowLeftMsg(boolean show) {
        this.showLeftMsg = show;
    }

    public void setCenterNormal(int res) {
        this.centerNormalDrawable = getResources().getDrawable(res);
    }

    public void setMessageWidth(int width) {
        this.messageWidth = width;
    }

    public void setCenterWidth(int width) {
        this.centerWidth = width;
    }

    public void setIsShowCenter(boolean show) {
        this.showCenter = show;
    }

    public void setItemLeftMargin(int margin) {
        this.itemLeftMargin = margin;
        rootLayout.setGonMarginLeft(itemLeftMargin);
    }

    public void setItemRightMargin(int margin) {
        this.itemRightMargin = margin;
        rootLayout.setGonMarginRight(itemRightMargin);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            setBackgroundDrawable(hasMessages ? messageFocusDrawable : centerFocusDrawable);
        } else {
            setBackgroundDrawable(hasMessages ? messageNormalDrawable : centerNormalDrawable);
        }
    }

    @Override
    public void onItemClick(View childView) {
        List<MessageData> messageData = adapter.getMessages();
        if (CollectionUtil.isEmpty(messageData)) {
            FlamesClient.openMessageList(getContext());
        } else {
            MessageData md = messageData.get(0);
            if (getContext() instanceof Activity) {
                FlamesClient.openMessageDetail((Activity) getContext(), md);
            } else {
                FlamesClient.openMessageDetail(getContext(), md);
            }

        }
    }

    public MessageData getCurrentMessagData() {
        List<MessageData> messageData = adapter.getMessages();
        if (!CollectionUtil.isEmpty(messageData)) {
            return messageData.get(0);
        }
        return null;
    }

    public void setMessageReadChangeListener(MessageCallback messageReadListener) {
        this.readChangeListener = messageReadListener;
    }
}
