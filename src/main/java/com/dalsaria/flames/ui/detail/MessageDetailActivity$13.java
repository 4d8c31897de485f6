package com.dalsaria.flames.ui.detail;

import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.phrike.model.DownloadStatus;
import com.dalsaria.flames.provider.internal.download.DownloadEvent;
import com.dalsaria.flames.provider.bll.interactor.comb.message.MessageComb;
import com.dalsaria.flames.provider.support.bus.EventSubscriber;
import com.dalsaria.flames.ui.base.report.DownloadReportType;
import com.dalsaria.flames.ui.base.report.DownloadReporter;

/**
 * Handles download events on the downstream scheduler, after the upstream step has already updated
 * the matching combs.
 */
class MessageDetailActivity$13 extends EventSubscriber<DownloadEvent>.EventObserver<DownloadEvent> {
   final MessageDetailActivity this$0;
   
   MessageDetailActivity$13(final MessageDetailActivity this$0, final EventSubscriber eventSubscriber, final int n) {
      eventSubscriber.super(n);
      this.this$0 = this$0;
   }
   
   @Override
   public void onEvent(Object o) {
      this.handleInstallEvent((DownloadEvent)o);
   }
   
   public void handleInstallEvent(final DownloadEvent event) {
      DownloadEntry taskId = event.getDownloadEntry();
      // comb is null when no shown message matches the task's package; such events are left alone.
      final MessageComb comb = this.this$0.findMessageItemForDownload(taskId);
      if (comb == null) {
          return;
      }
      switch (event.getEventType()) {
          case "event_type_start":
              // A task that is already at full progress when it starts is not reported again as
              // DOWNLOAD.
              if (taskId.progress < 1.0D) {
                  DownloadReporter.getInstance().reportMessage(comb.getMessage().getType(), comb.getMessage().getOpenid(), comb.getAppDownload().getDownloadEntity().id, DownloadReportType.DOWNLOAD);
              }
              break;
          case "event_type_update":
              this.this$0.updateInstallView(event, comb);
              // A completed update takes the same install path as the complete event.
              // installDownloaded ignores entries without a file path.
              if (taskId.status == DownloadStatus.completed) {
                  this.this$0.installDownloaded(taskId);
                  break;
              }
              break;
          case "event_type_complete":

              this.this$0.installDownloaded(taskId);
              break;
      }
   }
}
