/*
 * Builds AppDownloadComb objects and turns a tap on an app's button into the matching action.
 * createAppDownload reuses the download AppInstaller already tracks under the same id, or makes a
 * fresh entry from the given fields. loadAppDownload then wraps the item in an Observable whose
 * subscription runs dispatchAppAction. That method launches an installed app, or steps the
 * download of a missing or outdated one.
 */
package com.dalsaria.flames.provider.bll.interactor.impl;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.dalsaria.flames.phrike.core.AppInstaller;
import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;
import com.dalsaria.flames.provider.bll.interactor.service.AppDownloadService;
import com.dalsaria.flames.provider.dal.util.AppUtil;
import com.dalsaria.flames.ui.util.Installer;

import java.io.File;

public class AppDownloadServiceImpl implements AppDownloadService {

    @Override
    public AppDownloadComb createAppDownload(Integer id, String appName, String downloadUrl, String savePath, Long size, String icon, String packageName, Integer versionCode) {

        AppDownloadComb appDownload = new AppDownloadComb(packageName, versionCode);
        // The integer id becomes the string key, so a download already started for this id keeps
        // its status instead of being reset.
        DownloadEntry downloadEntry = AppInstaller.getInstance().findDownload(id + "");
        if (downloadEntry != null)
            appDownload.setDownloadEntity(downloadEntry);
        else {

            // size and versionCode are unboxed here and in the constructor, so both must be
            // non-null. size is narrowed to int.
            appDownload.setDownloadEntity(new DownloadEntry(id + "", appName, packageName, icon, size.intValue(), downloadUrl, savePath, "", "", "", versionCode + ""));
        }
        return appDownload;
    }

    @Override
    public Observable<AppDownloadComb> loadAppDownload(final Context context, AppDownloadComb appDownload) {
        // The action runs on every subscription, so subscribing twice triggers it twice.
        return Observable.just(appDownload).doOnNext(new Consumer<AppDownloadComb>() {
            @Override
            public void accept(AppDownloadComb downloadItem) {
                dispatchAppAction(context, downloadItem);
            }
        });
    }


    /**
     * 业务处理
     */
    public AppDownloadComb dispatchAppAction(final Context context, final AppDownloadComb downloadItem) {

        // Uses appStatus as it was fixed when the item was built. An unknown status does nothing.
        switch (downloadItem.appStatus) {
            case unknown:
                break;
            case notInstalled:
                performDownloadAction(context, downloadItem);
                break;
            case update:
                performDownloadAction(context, downloadItem);
                break;
            case installed:
                launchApp(context, downloadItem.getPackageName());
                break;
        }
        return downloadItem;
    }


    private AppDownloadComb performDownloadAction(final Context context, AppDownloadComb downloadItem) {
        DownloadEntry downloadEntry = downloadItem.getDownloadEntity();
        if (downloadEntry == null) {
            return downloadItem;
        }
        // Acts as a toggle: idle starts the download, an active or queued one pauses, a paused one
        // resumes, and a completed one installs the APK at its file path. Other statuses do
        // nothing.
        switch (downloadEntry.status) {
            case idle:
                AppInstaller.getInstance().start(downloadEntry);
                break;
            case resumed:
            case waiting:
            case downloading:
                AppInstaller.getInstance().pause(downloadEntry);
                break;

            case error:
                //TODO 下载出错
                break;
            case paused:
                AppInstaller.getInstance().resume(downloadEntry);
                break;
            case completed:
                Installer.installApk(context, new File(downloadEntry.filePath), downloadEntry.packName, true);
                break;
        }
        return downloadItem;
    }


    public void launchApp(Context context, String packageName) {
        AppUtil.runApp(context, packageName);
    }


}
