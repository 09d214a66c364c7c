/*
 * Re-serializes a JSON string as indented text, keeping null members and leaving characters such
 * as < and & unescaped.
 */
package io.nekohasekai.sagernet.fmt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.google.gson.JsonParser;

public final class ExportJsonKt {

  private static final Gson exportJson = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();

  public static final String formatExportJson(String json) {
    return exportJson.toJson(JsonParser.parseString(json));
  }
}
