// Stand-in for the host platform: any value (records too) as JSON text.
package kd.bos.util;

import java.io.IOException;

import kd.bos.host.HostRunner;

public class JSONUtils {

    public static String toString(Object value) throws IOException {
        return HostRunner.show(value);
    }
}
