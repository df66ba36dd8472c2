/*
 * Models one HTTP exchange. RequestData carries a request's method, URI, form fields, headers and
 * upload files. ResposneBundle pairs the raw response bytes with the charset used to turn them
 * back into text. simplePostData fills a RequestData for a plain form POST.
 */
package com.velmero.network;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 请求与应答的数据
 */
public class HttpUtils {

    public enum Method {
        GET, POST, MULTIPART
    }

    /** 一次请求：方法、地址、表单数据、请求头、上传文件 */
    public static class RequestData {
        public Method method;
        public String uri;
        public Map<String, String> body;
        public Map<String, String> header;
        public Map<String, File> files;
    }

    /** 应答：字符集与应答内容 */
    public static class ResposneBundle {
        public String charset;
        public byte[] result;

        public ResposneBundle(String charset, byte[] result) {
            this.charset = charset;
            this.result = result;
        }

        public String getContent() {
            try {
                // An unknown charset name falls back to the platform default below. A null charset
                // is not an UnsupportedEncodingException, so the String constructor's
                // NullPointerException passes through to the caller.
                return new String(result, charset);
            } catch (UnsupportedEncodingException e) {
                return new String(result);
            }
        }
    }

    /** 以 POST 提交表单 body 到 path */
    public static RequestData simplePostData(String path, Map<String, String> body, Map<String, String> header) {
        // Only method, uri, body and header are set, and files stays null. The maps are stored by
        // reference, so later changes to them show up in the request.
        RequestData data = new RequestData();
        data.method = Method.POST;
        data.uri = path;
        data.body = body;
        data.header = header;
        return data;
    }
}
