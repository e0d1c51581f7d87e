/*
 * Stand-in for Fast Android Networking's AndroidNetworking entry point: a small working
 * replacement over OkHttp (see common/ANRequest for how requests run). download(), get() and
 * post() start a request builder; cancel(tag) cancels the running requests with that tag, whose
 * listeners then get onError().
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static void cancel(Object tag) {
        ANRequest.cancelByTag(tag);
    }
}
