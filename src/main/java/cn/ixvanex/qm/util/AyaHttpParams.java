/*
 * Carries the target address and the key-value pairs that AyaHttpsUtils reads directly and sends
 * as the JSON body; a repeated key keeps its last value.
 */
package cn.ixvanex.qm.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求地址和JSON请求体
 */
public class AyaHttpParams {
    String url;
    Map<String, Object> body = new HashMap<String, Object>();

    public void setUrl(String url) {
        this.url = url;
    }

    public void addBody(String key, Object value) {
        body.put(key, value);
    }
}
