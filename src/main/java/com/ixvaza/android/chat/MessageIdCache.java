package com.ixvaza.android.chat;

import android.util.Log;

import com.ixvaza.android.DalApplication;

import java.util.LinkedList;
import java.util.List;

/**
 * MessageIdCache class.
 * 判断是不是已经获取过了在本地
 */
public class MessageIdCache {
    // Maximum of 60 entries.
    private final static int MAX_SIZE = 60;
    // Instance variable.
    //最大缓存集合
    private List<String> cache = new LinkedList<>();

    /**
     * Add new entry to this cache if it is not null. If cache is full, the
     * oldest entry is removed to make way.
     *
     * @param stanzaId The new entry to be added.
     */
    public void add(String stanzaId) {
        // Null ids are ignored, so contains(null) always returns false.
        if (stanzaId != null) {
            try {
                if (DalApplication.DEBUG) {
                    String debugMsg = "mCache: " + cache;
                }
                //如果超过了最大缓存数目，则去掉最前面的缓存
                if (cache.size() >= MAX_SIZE) {
                    String removed = cache.remove(0);
                    if (DalApplication.DEBUG) {
                        String debugMsg = "removed: " + removed;
                    }
                }
                //再增加新的缓存
                cache.add(stanzaId);
                if (DalApplication.DEBUG) {
                    String debugMsg = "added: " + stanzaId;
                }
                if (DalApplication.DEBUG) {
                    String debugMsg = "mCache: " + cache;
                }
            } catch (Exception ex) {
                Log.e("MsgIdCache", "Exception in add method: " + ex);
            }
        }
    }

    /**
     * Typical usage scenario - to check for duplicate message record.
     * 判断是不是已经放在缓存当中了
     * @param stanzaId The entry to be looked for.
     * @return true if such entry is found in cache, false otherwise.
     */
    public boolean contains(String stanzaId) {
        // A linear search over at most 60 entries. There is no locking, so callers sharing one
        // cache across threads must synchronize themselves.
        return cache.contains(stanzaId);
    }

    @Override
    public String toString() {
        return ("MAX_SIZE = " + MAX_SIZE + " " + cache);
    }
}
