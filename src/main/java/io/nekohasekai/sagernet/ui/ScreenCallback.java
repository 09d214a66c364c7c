/*
 * Function0 that dispatches on classId to one of seven static helpers. It passes capture, cast to
 * the type that helper takes, and returns the helper's result.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.jvm.functions.Function0;

import moe.landaro.nb4a.utils.ImportLimits;

public final class ScreenCallback implements Function0 {
    public final int classId;
    public final Object capture;

    @Override
    public final Object invoke() {
        // classId must be paired with a capture of the matching type, or the cast throws
        // ClassCastException.
        switch (this.classId) {
            case 0:
                return NamedFragment.nameOf((NamedFragment) this.capture);
            case 1:
                return ImportEntryReader.next((ImportLimits.ZipReader) this.capture);
            case 2:
                return AppListActivity.loadApps((AppListActivity) this.capture);
            case 3:
                return AppManagerActivity.close((AppManagerActivity) this.capture);
            case 4:
                return BackupFragment.importBackup((String) this.capture);
            case 5:
                return GroupSettingsActivity.close((GroupSettingsActivity) this.capture);
            // Any classId other than 0 to 5, negatives included, goes to the RouteSettingsActivity
            // helper.
            default:
                return RouteSettingsActivity.close((RouteSettingsActivity) this.capture);
        }
    }

    /**
     * Both fields are fixed here, and invoke reads them on each call, so one instance can be
     * invoked repeatedly.
     */
    public ScreenCallback(int classId, Object capture) {
        this.classId = classId;
        this.capture = capture;
    }
}
