/*
 * Holds the entry reader of ConfigurationFragment's file import, which ScreenCallback (id 1)
 * calls: it returns the reader's next ZIP entry, or null at the end. An IOException of the reader passes through unchanged.
 */
package io.nekohasekai.sagernet.ui;

import java.io.IOException;

import moe.landaro.nb4a.utils.ImportLimits;

public final class ImportEntryReader {
    private ImportEntryReader() {}

    public static ImportLimits.Entry next(ImportLimits.ZipReader reader) {
        try {
            return reader.next();
        } catch (IOException e) {
            throw ImportEntryReader.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
