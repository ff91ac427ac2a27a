package com.seltatra.gaia.server.am;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.UUID;

/**
 * A guest PendingIntent: what the guest asked for (type, intents, flags). The host PendingIntent
 * that stands for it carries {@link #getUuid()} as its action.
 */
public class PendingIntentRecord {

    private final String uuid = UUID.randomUUID().toString();
    private final int type;
    private final int vuid;
    private final String packageName;
    private final String resolvedType;
    private final int requestCode;
    private final Intent[] intents;
    private final String[] resolvedTypes;
    private final int flags;

    IBinder binder;
    PendingIntent pendingIntent;

    PendingIntentRecord(int type, int vuid, String packageName, String resolvedType, int requestCode,
                        Intent[] intents, String[] resolvedTypes, int flags) {
        this.type = type;
        this.vuid = vuid;
        this.packageName = packageName;
        this.resolvedType = resolvedType;
        this.requestCode = requestCode;
        this.intents = intents;
        this.resolvedTypes = resolvedTypes;
        this.flags = flags;
    }

    public String getUuid() {
        return uuid;
    }

    public Intent[] getIntents() {
        return intents;
    }

    public String[] getResolvedTypes() {
        return resolvedTypes;
    }

    /** The last intent, the one a send starts (with the others below it). */
    public Intent getIntent() {
        return intents == null || intents.length == 0 ? null : intents[intents.length - 1];
    }

    public String getResolvedType() {
        if (resolvedTypes != null && resolvedTypes.length > 0) {
            return resolvedTypes[resolvedTypes.length - 1];
        }
        return resolvedType;
    }

    public int getFlags() {
        return flags;
    }

    public String getPackageName() {
        return packageName;
    }

    /** The uid of the guest that made it, in its user. */
    public int getVuid() {
        return vuid;
    }

    @Override
    public String toString() {
        return "PendingIntentRecord{" + uuid + " type=" + type + " pkg=" + packageName + " vuid=" + vuid
                + " requestCode=" + requestCode + " intent=" + getIntent() + "}";
    }

    /** The parameters of the last send of the PendingIntent (fill-in, result target, flags). */
    public static final class PendingIntentSender {
        public final Intent intent;
        public final String resolvedType;
        public final IBinder resultTo;
        public final String resultWho;
        public final int requestCode;
        public final int flagsMask;
        public final int flagsValues;
        public final Bundle options;

        PendingIntentSender(Intent intent, String resolvedType, IBinder resultTo, String resultWho, int requestCode,
                            int flagsMask, int flagsValues, Bundle options) {
            this.intent = intent;
            this.resolvedType = resolvedType;
            this.resultTo = resultTo;
            this.resultWho = resultWho;
            this.requestCode = requestCode;
            this.flagsMask = flagsMask;
            this.flagsValues = flagsValues;
            this.options = options;
        }
    }
}
