// Stand-in for the host platform: the business-finance (EC) integration switch; it stays closed.
package kd.bos.kdtx.sdk.ext.consumer;

public class ECServiceSwitch {

    public static boolean isOpened() {
        return false;
    }
}
