package com.ximalaya.android.platform.download.excutor;

import com.ximalaya.android.platform.download.api.DownloadListener;

/**
 * 下载任务(单任务下载)
 */
public interface DownloadTask {
    /**
     *     已经结束(完成,暂停,失败)
     */
    boolean isFinished();

    /** 添加监听(重设,不会默认叠加)
     */
    void addListener(DownloadListener downloadListener);

    /**
     * 开始
     */
    int start();

    /**
     * 暂停
     */
    boolean pause();


    /**
     * 取消下载
     */
    boolean delete();
}
