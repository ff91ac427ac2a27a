/*
 * Runs one guest APK, named by the apk system property, through a whole lifecycle against the
 * in-process supervisor and prints each step's result. It creates a user, installs the package,
 * registers an observer and lists the users. It then resolves the launcher activity and reports
 * the parked activity record, starts the first declared service, broadcasts the first receiver's
 * first action, and uninstalls. Every step shares the new user id and the installed package name.
 * The fixture's calls list is cleared before the service and broadcast steps, so each printout
 * shows only what that step told the guest process.
 */
package com.seltatra.gaia;

import android.content.Intent;
import android.os.Process;

import com.seltatra.gaia.appmanager.AppManager;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.GaiaApplication;
import com.seltatra.gaia.client.core.AppEventListener;
import com.seltatra.gaia.os.UserInfoG;
import com.seltatra.gaia.remote.ApkInfo;
import com.seltatra.gaia.remote.AppProceedInfo;
import com.seltatra.gaia.remote.GuestAppInfo;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.ServiceStubs;
import com.seltatra.gaia.server.am.GuestAppFixture;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;
import com.seltatra.gaia.server.ipc.ActivityManagerStub;
import com.seltatra.gaia.server.ipc.IGuestActivityManager;
import com.seltatra.gaia.server.pm.LibraryRegistry;
import com.seltatra.gaia.server.pm.PackageG;
import com.seltatra.gaia.server.pm.PackageParserG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/** The start example (README "Start"): mvn -q test -Dtest=StartExample -Dapk=/tmp/demo.apk */
@RunWith(RobolectricTestRunner.class)
@Config(application = GaiaApplication.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // When no property is given, the default text is not an existing file, so the next line
        // fails at once with a readable message.
        File apk = new File(System.getProperty("apk", "(none given: pass -Dapk=/path/app.apk)"));
        if (!apk.isFile()) throw new AssertionError("APK file not found: " + apk);
        // The fixture sets up the supervisor side and returns the app manager proxy; the user and
        // activity services are then fetched from the same client.
        AppManagerAidl app = GuestAppFixture.setUp();
        ServiceStubs.UserManager users = ServiceStubs.UserManagerStub.asInterface(GProcessClient.getInstance().getService("user"));
        IGuestActivityManager am = ActivityManagerStub.asInterface(GProcessClient.getInstance().getService("activity"));

        // a package goes to the users that exist when it is installed, so the user is created first
        int user = users.createUser("demo", 0).id;
        print("createUser", user);
        // Flag 0 asks for a plain install. Any code other than SUCCESS stops the run with the
        // manager's message.
        AppProceedInfo installed = app.installApk(apk.getPath(), 0);
        if (installed.code != AppProceedInfo.Code.SUCCESS) throw new AssertionError("install: " + installed.code + " " + installed.msg);
        String pkg = installed.apkInfo.pkgName;
        print("install", installed.code + " " + pkg);

        // Registering calls onInitApps at once, as AppManagerJobsTest expects with "init" first.
        // So the apps line lists the packages the manager knows at this point, and the other
        // callbacks are left empty.
        AppManager.getInstance().registerObserver(new AppEventListener() {
            public void onInitApps(List<GuestAppInfo> apps, List<AppProceedInfo> runnings, Exception error) {
                StringBuilder names = new StringBuilder();
                for (GuestAppInfo a : apps) names.append(a.packageName).append(' ');
                print("apps", names.toString().trim());
            }
            public void onStartProceed(AppProceedInfo info) { }
            public void onFinishProceed(AppProceedInfo info) { }
            public void onLoadedPkgAdded(GuestAppInfo info) { }
            public void onLoadedPkgReplaced(GuestAppInfo info) { }
            public void onLoadedPkgRemoved(String packageName) { }
        });

        // getUsers(false) is printed as id:name pairs separated by spaces, which lets the demo
        // user be checked next to the existing ones.
        StringBuilder ids = new StringBuilder();
        for (UserInfoG u : users.getUsers(false)) ids.append(u.id).append(':').append(u.name).append(' ');
        print("users", ids.toString().trim());

        // The returned code is printed as-is; LaunchRewriteJobTest expects 0 for a resolvable
        // launcher activity.
        int code = am.resolveActivityIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), user);
        String record = "no activity record";
        // If several processes of the package hold a pending activity, the last one in the list
        // wins. With none, the fallback text is printed.
        for (ProcessRecordG p : RunningData.getInstance().getProcessList(true)) {
            if (p.packageName.equals(pkg) && p.pendingActivity != null) {
                record = p.pendingActivity.component.flattenToShortString() + " record " + p.pendingActivity.uuid
                        + " in process " + p.processName + " (stub " + p.pendingActivity.stubIntent.getComponent().getClassName() + ")";
            }
        }
        print("launch", code + " for user " + user + ": " + record);

        // The APK is parsed again here only to find component names. get(0) below throws if the
        // package declares no service, or no receiver with an intent filter.
        PackageG parsed = PackageParserG.parse(new ApkInfo(pkg, apk.getPath(), (String[]) null));
        Intent service = new Intent().setClassName(pkg, parsed.services.get(0).info.name);
        // Calls from earlier steps are dropped, so the printout holds only what startGuestService
        // sent to the guest process.
        GuestAppFixture.calls.clear();
        print("startService", am.startGuestService(null, service, user) + " guest process told " + GuestAppFixture.calls);

        String action = parsed.receivers.get(0).intents.get(0).getAction(0);
        GuestAppFixture.calls.clear();
        // The uid is the package's uid in the demo user and the pid is this process, so the
        // broadcast is made as the guest. The intent that comes back is what the host then really
        // sends.
        Intent sent = am.broadcastIntentLocked(new Intent(action), null, LibraryRegistry.get().getPackageUid(pkg, user), Process.myPid(), pkg);
        RuntimeEnvironment.getApplication().sendBroadcast(sent);
        // Robolectric delivers the host broadcast only when the main looper runs, so the looper is
        // idled before the calls are printed.
        ShadowLooper.idleMainLooper();
        print("broadcast", sent + " guest process told " + GuestAppFixture.calls);

        print("uninstall", app.uninstall(pkg) + " " + pkg);
    }

    /**
     * Each line carries a [start] prefix and the step name, so the output can be filtered from the
     * test log.
     */
    private static void print(String step, Object result) {
        System.out.println("[start] " + step + ": " + result);
    }
}
