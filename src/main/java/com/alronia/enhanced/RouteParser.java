/*
 * Reads route points text: a JSON array of {"lat":…,"lng":…} objects, the form DataBaseRoute
 * stores and RouteActivity exports. parse returns the points as {lng, lat} pairs, like the other
 * lng-first pairs of the app; canonicalize rebuilds the text in the stored form. Text that is not
 * such an array, holds no point, or has a missing, non-numeric, NaN or infinite coordinate throws.
 */
package com.alronia.enhanced;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class RouteParser {
    private RouteParser() {
    }

    /** 解析为 [lng,lat] 列表 */
    public static List<double[]> parse(String text) throws JSONException {
        if (text == null) throw new JSONException("路线内容为空");
        JSONArray array = new JSONArray(text.trim());
        if (array.length() == 0) throw new JSONException("路线没有坐标点");
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject point = array.getJSONObject(i);
            double lat = point.getDouble("lat");
            double lng = point.getDouble("lng");
            if (Double.isNaN(lat) || Double.isInfinite(lat) || Double.isNaN(lng) || Double.isInfinite(lng)) {
                throw new JSONException("坐标无效：第 " + (i + 1) + " 个点");
            }
            points.add(new double[]{lng, lat});
        }
        return points;
    }

    /** 标准化为存储格式 [{"lat":…,"lng":…}] */
    public static String canonicalize(String text) throws JSONException {
        JSONArray out = new JSONArray();
        for (double[] point : parse(text)) {
            out.put(new JSONObject().put("lat", point[1]).put("lng", point[0]));
        }
        return out.toString();
    }
}
