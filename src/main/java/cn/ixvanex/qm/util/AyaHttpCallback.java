/*
 * Gets the response text from AyaHttpsUtils.postJson, on the main thread, only on success.
 */
package cn.ixvanex.qm.util;

public interface AyaHttpCallback {
    void onSuccess(String result);
}
