// Stand-in for the host platform: the cache of one app (the code only keeps a handle to it).
package kd.bos.entity.cache;

public interface IAppCache {
}
