/*
 * Tracks and launches guest activities by turning each launch request into an ActivityRecordG. It
 * then uses launch modes and intent flags to decide whether to reuse a running instance, join an
 * existing task or open a new one. Finally it starts a stub activity that carries the real target.
 * The start entry points share the read/write lock of the RunningData singleton, resolve the guest
 * ActivityInfo, build a record and pass it to startActivityRecordLocked, which ends in
 * redirectActivityIntent and realStartActivityLocked. Once the stub runs, the onActivity callbacks
 * bind the record to its system token and task id and move its status through the lifecycle, and
 * the getters answer token queries from the same records.
 */
package com.seltatra.gaia.server.am;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Pair;

import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.GaiaFormatter;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.proxy.CrashReporter;
import com.seltatra.gaia.client.proxy.HostActivityStarter;
import com.seltatra.gaia.client.stub.GuestDialogStub;
import com.seltatra.gaia.helper.compat.ActivityManagerCompat;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.helper.utils.PkgUtils;
import com.seltatra.gaia.intent.PendingIntentUtils;
import com.seltatra.gaia.naked.compat.android.app.ActivityOptionsCompat2;
import com.seltatra.gaia.remote.RemoteIntent;
import com.seltatra.gaia.remote.StubIntentData;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.ServerConfig;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * Methods ending in Locked, and the private helpers they call, expect the caller to hold
 * runningData's write lock. The start and lifecycle entry points take that lock themselves. The
 * token getters and realStartActivity read records without taking it.
 */
class ActivityLauncher {
    private static final String logTag = TagUtils.getTag(ActivityLauncher.class);

    /**
     * Shared singleton holding activity, task and process records; its write lock is held around
     * the record and task changes made by the launch and lifecycle methods here.
     */
    private final RunningData runningData;
    private final ClientContext clientEnv;
    /**
     * Used here only to move the system task of a reused or delivered-to record to the front
     * before the new intent is handed over.
     */
    private final ActivityManager activityManager;
    /**
     * Consulted by uuid to recover a stored PendingIntentRecord and the data of its latest sender
     * when a pending intent is started.
     */
    private final GuestActivityManager pendingRegistry;

    /**
     * Last record reported by onActivityResumed. Its task is treated as the current task when
     * checking whether the target is already on top, and as the fallback task to join when there
     * is no source record.
     */
    private ActivityRecordG resumedRecord;


    /**
     * Caches the singletons at construction, so ClientContext must already be initialised by then;
     * the guest manager is kept only for pending-intent lookups.
     */
    ActivityLauncher(GuestActivityManager guestActivityManager) {
        runningData = RunningData.getInstance();
        clientEnv = ClientContext.get();
        activityManager = (ActivityManager) clientEnv.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        pendingRegistry = guestActivityManager;
    }


    /**
     * start a new activity with sourceToken serve as the caller
     */
    final int forwardStartActivity(int vuserId, Intent intent, IBinder resultTo, IBinder sourceToken, Bundle options) {
        // The write lock is needed because resolving and starting the record changes runningData's
        // activity registry and task lists.
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            return forwardStartActivityInternal(vuserId, intent, resultTo, sourceToken, options);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Must run under the write lock. Returns START_INTENT_NOT_RESOLVED when neither a guest
     * activity nor a system-app activity matches the intent, and otherwise the result of the
     * record start or of the direct system start.
     */
    private int forwardStartActivityInternal(int vuserId, Intent intent, IBinder resultTo, IBinder sourceToken, Bundle options) {
        if (intent == null) {
            throw new NullPointerException("intent is null");
        }
        // The intent is copied before its flags change, so the caller's instance is left
        // untouched. FORWARD_RESULT makes realStartActivityLocked drop resultWho and requestCode,
        // and redirectActivityIntent copies it onto the stub intent.
        intent = new Intent(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        Logger.debug(logTag, "forwardStartActivityLocked: intent=%s, resultTo=%s, sourceToken=%s, options=%s, vuserId=%s",
                intent, resultTo, sourceToken, options, vuserId);
        ActivityInfo info = GuestActivityManager.resolveActivityInfo(intent, vuserId);

        // not a guest activity: a system app may still handle it
        if (info == null) {
            // Falls back to the host's real package manager. Only an activity belonging to a
            // system app is started directly on the device; any other match is reported as
            // unresolved.
            ResolveInfo resolveInfo = ClientContext.get().getPackageManager().resolveActivity(intent, 0);
            if (resolveInfo != null && resolveInfo.activityInfo != null && PkgUtils.isSystemApp(resolveInfo.activityInfo.applicationInfo)) {
                Logger.info(logTag, "forwardStartActivityLocked start system intent: %s", intent);
                return realStartActivityLocked(intent, resultTo, null, -1, options);
            }
            Logger.info(logTag, "forwardStartActivityLocked: intent not resolved: %s", intent);
            return ActivityManagerCompat.START_INTENT_NOT_RESOLVED;
        }

        Logger.debug(logTag, "forwardStartActivityLocked: resolved info: %s", info);

        // Pins the explicit component so that later matching and the stub redirect aim at exactly
        // the resolved activity, even when the incoming intent was implicit.
        intent.setComponent(ComponentUtils.toComponentName(info));

        ActivityRecordG sourceRecord = runningData.findActivityRecord(sourceToken);
        // The record behind sourceToken serves as both result record and source record, with a
        // null resultWho and requestCode -1.
        ActivityRecordG record = new ActivityRecordG(intent, info, sourceRecord, sourceRecord, null, -1, options, vuserId);

        Logger.debug(logTag, "forwardStartActivityLocked: sourceRecord=%s", sourceRecord);

        // The raw token is kept as well, because realStartActivityLocked passes it on to the
        // system start call as the result target.
        record.resultTo = resultTo;

        return startActivityRecordLocked(record);
    }


    /**
     * Starts a guest activity with no caller. There is no source or result record, so
     * LaunchRequest.ensureNewTaskFlag always adds NEW_TASK. Resolution runs before the lock is
     * taken; only the record start runs under it.
     */
    final int launchGuest(Intent guestIntent, int vuserId) {
        ActivityInfo info = GuestActivityManager.resolveActivityInfo(guestIntent, vuserId);
        if (info == null) {
            Logger.info(logTag, "launchGuest: intent not resolved: %s", guestIntent);
            return ActivityManagerCompat.START_INTENT_NOT_RESOLVED;
        } else {
            Logger.debug(logTag, "launchGuest: resolved info: %s", info);
        }

        guestIntent = new Intent(guestIntent);
        guestIntent.setComponent(ComponentUtils.toComponentName(info));

        ActivityRecordG record = new ActivityRecordG(guestIntent, info, null, null, null, -1, null, vuserId);
        record.markLaunchGuest();
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            return startActivityRecordLocked(record);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Main start entry point for a guest caller. A plain intent is resolved, and its source record
     * is found from resultTo. An intent that wraps a guest PendingIntent is first rebuilt from the
     * stored PendingIntentRecord and the last sender's fill-in data. It is then either passed to
     * startActivitiesLocked as a stack or handled like a plain start, with the sender's result
     * target in place of the call arguments.
     */
    final int startActivity(int vuserId, Intent intent, IBinder resultTo, String resultWho, int requestCode,
            Bundle options) {

        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            if (intent == null) {
                throw new NullPointerException("intent is null");
            }

            boolean forwardsResult = false;
            ActivityInfo info;
            ActivityRecordG sourceRecord;

            Logger.debug(logTag, "startActivityLocked: intent=%s, resultTo=%s, resultWho=%s, requestCode=%s, options=%s, vuserId=%s",
                    intent, resultTo, resultWho, requestCode, options, vuserId);

            // A pending intent arrives as a marker intent carrying a uuid. That uuid keys both the
            // stored record and the sender data captured when it was sent.
            if (PendingIntentUtils.isPendingIntent(intent)) {
                RemoteIntent remoteIntent = new RemoteIntent(intent);
                String uuid = remoteIntent.uuid;
                PendingIntentRecord pendingIntentRecord = pendingRegistry.getPendingIntentByUuid(uuid);
                PendingIntentRecord.PendingIntentSender sender = pendingRegistry.getPendingIntentSenderByUuid(uuid);
                if (pendingIntentRecord == null) {
                    Logger.notice(logTag, "startActivityLocked: pendingIntentRecord not found for uuid=%s and intent=%s: record=%s, send=%s", uuid,
                            intent, pendingIntentRecord, sender);
                    // A missing pending record returns 0, the same value as a successful start,
                    // rather than an error code.
                    return 0;
                }

                Intent[] intents = pendingIntentRecord.getIntents();
                String[] resolvedTypes = pendingIntentRecord.getResolvedTypes();

                if (intents == null) {
                    Logger.info(logTag, "startActivityLocked: pendingIntentRecord none intents to start: %s", pendingIntentRecord);
                    return 0;
                }

                // Type precedence: an immutable record always uses its own resolved type. A
                // mutable one keeps the sender's type only when fillIn actually replaced the data;
                // otherwise it uses the record's type.
                String resolvedType = sender == null ? null : sender.resolvedType;

                // Works on a copy of the stored intent, so filling in from the sender never
                // changes the record's template for later sends.
                Intent finalIntent = new Intent(pendingIntentRecord.getIntent());
                if ((pendingIntentRecord.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0) {
                    resolvedType = pendingIntentRecord.getResolvedType();
                } else {
                    if (sender == null || sender.intent == null) {
                        resolvedType = pendingIntentRecord.getResolvedType();
                    } else {
                        // Intent.fillIn copies fields from the sender's intent under the rules set
                        // by the record's flags and returns a bitmask of what changed.
                        // FILL_IN_DATA set means data and type now come from the sender.
                        int fillIn = finalIntent.fillIn(sender.intent, pendingIntentRecord.getFlags());
                        if ((fillIn & Intent.FILL_IN_DATA) == 0) {
                            resolvedType = pendingIntentRecord.getResolvedType();
                        }
                    }
                    if (sender != null) {
                        // The sender may change only flags inside flagsMask, and the lowest four
                        // bits are removed from that mask. Example: flagsMask 0x10000013,
                        // flagsValues 0x10000000 and record flags 0x00000001 give changes
                        // 0x10000010, so the result is 0x10000000 | 0x00000001 = 0x10000001.
                        int changes = sender.flagsMask & ~0xf;
                        finalIntent.setFlags((changes & sender.flagsValues) | (finalIntent.getFlags() & ~changes));
                    }
                }
                // setDataAndType reapplies the chosen type while keeping the current data, because
                // Intent.setType on its own would clear the data.
                finalIntent.setDataAndType(finalIntent.getData(), resolvedType);

                // For a multi-intent pending intent, only the last entry gets the filled-in intent
                // and its type. Earlier entries are copied unchanged, and the whole stack starts
                // through startActivitiesLocked with the sender's resultTo as the source token.
                if (intents.length > 1) {
                    Intent[] finalIntents = new Intent[intents.length];
                    System.arraycopy(intents, 0, finalIntents, 0, intents.length);
                    finalIntents[finalIntents.length - 1] = finalIntent;

                    String[] finalTypes = resolvedTypes == null ? null : new String[resolvedTypes.length];
                    if (resolvedTypes != null) {
                        System.arraycopy(resolvedTypes, 0, finalTypes, 0, resolvedTypes.length);
                        finalTypes[finalTypes.length - 1] = resolvedType;
                    }

                    return startActivitiesLocked(vuserId, finalIntents, finalTypes, sender != null ? sender.resultTo : null, options);
                }

                intent = finalIntent;
                Logger.debug(logTag, "startActivityLocked: finalIntent=%s", intent);

                // Resolved again because fillIn may have changed the action, data or component of
                // the stored intent.
                info = GuestActivityManager.resolveActivityInfo(intent, vuserId);
                // not a guest activity: a system app may still handle it
                if (info == null) {
                    ResolveInfo resolveInfo = ClientContext.get().getPackageManager().resolveActivity(intent, 0);
                    if (resolveInfo != null && resolveInfo.activityInfo != null
                            && PkgUtils.isSystemApp(resolveInfo.activityInfo.applicationInfo)) {
                        Logger.info(logTag, "startActivityLocked start system intent: %s", intent);
                        // A system-app target starts directly, using the caller's resultTo but the
                        // sender's options.
                        return realStartActivityLocked(intent, resultTo, null, -1, sender != null ? sender.options : null);
                    }
                }

                // From here on the sender, not the caller, defines the result target. Its resultTo
                // record, resultWho, requestCode and options replace the call arguments. With no
                // sender they become null, -1 and null.
                sourceRecord = sender != null ? runningData.findActivityRecord(sender.resultTo) : null;
                resultWho = sender != null ? sender.resultWho : null;
                requestCode = sender != null ? sender.requestCode : -1;
                options = sender != null ? sender.options : null;

                // When the pending intent itself carries FORWARD_RESULT, sourceRecord is replaced
                // by that record's resultRecord. resultWho and requestCode are then read from the
                // replacement, its own resultRecord link is cleared, and the record found here
                // becomes the result record below.
                if (hasIntentFlag(intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT) && sourceRecord != null) {
                    sourceRecord = sourceRecord.resultRecord;
                    if (sourceRecord != null) {
                        resultWho = sourceRecord.resultWho;
                        requestCode = sourceRecord.requestCode;
                        sourceRecord.resultRecord = null;
                    }
                    forwardsResult = true;
                } else {
                    // Otherwise FORWARD_RESULT is added, so the shared code below takes the result
                    // target, resultWho and requestCode from the sender's record and clears that
                    // record's link.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                }
            } else {
                // Plain start: the caller's resultTo token identifies the source record, which is
                // null when no record matches that token.
                info = GuestActivityManager.resolveActivityInfo(intent, vuserId);
                sourceRecord = runningData.findActivityRecord(resultTo);
            }

            Logger.debug(logTag, "startActivityLocked: sourceRecord=%s", sourceRecord);

            if (info == null) {
                Logger.info(logTag, "startActivityLocked: intent not resolved: %s", intent);
                return ActivityManagerCompat.START_INTENT_NOT_RESOLVED;
            } else {
                Logger.debug(logTag, "startActivityLocked: resolved info: %s", info);
            }

            // Copied again so the component can be pinned without touching a pending record's
            // stored intent or the caller's instance.
            intent = new Intent(intent);
            intent.setComponent(ComponentUtils.toComponentName(info));

            // Result target rules: a forwarded result keeps the record found above. Otherwise a
            // live source with requestCode >= 0 receives the result, and FORWARD_RESULT on the
            // intent overrides that with the source's own result record, if still alive, together
            // with the source's resultWho and requestCode. Example: A starts B for a result, then
            // B starts C with FORWARD_RESULT, so C's result record is A and B's link is cleared.
            ActivityRecordG resultRecord = null;
            if (forwardsResult) {
                resultRecord = sourceRecord;
            } else if (sourceRecord != null) {
                if (requestCode >= 0 && RunningData.isAlive(sourceRecord)) {
                    resultRecord = sourceRecord;
                }
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                    ActivityRecordG forwardRecord = sourceRecord.resultRecord;
                    if (forwardRecord != null && !RunningData.isAlive(forwardRecord)) {
                        forwardRecord = null;
                    }
                    resultRecord = forwardRecord;
                    resultWho = sourceRecord.resultWho;
                    requestCode = sourceRecord.requestCode;
                    sourceRecord.resultRecord = null;
                }
            }

            Logger.debug(logTag, "startActivityLocked: resultRecord=%s", resultRecord);

            ActivityRecordG record = new ActivityRecordG(intent, info, resultRecord, sourceRecord, resultWho, requestCode, options, vuserId);
            record.resultTo = resultTo;

            return startActivityRecordLocked(record);
        } finally {
            lock.unlock();
        }
    }


    @SuppressLint("WrongConstant")
    private int startActivityLocked(int vuserId, Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        if (intent == null) {
            throw new NullPointerException("intent is null");
        }

        boolean forwardsResult = false;
        ActivityInfo info;
        ActivityRecordG sourceRecord;

        Logger.debug(logTag, "startActivityLocked: intent=%s, resultTo=%s, resultWho=%s, requestCode=%s, options=%s, vuserId=%s",
                intent, resultTo, resultWho, requestCode, options, vuserId);

        if (PendingIntentUtils.isPendingIntent(intent)) {
            RemoteIntent remoteIntent = new RemoteIntent(intent);
            String uuid = remoteIntent.uuid;
            PendingIntentRecord pendingIntentRecord = pendingRegistry.getPendingIntentByUuid(uuid);
            PendingIntentRecord.PendingIntentSender sender = pendingRegistry.getPendingIntentSenderByUuid(uuid);
            if (pendingIntentRecord == null) {
                Logger.notice(logTag, "startActivityLocked: pendingIntentRecord not found for uuid=%s and intent=%s: record=%s, send=%s", uuid,
                        intent, pendingIntentRecord, sender);
                return 0;
            }

            Intent[] intents = pendingIntentRecord.getIntents();
            String[] resolvedTypes = pendingIntentRecord.getResolvedTypes();

            if (intents == null) {
                Logger.info(logTag, "startActivityLocked: pendingIntentRecord none intents to start: %s", pendingIntentRecord);
                return 0;
            }

            String resolvedType = sender == null ? null : sender.resolvedType;

            Intent finalIntent = new Intent(pendingIntentRecord.getIntent());
            if ((pendingIntentRecord.getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0) {
                resolvedType = pendingIntentRecord.getResolvedType();
            } else {
                if (sender == null || sender.intent == null) {
                    resolvedType = pendingIntentRecord.getResolvedType();
                } else {
                    int fillIn = finalIntent.fillIn(sender.intent, pendingIntentRecord.getFlags());
                    if ((fillIn & Intent.FILL_IN_DATA) == 0) {
                        resolvedType = pendingIntentRecord.getResolvedType();
                    }
                }
                if (sender != null) {
                    int changes = sender.flagsMask & ~0xf;
                    finalIntent.setFlags((changes & sender.flagsValues) | (finalIntent.getFlags() & ~changes));
                }
            }
            finalIntent.setDataAndType(finalIntent.getData(), resolvedType);

            if (intents.length > 1) {
                Intent[] finalIntents = new Intent[intents.length];
                System.arraycopy(intents, 0, finalIntents, 0, intents.length);
                finalIntents[finalIntents.length - 1] = finalIntent;

                String[] finalTypes = resolvedTypes == null ? null : new String[resolvedTypes.length];
                if (resolvedTypes != null) {
                    System.arraycopy(resolvedTypes, 0, finalTypes, 0, resolvedTypes.length);
                    finalTypes[finalTypes.length - 1] = resolvedType;
                }

                return startActivitiesLocked(vuserId, finalIntents, finalTypes, sender != null ? sender.resultTo : null, options);
            }

            intent = finalIntent;
            Logger.debug(logTag, "startActivityLocked: finalIntent=%s", intent);

            info = GuestActivityManager.resolveActivityInfo(intent, vuserId);
            // not a guest activity: a system app may still handle it
            if (info == null) {
                ResolveInfo resolveInfo = ClientContext.get().getPackageManager().resolveActivity(intent, 0);
                if (resolveInfo != null && resolveInfo.activityInfo != null
                        && PkgUtils.isSystemApp(resolveInfo.activityInfo.applicationInfo)) {
                    Logger.info(logTag, "startActivityLocked start system intent: %s", intent);
                    return realStartActivityLocked(intent, resultTo, null, -1, sender != null ? sender.options : null);
                }
            }

            sourceRecord = sender != null ? runningData.findActivityRecord(sender.resultTo) : null;
            resultWho = sender != null ? sender.resultWho : null;
            requestCode = sender != null ? sender.requestCode : -1;
            options = sender != null ? sender.options : null;

            if (hasIntentFlag(intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT) && sourceRecord != null) {
                sourceRecord = sourceRecord.resultRecord;
                if (sourceRecord != null) {
                    resultWho = sourceRecord.resultWho;
                    requestCode = sourceRecord.requestCode;
                    sourceRecord.resultRecord = null;
                }
                forwardsResult = true;
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
        } else {
            info = GuestActivityManager.resolveActivityInfo(intent, vuserId);
            sourceRecord = runningData.findActivityRecord(resultTo);
        }

        Logger.debug(logTag, "startActivityLocked: sourceRecord=%s", sourceRecord);

        if (info == null) {
            Logger.info(logTag, "startActivityLocked: intent not resolved: %s", intent);
            return ActivityManagerCompat.START_INTENT_NOT_RESOLVED;
        } else {
            Logger.debug(logTag, "startActivityLocked: resolved info: %s", info);
        }

        intent = new Intent(intent);
        intent.setComponent(ComponentUtils.toComponentName(info));

        ActivityRecordG resultRecord = null;
        if (forwardsResult) {
            resultRecord = sourceRecord;
        } else if (sourceRecord != null) {
            if (requestCode >= 0 && RunningData.isAlive(sourceRecord)) {
                resultRecord = sourceRecord;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                ActivityRecordG forwardRecord = sourceRecord.resultRecord;
                if (forwardRecord != null && !RunningData.isAlive(forwardRecord)) {
                    forwardRecord = null;
                }
                resultRecord = forwardRecord;
                resultWho = sourceRecord.resultWho;
                requestCode = sourceRecord.requestCode;
                sourceRecord.resultRecord = null;
            }
        }

        Logger.debug(logTag, "startActivityLocked: resultRecord=%s", resultRecord);

        ActivityRecordG record = new ActivityRecordG(intent, info, resultRecord, sourceRecord, resultWho, requestCode, options, vuserId);
        record.resultTo = resultTo;

        return startActivityRecordLocked(record);
    }


    /**
     * Locked wrapper for starting a stack of intents. resolvedTypes must be non-null and the same
     * length as intents, or startActivitiesLocked throws.
     */
    public final int startActivities(int vuserId, Intent[] intents, String[] resolvedTypes, IBinder sourceToken,
            Bundle options) {
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            return startActivitiesLocked(vuserId, intents, resolvedTypes, sourceToken, options);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Validates the arrays and resolves each intent as a guest activity. Entries that match
     * neither a guest nor a system-app activity are set to null in the caller's own array. Guest
     * entries are then redirected to stub intents and the whole array starts in one call. Unlike
     * the single-record path, no launch-mode or task-reuse logic is applied here.
     */
    private int startActivitiesLocked(int vuserId, Intent[] intents, String[] resolvedTypes, IBinder sourceToken, Bundle options) {
        if (intents == null) {
            throw new NullPointerException("intents is null");
        }
        if (resolvedTypes == null) {
            throw new NullPointerException("resolvedTypes is null");
        }
        if (intents.length != resolvedTypes.length) {
            throw new IllegalArgumentException("intents are length different than resolvedTypes");
        }

        Logger.debug(logTag, "startActivitiesLocked: intents[%s]=%s, resolvedTypes=%s, resultTo=%s, options=%s, vuserId=%s",
                intents.length, intents, resolvedTypes, sourceToken, options, vuserId);
        runningData.cleanUp();
        ActivityRecordG sourceRecord = runningData.findActivityRecord(sourceToken);
        ActivityInfo[] infos = new ActivityInfo[intents.length];
        for (int i = 0; i < intents.length; i++) {
            Intent intent = intents[i];
            if (intent != null) {
                infos[i] = GuestActivityManager.resolveActivityInfo(intent, vuserId);
                // unresolved intents are kept only when a system app handles them

                if (infos[i] == null) {
                    // A system-app target keeps its intent with a null info, so
                    // redirectActivityIntents passes it through unchanged; an unresolvable or
                    // non-system target becomes null.
                    ResolveInfo resolveInfo = ClientContext.get().getPackageManager().resolveActivity(intent, 0);
                    if (resolveInfo == null || resolveInfo.activityInfo == null) {
                        intents[i] = null;
                    } else {
                        if (PkgUtils.isSystemApp(resolveInfo.activityInfo.applicationInfo)) {
                            // do nothing
                        } else {
                            intents[i] = null;
                        }
                    }
                }
            } else {
                infos[i] = null;
            }
        }

        // The intents array, including any null entries, is redirected, while resolvedTypes goes
        // to the system start unchanged.
        Intent[] finalIntents = redirectActivityIntents(vuserId, intents, infos, sourceRecord);
        return realStartActivities(finalIntents, resolvedTypes, sourceToken, options);
    }


    /**
     * Rewrites each guest entry into a stub intent and registers a record for it. The records are
     * chained: each new record's source is the record created for the previous guest entry, or the
     * original source for the first. Example: intents [A, B] with source S give record A with
     * source S and record B with source A. Null and system entries are copied as they are.
     */
    private Intent[] redirectActivityIntents(int vuserId, Intent[] intents, ActivityInfo[] infos, ActivityRecordG sourceRecord) {
        Intent[] finalIntents = new Intent[intents.length];
        for (int i = 0; i < intents.length; i++) {
            Intent intent = intents[i];
            ActivityInfo info = infos[i];
            if (intent != null && info != null) {
                intent = new Intent(intent);
                intent.setComponent(ComponentUtils.toComponentName(info));
                sourceRecord = new ActivityRecordG(intent, info, null, sourceRecord, null, -1, null, vuserId);
                // The record's uuid is written into the stub intent through StubIntentData;
                // onActivityCreating later looks records up by that uuid.
                Pair<ProcessRecordG, Intent> result = redirectActivityIntent(intent, info, vuserId, sourceRecord.uuid);
                ProcessRecordG process = result.first;
                intent = result.second;
                finalIntents[i] = intent;
                // A null intent means the guest process did not start. The entry stays null in the
                // result and the record is not registered, though later entries still chain onto
                // it.
                if (intent != null) {
                    sourceRecord.process = process;
                    runningData.putActivity(sourceRecord);
                }
            } else {
                finalIntents[i] = intent;
            }
        }
        return finalIntents;
    }


    /**
     * Core placement decision for one record, run under the write lock. It normalises flags, then
     * tries in order: reuse an existing instance or task found by LaunchRequest, deliver to the
     * current top when single-top rules allow, open a new task, join the source record's task,
     * join the resumed task, and finally open a new task. Returns -1 when the stub process could
     * not be started and 0 otherwise.
     */
    private int startActivityRecordLocked(ActivityRecordG record) {
        runningData.cleanUp();

        // Recents and no-history adjustments go into record.intent before LaunchRequest reads its
        // flags.
        applyLaunchFlags(record.intent, record.info);

        // LaunchRequest derives the launch-mode booleans and document flags from the record.
        // ensureNewTaskFlag runs while the original source is still set; resolveTargetTask may
        // then drop a dead source and force NEW_TASK. The final flags are written back into the
        // record's intent because redirectActivityIntent copies some of them onto the stub intent.
        LaunchRequest request = new LaunchRequest(this, record, record.sourceRecord);
        request.ensureNewTaskFlag();
        request.resolveTargetTask();
        record.intent.setFlags(request.launchFlags);

        Logger.debug(logTag, "startActivityLocked: target: %s", record);

        ActivityRecordG currentTop = null;

        // A non-null result means the target may reuse a running instance or task. The branches
        // below either deliver a new intent, clear the task, or set addingToTask or reuseTask.
        // If none of them applies, nothing starts.
        final ActivityRecordG existingRecord = request.findExistingActivity();

        if (existingRecord != null) {
            // Set when one of the branches below has already handed the intent to a running
            // instance, so that the no-action case is not reported as an error.
            boolean delivered = false;
            ActivityRecordG topRecord;
            // Clear-top, document mode, singleInstance and singleTask first clear everything above
            // a matching instance in the existing task. If performClearTask returns a surviving
            // instance, its task is moved to the front and the intent is delivered to it.
            if (((request.launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ||
                    isDocumentTaskMode(request.launchFlags) ||
                    request.launchSingleInstance ||
                    request.launchSingleTask)
                    && (topRecord = performClearTask(existingRecord.task, request.record, request.launchFlags)) != null) {
                Logger.info(logTag, "startActivityLocked: deliverNewIntent_1");
                activityManager.moveTaskToFront(topRecord.task.taskId, 0);
                deliverNewIntent(topRecord, record.intent, record.resultRecord);
                delivered = true;
            }

            // NEW_TASK together with CLEAR_TASK finishes every live activity of the existing task
            // and marks that task for reuse by the new record.
            if ((request.launchFlags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) ==
                    (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)) {
                performClearTask(existingRecord.task, null, request.launchFlags);
                request.reuseTask = existingRecord.task;
            } else if ((request.launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 &&
                    !request.launchSingleInstance &&
                    !request.launchSingleTask) {
                // For a plain launch whose component is the task's root activity, a single-top
                // launch delivers the intent to the existing record. Otherwise the record joins
                // that task, but only if the task accepts it.
                if (request.record.component.equals(existingRecord.task.rootActivity.component)) {
                    if ((request.launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 && !request.launchSingleTop) {
                        if (existingRecord.task.canAddActivity(request.record)) {
                            request.addingToTask = true;
                            request.sourceRecord = existingRecord;
                        }
                    } else {
                        Logger.info(logTag, "startActivityLocked: deliverNewIntent_2");
                        activityManager.moveTaskToFront(existingRecord.task.taskId, 0);
                        deliverNewIntent(existingRecord, record.intent, record.resultRecord);
                        delivered = true;
                    }
                } else if ((request.launchFlags & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) == 0) {
                    // Component is not the task root: the record joins the existing task unless
                    // RESET_TASK_IF_NEEDED is set, in which case no outcome is chosen and the
                    // request ends just below.
                    request.addingToTask = true;
                    request.sourceRecord = existingRecord;
                }
            } else if (performClearTask(existingRecord.task, request.record, request.launchFlags) == null) {
                // Reached for clear-top, singleInstance and singleTask launches: when clearing
                // leaves no reusable instance, the new record is added to the existing task
                // instead.
                request.addingToTask = true;
                request.sourceRecord = existingRecord;
            }

            // With neither a task to join nor a task to reuse, the request ends here. If nothing
            // was delivered either, the case is logged and sent to CrashReporter, and 0 is still
            // returned.
            if (!request.addingToTask && request.reuseTask == null) {
                if (!delivered) {
                    Logger.error(logTag, "!delivered && !sc.mAddingToTask && sc.mReuseTask == null, no action for startActivity");
                    CrashReporter.get().report(new RuntimeException("!delivered && !sc.mAddingToTask && sc.mReuseTask == null, " +
                            "no action for startActivity"), "startActivity", null);
                }
                return 0;
            }
        }

        // currentTop stays null until some activity has resumed, which disables both the
        // single-top delivery and the join-current-task fallback below.
        TaskRecord currentTask = resumedRecord == null ? null : resumedRecord.task;
        if (currentTask != null) {
            Logger.debug(logTag, "startActivityLocked: currentTop: %s", currentTask.getTopActivity());
            currentTop = RunningData.findTopActivity(currentTask, request.resetTarget,
                    ActivityRecordG.Status.STOPPING.ordinal());
        }
        Logger.debug(logTag, "startActivityLocked: foundTop: %s", currentTop);

        // Single-top delivery requires that the current top is the same component, that its
        // process has a client, and that SINGLE_TOP, singleTop or singleTask applies. The intent
        // then goes to that instance through performNewIntent instead of creating another one.
        if (currentTop != null && currentTop.component.equals(request.record.component) && currentTop.process != null
                && currentTop.process.getClient() != null &&
                ((request.launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ||
                        request.launchSingleTop || request.launchSingleTask)) {
            activityManager.moveTaskToFront(currentTop.task.taskId, 0);
            Logger.info(logTag, "startActivityLocked: deliverNewIntent_3");
            deliverNewIntent(currentTop, record.intent, record.resultRecord);
            return 0;
        }

        // A launch with no result record that is not joining an existing task opens a new task
        // whenever NEW_TASK is set; otherwise it falls through to the source or current task.
        if (record.resultRecord == null && !request.addingToTask
                && (request.launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            Logger.info(logTag, "startActivityLocked: startActivityInNewTaskLocked_1");
            return startActivityInNewTaskLocked(record);
        }

        // request.sourceRecord is either the live caller or, after the reuse checks, the existing
        // record whose task is being joined.
        if (request.sourceRecord != null) {
            boolean sourceTaskAlive = false;
            TaskRecord task = request.sourceRecord.task;
            // The source task counts only while RunningData still sees it alive; otherwise the
            // record opens a new task further down.
            if (task != null && runningData.isTaskAlive(task)) {
                sourceTaskAlive = true;
            }
            // Clear-top inside the source task: if a matching instance survives the clear, it
            // receives the intent. If that instance was finished too, execution falls through and
            // a fresh instance is added to the same task.
            if (!request.addingToTask && (request.launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                if (sourceTaskAlive) {
                    final ActivityRecordG topRecord = performClearTask(task, request.record, request.launchFlags);
                    if (topRecord != null) {
                        activityManager.moveTaskToFront(topRecord.task.taskId, 0);
                        Logger.info(logTag, "startActivityLocked: deliverNewIntent_4");
                        deliverNewIntent(topRecord, record.intent, record.resultRecord);
                        return 0;
                    }
                }
            } else if (!request.addingToTask &&
                    (request.launchFlags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 &&
                    sourceTaskAlive && markActivityInTask(task, request.record) != null) {
                // finish the existing instance so the new one lands on top
                Logger.info(logTag, "startActivityLocked: reorderToFront clear exist activity");
                // Example: task [A, B, C] and a REORDER_TO_FRONT start of B mark B,
                // finishMarkedActivities asks B's client to finish it, and the new B is then added
                // on top. Liveness is checked again because the task may no longer count as alive
                // after the finish.
                finishMarkedActivities(task);
                sourceTaskAlive = runningData.isTaskAlive(task);
            }
            if (sourceTaskAlive) {
                Logger.info(logTag, "startActivityLocked: startActivityFromSourceTaskLocked_1");
                return startActivityFromSourceTaskLocked(record, task, request.sourceRecord);
            } else {
                Logger.info(logTag, "startActivityLocked: startActivityInNewTaskLocked_2");
                return startActivityInNewTaskLocked(record);
            }
        }

        // No usable source: the new activity joins the resumed task, with that task's top record
        // standing in as the caller.
        if (currentTop != null) {
            Logger.info(logTag, "startActivityLocked: startActivityFromSourceTaskLocked_2");
            return startActivityFromSourceTaskLocked(record, currentTask, currentTop);
        }

        Logger.info(logTag, "startActivityLocked: startActivityInNewTaskLocked_3");
        return startActivityInNewTaskLocked(record);
    }


    /**
     * Redirects the record to a stub activity in the guest's process and starts it in a fresh
     * system task. The TaskRecord is created later, in onActivityCreating, once the system task id
     * is known. Returns -1 when the process could not be started and 0 otherwise.
     */
    private int startActivityInNewTaskLocked(ActivityRecordG record) {
        Logger.info(logTag, "startActivityInNewTaskLocked: " + record.intent);

        Pair<ProcessRecordG, Intent> result = redirectActivityIntent(record.intent, record.info, record.vuserId, record.uuid);
        ProcessRecordG process = result.first;
        Intent intent = result.second;
        Logger.debug(logTag, "startActivityInNewTaskLocked destIntent: %s", intent);

        if (intent == null) {
            Logger.error(logTag, "startActivityInNewTaskLocked bring up stub process failed for intent: " + record.intent);
            return -1;
        }

        record.process = process;
        // Registered before the start so that onActivityCreating can find the record by uuid when
        // the stub comes up.
        runningData.putActivity(record);

        // NEW_TASK with MULTIPLE_TASK makes the system open a separate task for this launch,
        // instead of bringing forward an existing stub task with the same affinity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Logger.info(logTag, "startActivityInNewTaskLocked before fix ");

        // The stub intent is built from scratch, so the recents choice is applied again here.
        // Manifest excludeFromRecents, or recents mode 1, hides the new task from recents.
        if (hasInfoFlag(record.info, ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) ||
                ServerConfig.get().getRecentsMode() == 1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        if (hasIntentFlag(record.intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }

        Logger.debug(logTag, "startActivityInNewTaskLocked Start stub activity in X: %s, isHostServer: %s",
                intent, clientEnv.isHostServer());

        // The stub intent is kept on the record because realStartActivity starts from it, either
        // immediately or after deferral.
        record.stubIntent = intent;
        // A deferrable record whose process is not yet ready is parked in the process's
        // pendingActivity instead of being started now; a non-deferrable record starts immediately
        // regardless of readiness.
        if (process.isReady() || !record.isDeferrable()) {
            realStartActivity(record);
        } else {
            process.pendingActivity = record;
        }
        return 0;
    }


    /**
     * Adds the record to an existing TaskRecord and starts its stub without adding NEW_TASK to the
     * stub intent. When no resultTo was given, srcRecord becomes both the result token and the
     * result record. Returns -1 when the process could not be started and 0 otherwise.
     */
    private int startActivityFromSourceTaskLocked(ActivityRecordG record, TaskRecord sourceTask, ActivityRecordG srcRecord) {
        Logger.debug(logTag, "startActivityFromSourceTaskLocked: sourceTask=%s, intent=%s",
                sourceTask, record.intent);

        Pair<ProcessRecordG, Intent> result = redirectActivityIntent(record.intent, record.info, record.vuserId, record.uuid);
        ProcessRecordG process = result.first;
        Intent intent = result.second;
        Logger.debug(logTag, "startActivityFromSourceTaskLocked destIntent: %s", intent);

        if (intent == null) {
            Logger.error(logTag, "startActivityFromSourceTaskLocked bring up stub process failed for intent: " + record.intent);
            return -1;
        }

        record.process = process;
        runningData.putActivity(record);

        record.task = sourceTask;
        if (record.resultTo == null) {
            record.resultTo = srcRecord.token;
            record.resultRecord = srcRecord;
        }
        // Appended provisionally; onActivityCreating removes the record and appends it to the
        // TaskRecord that matches the system task id it was actually created in.
        sourceTask.activities.addLast(record);
        record.stubIntent = intent;
        Logger.debug(logTag, "startActivityFromSourceTaskLocked newTaskTop: %s", sourceTask.getTopActivity());

        // Same deferral rule as in the new-task path.
        if (process.isReady() || !record.isDeferrable()) {
            realStartActivity(record);
        } else {
            process.pendingActivity = record;
        }
        return 0;
    }


    /**
     * Starts a prepared record from the stub intent, result token, resultWho, requestCode and
     * options stored on it; stubIntent must already be set. Takes no lock.
     */
    final int realStartActivity(ActivityRecordG record) {
        return realStartActivityLocked(record.stubIntent, record.resultTo, record.resultWho, record.requestCode, record.options);
    }


    /**
     * Issues the real system start, after copying the options Bundle. When the result record lives
     * in another process on API 31 or later, the start goes through that process's client.
     * Otherwise HostActivityStarter starts it under the stub package of the result record's
     * virtual process, or the host package when there is no such record or process.
     */
    private int realStartActivityLocked(Intent intent, IBinder resultTo, String resultWho, int requestCode, Bundle options) {
        final Bundle optionsCopy = options == null ? null : new Bundle(options);
        // The platform rejects a start that combines FORWARD_RESULT with a request code, so both
        // result fields are dropped when the flag is set.
        if (hasIntentFlag(intent, Intent.FLAG_ACTIVITY_FORWARD_RESULT)) {
            resultWho = null;
            requestCode = -1;
        }

        Logger.debug(logTag, "realStartActivityLocked: resultTo=%s, resultWho=%s, requestCode=%s, options=%s, intent=%s",
                resultTo, resultWho, requestCode, optionsCopy, intent);
        final ActivityRecordG resultActRecord = runningData.findActivityRecord(resultTo);

        final String callerPkg = resultActRecord != null && resultActRecord.process != null ?
                TagUtils.getStubPackageName(resultActRecord.process.vpid) : null;
        final String finallyCallerPackage = callerPkg != null ? callerPkg : ClientContext.get().getHostPackageName();

        // Applies only on API 31 and later. An unknown resultTo, or a result record hosted in this
        // very process, goes straight to HostActivityStarter. A record with no process, or whose
        // process is not alive, cancels the start.
        if (ApiLevels.atLeastApi31() && resultActRecord != null) {
            if (resultActRecord.process == null) {
                Logger.warn(logTag, "cancel realStartActivity because process was gone: %s", resultActRecord);
                return ActivityManagerCompat.START_CANCELED;
            }
            if (resultActRecord.process.getPid() != Process.myPid()) {
                final ProcessRecordG processRecord = resultActRecord.process;
                if (!processRecord.isAlive()) {
                    Logger.warn(logTag, "cancel realStartActivity because process is not alive: %s", resultActRecord);
                    return ActivityManagerCompat.START_CANCELED;
                }

                try {
                    // Any failure from the remote client, including a dead binder, is turned into
                    // START_CANCELED rather than thrown.
                    return processRecord.getClient().startActivity(intent, resultTo, resultWho, requestCode, optionsCopy);
                } catch (Throwable e) {
                    Logger.warn(logTag, "realStartActivity failed: " + e.getMessage(), e);
                    return ActivityManagerCompat.START_CANCELED;
                }
            }
        }

        return HostActivityStarter.startActivity(finallyCallerPackage, intent, resultTo, resultWho,
                requestCode, optionsCopy);
    }


    /**
     * Uses the same caller selection and API 31 routing as realStartActivityLocked, but for a
     * whole intent array, and passes options on without copying them.
     */
    private int realStartActivities(Intent[] intents, String[] resolvedTypes, IBinder resultTo, Bundle options) {
        final ActivityRecordG resultActRecord = runningData.findActivityRecord(resultTo);
        final String callerPkg = (resultActRecord != null && resultActRecord.process != null) ?
                TagUtils.getStubPackageName(resultActRecord.process.vpid) : null;
        final String finallyCallerPkg = (callerPkg != null) ? callerPkg : ClientContext.get().getHostPackageName();

        if (ApiLevels.atLeastApi31() && resultActRecord != null) {
            if (resultActRecord.process == null) {
                Logger.warn(logTag, "cancel realStartActivities because process was gone: %s", resultActRecord);
                return ActivityManagerCompat.START_CANCELED;
            }
            if (resultActRecord.process.getPid() != Process.myPid()) {
                final ProcessRecordG process = resultActRecord.process;
                if (!process.isAlive()) {
                    Logger.warn(logTag, "cancel realStartActivities because process is not alive: %s", resultActRecord);
                    return ActivityManagerCompat.START_CANCELED;
                }

                try {
                    return process.getClient().startActivities(intents, resolvedTypes, resultTo, options);
                } catch (Throwable e) {
                    Logger.warn(logTag, "realStartActivities failed: " + e.getMessage(), e);
                    return ActivityManagerCompat.START_CANCELED;
                }
            }
        }

        return HostActivityStarter.startActivities(finallyCallerPkg, intents, resolvedTypes, resultTo, options);
    }


    /**
     * Called as a stub activity is created. identity is matched against record uuids, and the
     * system task id finds or creates the TaskRecord. The record is then moved into that task with
     * its real token and CREATING status. Returns null when no record carries that uuid.
     */
    final ActivityRecordG onActivityCreating(String identity, IBinder token, int taskId, Intent intent) {
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            runningData.cleanUp();
            ActivityRecordG previousRecord = runningData.findActivityByUuid(identity);
            if (previousRecord == null) {
                Logger.info(logTag, "onActivityCreating fail found activity(uuid=" + identity + "): " + intent);
                return null;
            }
            TaskRecord taskRecord = runningData.findTask(taskId);
            if (taskRecord == null) {
                // The first activity seen in this system task becomes the root of a new
                // TaskRecord.
                taskRecord = new TaskRecord(taskId, previousRecord);
                runningData.addTask(taskRecord);
                Logger.debug(logTag, "onActivityCreating create new task: %s", taskRecord);
            }

            // Detaches the record from any task it was provisionally added to, so it never sits in
            // two task lists.
            if (previousRecord.task != null) {
                previousRecord.task.activities.remove(previousRecord);
                previousRecord.task = null;
            }
            // A record without a process is matched to a running process by the manifest process
            // name and the virtual uid built from vuserId and the guest app uid.
            if (!previousRecord.hasProcess()) {
                ActivityInfo info = GuestActivityManager.resolveActivityInfo(intent, previousRecord.vuserId);

                previousRecord.process = runningData.findProcess(info.processName, com.seltatra.gaia.os.GaiaUserHandle.getVuid(previousRecord.vuserId, info.applicationInfo.uid));
            }

            previousRecord.task = taskRecord;
            previousRecord.token = token;
            previousRecord.status = ActivityRecordG.Status.CREATING;
            // Re-registered after the token is assigned; the later lifecycle callbacks locate the
            // record through findActivityRecord(token).
            runningData.putActivity(previousRecord);

            taskRecord.activities.addLast(previousRecord);
            Logger.debug(logTag, "onActivityCreating add activityRecord to task: %s", previousRecord);

            return previousRecord;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Status change only; the record keeps the task and token set in onActivityCreating, and an
     * unknown token returns null.
     */
    final ActivityRecordG onActivityCreated(IBinder token) {
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG existRecord = runningData.findActivityRecord(token);
            Logger.debug(logTag, "onActivityCreated: %s", existRecord);
            if (existRecord == null) {
                return null;
            }
            existRecord.status = ActivityRecordG.Status.CREATED;
            return existRecord;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Makes the record resumedRecord, whose task startActivityRecordLocked treats as current. For
     * activities outside the host package that have a process, it also tells the process
     * supervisor the process is shown.
     */
    final ActivityRecordG onActivityResumed(IBinder token) {
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG existRecord = runningData.findActivityRecord(token);
            Logger.debug(logTag, "onActivityResumed: %s", existRecord);
            if (existRecord == null) {
                return null;
            }
            existRecord.status = ActivityRecordG.Status.CREATED;
            resumedRecord = existRecord;
            if (existRecord.process != null && !TagUtils.isHostPackage(existRecord.component.getPackageName())) {
                GProcessSupervisorProvider.markProcessShown(existRecord.process);
            }

            return existRecord;
        } finally {
            lock.unlock();
        }
    }


    /**
     * FINISHING here lets onActivityStopped move the record on to FINISHED.
     */
    final ActivityRecordG onActivityFinishing(IBinder token) {
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG existRecord = runningData.findActivityRecord(token);
            Logger.debug(logTag, "onActivityFinishing: %s", existRecord);
            if (existRecord == null) {
                return null;
            }
            existRecord.status = ActivityRecordG.Status.FINISHING;
            return existRecord;
        } finally {
            lock.unlock();
        }
    }


    final ActivityRecordG onActivityFinished(IBinder token) {
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG existRecord = runningData.findActivityRecord(token);
            Logger.debug(logTag, "onActivityFinished: %s", existRecord);
            if (existRecord == null) {
                return null;
            }
            existRecord.status = ActivityRecordG.Status.FINISHED;
            return existRecord;
        } finally {
            lock.unlock();
        }
    }


    final ActivityRecordG onActivityDestroying(IBinder token) {
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG existRecord = runningData.findActivityRecord(token);
            Logger.debug(logTag, "onActivityDestroying: %s", existRecord);
            if (existRecord == null) {
                return null;
            }
            existRecord.status = ActivityRecordG.Status.DESTROYING;
            return existRecord;
        } finally {
            lock.unlock();
        }
    }


    final ActivityRecordG onActivityDestroyed(IBinder token) {
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG existRecord = runningData.findActivityRecord(token);
            Logger.debug(logTag, "onActivityDestroyed: %s", existRecord);
            if (existRecord == null) {
                return null;
            }
            // The record's token is detached before the status is set, so later callbacks with the
            // same token find no record and return null.
            runningData.updateActivityToken(existRecord, null);
            existRecord.status = ActivityRecordG.Status.DESTROYED;
            return existRecord;
        } finally {
            lock.unlock();
        }
    }


    /**
     * A stop is not a finish: a stopped activity stays live in its task. Only one that was being
     * finished is done once it stops.
     */
    final ActivityRecordG onActivityStopped(IBinder token) {
        Lock lock = runningData.getLock().writeLock();
        lock.lock();
        try {
            ActivityRecordG existRecord = runningData.findActivityRecord(token);
            Logger.debug(logTag, "onActivityStopped: %s", existRecord);
            if (existRecord == null) {
                return null;
            }
            // STOPPING is the status finishMarkedActivities sets before asking the client to
            // finish. Both an app-initiated finish and a cleared one therefore end as FINISHED
            // when the stop arrives.
            if (existRecord.status == ActivityRecordG.Status.FINISHING
                    || existRecord.status == ActivityRecordG.Status.STOPPING) {
                existRecord.status = ActivityRecordG.Status.FINISHED;
            }
            return existRecord;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Prefers the running process name and falls back to the manifest process name when the record
     * has no process yet.
     */
    final String getProcessName(IBinder token) {
        ActivityRecordG record = runningData.findActivityRecord(token);
        if (record == null) {
            return null;
        }
        return record.process != null ? record.process.processName : record.info.processName;
    }


    /**
     * Returns -1 both for unknown tokens and for records that have not yet been placed in a task.
     */
    final int getTaskIdForActivity(IBinder token) {
        ActivityRecordG record = runningData.findActivityRecord(token);
        if (record == null) {
            return -1;
        }
        if (record.task == null) {
            Logger.info(logTag, "getTaskIdForActivity null task: %s", record);
            return -1;
        }
        return record.task.taskId;
    }


    final String getPackageForActivity(IBinder token) {
        ActivityRecordG record = runningData.findActivityRecord(token);
        if (record == null) {
            return null;
        }
        return record.component.getPackageName();
    }


    final ComponentName getComponentForActivity(IBinder token) {
        ActivityRecordG record = runningData.findActivityRecord(token);
        if (record == null) {
            return null;
        }
        return record.component;
    }


    /**
     * The result record, if any, counts as the caller before the source record; returns null when
     * neither exists.
     */
    final String getCallingPackage(IBinder token) {
        ActivityRecordG record = runningData.findActivityRecord(token);
        if (record == null) {
            return null;
        }
        if (record.resultRecord != null) {
            return record.resultRecord.component.getPackageName();
        } else if (record.sourceRecord != null) {
            return record.sourceRecord.component.getPackageName();
        }
        return null;
    }


    /**
     * Same precedence as getCallingPackage, but returns the calling component instead of its
     * package.
     */
    final ComponentName getCallingActivity(IBinder token) {
        ActivityRecordG record = runningData.findActivityRecord(token);
        if (record == null) {
            return null;
        }
        if (record.resultRecord != null) {
            return record.resultRecord.component;
        } else if (record.sourceRecord != null) {
            return record.sourceRecord.component;
        }
        return null;
    }
    
    
    private static void clearExcludeFromRecents(Intent intent) {
        intent.setFlags(intent.getFlags() & (~(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)));
    }
    
    
    private static boolean hasIntentFlag(Intent intent, int flag) {
        return (intent.getFlags() & flag) != 0;
    }

    private static boolean hasInfoFlag(ActivityInfo info, int flag) {
        return (info.flags & flag) != 0;
    }

    /**
     * Document mode means NEW_DOCUMENT without MULTIPLE_TASK; below API 23 it is always false, so
     * those launches never count as document launches.
     */
    private static boolean isDocumentTaskMode(int flags) {
        if (ApiLevels.atLeastApi23()) {
            return (flags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0
                    && (flags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == 0;
        } else {
            return false;
        }
    }


    /**
     * few intent flag need to be adjusted by preferences
     *
     * @see Intent#FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
     */
    private static void applyLaunchFlags(Intent intent, ActivityInfo info) {

        // Recents mode 0 strips EXCLUDE_FROM_RECENTS and mode 1 forces it on; any other mode
        // leaves the caller's flag alone. Example: mode 1 with no flag adds it, while mode 0 with
        // the flag set clears it.
        if (hasIntentFlag(intent, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                && ServerConfig.get().getRecentsMode() == 0) {
            clearExcludeFromRecents(intent);
        }
        
        if (!hasIntentFlag(intent, Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) && 
                1 == ServerConfig.get().getRecentsMode()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        // Manifest noHistory becomes the intent flag, so that redirectActivityIntent copies it
        // onto the stub intent.
        if (hasInfoFlag(info, ActivityInfo.FLAG_NO_HISTORY)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }
    }


    /**
     * mark matched activity to be finished, and return the first matched scrapped activity
     *
     * @return topMostActivityRecord of matched component class
     *
     * @see Intent#FLAG_ACTIVITY_REORDER_TO_FRONT
     */
    private static ActivityRecordG markActivityInTask(TaskRecord taskRecord, ActivityRecordG record) {
        // Walks from the top, so it marks and returns the last added instance. Only that one
        // instance is marked.
        for (Iterator<ActivityRecordG> it = taskRecord.activities.descendingIterator(); it.hasNext(); ) {
            ActivityRecordG existRecord = it.next();
            // Matching here ignores whether the record is alive, unlike performClearTask.
            if (ComponentUtils.isSameComponent(existRecord.component, record.component)) {
                if (!existRecord.marked) {
                    Logger.info(logTag, "markActivityInTaskLocked mark: %s", existRecord);
                }
                existRecord.marked = true;
                return existRecord;
            }
        }
        return null;
    }


    /**
     * mark activity to be finished, and return the first matched scrapped activity
     *
     * @return found matched activity
     *
     * @see Intent#FLAG_ACTIVITY_CLEAR_TOP
     */
    private static ActivityRecordG performClearTask(TaskRecord taskRecord, ActivityRecordG record, int launchFlags) {
        // With a null record, every live activity is marked. Otherwise marking starts after the
        // first live match from the bottom. Example: live [A, B, C, D] with record C marks D and
        // returns C.
        boolean marking = record == null;
        ActivityRecordG topActivityRecord = null;
        for (ActivityRecordG existRecord : taskRecord.activities) {
            if (RunningData.isAlive(existRecord)) {
                if (marking) {
                    if (!existRecord.marked) {
                        Logger.info(logTag, "performClearTaskLocked mark: %s", existRecord);
                    }
                    existRecord.marked = true;
                } else {
                    // Only the first live match sets topActivityRecord; any later match falls into
                    // the marking phase and is finished too.
                    if (ComponentUtils.isSameComponent(existRecord.component, record.component)) {
                        topActivityRecord = existRecord; // clear to the record above me
                        marking = true;
                    }
                }
            }
        }

        // a standard activity without single-top is finished too and started again
        if (topActivityRecord != null && topActivityRecord.launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
            // Example: live [A, B, C] with a standard B and no SINGLE_TOP marks both B and C and
            // returns null, so the caller starts a fresh B instead of delivering to the old one.
            if ((launchFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 &&
                    !isDocumentTaskMode(launchFlags)) {
                if (!topActivityRecord.marked) {
                    Logger.info(logTag, "performClearTaskLocked mark ret: %s", topActivityRecord);
                }
                topActivityRecord.marked = true;
                topActivityRecord = null;
            }
        }

        // Finishing runs once marking has started, which is always the case when record is null.
        if (marking) {
            finishMarkedActivities(taskRecord);
        }
        return topActivityRecord;
    }


    /**
     * Moves the task of the given activity to front when another task is current.
     */
    private void bringTaskToFront(ActivityRecordG dest) {
        TaskRecord currentTask = resumedRecord == null ? null : resumedRecord.task;
        if (currentTask != null && currentTask != dest.task) {
            activityManager.moveTaskToFront(dest.task.taskId, 0);
        }
    }


    /**
     * Walks from the top down and asks the client to finish each marked record that is still
     * CREATING or CREATED. STOPPING is set first so that onActivityStopped later marks the record
     * FINISHED. Other statuses are skipped, and client failures are only logged.
     */
    private static void finishMarkedActivities(TaskRecord task) {
        Logger.debug(logTag, "finishMarkedActivityLocked: %s", task);
        Iterator<ActivityRecordG> iterator = task.activities.descendingIterator();
        while (iterator.hasNext()) {
            final ActivityRecordG r = iterator.next();
            if (r.marked) {
                Logger.debug(logTag, "finishMarkedActivityLocked activity: %s", r);
                try {
                    if (r.status == ActivityRecordG.Status.CREATING ||
                            r.status == ActivityRecordG.Status.CREATED) {
                        r.status = ActivityRecordG.Status.STOPPING;
                        r.process.getClient().finishActivity(r.token);
                    }
                } catch (Throwable e) {
                    Logger.error(logTag, e);
                }
            }
        }
    }


    /**
     * Picks the dialog stub class when GuestDialogStub judges the guest activity dialog-styled for
     * this vpid, and the regular stub class otherwise.
     */
    private static String getStubActivityName(int vpid, ActivityInfo info) {
        String name;
        boolean isDialog = GuestDialogStub.isDialogStyle(info, vpid);
        if (isDialog) {
            name = TagUtils.getStubDialogClass(vpid);
        } else {
            name = TagUtils.getStubActivityClass(vpid);
        }
        Logger.verbose(logTag, "fetchStubActivity: %s", name);
        return name;
    }


    /**
     * Gets a guest process from GProcessSupervisorProvider and builds the intent the system
     * actually launches. It is explicit for the process's stub package and stub class, carries the
     * guest component in its type, and packs the full guest intent, component, user and uuid in
     * through StubIntentData. Returns (null, null) when no process could be started.
     */
    private static Pair<ProcessRecordG, Intent> redirectActivityIntent(Intent intent, ActivityInfo info, int vuserId,
            String uuid) {
        intent = new Intent(intent);
        ProcessRecordG process = GProcessSupervisorProvider.startProcess(info, vuserId);
        if (process == null) {
            Logger.info(logTag, "failed to start process while redirectActivityIntent: %s", intent);
            return new Pair<>(null, null);
        }
        // Starts from an empty intent; only the three flags below are carried over directly, and
        // everything else travels inside StubIntentData.
        Intent destIntent = new Intent();
        final int launchFlags = intent.getFlags();
        // share the task info from source Intent
        if ((launchFlags & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            destIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        if ((launchFlags & Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0) {
            destIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        }
        if ((launchFlags & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            destIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        destIntent.setClassName(TagUtils.getStubPackageName(process.vpid), getStubActivityName(process.vpid, info));
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = ComponentUtils.toComponentName(info);
        }
        // An activity alias is replaced by its targetActivity, with the class name expanded
        // against the package, so the stub receives the real class.
        if (info.targetActivity != null) {
            component = new ComponentName(info.packageName, ComponentUtils.getFullClassName(info.packageName, info.targetActivity));
        }
        destIntent.setType(component.flattenToString());
        intent.setComponent(component);

        // A null uuid gets a fresh random value, so the stub intent always carries one.
        uuid = uuid == null ? UUID.randomUUID().toString() : uuid;
        new StubIntentData(uuid, intent, component, vuserId).writeTo(destIntent);
        Logger.debug(logTag, "redirectActivityIntent: stubIntent=%s", destIntent);
        return new Pair<>(process, destIntent);
    }


    /**
     * Sends the intent to an already running instance through its process client, with
     * creatorRecord's package passed as the sender. Failures are logged and reported to
     * CrashReporter but never thrown, so the calling start path still returns 0.
     */
    private static void deliverNewIntent(ActivityRecordG targetRecord, Intent intent, ActivityRecordG creatorRecord) {
        if (targetRecord == null) {
            return;
        }
        String creator = creatorRecord == null ? null : creatorRecord.component.getPackageName();
        Logger.debug(logTag, "deliverNewIntentLocked: creator=%s, targetRecord=%s, newIntent=%s",
                creator, targetRecord, intent);
        try {
            targetRecord.process.getClient().performNewIntent(creator, targetRecord.token, intent);
        } catch (Throwable e) {
            Logger.warn(logTag, "call client performNewIntent failed", e);
            CrashReporter.get().report(new RuntimeException("call client performNewIntent failed", e), "deliverNewIntent", null);
        }
    }


    /**
     * Sets the status only, without clearing the token mapping as onActivityDestroyed does.
     */
    static void markActivityDestroyed(ActivityRecordG record) {
        record.status = ActivityRecordG.Status.DESTROYED;
    }


    /**
     * Mutable working state for one startActivityRecordLocked call. It holds the launch-mode
     * booleans and normalised flags, a source record that may be dropped or replaced, and the
     * addingToTask and reuseTask outcomes of the reuse checks.
     */
    private static final class LaunchRequest {

        private ActivityInfo info;

        private int launchFlags;
        private boolean launchSingleTop;
        private boolean launchSingleInstance;
        private boolean launchSingleTask;

        private boolean launchTaskBehind;
        private boolean addingToTask;
        private boolean noAnimation;

        private ActivityRecordG record;
        private ActivityRecordG sourceRecord;
        private Object options;
        private Intent intent;
        /**
         * Set to the record itself under PREVIOUS_IS_TOP and passed to RunningData.findTopActivity
         * when looking for the current top.
         */
        private ActivityRecordG resetTarget;

        private TaskRecord targetTask;
        /**
         * Set when NEW_TASK with CLEAR_TASK empties an existing task; when non-null,
         * startActivityRecordLocked continues past the reuse block.
         */
        private TaskRecord reuseTask;

        private ActivityLauncher launcher;

        private LaunchRequest(ActivityLauncher launcher, ActivityRecordG record, ActivityRecordG sourceRecord) {
            this.launcher = launcher;
            this.record = record;
            this.sourceRecord = sourceRecord;
            intent = record.intent;
            info = record.info;
            // Platform ActivityOptions rebuilt from the record's Bundle, or null;
            // findExistingActivity reads the launch task id from it.
            options = ActivityOptionsCompat2.Util.getActivityOptions(record.options);

            launchSingleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            launchSingleInstance = info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
            launchSingleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            // Document mode is applied first, so the NEW_DOCUMENT checks below see the flags
            // implied by the manifest.
            launchFlags = applyDocumentLaunchMode(info, launchSingleInstance, launchSingleTask, intent.getFlags());
            if (ApiLevels.atLeastApi23()) {
                launchTaskBehind = ActivityOptionsCompat2.Util.getLaunchTaskBehind(options)
                        && !launchSingleTask && !launchSingleInstance
                        && (launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0;

                // An always-document launch, or a launch-behind document launch, also gets
                // MULTIPLE_TASK, so each one opens its own task.
                if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0
                        && (launchTaskBehind || info.documentLaunchMode
                                == ActivityInfo.DOCUMENT_LAUNCH_ALWAYS)) {
                    launchFlags |= Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                }
            } else {
                launchTaskBehind = false;
            }
            addingToTask = false;
            resetTarget = (launchFlags & Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP) != 0 ? this.record : null;
            noAnimation = (launchFlags & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0;

            Logger.verbose(logTag, "mLaunchSingleTop=%s, mLaunchSingleInstance=%s, mLaunchSingleTask=%s",
                    launchSingleTop, launchSingleInstance, launchSingleTask);
        }

        /**
         * Example: singleTask with NEW_DOCUMENT and MULTIPLE_TASK drops both flags. A standard
         * activity with documentLaunchMode always or intoExisting gains NEW_DOCUMENT, and one with
         * never loses MULTIPLE_TASK. Below API 23 the flags are returned unchanged.
         */
        private static int applyDocumentLaunchMode(ActivityInfo info, boolean launchSingleInstance, boolean
             		launchSingleTask, int launchFlags) {
            if (!ApiLevels.atLeastApi23()) {
                return launchFlags;
            }

            if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0 &&
                    (launchSingleInstance || launchSingleTask)) {
                launchFlags &= ~Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                launchFlags &= ~Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
            } else {
                switch (info.documentLaunchMode) {
                    case ActivityInfo.DOCUMENT_LAUNCH_NONE:
                        break;
                    case ActivityInfo.DOCUMENT_LAUNCH_ALWAYS:
                        launchFlags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                        break;
                    case ActivityInfo.DOCUMENT_LAUNCH_NEVER:
                        launchFlags &= ~Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                        break;
                    case ActivityInfo.DOCUMENT_LAUNCH_INTO_EXISTING:
                        launchFlags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                        break;
                }
            }
            return launchFlags;
        }
        
        
        /**
         * No caller means there is no task to join, so NEW_TASK is forced. A singleInstance
         * caller, or a singleInstance or singleTask target, also forces it, because such
         * activities do not share the caller's task.
         */
        private void ensureNewTaskFlag() {
            if (sourceRecord == null) {
                if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                    launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                }
            } else if (sourceRecord.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE || launchSingleInstance || launchSingleTask) {
                launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
            }
        }


        private void resolveTargetTask() {
            if (sourceRecord == null) {
                targetTask = null;
            } else {
                // A dead source is dropped and NEW_TASK forced. request.sourceRecord can then be null
                // while record.sourceRecord is not.
                if (RunningData.isAlive(sourceRecord)) {
                    targetTask = sourceRecord.task;
                } else {
                    if ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                        launchFlags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                    }
                    sourceRecord = null;
                    targetTask = null;
                }
            }
        }


        /**
         * Looks for a running record to reuse. An ActivityOptions launch task id takes precedence
         * and returns that task's top activity. Otherwise a search happens only when the launch
         * would go into an existing task and no result is expected. singleInstance searches by
         * component, LAUNCH_ADJACENT searches by intent filters unless the target is singleTask,
         * and anything else uses findMatchedActivity.
         */
        private ActivityRecordG findExistingActivity() {
            boolean putIntoExistingTask = ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
                    && (launchFlags & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) == 0)
                    || launchSingleInstance || launchSingleTask;
            Logger.verbose(logTag, "mLaunchFlags: %s", GaiaFormatter.formatIntentFlags(launchFlags));
            Logger.verbose(logTag, "putIntoExistingTask_1=%s", putIntoExistingTask);
            // A launch that expects a result is never merged into an existing task through this
            // search.
            putIntoExistingTask = putIntoExistingTask && (record.resultRecord == null);

            Logger.verbose(logTag, "putIntoExistingTask_2=%s", putIntoExistingTask);

            if (options != null) {
                final int launchTaskId = ActivityOptionsCompat2.Util.getLaunchTaskId(options);
                // Example: launchTaskId 7 with no TaskRecord 7 returns null, so no reuse happens
                // even when putIntoExistingTask is true.
                if (launchTaskId >= 0) {
                    Logger.verbose(logTag, "using ActivityOptions.launchTaskId=%d", launchTaskId);
                    TaskRecord pulledTask = launcher.runningData.findTask(launchTaskId);
                    ActivityRecordG activityRecord = pulledTask != null ?
                            launcher.runningData.getTopActivity(pulledTask) : null;
                    Logger.debug(logTag, "using topActivity of Task(%d): %s", launchTaskId, activityRecord);
                    return activityRecord;
                }
            }

            ActivityRecordG existing = null;
            if (putIntoExistingTask) {
                if (launchSingleInstance) {
                    existing = launcher.runningData.findActivityByIntent(intent, info, false);
                    Logger.debug(logTag, "find SingleInstanceRecord with component: %s", existing);
                } else if ((launchFlags & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0) {
                    existing = launcher.runningData.findActivityByIntent(intent, info, !launchSingleTask);
                    Logger.debug(logTag, "find SingleInstanceRecord with %s: %s",
                            launchSingleTask ? "component" : "intentFilters", existing);
                } else {
                    existing = launcher.runningData.findMatchedActivity(this.record);
                    Logger.debug(logTag, "find MatchedActivityRecord: %s", existing);
                }
            }
            return existing;
        }

    }


}
