/*
 * Lists every state of the download button with a numeric code and the label shown for it, and
 * toString returns that label. The package-private fields let AppDownloadComb read label directly
 * as its default status text. IDEL shares its label with DOWNLOAD_IDEL and serves as
 * AppDownloadComb's initial state.
 */
package com.dalsaria.flames.provider.bll.interactor.comb.app;

public enum AppDownloadState {


    DOWNLOAD_IDEL(0, "下载"),
    DOWNLOAD_WAITING(1, "等待中.."),
    DOWNLOAD_START(2, "准备下载"),
    DOWNLOAD_CONNECTING(3, "正在连接"),
    DOWNLOAD_DOWNLOADING(4, "下载中"),
    DOWNLOAD_PAUSING(5, "正在暂停"),
    DOWNLOAD_PAUSED(6, "已暂停"),
    DOWNLOAD_RESUMED(7, "恢复下载"),
    DOWNLOAD_COMPLETED(8, "安装"),
    DOWNLOAD_ERROR(9, "下载出错"),
    DOWNLOAD_CANCELLING(10, "正在取消"),
    DOWNLOAD_CANCELLED(11, "已取消"),
    INSTALLED_RUN(12, "运行"),
    INSTALLED_UPDATE(13, "更新"),
    INSTALL_WAITING(14, "等待安装"),
    INSTALLING(15, "正在安装"),
    INSTALL_ERROR(16, "安装失败"),
    UNINSTALLING(17, "正在卸载"),
    IDEL(18, "下载"),

    UNKNOW(-1, "..");

    AppDownloadState(int code, String label) {
        this.code = code;
        this.label = label;
    }


    int code;
    String label;

    @Override
    public String toString() {

        return label;

    }
}
