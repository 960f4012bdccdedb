// Stand-in for the host platform: the web address of the platform, from the setting "url.domain".
package kd.bos.url;

import kd.bos.host.Settings;

public class UrlService {

    /** The setting "url.domain", by default the platform's address on this machine. */
    public static String getDomainContextUrl() {
        return Settings.getString("url.domain", "http://localhost:8080/ierp");
    }
}
