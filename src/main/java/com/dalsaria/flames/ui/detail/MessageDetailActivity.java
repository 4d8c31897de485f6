/*
 * Shows the pictures of a page of messages in a pager, with a detail panel for the selected
 * message, and keeps each message's app download and install state in step with bus events.
 * onCreate asks the presenter for the page of the message passed in the intent.
 * onMessagePageLoaded stores the market record and hands the list to buildMessages. That method
 * collects picture URLs, pairs every message with the AppDownloadComb made by presenter.createTask
 * and indexes it by package, then swaps in the finished list and draws the pages. Touch swipes on
 * a page, arrow keys and the control view's buttons go through showNext and showPrevious, which
 * share currentIndex and wrap around at either end. Download events are matched to messages by
 * package and drive progress, reporting and the install hand-off; install events are looked up in
 * messageByPackage, and both subscriptions are dropped in onDestroy.
 */
package com.dalsaria.flames.ui.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.dalsaria.flames.R;
import com.dalsaria.flames.phrike.core.AppInstaller;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;
import com.dalsaria.flames.provider.internal.callback.NamedValue;
import com.dalsaria.flames.provider.internal.carpo.CarpoEvent;
import com.dalsaria.flames.provider.internal.carpo.CarpoEventType;
import com.dalsaria.flames.provider.internal.download.DownloadEvent;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadState;
import com.dalsaria.flames.provider.bll.interactor.comb.message.MessageComb;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.provider.support.bus.EventSubscriber;
import com.dalsaria.flames.provider.support.rx.subscriber.MessageSubscriber;
import com.dalsaria.flames.provider.support.rx.common.RxSubscriber;
import com.dalsaria.flames.provider.support.rx.common.SchedulerProvider;
import com.dalsaria.flames.provider.dal.net.http.entity.market.DalsariaMarket;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.AppStatusUtil;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.dal.util.ToastUtil;
import com.dalsaria.flames.provider.dal.util.collection.CollectionUtil;
import com.dalsaria.flames.ui.base.BaseActivity;
import com.dalsaria.flames.ui.base.adapter.ViewPagerAdapter;
import com.dalsaria.flames.ui.base.report.DownloadReportType;
import com.dalsaria.flames.ui.base.report.DownloadReporter;
import com.dalsaria.flames.ui.base.view.FlaImageView;
import com.dalsaria.flames.ui.base.view.FlaViewPager;
import com.dalsaria.flames.ui.detail.view.LastAndNextView;
import com.dalsaria.flames.ui.detail.view.MessageDetailItemView;
import com.dalsaria.flames.ui.util.ImageLoader;
import com.dalsaria.gonzalez.ScreenAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDetailActivity extends BaseActivity implements MessageDetailContract.MessageDetailView {

    /**
     * Starts the screen without expecting a result; the message travels as the "message" extra
     * that readIntentMessage reads back.
     */
    public static void start(Context context, MessageData messageData) {
        Intent intent = new Intent(context, MessageDetailActivity.class);

        intent.putExtra("message", messageData);

        context.startActivity(intent);
    }


    /**
     * Starts the screen for a result with request code 0x5; pressing back sets result code 0x6 in
     * onKeyDown.
     */
    public static void start(Activity activity, MessageData messageData) {
        Intent intent = new Intent(activity, MessageDetailActivity.class);

        intent.putExtra("message", messageData);

        activity.startActivityForResult(intent, 0x5);
    }

    private FlaViewPager viewPager;

    private ViewPagerAdapter pagerAdapter;

    /**
     * The detail panel beside the pager; it reports download and detail clicks back to this
     * activity.
     */
    MessageDetailItemView itemView;

    /**
     * Previous/next controls; showMessages hides them when there is at most one picture, and
     * selectPage shows them again when there are more.
     */
    private LastAndNextView controlView;

    /**
     * Replaced as a whole once buildMessages finishes. Its order matches picUrls and the pager
     * pages, so a page position indexes it directly in showMessageAt, selectPage and
     * onDownloadClick.
     */
    private volatile List<MessageComb> messages = new ArrayList<>();

    MessageDetailPresenter presenter;

    /**
     * Lookup for install events: type "4" messages are stored under the market package, others
     * under their own package. A later message with the same key replaces the earlier one.
     */
    Map<String, MessageComb> messageByPackage = new HashMap<>();

    /**
     * The message the panel and the detail jump act on; it starts as the intent's message and is
     * replaced whenever a page is shown or selected.
     */
    MessageData currentMessage;

    /**
     * One URL per message in list order, duplicates kept, so its size equals the number of pages;
     * it is filled on the upstream scheduler before showMessages reads it.
     */
    private List<String> picUrls = new ArrayList<>();


    /**
     * Position of the selected page; changed by selectPage, showNext and showPrevious, and first
     * set from the starting message in showMessages.
     */
    private int currentIndex;

    /**
     * Null until subscribeEvents registers it; the null check there keeps a second call from
     * registering twice.
     */
    private EventSubscriber<DownloadEvent> updateEvents;

    EventSubscriber<CarpoEvent> installEvents;
    /**
     * Null until onMessagePageLoaded runs; after that it is never null, though its package may be
     * empty.
     */
    private DalsariaMarket market;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefetchDomain();

        // Created before readIntentMessage, which calls it. The layout is also set before
        // initViews looks views up, so these steps keep this order.
        presenter = new MessageDetailPresenter(this);

        setContentView(R.layout.fla_activity_message_detail);

        readIntentMessage();

        initViews();

        subscribeEvents();
    }

    /**
     * Runs the host prefetch once on a computation thread, off the main thread; an IOException
     * thrown in accept is passed down the chain as an error, not back to onCreate.
     */
    private void prefetchDomain() {
        Observable.just("")
                .doOnNext(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws IOException {
                        DownloadReporter.prefetchHost("report.example");
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxSubscriber<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    private void readIntentMessage() {
        // Null if the activity was started without the extra that start puts in; the same value
        // later picks the starting page in showMessages.
        currentMessage = (MessageData) getIntent().getSerializableExtra("message");

        presenter.loadMessagePage(currentMessage);
    }

    private void buildMessages(List<MessageData> messageDatas) {
        // Wrapped as a single Object because MessageListSplitter is a raw Function; flatMap turns
        // the one list into a stream of its MessageData items in list order.
        Observable.just((Object) messageDatas)
                .observeOn(SchedulerProvider.upstream())
                .flatMap(new MessageListSplitter(this))
                .doOnNext(new Consumer<MessageData>() {
                    @Override
                    public void accept(MessageData messageData) {
                        // Runs for every item before the map below, so picUrls gets one entry per
                        // message in the same order as the combs.
                        collectPicture(messageData);
                    }

                    public void collectPicture(MessageData messageData) {
                        picUrls.add(messageData.getPic());
                    }
                })
                .map(new Function<MessageData, MessageComb>() {
                    @Override
                    public MessageComb apply(MessageData messageData) {
                        // Reads market, which onMessagePageLoaded assigns before calling
                        // buildMessages.
                        AppDownloadComb appDownloadComb = presenter.createTask(messageData, market);
                        return new MessageComb(messageData, appDownloadComb);
                    }


                })
                .doOnNext(new Consumer<MessageComb>() {
                    @Override
                    public void accept(MessageComb messageComb) {
                        indexByPackage(messageComb);
                    }

                    public void indexByPackage(MessageComb messageComb) {
                        // Example: with market package P, a type "4" message whose own package is
                        // Q is stored under P, so an install event for P finds it; a type "4"
                        // message stored later replaces it.
                        if (TextUtil.isEquals("4", messageComb.getMessage().getType())) {
                            messageByPackage.put(market.getBaoming(), messageComb);
                        } else {
                            messageByPackage.put(messageComb.getMessage().getBaoming(), messageComb);
                        }

                    }
                })
                .toList()
                .toObservable()
                .observeOn(SchedulerProvider.downstream())
                .subscribe(new MessageSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        applyMessages((List<MessageComb>) o);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // messages stays empty until this runs.
                    public void applyMessages(List<MessageComb> messages) {
                        MessageDetailActivity.this.messages = messages;

                        // picUrls is already complete here, because toList only emits after every
                        // item has gone through the doOnNext above.
                        showMessages();


                    }
                });
    }

    private void initViews() {

        // Views are looked up after setContentView in onCreate.
        viewPager = findViewById(R.id.fla_activity_message_detail_view_pager);

        itemView = findViewById(R.id.fla_activity_message_detail_item_view);

        // Both listeners are this activity, through the contract's view interface.
        itemView.setListener(this);

        controlView = findViewById(R.id.fla_activity_message_detail_control_view);

        controlView.setListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager-driven page changes refill the panel for that position, which relies on
                // messages being in pager order.
                showMessageAt(position);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Starts empty; loadPictures adds one page per picture URL.
        pagerAdapter = new ViewPagerAdapter();

        viewPager.setPagerAdapter(pagerAdapter);

    }


    private void subscribeEvents() {
        if (updateEvents == null) {
            updateEvents = EventBus.getInstance().register(DownloadEvent.class);

            // The doOnNext step copies each event's entry into matching combs on the event
            // upstream scheduler before the observer handles the event downstream.
            updateEvents.observe(SchedulerProvider.eventUpstream())
                    .doOnNext(new Consumer<DownloadEvent>() {
                        @Override
                        public void accept(DownloadEvent downloadEvent) {
                            syncDownload(downloadEvent);
                        }

                        public void syncDownload(DownloadEvent event) {
                            findMessageItem(event.getDownloadEntry());

                        }
                    })
                    .observeOn(SchedulerProvider.eventDownstream())
                    .subscribe(new DownloadEventObserver(this, updateEvents, 1));
        }


        if (installEvents == null) {
            installEvents = EventBus.getInstance().register(CarpoEvent.class);
            // Install events need no preprocessing and go straight to InstallEventObserver on the
            // downstream scheduler.
            installEvents.observe(SchedulerProvider.eventUpstream())
                    .observeOn(SchedulerProvider.eventDownstream())
                    .subscribe(new InstallEventObserver(this, installEvents, 1));


        }
    }

    /**
     * 更新安装状态的显示
     *
     * @param event   DownEvent
     * @param message MessageComb
     */
    void updateInstallView(DownloadEvent event, MessageComb message) {
        DownloadEntry task = event.getDownloadEntry();
        // Returns unless the entry's package is the shown message's package or the shown message
        // is type "4"; a type "4" message then also needs the market package. Example: shown type
        // "4", market package P, entry for Q passes the first check and is stopped by the second;
        // an entry for P updates the panel.
        if (!(TextUtil.isEquals(task.packName, currentMessage.getBaoming()) || TextUtil.isEquals(this.currentMessage.getType(), "4")))
            return;
        if (TextUtil.isEquals(this.currentMessage.getType(), "4") && !TextUtil.isEquals(task.packName, this.market.getBaoming()))
            return;
        itemView.updateProgress(currentMessage.getType(), message.getAppDownload());
    }


    /**
     * Walks every comb, copying the entry into each comb whose own package matches, and into each
     * type "4" comb when the entry belongs to the market package. Returns the last match in list
     * order, or null when none matches.
     */
    private MessageComb findMessageItem(DownloadEntry task) {
        MessageComb result = null;

        for (MessageComb comb : messages) {
            if (TextUtil.isEquals(comb.getMessage().getBaoming(), task.packName)) {
                comb.getAppDownload().setDownloadEntity(task);
                result = comb;
            }
            if (TextUtil.isEquals(comb.getMessage().getType(), "4")) {
                if (TextUtil.isEquals(task.packName, market.getBaoming())) {
                    comb.getAppDownload().setDownloadEntity(task);
                    result = comb;
                }
            }
        }

        return result;

    }

    /**
     * Same matching as findMessageItem. Because both run for each download event,
     * setDownloadEntity is applied twice per event.
     */
    MessageComb findMessageItemForDownload(DownloadEntry task) {

        MessageComb result = null;


        for (MessageComb comb : messages) {
            if (TextUtil.isEquals(comb.getMessage().getBaoming(), task.packName)) {
                comb.getAppDownload().setDownloadEntity(task);
                result = comb;
            }
            if (TextUtil.isEquals(comb.getMessage().getType(), "4")) {
                if (TextUtil.isEquals(task.packName, market.getBaoming())) {
                    comb.getAppDownload().setDownloadEntity(task);
                    result = comb;

                }
            }
        }
        return result;
    }

    boolean isMarketMessage(String packageName, MessageData messageData) {
        // True only for a type "4" message when the package is the market's.
        if (TextUtil.isEquals(messageData.getType(), "4") && TextUtil.isEquals(packageName, market.getBaoming())) {
            return true;
        } else {
            return false;
        }
    }

    final void installDownloaded(DownloadEntry task) {
        // Entries without a file path are left alone; otherwise the matching comb, found again by
        // package, is handed to the presenter.
        if (TextUtil.isEmpty(task.filePath)) {
            return;
        }

        presenter.refreshDownload(findMessageItemForDownload(task));
    }

    private void showMessages() {

        // Controls are hidden when there is one picture or none.
        if (null != picUrls) {
            if (picUrls.size() <= 1) {
                controlView.hide();
            }
        }

        loadPictures(picUrls);

        if (!CollectionUtil.isEmpty(picUrls)) {
            // Picks the starting page from the intent message's picture. indexOf returns the first
            // equal URL, so with picUrls [a, b, a] and a current picture a the start is 0. If
            // nothing matches, currentIndex keeps its value.
            for (String tempUrl : picUrls) {

                if (null != currentMessage) {
                    if (TextUtil.isEquals(tempUrl, currentMessage.getPic())) {
                        currentIndex = picUrls.indexOf(tempUrl);
                    }
                }
            }
        }

        // Without animation, so the screen opens directly on the starting page.
        selectPage(currentIndex, false);

        // For position 0 the panel is filled here directly; other start positions are left to the
        // pager's onPageSelected callback.
        if (currentIndex == 0) {
            showMessageAt(currentIndex);
        }


    }


    /**
     * Builds one page per URL in order: an image stretched to fill a container, loaded through
     * ImageLoader, with a touch handler for swipes and taps. The adapter is notified once, after
     * all pages are added.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void loadPictures(List<String> pictures) {
        if (null != pictures) {

            for (String path : pictures) {

                // This local itemView is the page container and hides the field of the same name
                // inside the loop.
                RelativeLayout itemView = new RelativeLayout(this);
                FlaImageView imageView = new FlaImageView(this);
                itemView.addView(imageView);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.getInstance().load(this, path, imageView, -1);
                pagerAdapter.addView(itemView);
                itemView.setOnTouchListener(new View.OnTouchListener() {
                    //手指按下的x坐标
                    float downX = 0;
                    //手指松开的x坐标
                    float upX = 0;

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        // Compares the horizontal travel between press and release with 30 scaled
                        // units. Example: press at x 100 and release at 180 gives +80, above the
                        // threshold, so the previous page shows; release at 20 gives -80 and the
                        // next page. Smaller moves count as a tap and open the detail. With one
                        // picture, a swipe does nothing.
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                downX = motionEvent.getX();

                                break;
                            case MotionEvent.ACTION_UP:
                                upX = motionEvent.getX();

                                if (upX - downX > 0 && Math.abs(upX - downX) > ScreenAdapter.getInstance().scale(30)) {
                                    if (picUrls != null) {
                                        if (picUrls.size() > 1) {
                                            showPrevious();
                                        }
                                    }
                                } else if (upX - downX < 0 && Math.abs(upX - downX) > ScreenAdapter.getInstance().scale(30)) {
                                    if (picUrls != null) {
                                        if (picUrls.size() > 1) {
                                            showNext();
                                        }
                                    }
                                } else {

                                    jumpToDetail();

                                }
                                break;
                            default:
                                break;
                        }

                        // Returning true claims the gesture, which Android needs in order to
                        // deliver the ACTION_UP that follows ACTION_DOWN.
                        return true;
                    }


                });


            }


            pagerAdapter.notifyDataSetChanged();

        }


    }


    /**
     * Fills the panel from the comb at this position and reports a SHOW event each time a message
     * is shown, even if it was shown before.
     */
    private void showMessageAt(int position) {
        MessageComb comb = messages.get(position);
        currentMessage = comb.getMessage();

        itemView.updateVisibility(currentMessage.getType(), comb.getAppDownload());

        itemView.setIcon(currentMessage.getLitpic());

        itemView.setContentTitle(currentMessage.getTitle());

        itemView.setContentTxt(currentMessage.getDetails());

        itemView.updateProgress(currentMessage.getType(), comb.getAppDownload());




        DownloadReporter.getInstance().reportMessage(currentMessage.getType(), currentMessage.getOpenid(), currentMessage.getAppid(""), DownloadReportType.SHOW);




        // Only unsaved messages are saved. Type "7" messages are saved only when their app is
        // installed; otherwise InstallEventObserver saves them on install success. Example: an
        // unsaved type "7" message whose app is missing is shown but stays unread.
        if (!currentMessage.getIsSave()) {
            if (!TextUtil.isEquals(currentMessage.getType(), "7")
                    || AppStatusUtil.isAppInstalled(currentMessage.getBaoming())) {
                presenter.saveHistory(currentMessage);
                currentMessage.setIsRead("read_yes");
            }
        }

    }

    public void showNext() {
        // Wraps around: with 3 pages, index 2 moves to 0. Nothing happens when there are no pages.
        if (pagerAdapter.getCount() > 0) {
            if (currentIndex + 1 < pagerAdapter.getCount()) {
                currentIndex++;
                selectPage(currentIndex);
            } else {
                currentIndex = 0;
                selectPage(currentIndex);
            }
        }
    }

    public void showPrevious() {
        // Wraps around: with 3 pages, index 0 moves to 2.
        if (pagerAdapter.getCount() > 0) {
            if (currentIndex > 0) {
                currentIndex--;
                selectPage(currentIndex);
            } else {
                currentIndex = pagerAdapter.getCount() - 1;
                selectPage(currentIndex);
            }
        }
    }

    public void selectPage(int position, boolean animated) {
        // position must index messages. currentMessage is updated before the pager moves, so the
        // panel and the detail jump act on the new message; the controls shown here are then
        // handed to scheduleHide.
        if (picUrls != null) {
            if (picUrls.size() > 1) {
                controlView.show();
            }
        }


        currentIndex = position;

        currentMessage = messages.get(currentIndex).getMessage();

        viewPager.setCurrentItem(currentIndex, animated);

        controlView.scheduleHide();

    }

    public void selectPage(int position) {
        // Animated by default, for navigation after the first display.
        selectPage(position, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the result for a caller that used the for-result start; arrow keys navigate
        // only when there is more than one picture; center and enter open the detail. Every key is
        // still passed to the default handling below.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(0x6);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (picUrls != null) {
                if (picUrls.size() > 1) {
                    showPrevious();
                }
            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (picUrls != null) {
                if (picUrls.size() > 1) {
                    showNext();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {

            jumpToDetail();
        }
        return super.onKeyDown(keyCode, event);

    }


    @Override
    public void onLastClick(View view) {
        showPrevious();
    }

    @Override
    public void onNextClick(View view) {
        showNext();
    }

    @Override
    public void onDownloadClick() {

        // Acts on the comb at currentIndex.
        presenter.refreshDownload(messages.get(currentIndex));
    }

    @Override
    public void onDetailClick() {
        jumpToDetail();
    }

    /**
     * 进详情页
     */
    private void jumpToDetail() {
        // Only type "4" messages with a type id lead anywhere; other messages do nothing. When the
        // market package is missing, a toast is shown instead. Otherwise the jump is reported and
        // an intent carrying a detail URL built from the type id is sent to the market package as
        // single top.
        if (currentMessage == null) return;

        if (TextUtil.isEquals("4", currentMessage.getType()) && !TextUtil.isEmpty(currentMessage.getTypeId())) {
            if (market == null || TextUtil.isEmpty(market.getBaoming())) {
                ToastUtil.toast(this, "跳转消息有误");
                return;
            }

            DownloadReporter.getInstance().reportMessage(currentMessage.getType(), currentMessage.getOpenid(), currentMessage.getAppid(""), DownloadReportType.JUMP_DETAIL);

            Intent detailActivityIntent = new Intent();
            String detail_url = "https://detail.example/" + currentMessage.getTypeId();
            detailActivityIntent.setAction("com.dangbeimarket.action.act.detail");
            detailActivityIntent.putExtra("detail_url", detail_url);
            detailActivityIntent.setPackage(market.getBaoming());
            detailActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            MessageDetailActivity.this.startActivity(detailActivityIntent);

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both subscriptions are null if subscribeEvents never ran, hence the checks.
        if (updateEvents != null) {
            EventBus.getInstance().unregister(DownloadEvent.class, updateEvents);
        }
        if (installEvents != null) {
            EventBus.getInstance().unregister(CarpoEvent.class, installEvents);
        }
    }

    @Override
    public void onMessageRead(MessageData messageData, boolean showHistory) {
        // Only when showHistory is true is the message marked read and its open id posted on the
        // bus as a NamedValue.
        if (showHistory) {
            messageData.setIsRead("read_yes");
            EventBus.getInstance().post(new NamedValue(messageData.getOpenid()));
        }
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void onMessagePageLoaded(ALLMessagePageData allMessagePageData) {
        // market must be assigned before buildMessages, which reads it while building tasks and
        // keys. A page without one gets an empty market: no package, no app id.
        market = allMessagePageData.getDalsariaMarket() != null ? allMessagePageData.getDalsariaMarket() : new DalsariaMarket();
        // Nothing to show before any page was fetched.
        if (CollectionUtil.isEmpty(allMessagePageData.getMessageList())) return;
        buildMessages(allMessagePageData.getMessageList());
    }

    /**
     * Turns install results of INSTALL and UPDATE events into the indexed comb's download state,
     * then refreshes the panel if the event concerns the shown message or the shown market
     * message.
     */
    static class InstallEventObserver extends EventSubscriber<CarpoEvent>.EventObserver<CarpoEvent> {
        final MessageDetailActivity activity;

        InstallEventObserver(final MessageDetailActivity activity, final EventSubscriber eventSubscriber, final int code) {
            eventSubscriber.super(code);
            this.activity = activity;
        }

        @Override
        public void onEvent(final Object o) {
            this.handleInstallEvent((CarpoEvent) o);
        }

        public void handleInstallEvent(final CarpoEvent carpoEvent) {
            // Events for packages that buildMessages did not index are dropped, including any that
            // arrive before the list is built.
            final MessageComb messageComb = activity.messageByPackage.get(carpoEvent.getPackageName());
            if (messageComb == null) {
                return;
            }
            final AppDownloadComb appDownload = messageComb.getAppDownload();
            // Other event types change no state but still reach the panel refresh below.
            if (carpoEvent.getEventType() == CarpoEventType.INSTALL || carpoEvent.getEventType() == CarpoEventType.UPDATE) {
                switch (carpoEvent.getResultType()) {
                    case WAITING: {
                        appDownload.setInstallWaiting(true);
                        appDownload.setStatusType(AppDownloadState.INSTALL_WAITING);
                        break;
                    }
                    case START: {
                        appDownload.setInstallPending(true);
                        appDownload.setStatusType(AppDownloadState.INSTALLING);
                        break;
                    }
                    case CANCEL: {
                        appDownload.setInstallPending(false);
                        // Cancel and failure both fall back to the downloaded-but-not-installed
                        // state; only a failure is reported.
                        appDownload.setStatusType(AppDownloadState.DOWNLOAD_COMPLETED);
                        break;
                    }
                    case FAILURE: {
                        appDownload.setInstallPending(false);
                        appDownload.setStatusType(AppDownloadState.DOWNLOAD_COMPLETED);
                        DownloadReporter.getInstance().reportDownload(appDownload.getDownloadEntity(), "install failed", "install failed", DownloadReportType.DOWN_INSTALL_FAILED);
                        break;
                    }
                    case SUCCESS: {
                        // Type "7" messages, held back by showMessageAt until their app is
                        // installed, are saved to history here.
                        appDownload.setStatusType(AppDownloadState.INSTALLED_RUN);
                        appDownload.appStatus = AppDownloadComb.AppStatus.installed;
                        if (TextUtil.isEquals(messageComb.getMessage().getType(), "7")) {
                            activity.presenter.saveHistory(messageComb.getMessage());
                            messageComb.getMessage().setIsRead("read_yes");
                        }
                        DownloadReporter.getInstance().reportMessage(messageComb.getMessage().getType(), messageComb.getMessage().getOpenid(), messageComb.getAppDownload().getDownloadEntity().id, DownloadReportType.INSTALL);
                        AppInstaller.getInstance().onInstalled(messageComb.getAppDownload().getDownloadEntity());
                        DownloadReporter.getInstance().reportDownload(appDownload.getDownloadEntity(), "install success", "install success", DownloadReportType.DOWN_INSTALL_SUCCEED);
                        break;
                    }
                }
            }
            // Refreshes for the shown message's own package; the next check covers a shown type
            // "4" message whose market package matches.
            if (TextUtil.isEquals(carpoEvent.getPackageName(), activity.currentMessage.getBaoming())) {
                activity.itemView.updateProgress(messageComb.getMessage().getType(), messageComb.getAppDownload());
            }
            if (activity.isMarketMessage(carpoEvent.getPackageName(), activity.currentMessage)) {
                activity.itemView.updateVisibility(messageComb.getMessage().getType(), messageComb.getAppDownload());
                activity.itemView.updateProgress(messageComb.getMessage().getType(), messageComb.getAppDownload());
            }
        }
    }

    /**
     * Raw Function used by flatMap in buildMessages; turns the list it receives into an Observable
     * emitting each MessageData in order.
     */
    static class MessageListSplitter implements Function {
        final MessageDetailActivity activity;

        MessageListSplitter(final MessageDetailActivity activity) {
            this.activity = activity;
        }

        @Override
        public Object apply(Object list) {
            return this.mapToMessages(list);
        }

        public Observable<MessageData> mapToMessages(Object o) {
            new MessageListObservable(this);
            // fromIterable is the static Observable factory reached through the subclass name; the
            // stream completes after the last item.
            return MessageListObservable.fromIterable((List) o);
        }
    }

    /**
     * Acts on download events whose entries are already copied into combs: it reports starts,
     * refreshes the panel and hands finished downloads to installDownloaded.
     */
    static class DownloadEventObserver extends EventSubscriber<DownloadEvent>.EventObserver<DownloadEvent> {
        final MessageDetailActivity activity;

        DownloadEventObserver(final MessageDetailActivity activity, final EventSubscriber eventSubscriber, final int code) {
            eventSubscriber.super(code);
            this.activity = activity;
        }

        @Override
        public void onEvent(Object o) {
            this.handleDownloadEvent((DownloadEvent)o);
        }

        public void handleDownloadEvent(final DownloadEvent event) {
            DownloadEntry entry = event.getDownloadEntry();
            // comb is null when no shown message matches the task's package; such events are left alone.
            final MessageComb comb = this.activity.findMessageItemForDownload(entry);
            if (comb == null) {
                return;
            }
            // START reports a download only while progress is below 1.0; UPDATE refreshes the
            // panel and hands over once the status is completed; COMPLETE hands over directly.
            // Other event types are ignored.
            switch (event.getEventType()) {
                case DownloadEvent.EVENT_TYPE_START:
                    if (entry.progress < 1.0D) {
                        DownloadReporter.getInstance().reportMessage(comb.getMessage().getType(), comb.getMessage().getOpenid(), comb.getAppDownload().getDownloadEntity().id, DownloadReportType.DOWNLOAD);
                    }
                    break;
                case DownloadEvent.EVENT_TYPE_UPDATE:
                    this.activity.updateInstallView(event, comb);
                    if (entry.status == DownloadStatus.completed) {
                        this.activity.installDownloaded(entry);
                        break;
                    }
                    break;
                case DownloadEvent.EVENT_TYPE_COMPLETE:

                    this.activity.installDownloaded(entry);
                    break;
            }
        }
    }
}
