/*
 * Builds stat reports for messages and downloads and sends them through MessageStatService,
 * subscribing to each request at once and ignoring its outcome. reportMessage passes message
 * fields straight through, while reportDownload and reportError flatten a download entry and two
 * texts into a key-value map. The single shared instance owns one MessageStatServiceImpl.
 */
package com.dalsaria.flames.ui.base.report;

import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.provider.bll.interactor.impl.MessageStatServiceImpl;
import com.dalsaria.flames.provider.bll.interactor.service.MessageStatService;
import com.dalsaria.flames.provider.dal.net.http.entity.BaseResponse;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends message and download reports through MessageStatService. A report is fire and forget:
 * its answer and its failure are both dropped.
 */
public class DownloadReporter {

    private static final DownloadReporter INSTANCE = new DownloadReporter();

    private final MessageStatService statService = new MessageStatServiceImpl();

    private DownloadReporter() {
    }

    public static DownloadReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Resolves the report host ahead of the first report; throws when it can't be resolved.
     */
    public static void prefetchHost(String host) throws IOException {
        // Only the lookup's side effect matters; the address is discarded, and an
        // UnknownHostException surfaces as the declared IOException.
        InetAddress.getByName(host);
    }

    public void reportMessage(String messageType, String messageId, String appId, DownloadReportType type) {
        // The argument order differs from this method's: messageId comes before messageType in the
        // service call.
        send(statService.reportMessageStat(messageId, messageType, appId, type.getCode()));
    }

    public void reportDownload(DownloadEntry entry, String message, String detail, DownloadReportType type) {
        reportError(entry, message, detail, type);
    }

    /**
     * Reports a download event of entry (which may be null) with its message and detail.
     */
    public void reportError(DownloadEntry entry, String message, String detail, DownloadReportType type) {
        // Message and detail are stored even when null; the entry keys are added only for a
        // non-null entry, so a null entry sends just type, msg and detail.
        Map<String, String> container = new HashMap<>();
        container.put("type", type.getCode());
        container.put("msg", message);
        container.put("detail", detail);
        if (entry != null) {
            container.put("appid", entry.id);
            container.put("baoming", entry.packName);
            container.put("msgid", entry.extraInfo);
        }
        send(statService.reportErrorStat(container));
    }

    private void send(Observable<BaseResponse> report) {
        // The empty error consumer keeps RxJava from routing a failed report to its global error
        // handler as an unhandled error.
        report.subscribe(new Consumer<BaseResponse>() {
            @Override
            public void accept(BaseResponse response) {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
            }
        });
    }
}
