/*
 * Holds the two PEM option fields used for client certificates, reports which protocols take them,
 * and strips blank inline values from a TLS JSON object.
 */
package io.nekohasekai.sagernet.fmt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Outbound TLS client certificate (mTLS) options: {@code tls.client_certificate} /
 * {@code tls.client_key} PEM fields.
 */
public final class MtlsOptions {

  public static final MtlsOptions INSTANCE = new MtlsOptions();

  private static final ProtocolOptions.Field certificate =
      new ProtocolOptions.Field("tls.client_certificate", ProtocolOptions.Kind.PEM, 0L, Integer.MAX_VALUE, CollectionsKt.emptyList());

  private static final ProtocolOptions.Field key =
      new ProtocolOptions.Field("tls.client_key", ProtocolOptions.Kind.PEM, 0L, Integer.MAX_VALUE, CollectionsKt.emptyList());

  private MtlsOptions() {}

  public ProtocolOptions.Field getCertificate() {
    return certificate;
  }

  public ProtocolOptions.Field getKey() {
    return key;
  }

  /**
   * Only anytls, vless, vmess, trojan and http return true; the name comes from
   * ProtocolOptions.protocol, so any other protocol string gives false.
   */
  public boolean supported(AbstractBean bean) {
    return CollectionsKt.contains(
        SetsKt.setOf("anytls", "vless", "vmess", "trojan", "http"),
        ProtocolOptions.INSTANCE.protocol(bean));
  }

  /**
   * Whitespace-only text counts as unset, as does null.
   */
  public boolean isSet(String value) {
    return value != null && !StringsKt.isBlank(value);
  }

  /**
   * Removes blank {@code client_certificate} / {@code client_key} values from a TLS object. A value
   * is blank when it is null, a blank string, or an array holding only blank strings.
   */
  public void omitBlankInline(JsonObject tlsJson) {
    for (String k : CollectionsKt.listOf("client_certificate", "client_key")) {
      JsonElement value = tlsJson.get(k);
      if (value == null) {
        continue;
      }
      boolean blank;
      // Any other JSON type, such as a number or an object, falls to the last branch and is kept.
      if (value instanceof JsonNull) {
        blank = true;
      } else if (value instanceof JsonPrimitive && value.getAsJsonPrimitive().isString()) {
        blank = StringsKt.isBlank(value.getAsString());
      } else if (value instanceof JsonArray) {
        blank = true;
        for (JsonElement item : value.getAsJsonArray()) {
          if (!(item instanceof JsonPrimitive
              && item.getAsJsonPrimitive().isString()
              && StringsKt.isBlank(item.getAsString()))) {
            blank = false;
            break;
          }
        }
      } else {
        blank = false;
      }
      if (blank) {
        tlsJson.remove(k);
      }
    }
  }
}
