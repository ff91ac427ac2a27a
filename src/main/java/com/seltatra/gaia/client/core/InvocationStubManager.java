/*
 * Builds and holds, for the current process, the set of invocation stubs (hooks) it needs, keyed
 * by each stub's concrete class. initHooks runs once and picks a set from the process role
 * reported by ClientContext: the host gets none, the supervisor a few, and a guest a large set,
 * part of it gated by API level. installAll then calls install on each registered stub, and
 * getStub and ensureHook look a stub up by class afterwards. The shared state is the singleton's
 * stub map and a static initialized flag that makes a second initHooks call throw. installAll only
 * sees stubs that are already registered, so initHooks has to run before it.
 */
package com.seltatra.gaia.client.core;

import android.util.Log;

import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.InstallLogger;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.interfaces.InvocationStub;
import com.seltatra.gaia.client.proxy.CrashReporter;
import com.seltatra.gaia.helper.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public final class InvocationStubManager {
    private static final String LOG_TAG = TagUtils.getTag(InvocationStubManager.class);

    /**
     * Eagerly created, and the constructor is private, so this is the only instance and its stub
     * map serves the whole process.
     */
    private static InvocationStubManager instance = new InvocationStubManager();

    /**
     * Static and set only at the very end of initHooks, so if a stub constructor or registration
     * throws partway through, the flag stays false and a later initHooks call is not rejected.
     */
    private static boolean initialized;

    /**
     * Holds at most one stub per concrete class, because registerStub uses stub.getClass() as the
     * key. A guest on API 28 or higher registers 49 stubs here (23 unconditional plus 26
     * version-gated), and installAll adds one more.
     */
    private Map<Class<?>, InvocationStub> stubs = new HashMap<>(64);

    private InvocationStubManager() {
    }

    public static InvocationStubManager getInstance() {
        return instance;
    }

    /**
     * Calls install on every registered stub without checking isEnabled. A Throwable from one stub
     * is reported to CrashReporter and the loop moves on to the next, so one failing hook does not
     * stop the rest. The order follows HashMap iteration over Class keys, not registration order.
     */
    public final void installAll() {
        for (InvocationStub stub : stubs.values()) {
            try {
                stub.install();
            } catch (Throwable e) {
                CrashReporter.get().report(e, "unknown", "guest", "HOOK_FAILED", null);
            }
        }
        // Registered only after the loop ends, so the HashMap is not changed while the for-each
        // iterates over it, which would risk ConcurrentModificationException. As a result this
        // call does not install this stub. It only becomes reachable through getStub and
        // ensureHook. The instance comes from getInstance, not new.
        registerStub(com.seltatra.gaia.client.hook.service.deferred.DeferredStub.getInstance());
    }

    // for inner use
    private static boolean isInitialized() {
        return initialized;
    }

    /**
     * Only registers stubs and installs none. The role checks run in the order host, supervisor,
     * guest, so a process matching several roles gets the first matching set. A process matching
     * none registers nothing but is still marked initialized, and any later call throws.
     */
    public final void initHooks() {
        if (InvocationStubManager.isInitialized()) {
            throw new IllegalStateException("InvocationStubManager Has been initialized.");
        }
        Logger.log(LOG_TAG, "onAttachBaseContext start on " + ClientContext.get().getProcessName());
        InstallLogger installLogger = new InstallLogger("initHooks performance");
        installLogger.tick();

        // The host process registers no stubs, and only the timing line is logged.
        if (ClientContext.get().isHostProcess()) {
            Log.d(LOG_TAG, installLogger.mark("host").tick());
        } else if (ClientContext.get().isSupervisorProcess()) {
            registerStub(new com.seltatra.gaia.client.hook.activity.ActivityManagerHook());
            registerStub(new com.seltatra.gaia.client.hook.activity.HandlerCallbackInstaller());
            registerStub(new com.seltatra.gaia.client.hook.service.shared.SharedStub());

            if (ApiLevels.atLeastApi28()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api28.Api28Stub());
            }
            Log.d(LOG_TAG, installLogger.mark("supervisor").tick());
        } else if (ClientContext.get().isGuestProcess()) {
            registerStub(new com.seltatra.gaia.client.hook.service.guestleading.GuestLeadingStub());

            registerStub(new com.seltatra.gaia.client.hook.activity.ActivityManagerHook());
            registerStub(new com.seltatra.gaia.client.hook.service.shared.SharedStub());
            // Obtained through getInstance rather than new, unlike most stubs here, so the map
            // holds whatever instance that accessor returns.
            registerStub(com.seltatra.gaia.client.hook.activity.ActivityThreadHandlerInstaller.getInstance());

            registerStub(new com.seltatra.gaia.client.hook.service.guestfirst.GuestFirstStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestsecond.GuestSecondStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestthird.GuestThirdStub());

            registerStub(new com.seltatra.gaia.client.hook.service.location.LocationServiceHook());
            registerStub(new com.seltatra.gaia.client.hook.service.guestfourth.GuestFourthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestfifth.GuestFifthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestsixth.GuestSixthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttriple.GuestSeventhStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttriple.GuestEighthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttriple.GuestNinthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttenth.GuestTenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesteleventh.GuestEleventhStub());
            registerStub(new com.seltatra.gaia.client.hook.service.account.AccountServiceHook());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttwelfth.GuestTwelfthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestthirteenth.GuestThirteenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestfourteenth.GuestFourteenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestfifteenth.GuestFifteenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestsixteenth.GuestSixteenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestseventeenth.GuestSeventeenthStub());

            if (ApiLevels.atLeastApi18()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api18first.Api18FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api18second.Api18SecondStub());
            }

            if (ApiLevels.atLeastApi19()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api19first.Api19FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api19second.Api19SecondStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api19third.Api19ThirdStub());
                // Api19FourthStub shares the api19and25 package with Api25ThirdStub further down,
                // but they are separate classes, so both keys stay in the map on API 25 or higher.
                registerStub(new com.seltatra.gaia.client.hook.service.api19and25.Api19FourthStub());
            }

            if (ApiLevels.atLeastApi21()) {
                registerStub(new com.seltatra.gaia.client.hook.alarm.AlarmManagerHook());
                registerStub(new com.seltatra.gaia.client.hook.service.api21second.Api21SecondStub());
                // Api21ThirdStub and Api23FifthStub in the next group come from sibling api21and23
                // subpackages and are distinct keys.
                registerStub(new com.seltatra.gaia.client.hook.service.api21and23.api21.Api21ThirdStub());
            }

            if (ApiLevels.atLeastApi23()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api23first.Api23FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api23second.Api23SecondStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api23third.Api23ThirdStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api23fourth.Api23FourthStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api21and23.api23.Api23FifthStub());
                registerStub(new com.seltatra.gaia.client.hook.jobscheduler.JobSchedulerHook());
                registerStub(new com.seltatra.gaia.client.hook.service.api23seventh.Api23SeventhStub());
            }

            if (ApiLevels.atLeastApi24()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api24.Api24Stub());
            }

            if (ApiLevels.atLeastApi25()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api25first.Api25FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api25second.Api25SecondStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api19and25.Api25ThirdStub());
            }

            if (ApiLevels.atLeastApi26()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api26first.Api26FirstStub());
                // Api26SecondStub and Api27SecondStub in the next group sit in sibling api26and27
                // subpackages and are distinct map keys, so API 27 or higher keeps both.
                registerStub(new com.seltatra.gaia.client.hook.service.api26and27.api26.Api26SecondStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api26third.Api26ThirdStub());
            }

            if (ApiLevels.atLeastApi27()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api27first.Api27FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api26and27.api27.Api27SecondStub());
            }

            if (ApiLevels.atLeastApi28()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api28.Api28Stub());
            }

            Log.d(LOG_TAG, installLogger.mark("guest").tick());
        }

        // Reached only when every constructor and registerStub call above has returned normally.
        initialized = true;
        Logger.log(LOG_TAG, "onAttachBaseContext over on " + ClientContext.get().getProcessName());
    }

    private void initHooksLegacy() {
        InstallLogger installLogger = new InstallLogger("initHooks performance");
        installLogger.tick();
        if (ClientContext.get().isHostProcess()) {
            Log.d(LOG_TAG, installLogger.mark("host").tick());
            return;
        }
        if (ClientContext.get().isSupervisorProcess()) {
            registerStub(new com.seltatra.gaia.client.hook.activity.ActivityManagerHook());
            registerStub(new com.seltatra.gaia.client.hook.activity.HandlerCallbackInstaller());
            registerStub(new com.seltatra.gaia.client.hook.service.shared.SharedStub());

            if (ApiLevels.atLeastApi28()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api28.Api28Stub());
            }
            Log.d(LOG_TAG, installLogger.mark("supervisor").tick());
            return;
        }
        if (ClientContext.get().isGuestProcess()) {
            registerStub(new com.seltatra.gaia.client.hook.service.guestleading.GuestLeadingStub());

            registerStub(new com.seltatra.gaia.client.hook.activity.ActivityManagerHook());
            registerStub(new com.seltatra.gaia.client.hook.service.shared.SharedStub());
            registerStub(com.seltatra.gaia.client.hook.activity.ActivityThreadHandlerInstaller.getInstance());

            registerStub(new com.seltatra.gaia.client.hook.service.guestfirst.GuestFirstStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestsecond.GuestSecondStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestthird.GuestThirdStub());

            registerStub(new com.seltatra.gaia.client.hook.service.location.LocationServiceHook());
            registerStub(new com.seltatra.gaia.client.hook.service.guestfourth.GuestFourthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestfifth.GuestFifthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestsixth.GuestSixthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttriple.GuestSeventhStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttriple.GuestEighthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttriple.GuestNinthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttenth.GuestTenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guesteleventh.GuestEleventhStub());
            registerStub(new com.seltatra.gaia.client.hook.service.account.AccountServiceHook());
            registerStub(new com.seltatra.gaia.client.hook.service.guesttwelfth.GuestTwelfthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestthirteenth.GuestThirteenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestfourteenth.GuestFourteenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestfifteenth.GuestFifteenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestsixteenth.GuestSixteenthStub());
            registerStub(new com.seltatra.gaia.client.hook.service.guestseventeenth.GuestSeventeenthStub());

            if (ApiLevels.atLeastApi18()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api18first.Api18FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api18second.Api18SecondStub());
            }

            if (ApiLevels.atLeastApi19()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api19first.Api19FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api19second.Api19SecondStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api19third.Api19ThirdStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api19and25.Api19FourthStub());
            }

            if (ApiLevels.atLeastApi21()) {
                registerStub(new com.seltatra.gaia.client.hook.alarm.AlarmManagerHook());
                registerStub(new com.seltatra.gaia.client.hook.service.api21second.Api21SecondStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api21and23.api21.Api21ThirdStub());
            }

            if (ApiLevels.atLeastApi23()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api23first.Api23FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api23second.Api23SecondStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api23third.Api23ThirdStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api23fourth.Api23FourthStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api21and23.api23.Api23FifthStub());
                registerStub(new com.seltatra.gaia.client.hook.jobscheduler.JobSchedulerHook());
                registerStub(new com.seltatra.gaia.client.hook.service.api23seventh.Api23SeventhStub());
            }

            if (ApiLevels.atLeastApi24()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api24.Api24Stub());
            }

            if (ApiLevels.atLeastApi25()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api25first.Api25FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api25second.Api25SecondStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api19and25.Api25ThirdStub());
            }

            if (ApiLevels.atLeastApi26()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api26first.Api26FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api26and27.api26.Api26SecondStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api26third.Api26ThirdStub());
            }

            if (ApiLevels.atLeastApi27()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api27first.Api27FirstStub());
                registerStub(new com.seltatra.gaia.client.hook.service.api26and27.api27.Api27SecondStub());
            }

            if (ApiLevels.atLeastApi28()) {
                registerStub(new com.seltatra.gaia.client.hook.service.api28.Api28Stub());
            }

            Log.d(LOG_TAG, installLogger.mark("guest").tick());
        }
    }

    /**
     * Any later registration of the same class replaces the earlier one without warning. Because
     * the key is the runtime class, lookups must pass the exact concrete class; a superclass or
     * interface finds nothing.
     */
    private void registerStub(InvocationStub stub) {
        stubs.put(stub.getClass(), stub);
    }

    /**
     * The unchecked cast holds because each entry is stored under its own class. The method
     * returns null for any class never registered, for example a guest stub queried in the host
     * process.
     */
    public final <T extends InvocationStub> T getStub(Class<T> clazz) {
        return (T) stubs.get(clazz);
    }

    /**
     * Runs install again for one stub on demand. Unlike installAll, it silently skips a stub that
     * is not registered or reports isEnabled false, and a failure is only logged, not sent to
     * CrashReporter. A stub that installAll already handled may therefore have install called more
     * than once.
     */
    public final <T extends InvocationStub> void ensureHook(Class<T> clazz) {
        InvocationStub stub = getStub(clazz);
        if (stub == null || !stub.isEnabled()) {
            return;
        }
        Logger.logArgs(LOG_TAG, "ensureHook: ", clazz);
        try {
            stub.install();
        } catch (Throwable e) {
            Logger.logThrowable(LOG_TAG, "ensureHook", e);
        }
    }

}
