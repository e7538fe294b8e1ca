/*
 * Collects replies in arrival order, so tests can compare the whole list as text or read the
 * latest one.
 */
package com.lt.plugin;

import core.PluginCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A host callback that records every reply, as "code|keep|data".
 */
public class Replies implements PluginCallback {
    public final List<String> all = new ArrayList<>();

    @Override
    public void reply(int code, String data, boolean keep) {
        all.add(code + "|" + keep + "|" + data);
    }

    /**
     * null before any reply arrives.
     */
    public String last() {
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }
}
