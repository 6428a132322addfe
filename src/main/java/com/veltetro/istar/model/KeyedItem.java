/*
 * Base for items identified by a fixed key and carrying a public name.
 */
package com.veltetro.istar.model;

public abstract class KeyedItem {

    private String key;
    public String name;

    public KeyedItem(String key, String name) {
        this.name = name;
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
