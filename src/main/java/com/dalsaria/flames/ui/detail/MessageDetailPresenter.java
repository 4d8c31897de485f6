/*
 * Builds download tasks from message data and runs the message-detail screen's background work,
 * reporting back to a view that is held only weakly. createTask chooses the source by message
 * type: types "1" and "7" read every download field from the MessageData, type "4" hands off to
 * createMarketTask, and any other type gives null. saveHistory and loadMessagePage run a
 * repository call on the io scheduler and pass the result to the view on the Android main thread.
 * refreshDownload reloads the state of an existing task after a short delay. Every call uses the
 * two services created in the constructor.
 */
package com.dalsaria.flames.ui.detail;

import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.comb.message.MessageComb;
import com.dalsaria.flames.provider.bll.interactor.impl.AppDownloadServiceImpl;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageServiceImpl;
import com.dalsaria.flames.provider.bll.interactor.service.AppDownloadService;
import com.dalsaria.flames.provider.bll.interactor.service.MessageService;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.market.DalsariaMarket;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.dal.net.http.entity.message.MessageData;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.support.rx.base.ProviderObserver;
import com.dalsaria.flames.provider.support.rx.base.ProviderSchedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class MessageDetailPresenter {
    /**
     * Held weakly, so this reference alone does not stop the view from being collected; each
     * callback calls get() on it when a result arrives.
     */
    private WeakReference<MessageDetailContract.MessageDetailView> viewWR;

    /**
     * Builds and loads download tasks. Created once in the constructor and shared by createTask,
     * createMarketTask and refreshDownload.
     */
    AppDownloadService taskRepository;
    /**
     * Stores read history and loads message pages for saveHistory and loadMessagePage.
     */
    MessageService historyRepository;

    public MessageDetailPresenter(MessageDetailContract.MessageDetailView view) {
        this.viewWR = new WeakReference<>(view);
        this.taskRepository = new AppDownloadServiceImpl();
        this.historyRepository = new MessageServiceImpl();
    }

    public AppDownloadComb createTask(MessageData messageData, DalsariaMarket marketData) {
        AppDownloadComb appDownload = null;

        // Types "1" and "7" take their download fields from the message itself.
        if (TextUtil.isEquals(messageData.getType(), "1")
                || TextUtil.isEquals(messageData.getType(), "7")
                ) {
            // getAppid and getContent_length return strings here, which new Integer and new Long
            // parse, so a non-numeric app id or length throws NumberFormatException and no task is
            // returned.
            appDownload = taskRepository.createAppDownload(
                    new Integer(messageData.getAppid("-1")),
                    messageData.getDownload_url(),
                    messageData.getDownload_reurl(),
                    messageData.getDownload_reurl2(),
                    new Long(messageData.getContent_length()),
                    messageData.getMd5v(),
                    messageData.getBaoming(),
                    Integer.valueOf(messageData.getAppcode(0)));
            // Tags the new download entity with the message's openid.
            appDownload.getDownloadEntity().setExtraInfo(messageData.getOpenid());
        }

        if (TextUtil.isEquals(messageData.getType(), "4")) {
            appDownload = createMarketTask(messageData, marketData);
            // Not null here, because createMarketTask checks the same type "4" before building the
            // task. It has no download entity when the market has no app id.
            if (appDownload.getDownloadEntity() != null) {
                appDownload.getDownloadEntity().setExtraInfo(messageData.getOpenid());
            }
        }

        // Null for any type other than "1", "7" or "4".
        return appDownload;
    }

    /**
     * Returns null unless the message type is "4". Every download field comes from dalsariaMarket,
     * and the app code is fixed at 1. A market without an app id (the page had none) gives a task
     * with nothing to download.
     */
    public AppDownloadComb createMarketTask(MessageData messageData, DalsariaMarket dalsariaMarket) {
        AppDownloadComb appDownload = null;
        // With no market app id, the task is built from getBaoming and app code 1 alone and skips
        // taskRepository.
        if (TextUtil.isEquals(messageData.getType(), "4") && dalsariaMarket.getAppid() == null) {
            appDownload = new AppDownloadComb(dalsariaMarket.getBaoming(), 1);
        } else if (TextUtil.isEquals(messageData.getType(), "4")) {
            // The market's app id and content length are parsed from strings by new Integer and
            // new Long, so a non-numeric value throws NumberFormatException.
            appDownload = taskRepository.createAppDownload(
                    new Integer(dalsariaMarket.getAppid()),
                    dalsariaMarket.getDownurl(),
                    dalsariaMarket.getReurl(),
                    dalsariaMarket.getReurl2(),
                    new Long(dalsariaMarket.getContent_length()),
                    dalsariaMarket.getMd5v(),
                    dalsariaMarket.getBaoming(),
                    Integer.valueOf(1));
        }

        return appDownload;
    }

    /**
     * Does nothing when the message has no task. Otherwise it loads the task's current state with
     * the view's context and waits 700 ms before the map step runs.
     */
    public void refreshDownload(final MessageComb message) {
        AppDownloadComb appDownload = message.getAppDownload();
        if (appDownload != null) {
            taskRepository
                    .loadAppDownload(viewWR.get().getViewContext(), appDownload)
                    .delay(700, TimeUnit.MILLISECONDS)
                    .map(new Function<AppDownloadComb, AppDownloadComb>() {
                        @Override
                        public AppDownloadComb apply(AppDownloadComb appDownload) throws Exception {
                            // Runs after the delay and reads the message's task again at that
                            // moment. If it is null by then, a task is rebuilt from the message
                            // fields in the same way as createTask does for types "1" and "7";
                            // otherwise the loaded task passes through unchanged.
                            if (message.getAppDownload() == null) {
                                MessageData messageData = message.getMessage();
                                appDownload = taskRepository.createAppDownload(
                                        Integer.valueOf(Integer.parseInt(messageData.getAppid("-1"))),
                                        messageData.getDownload_url(),
                                        messageData.getDownload_reurl(),
                                        messageData.getDownload_reurl2(),
                                        Long.valueOf(Long.parseLong(messageData.getContent_length())),
                                        messageData.getMd5v(),
                                        messageData.getBaoming(),
                                        Integer.valueOf(messageData.getAppcode(0)));
                            }
                            return appDownload;
                        }
                    })
                    .observeOn(ProviderSchedulers.observeScheduler())
                    .subscribe(new ProviderObserver() {
                        @Override
                        public void handleSubscribe(Disposable d) {

                        }

                        public void handleAppDownload(AppDownloadComb appDownload) {

                        }

                        // Each emitted value is cast to AppDownloadComb, so a value of any other
                        // type throws ClassCastException.
                        @Override
                        public void handleNext(Object value) {
                            handleAppDownload((AppDownloadComb) value);
                        }
                    });
        }
    }

    /**
     * Saves a history row holding the message's openid, title and type, stamped with the current
     * time in milliseconds. Once the save emits, the view is told on the main thread that the
     * message has been read.
     */
    public void saveHistory(final MessageData messageData) {
        MessageHistory dbDataHistory = new MessageHistory(
                messageData.getOpenid(),
                messageData.getTitle(),
                messageData.getType(),
                Long.valueOf(System.currentTimeMillis()));
        historyRepository
                .saveMessageHistory(dbDataHistory)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProviderObserver() {
                    @Override
                    public void handleSubscribe(Disposable d) {

                    }

                    public void handleHistorySaved(MessageHistory result) {
                        viewWR.get().onMessageRead(messageData, true);
                    }

                    @Override
                    public void handleNext(Object value) {
                        handleHistorySaved((MessageHistory) value);
                    }
                });
    }

    /**
     * Loads the page for this message on the io scheduler and hands the result to the view's
     * onMessagePageLoaded on the main thread.
     */
    public void loadMessagePage(MessageData messageData){
        historyRepository
                .loadMessageList(messageData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProviderObserver() {
                    @Override
                    public void handleSubscribe(Disposable d) {

                    }

                    public void handleMessagePage(ALLMessagePageData data) {
                        viewWR.get().onMessagePageLoaded(data);
                    }

                    @Override
                    public void handleNext(Object value) {
                        handleMessagePage((ALLMessagePageData) value);
                    }
                });
    }
}
