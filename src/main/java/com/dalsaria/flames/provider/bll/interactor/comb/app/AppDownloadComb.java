/*
 * Holds one app's install status and download entry, and derives from them a single display state
 * and label for its download button. The install status is computed once in the constructor from
 * the package name and version. Each setter that changes a pending flag or the download entry
 * calls refreshStatus, which picks the state by priority and falls through to updateFromDownload
 * when no install step is under way. The label is the state's own label, except while downloading,
 * when it is a formatted progress text.
 */
package com.dalsaria.flames.provider.bll.interactor.comb.app;

import com.dalsaria.flames.phrike.model.DownloadEntry;
import com.dalsaria.flames.provider.dal.util.AppStatusUtil;

import java.io.Serializable;

/**
 * 下载综合信息
 */
public class AppDownloadComb implements  Serializable{


    private String packageName;
    private int versionCode;
   /**
    * Fixed at construction and never recomputed here, so a later install or uninstall shows up
    * only when a new instance is built.
    */
   public AppStatus appStatus=AppStatus.unknown;

    DownloadEntry downloadEntity;
    boolean installPending;
    boolean uninstallPending;
    private boolean installWaiting;
    /**
     * Starting state. It stays IDEL when appStatus is unknown, or when no download entry has been
     * set, because refreshStatus then changes nothing.
     */
    AppDownloadState statusType=AppDownloadState.IDEL;
    private String statusLabel;


    public AppDownloadComb(String packageName, int versionCode) {
        this.appStatus= AppStatusUtil.getAppStatus(packageName,versionCode);
        this.packageName=packageName;
        this.versionCode=versionCode;
        refreshStatus();
    }

    public DownloadEntry getDownloadEntity() {
        return downloadEntity;
    }

    public void setDownloadEntity(DownloadEntry downloadEntity) {
        this.downloadEntity = downloadEntity;
        refreshStatus();
    }

    public void setInstallPending(boolean installPending) {
        this.installPending = installPending;
 refreshStatus();
    }

    public void setInstallWaiting(boolean installWaiting) {
        this.installWaiting = installWaiting;
refreshStatus();
    }

    /**
     * Clears any custom label so getStatusText falls back to the state's own label.
     */
    public void setStatusType(AppDownloadState statusType) {
        this.statusType = statusType;
        this.statusLabel = null;
    }


    public void setStatusWithText(AppDownloadState statusType, String statusLabel) {
        this.statusType = statusType;
        this.statusLabel=statusLabel;
    }

    public String getStatusText() {
        return statusLabel != null ? statusLabel : statusType.label;
    }

    public AppDownloadState getStatusType() {
        return statusType;
    }

    /**
     * Priority is install step first, then uninstall, then download. For example, an update app
     * with installPending and a paused download shows INSTALLING. An installed app ignores the
     * download entry and shows either UNINSTALLING or INSTALLED_RUN.
     */
    private void refreshStatus(){

        switch (appStatus){
            case notInstalled:

                if(installPending){
                    setStatusType(AppDownloadState.INSTALLING);
                }else if(installWaiting){
                    setStatusType(AppDownloadState.INSTALL_WAITING);
                }else {
                    updateFromDownload(downloadEntity);
                }
                return;

            case  installed:

                if(uninstallPending){
                    setStatusType(AppDownloadState.UNINSTALLING);
                }else {
                    setStatusType(AppDownloadState.INSTALLED_RUN);
                }
                return;

            case update:

                if(installPending){
                    setStatusType(AppDownloadState.INSTALLING);
                }else if(installWaiting){
                    setStatusType(AppDownloadState.INSTALL_WAITING);
                }else if(uninstallPending){
                    setStatusType(AppDownloadState.UNINSTALLING);
                }else{
                    updateFromDownload(downloadEntity);
                }
        }
    }


    /**
     * A null entry leaves the current state untouched. Any status not listed below maps to UNKNOW.
     */
    private void updateFromDownload(DownloadEntry downloadEntity) {
        if (downloadEntity == null) {
            return;
        }
        switch (downloadEntity.status) {
            case start:
                setStatusType(AppDownloadState.DOWNLOAD_START);
                break;
            case error:
                setStatusType(AppDownloadState.DOWNLOAD_ERROR);
                break;
            case completed:
                setStatusType(AppDownloadState.DOWNLOAD_COMPLETED);
                break;
            case downloading:
                // The percent sign is passed as an argument because a bare % would be read as a
                // format specifier. A progress of 42.567 gives the label 42.57%, while
                // getProgressPercent returns 42.
                setStatusWithText(AppDownloadState.DOWNLOAD_DOWNLOADING, String.format(getProgressFormat(), downloadEntity.progress, "%"));
                break;
            case resumed:
                setStatusType(AppDownloadState.DOWNLOAD_RESUMED);
                break;
            case paused:
                setStatusType(AppDownloadState.DOWNLOAD_PAUSED);
                break;
            case pauseding:
                setStatusType(AppDownloadState.DOWNLOAD_PAUSING);
                break;
            case waiting:
                setStatusType(AppDownloadState.DOWNLOAD_WAITING);
                break;
            case cancelled:
                setStatusType(AppDownloadState.DOWNLOAD_CANCELLED);
                break;
            case idle:

                // An idle entry means no download has begun, so an outdated installed app offers
                // an update instead of a first download.
                if (appStatus == AppStatus.update) {
                    setStatusType(AppDownloadState.INSTALLED_UPDATE);
                } else {
                    setStatusType(AppDownloadState.DOWNLOAD_IDEL);
                }
                break;

            case connecting:
                setStatusType(AppDownloadState.DOWNLOAD_CONNECTING);
                break;

            default:
                setStatusType(AppDownloadState.UNKNOW);
        }
    }


    public String getProgressFormat() {
        return "%.2f%s";
    }
    public int getProgressPercent() {
        return downloadEntity==null?0:(int) downloadEntity.progress;
    }

    public String getPackageName() {
        return packageName;
    }


    /**
     * 应用状态类型
     */
    public enum AppStatus {
        notInstalled,
        update,
        installed,
        unknown
    }

    @Override
    public String toString() {
        return "AppDownloadComb{" +
                "appEntity=" + downloadEntity +
                ", emAppStatusType=" + statusType +
                '}';
    }
}
