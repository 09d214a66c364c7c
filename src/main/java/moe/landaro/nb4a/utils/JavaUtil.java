/*
 * The Gson instance shared by the config code: whole numbers read into maps stay Long, and
 * characters such as = and < are written as they are.
 */
package moe.landaro.nb4a.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public final class JavaUtil {

    public static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .create();

    private JavaUtil() {}
}
