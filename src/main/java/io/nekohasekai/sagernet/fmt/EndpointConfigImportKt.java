/*
 * Accepts a JSON config only when its top-level endpoints member is a non-empty array, and then
 * wraps the original text unchanged in a new ConfigBean. A non-object root, a missing key or an
 * empty array return null.
 */
package io.nekohasekai.sagernet.fmt;

import com.google.gson.JsonElement;

import moe.landaro.nb4a.proxy.config.ConfigBean;

import com.google.gson.JsonParser;

public final class EndpointConfigImportKt {

  public static final ConfigBean importEndpointConfig(String config) {
    JsonElement root = JsonParser.parseString(config);
    if (!root.isJsonObject()) {
      return null;
    }
    JsonElement endpoints = root.getAsJsonObject().get("endpoints");
    if (endpoints == null) {
      return null;
    }
    // A value that is present but not an array is an error rather than a null result.
    if (!endpoints.isJsonArray()) {
      throw new IllegalArgumentException("sing-box endpoints must be an array");
    }
    if (endpoints.getAsJsonArray().size() == 0) {
      return null;
    }

    ConfigBean bean = new ConfigBean();
    bean.initializeDefaultValues();
    bean.type = 0;
    bean.config = config;
    bean.name = "sing-box endpoints";
    return bean;
  }
}
