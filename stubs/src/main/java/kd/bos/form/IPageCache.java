// Stand-in for the host platform: the string cache of one page.
package kd.bos.form;

public interface IPageCache {

    /** The cached text, or null. */
    String get(String key);

    void put(String key, String value);
}
