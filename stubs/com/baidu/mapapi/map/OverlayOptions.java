/*
 * Stand-in for the Baidu map SDK (not served to this build): the base of everything that can be
 * added to the map with BaiduMap.addOverlay.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
