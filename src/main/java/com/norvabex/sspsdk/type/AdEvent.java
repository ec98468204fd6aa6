/*
 * Enumerates the tracking events passed to the event dispatcher. They cover fill success and
 * failures, impression, video start, quartiles and completion, user actions, and download and
 * install stages. Entries keep their declaration order, which fixes each one's ordinal().
 */
package com.norvabex.sspsdk.type;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum AdEvent {
    /**
     * VideoAdView sends this once per view when its player first starts preparing.
     */
    AD_EVENT_LOADING,
    /**
     * 广告成功填充
     */
    AD_EVENT_SUCCESS,
    /**
     * 广告填充失败(拉取广告cdn)
     */
    AD_EVENT_FAILURE_CDN_HTTP_ERROR,
    /**
     * 广告填充失败(拉取广告cdn)
     */
    AD_EVENT_FAILURE_CDN_TIMEOUT,
    /**
     * 广告填充失败(拉取广告cdn)
     */
    AD_EVENT_FAILURE_CDN_PARSE_ERROR,
    /**
     * 广告填充失败(请求广告接口)
     */
    AD_EVENT_FAILURE_HTTP_ERROR,
    /**
     * 广告填充失败(请求广告接口)
     */
    AD_EVENT_FAILURE_TIMEOUT,
    /**
     * 广告填充失败(请求广告接口)
     */
    AD_EVENT_FAILURE_DATA_ERROR,
    /**
     * 广告填充失败
     */
    AD_EVENT_FAILURE_TYPE_ERROR,
    /**
     * 素材大小超限
     */
    AD_EVENT_FAILURE_OVER_SIZE,
    /**
     * 被封控广告填充失败
     */
    AD_EVENT_GONE,
    /**
     * 广告成功展示
     */
    AD_EVENT_IMPRESSION,
    /**
     * 视频起播
     */
    AD_EVENT_START,
    /**
     * 视频进度1/4
     */
    AD_EVENT_1Q,
    /**
     * 视频中点
     */
    AD_EVENT_MID,
    /**
     * 视频进度3/4
     */
    AD_EVENT_3Q,
    /**
     * 广告播完参与奖励
     */
    AD_EVENT_STOP,
    /**
     * 视频播放完成
     */
    AD_EVENT_COMPLETE,
    /**
     * TrueView 跳过前真实播放
     */
    AD_EVENT_TRUEVIEW,
    /**
     * 视频重播
     */
    AD_EVENT_REPLAY,
    /**
     * 用户点击
     */
    AD_EVENT_CLICK,
    /**
     * 用户点击关闭
     */
    AD_EVENT_CLOSE,
    /**
     * 用户手动拖动进度条
     */
    AD_EVENT_SEEK,
    /**
     * 用户点击跳过
     */
    AD_EVENT_SKIP,
    /**
     * deeplink成功拉起
     */
    AD_EVENT_DEEPLINK,
    /**
     * 激励任务
     */
    AD_EVENT_INCENTIVETASK,
    /**
     * are打开
     */
    AD_EVENT_EXT_ARE_OPEN,
    /**
     * are展示
     */
    AD_EVENT_EXT_ARE_SHOW,
    /**
     * are错误
     */
    AD_EVENT_EXT_ARE_ERROR,
    /**
     * are关闭
     */
    AD_EVENT_EXT_ARE_CLOSE,

    /**
     * 事件下载类型开始下载
     * 弹窗确认或者用户点击
     * */
    AD_EVENT_PRE_DOWNLOAD,
    /**
     * 下载失败
     * */
    AD_EVENT_DOWNLOAD_ERROR,
    /**
     * 正在下载
     * */
    AD_EVENT_DOWNLOAD,
    /**
     * 下载完成
     * */
    AD_EVENT_DOWNLOADED,
    /**
     * 已安装
     * */
    AD_EVENT_INSTALLED
}
