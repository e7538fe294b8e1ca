/*
 * Plugin contract for WeChat features: checking whether WeChat is installed, logging in, and
 * sharing text, image, music, video, file and web-page messages. Login and every share method take
 * a Context and report failures through a BiCallback of an integer code and a message string,
 * returning nothing themselves.
 */
package com.lt.plugin;

import core.BiCallback;
import pluginbase.IPlugin;

import android.content.Context;

import wechat.WxFileMessage;
import wechat.WxImageMessage;
import wechat.WxMusicMessage;
import wechat.WxTextMessage;
import wechat.WxVideoMessage;
import wechat.WxWebPageMessage;

/**
 * 微信
 */
public interface IWx extends IPlugin {

    /**
     * Returns the app identifier string used for WeChat.
     */
    String getAppId();

    /**
     * 是否安装微信
     */
    boolean isWxInstalled(Context context);

    /**
     * 微信登录
     */
    void login(Context context, BiCallback<Integer, String> errorListener);

    /**
     * 微信分享文本
     */
    void shareTextMessage(WxTextMessage msg, Context context, BiCallback<Integer, String> errorListener);

    /**
     * 微信分享图片
     */
    void shareImageMessage(WxImageMessage msg, Context context, BiCallback<Integer, String> errorListener);

    /**
     * 音频
     */
    void shareMusic(WxMusicMessage msg, Context context, BiCallback<Integer, String> errorListener);

    /**
     * 视频
     */
    void shareVideo(WxVideoMessage msg, Context context, BiCallback<Integer, String> errorListener);

    /**
     * 文件
     */
    void shareFile(WxFileMessage msg, Context context, BiCallback<Integer, String> errorListener);

    /**
     * 网页
     */
    void shareWebPage(WxWebPageMessage msg, Context context, BiCallback<Integer, String> errorListener);

}
