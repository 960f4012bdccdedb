// Stand-in for the host platform: the server clock (the real one, or fixed by the setting "clock.now").
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.host.Conv;
import kd.bos.host.Settings;

/**
 * The server clock; the setting "clock.now" fixes it (e.g. "2024-03-01 09:00:00") so that runs are repeatable, else
 * it is the real clock.
 */
public class TimeServiceHelper {

    public static Date now() {
        Object fixed = Settings.get("clock.now");
        return fixed == null ? new Date() : Conv.toDate(fixed);
    }
}
