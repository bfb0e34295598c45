package com.ixneto.cat.dubbo.filter;

import com.dianping.cat.Cat;

import java.util.HashMap;
import java.util.Map;

/**
 * The CAT context that carries the root, parent and child message ids between consumer and provider.
 */
class DubboCatContext implements Cat.Context {

    private final Map<String, String> properties = new HashMap<>();

    @Override
    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }
}
