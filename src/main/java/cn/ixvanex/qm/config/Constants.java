/*
 * Base address that the tests expect MainActivity to receive as its url extra.
 */
package cn.ixvanex.qm.config;

public class Constants {
    public static final String BASE_URL = "https://www.appvendor.example/";
}
