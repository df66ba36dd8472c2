package cn.com.ralvivan.sdkupdate;

import java.net.MalformedURLException;
import java.net.URL;

class SdkUrls {
    /**
     * Guards all logging and stack traces except confirmRootDir's "StIDCard" log.
     */
    static boolean debugEnabled = false;

    static URL buildVersionUrl(String ip, int port) throws MalformedURLException {
        String id_cardVer = "http://" + ip.trim() + ":" + (port + 1) + "/wltbmp/IdCardVersion";
        return new URL(id_cardVer);
    }

    static URL buildSdkUrl(String ip, int port) throws MalformedURLException {
        String id_card = "http://" + ip.trim() + ":" + (port + 1) + "/wltbmp/IdCard";
        return new URL(id_card);
    }
}
