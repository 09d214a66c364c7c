/*
 * Function0 that dispatches on classId to one of seven static helpers. It passes capture, cast to
 * the type that helper takes, and returns the helper's result.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.jvm.functions.Function0;

import moe.landaro.nb4a.utils.ImportLimits;

public final class NamedFragment$$ExternalSyntheticLambda0 implements Function0 {
    public final int classId;
    public final Object capture;

    @Override
    public final Object invoke() {
        // classId must be paired with a capture of the matching type, or the cast throws
        // ClassCastException.
        switch (this.classId) {
            case 0:
                return NamedFragment.$r8$lambda$Vghkqf2ue31UKaNmTQUvvhthxHw((NamedFragment) this.capture);
            case 1:
                return ConfigurationFragment$importFile$1$1.$r8$lambda$gqEwbLbB_ZFlma6ihK40SNShi6A((ImportLimits.ZipReader) this.capture);
            case 2:
                return AppListActivity.$r8$lambda$e2Y8RdrQUIgfPIFPF0hnBOxnFgM((AppListActivity) this.capture);
            case 3:
                return AppManagerActivity.$r8$lambda$cHNbePApBD3eXXGFR2Go2V7x_Bk((AppManagerActivity) this.capture);
            case 4:
                return BackupFragment.$r8$lambda$TNs9EdBMaOMpiyVP1Wl_npfHV8A((String) this.capture);
            case 5:
                return GroupSettingsActivity.$r8$lambda$V76GNV9ARbnLC4r0F7_Se9OgKt0((GroupSettingsActivity) this.capture);
            // Any classId other than 0 to 5, negatives included, goes to the RouteSettingsActivity
            // helper.
            default:
                return RouteSettingsActivity.$r8$lambda$egwLOYP6RlflSg812KfcXSeGY7I((RouteSettingsActivity) this.capture);
        }
    }

    /**
     * Both fields are fixed here, and invoke reads them on each call, so one instance can be
     * invoked repeatedly.
     */
    public NamedFragment$$ExternalSyntheticLambda0(int classId, Object capture) {
        this.classId = classId;
        this.capture = capture;
    }
}
