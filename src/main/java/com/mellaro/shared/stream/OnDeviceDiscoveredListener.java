package com.mellaro.shared.stream;

import com.mellaro.shared.configuration.DeviceInfo;

/**
 * 自动搜索设备的过程监听器
 */
public interface OnDeviceDiscoveredListener {
    /**
     * 搜索开始
     */
    void onDeviceDiscoveryStarted();

    /**
     * 找到一个设备
     */
    void onDeviceDiscovered(DeviceInfo device);

    /**
     * 搜索结束
     */
    void onDeviceDiscoveryStopped();
}
