/*
 * Receives a top-level config key's previous and new values after updates.
 */
package com.ximalaya.reactnative.services.config;

import com.google.gson.JsonElement;

public interface ConfigChangeListener {

    void onChanged(JsonElement old, JsonElement newItem);
}
