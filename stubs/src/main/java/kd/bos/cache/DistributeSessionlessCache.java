// Stand-in for the host platform: a shared key/value cache (in memory here). Other applications'
// services put their results here under a data key; the code reads them once and removes them.
package kd.bos.cache;

public interface DistributeSessionlessCache {

    Object get(String key);

    void put(String key, Object value);

    void remove(String key);
}
