package com.dalsaria.flames.provider.bll.interactor.service;

import android.content.Context;

import io.reactivex.Observable;

import com.dalsaria.flames.provider.bll.interactor.comb.app.AppDownloadComb;

/**
 * 下载服务
 */
public interface AppDownloadService {


    /**
     * 通过下载模型加载下载内容
     */
    Observable<AppDownloadComb> loadAppDownload(Context context, AppDownloadComb appDownload);

    /**
     * 创建并加载下载实体
     */
    AppDownloadComb createAppDownload(Integer id, String appName, String downloadUrl, String savePath, Long size, String icon, String packageName, Integer versionCode);
}
