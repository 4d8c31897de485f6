package com.dalsaria.flames.ui.detail;

import com.dalsaria.flames.phrike.core.AppInstaller;
import com.dalsaria.flames.provider.internal.carpo.CarpoEvent;
import com.dalsaria.flames.provider.internal.carpo.CarpoEventType;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadState;
import com.dalsaria.flames.provider.bll.interactor.comb.message.MessageComb;
import com.dalsaria.flames.provider.support.bus.EventSubscriber;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.ui.base.report.DownloadReportType;
import com.dalsaria.flames.ui.base.report.DownloadReporter;

/**
 * Handles install and update results. Lookup goes through messageByPackage, so market-package
 * events reach type "4" messages.
 */
class MessageDetailActivity$3 extends EventSubscriber<CarpoEvent>.EventObserver<CarpoEvent> {
    final MessageDetailActivity this$0;

    MessageDetailActivity$3(final MessageDetailActivity this$0, final EventSubscriber eventSubscriber, final int n) {
        eventSubscriber.super(n);
        this.this$0 = this$0;
    }

    @Override
    public void onEvent(final Object o) {
        this.handleDownloadEvent((CarpoEvent) o);
    }

    public void handleDownloadEvent(final CarpoEvent carpoEvent) {
        // Events for packages that no shown message uses are ignored.
        final MessageComb messageComb = this$0.messageByPackage.get(carpoEvent.getPackageName());
        if (messageComb == null) {
            return;
        }
        final AppDownloadComb appDownload = messageComb.getAppDownload();
        // Only INSTALL and UPDATE change state. Other event types still reach the panel refresh
        // below.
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
                // CANCEL and FAILURE both clear the pending flag and return to DOWNLOAD_COMPLETED.
                // Only FAILURE is reported.
                case CANCEL: {
                    appDownload.setInstallPending(false);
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
                    appDownload.setStatusType(AppDownloadState.INSTALLED_RUN);
                    appDownload.appStatus = AppDownloadComb.AppStatus.installed;
                    // Type "7" messages are saved to history here, after install. showMessageAt
                    // skips them while the app is not installed.
                    if (TextUtil.isEquals(messageComb.getMessage().getType(), "7")) {
                        this$0.presenter.saveHistory(messageComb.getMessage());
                        messageComb.getMessage().setIsRead("read_yes");
                    }
                    DownloadReporter.getInstance().reportMessage(messageComb.getMessage().getType(), messageComb.getMessage().getOpenid(), messageComb.getAppDownload().getDownloadEntity().id, DownloadReportType.INSTALL);
                    AppInstaller.getInstance().onInstalled(messageComb.getAppDownload().getDownloadEntity());
                    DownloadReporter.getInstance().reportDownload(appDownload.getDownloadEntity(), "install success", "install success", DownloadReportType.DOWN_INSTALL_SUCCEED);
                    break;
                }
            }
        }
        // Refreshes progress when the event is for the current message's package.
        if (TextUtil.isEquals(carpoEvent.getPackageName(), this$0.currentMessage.getBaoming())) {
            this$0.itemView.updateProgress(messageComb.getMessage().getType(), messageComb.getAppDownload());
        }
        // For a type "4" current message and the market package, visibility is refreshed as well.
        // Both branches can run for one event.
        if (this$0.isMarketMessage(carpoEvent.getPackageName(), this$0.currentMessage)) {
            this$0.itemView.updateVisibility(messageComb.getMessage().getType(), messageComb.getAppDownload());
            this$0.itemView.updateProgress(messageComb.getMessage().getType(), messageComb.getAppDownload());
        }
    }
}
