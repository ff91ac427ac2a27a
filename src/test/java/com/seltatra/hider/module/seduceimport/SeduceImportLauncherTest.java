/*
 * Starts a whole launcher against Robolectric's package manager and the static model, then checks
 * where dual shortcuts (packages ending in ":dual") are placed. Each test installs packages and
 * puts items into the shared model. It then starts a launcher and polls until the model reaches an
 * expected item count. Finally it reads the duals back as package@container:screen:cellX:cellY
 * strings. The model list is static, so it is emptied before each test.
 */
package com.seltatra.hider.module.seduceimport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.ShortcutInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the stand-in launcher, whose start registers the hider's modules and hands them its
 * lifecycle, and reads the dual shortcuts back from the model.
 */
@RunWith(RobolectricTestRunner.class)
public class SeduceImportLauncherTest {
    /**
     * These match the container constants in LauncherSettings and appear as the container part of
     * the expected strings.
     */
    private static final int HOTSEAT = -101;
    private static final int DESKTOP = -100;

    @Before
    public void clearModel() {
        LauncherModel.sBgDataModel.itemsIdMap.clear();
    }

    @Test
    public void launcherStartPlacesDualShortcutOfInstalledApp() throws Exception {
        install("org.telegram.messenger");
        startLauncher(1);
        assertEquals(Arrays.asList("org.telegram.messenger:dual@-101:0:0:0"), duals());
    }

    @Test
    public void hotseatFirstThenWorkspace_noneForAppsNotInstalled_noneOnSecondRun() throws Exception {
        // Hotseat cells 0 to 3 of 5 and desktop cell 0 are taken. The first dual therefore lands
        // in hotseat cell 4, and the next two fill desktop screen 0 at cellX 1 and 2. The 5
        // existing items plus 3 duals make 8.
        for (int x = 0; x < 4; x++) {
            addItem("com.example.app" + x, HOTSEAT, x);
        }
        addItem("com.example.desk", DESKTOP, 0);
        install("org.telegram.messenger", "com.whatsapp", "com.kakao.talk");
        List<String> expected = Arrays.asList("com.whatsapp:dual@-101:0:4:0",
                "com.kakao.talk:dual@-100:0:1:0", "org.telegram.messenger:dual@-100:0:2:0");

        startLauncher(8);
        assertEquals(expected, duals());

        // A count of 9 is never reached if no dual is added. This start therefore polls the full
        // 300 rounds, about three seconds, before checking that nothing changed.
        startLauncher(9);
        assertEquals(expected, duals());
    }

    @Test
    public void skipsAppAlreadyOnScreen() throws Exception {
        // com.whatsapp already has an item, so only org.telegram.messenger gets a dual. The taken
        // desktop cell leaves hotseat cell 0 free for it.
        addItem("com.whatsapp", DESKTOP, 0);
        install("com.whatsapp", "org.telegram.messenger");
        startLauncher(2);
        assertEquals(Arrays.asList("org.telegram.messenger:dual@-101:0:0:0"), duals());
    }

    private static void install(String... packages) {
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    private static void addItem(String pkg, int container, int cellX) {
        ShortcutInfo item = new ShortcutInfo();
        // Only the component's package is read back by duals. screenId and cellY keep their
        // default of 0.
        item.intent = new Intent().setComponent(new ComponentName(pkg, pkg + ".Main"));
        item.container = container;
        item.cellX = cellX;
        LauncherModel.sBgDataModel.itemsIdMap.add(item);
    }

    // Placing may run on the loader thread and then the UI thread; waits until the model holds
    // `items` items or a few seconds have passed.
    private static void startLauncher(int items) throws InterruptedException {
        Robolectric.buildActivity(Launcher.class).setup();
        // Each round sleeps 10 ms and then runs the main looper's queued work, for at most 300
        // rounds.
        for (int i = 0; i < 300 && LauncherModel.sBgDataModel.itemsIdMap.size() < items; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> duals() {
        List<String> duals = new ArrayList<>();
        for (ItemInfo item : LauncherModel.sBgDataModel.itemsIdMap) {
            String pkg = item.getPackageNameInComponent();
            if (pkg.endsWith(":dual")) {
                duals.add(pkg + "@" + item.container + ":" + item.screenId + ":" + item.cellX + ":" + item.cellY);
            }
        }
        return duals;
    }
}
