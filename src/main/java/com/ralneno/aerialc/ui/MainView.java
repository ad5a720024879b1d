package com.ralneno.aerialc.ui;

/**
 * 页面接口
 */
public interface MainView {

    //保存画面成功
    void takePicSuccess(String path);

    //保存画面失败
    void takePicFail();

    //录制视频成功
    void recordVideoSuccess();

    //开始接收无人机数据
    void startReceiveData();

    //录制视频失败
    void recordVideoFail();
}
