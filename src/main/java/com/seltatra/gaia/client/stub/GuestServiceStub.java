/*
 * Takes each start of a stub service, pulls the guest intent, the guest ServiceInfo and a record
 * token out of the shell intent's extras, and passes them to GProcessClient. The first time a
 * token is seen in this process, scheduleCreateService runs before scheduleServiceArgs. Every
 * later start with that token calls only scheduleServiceArgs. The set of seen tokens is a static
 * field of the base class, so all GuestN subclasses loaded into one process share it. Binding to
 * the stub is not served. The subclasses Guest0 to Guest63 and Guest200 to Guest250 add no code.
 */
package com.seltatra.gaia.client.stub;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.helper.compat.BundleCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * The stub service a shell intent from GuestActivityManager.createServiceShellIntent starts in guest process N
 * (TagUtils.getStubServiceClassName). It reads the shell's extras and hands the guest service's create and
 * start on to the process client, once per service record token.
 */
public class GuestServiceStub extends Service {

    /**
     * Holds the tokens for which scheduleCreateService has already been called in this process. It
     * is static, so it outlives any single stub instance, and access to it is synchronized on the
     * set itself.
     */
    private static final Set<IBinder> sCreated = new HashSet<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The three keys must match the extras written into the shell intent. This line reads the
        // guest's own intent, which is then passed on as the start argument in place of the shell
        // intent.
        Intent guestIntent = intent.getParcelableExtra("GaiaKey@_guest_intent_");
        // The ServiceInfo describes the guest service to create. It is passed both to create and
        // to each start.
        ServiceInfo info = intent.getParcelableExtra("GaiaKey@_guest_component_info_");
        // The token is read as a binder from the extras bundle. It identifies one service record,
        // and starts that carry the same token are treated as the same guest service.
        IBinder token = BundleCompat.getBinder(intent.getExtras(), "GaiaKey@_guest_component_token_");
        GProcessClient client = GProcessClient.getInstance();
        // Checking and adding under the set's lock makes "first start for this token" atomic, so
        // two threads can never both see the token as new.
        synchronized (sCreated) {
            // add returns true only when the token was absent. For example, if one token arrives
            // with startId 1 and then startId 2, the first call schedules create and args(1), and
            // the second call schedules only args(2).
            if (sCreated.add(token)) {
                // Called ahead of scheduleServiceArgs below, so the client is told to create the
                // guest service before it receives that service's first start arguments.
                client.scheduleCreateService(token, info);
            }
        }
        // Runs on every start, new token or not. It forwards the stub's startId and flags
        // unchanged, together with the guest intent.
        client.scheduleServiceArgs(token, info, startId, flags, guestIntent);
        // START_NOT_STICKY means the system does not restart the stub with a null intent after the
        // process dies. That matters because the lines above dereference intent without any null
        // check.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means the system never delivers a connection to anyone binding the stub
        // itself.
        return null;
    }

    // one declared service per process slot; the class names must match the manifest
    public static class Guest0 extends GuestServiceStub {
    }

    /**
     * Empty, like every slot class. Its nested class name is what makes it a separate service.
     */
    public static class Guest1 extends GuestServiceStub {
    }

    public static class Guest2 extends GuestServiceStub {
    }

    public static class Guest3 extends GuestServiceStub {
    }

    public static class Guest4 extends GuestServiceStub {
    }

    public static class Guest5 extends GuestServiceStub {
    }

    public static class Guest6 extends GuestServiceStub {
    }

    public static class Guest7 extends GuestServiceStub {
    }

    public static class Guest8 extends GuestServiceStub {
    }

    public static class Guest9 extends GuestServiceStub {
    }

    public static class Guest10 extends GuestServiceStub {
    }

    public static class Guest11 extends GuestServiceStub {
    }

    public static class Guest12 extends GuestServiceStub {
    }

    public static class Guest13 extends GuestServiceStub {
    }

    public static class Guest14 extends GuestServiceStub {
    }

    public static class Guest15 extends GuestServiceStub {
    }

    public static class Guest16 extends GuestServiceStub {
    }

    public static class Guest17 extends GuestServiceStub {
    }

    public static class Guest18 extends GuestServiceStub {
    }

    public static class Guest19 extends GuestServiceStub {
    }

    public static class Guest20 extends GuestServiceStub {
    }

    public static class Guest21 extends GuestServiceStub {
    }

    public static class Guest22 extends GuestServiceStub {
    }

    public static class Guest23 extends GuestServiceStub {
    }

    public static class Guest24 extends GuestServiceStub {
    }

    public static class Guest25 extends GuestServiceStub {
    }

    public static class Guest26 extends GuestServiceStub {
    }

    public static class Guest27 extends GuestServiceStub {
    }

    public static class Guest28 extends GuestServiceStub {
    }

    public static class Guest29 extends GuestServiceStub {
    }

    public static class Guest30 extends GuestServiceStub {
    }

    public static class Guest31 extends GuestServiceStub {
    }

    public static class Guest32 extends GuestServiceStub {
    }

    public static class Guest33 extends GuestServiceStub {
    }

    public static class Guest34 extends GuestServiceStub {
    }

    public static class Guest35 extends GuestServiceStub {
    }

    public static class Guest36 extends GuestServiceStub {
    }

    public static class Guest37 extends GuestServiceStub {
    }

    public static class Guest38 extends GuestServiceStub {
    }

    public static class Guest39 extends GuestServiceStub {
    }

    public static class Guest40 extends GuestServiceStub {
    }

    public static class Guest41 extends GuestServiceStub {
    }

    public static class Guest42 extends GuestServiceStub {
    }

    public static class Guest43 extends GuestServiceStub {
    }

    public static class Guest44 extends GuestServiceStub {
    }

    public static class Guest45 extends GuestServiceStub {
    }

    public static class Guest46 extends GuestServiceStub {
    }

    public static class Guest47 extends GuestServiceStub {
    }

    public static class Guest48 extends GuestServiceStub {
    }

    public static class Guest49 extends GuestServiceStub {
    }

    public static class Guest50 extends GuestServiceStub {
    }

    public static class Guest51 extends GuestServiceStub {
    }

    public static class Guest52 extends GuestServiceStub {
    }

    public static class Guest53 extends GuestServiceStub {
    }

    public static class Guest54 extends GuestServiceStub {
    }

    public static class Guest55 extends GuestServiceStub {
    }

    public static class Guest56 extends GuestServiceStub {
    }

    public static class Guest57 extends GuestServiceStub {
    }

    public static class Guest58 extends GuestServiceStub {
    }

    public static class Guest59 extends GuestServiceStub {
    }

    public static class Guest60 extends GuestServiceStub {
    }

    public static class Guest61 extends GuestServiceStub {
    }

    public static class Guest62 extends GuestServiceStub {
    }

    public static class Guest63 extends GuestServiceStub {
    }

    /**
     * The numbering jumps from 63 to 200. The classes up to Guest250 follow the same pattern and
     * share the base class's token set.
     */
    public static class Guest200 extends GuestServiceStub {
    }

    public static class Guest201 extends GuestServiceStub {
    }

    public static class Guest202 extends GuestServiceStub {
    }

    public static class Guest203 extends GuestServiceStub {
    }

    public static class Guest204 extends GuestServiceStub {
    }

    public static class Guest205 extends GuestServiceStub {
    }

    public static class Guest206 extends GuestServiceStub {
    }

    public static class Guest207 extends GuestServiceStub {
    }

    public static class Guest208 extends GuestServiceStub {
    }

    public static class Guest209 extends GuestServiceStub {
    }

    public static class Guest210 extends GuestServiceStub {
    }

    public static class Guest211 extends GuestServiceStub {
    }

    public static class Guest212 extends GuestServiceStub {
    }

    public static class Guest213 extends GuestServiceStub {
    }

    public static class Guest214 extends GuestServiceStub {
    }

    public static class Guest215 extends GuestServiceStub {
    }

    public static class Guest216 extends GuestServiceStub {
    }

    public static class Guest217 extends GuestServiceStub {
    }

    public static class Guest218 extends GuestServiceStub {
    }

    public static class Guest219 extends GuestServiceStub {
    }

    public static class Guest220 extends GuestServiceStub {
    }

    public static class Guest221 extends GuestServiceStub {
    }

    public static class Guest222 extends GuestServiceStub {
    }

    public static class Guest223 extends GuestServiceStub {
    }

    public static class Guest224 extends GuestServiceStub {
    }

    public static class Guest225 extends GuestServiceStub {
    }

    public static class Guest226 extends GuestServiceStub {
    }

    public static class Guest227 extends GuestServiceStub {
    }

    public static class Guest228 extends GuestServiceStub {
    }

    public static class Guest229 extends GuestServiceStub {
    }

    public static class Guest230 extends GuestServiceStub {
    }

    public static class Guest231 extends GuestServiceStub {
    }

    public static class Guest232 extends GuestServiceStub {
    }

    public static class Guest233 extends GuestServiceStub {
    }

    public static class Guest234 extends GuestServiceStub {
    }

    public static class Guest235 extends GuestServiceStub {
    }

    public static class Guest236 extends GuestServiceStub {
    }

    public static class Guest237 extends GuestServiceStub {
    }

    public static class Guest238 extends GuestServiceStub {
    }

    public static class Guest239 extends GuestServiceStub {
    }

    public static class Guest240 extends GuestServiceStub {
    }

    public static class Guest241 extends GuestServiceStub {
    }

    public static class Guest242 extends GuestServiceStub {
    }

    public static class Guest243 extends GuestServiceStub {
    }

    public static class Guest244 extends GuestServiceStub {
    }

    public static class Guest245 extends GuestServiceStub {
    }

    public static class Guest246 extends GuestServiceStub {
    }

    public static class Guest247 extends GuestServiceStub {
    }

    public static class Guest248 extends GuestServiceStub {
    }

    public static class Guest249 extends GuestServiceStub {
    }

    /**
     * Last slot class. It shares the static sCreated of the base class like all the others.
     */
    public static class Guest250 extends GuestServiceStub {
    }
}
