/*
 * Holds the entry reader lambda of ConfigurationFragment's file import, which
 * NamedFragment$$ExternalSyntheticLambda0 (id 1) calls: it returns the reader's next ZIP entry, or
 * null at the end. An IOException of the reader passes through unchanged.
 */
package io.nekohasekai.sagernet.ui;

import java.io.IOException;

import moe.landaro.nb4a.utils.ImportLimits;

public final class ConfigurationFragment$importFile$1$1 {
    private ConfigurationFragment$importFile$1$1() {}

    public static ImportLimits.Entry $r8$lambda$gqEwbLbB_ZFlma6ihK40SNShi6A(ImportLimits.ZipReader reader) {
        try {
            return reader.next();
        } catch (IOException e) {
            throw ConfigurationFragment$importFile$1$1.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
