/*
 * Adds home-screen shortcuts, tagged DUAL, for a fixed list of messaging apps, as a
 * LauncherBoundLoader. createData builds one SeduceImportModule per listed package and registers
 * each with ModuleConfigRegistry. bindData snapshots the packages already on the home screen and
 * moves placement onto the UI thread. placeModulesOnScreen puts at most one shortcut into each
 * free hotseat cell among the first five, then sends the rest to workspace cells found by
 * WorkspaceCellFinder. A module is placed only if neither its app nor its module component is on
 * the home screen yet, the app is found in the all-apps list for the current user, and
 * MirrorController supports the package.
 */
package com.seltatra.hider.module.seduceimport;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.android.launcher3.AllAppsList;
import com.android.launcher3.CellLayout;
import com.android.launcher3.ItemInfo;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.LauncherSettings;
import com.android.launcher3.ShortcutInfo;
import com.seltatra.commons.utils.LogUtils;
import com.seltatra.gaia.client.core.MirrorController;
import com.seltatra.hider.LauncherBoundLoader;
import com.seltatra.hider.launcher.placement.CellFinder;
import com.seltatra.hider.launcher.placement.ShortcutPlacer;
import com.seltatra.hider.launcher.placement.WorkspaceCellFinder;
import com.seltatra.hider.modules.SeduceImportModule;
import com.seltatra.hider.modules.config.ModuleConfigRegistry;
import com.seltatra.hider.util.ComponentNames;
import com.seltatra.hider.util.ShortcutFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SeduceImportLauncher extends LauncherBoundLoader<Object> {

    private static final String TAG = LogUtils.makeTag(SeduceImportLauncher.class.getSimpleName());

    private static final String DUAL_TAG = "DUAL";

    /**
     * Order sets priority: earlier packages are tried first, so they take free hotseat cells
     * before later ones fall through to the workspace. The twelve entries are distinct, so no two
     * modules in one run share a package.
     */
    private static final String[] MESSAGING_PACKAGES = {
            "com.whatsapp",
            "com.whatsapp.w4b",
            "com.facebook.katana",
            "com.instagram.android",
            "com.facebook.lite",
            "com.kakao.talk",
            "jp.naver.line.android",
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.UCMobile.intl",
            "org.telegram.messenger",
            "org.thoughtcrime.securesms",
    };

    /**
     * Each call makes a fresh module per package and registers every new module with
     * ModuleConfigRegistry. The list keeps the array's order.
     */
    private static List<SeduceImportModule> buildModules(Context context) {
        List<SeduceImportModule> modules = new ArrayList<>();
        for (String pkg : MESSAGING_PACKAGES) {
            SeduceImportModule module = new SeduceImportModule(context, pkg);
            modules.add(module);
            ModuleConfigRegistry.getInstance().register(module);
        }
        return modules;
    }

    /**
     * Same construction and registration as buildModules.
     */
    private static List<SeduceImportModule> collectModules(Context context) {
        List<SeduceImportModule> modules = new ArrayList<>();
        for (String pkg : MESSAGING_PACKAGES) {
            SeduceImportModule module = new SeduceImportModule(context, pkg);
            modules.add(module);
            ModuleConfigRegistry.getInstance().register(module);
        }
        return modules;
    }

    @Override
    protected final Object createData(Context context) {
        return buildModules(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final void bindData(Object modules, Launcher launcher) {
        // The cast assumes createData's list. Existing home-screen packages are snapshotted here,
        // before switching to the UI thread. The snapshot is not updated while placing, so it only
        // reflects items present beforehand.
        List<SeduceImportModule> modList = (List<SeduceImportModule>) modules;
        Set<String> existingPkgs = new HashSet<>();
        // Records the package-component string of each item already in the launcher's model, for
        // isInstallable to compare against.
        for (ItemInfo itemInfo : LauncherModel.sBgDataModel.itemsIdMap) {
            existingPkgs.add(itemInfo.getPackageNameInComponent());
        }
        launcher.runOnUiThread(() -> placeModulesOnScreen(launcher, modList, existingPkgs));
    }

    /**
     * Same snapshot and UI-thread handoff as bindData, for a list that is already typed.
     */
    private void placeModules(List<SeduceImportModule> modules, Launcher launcher) {
        Set<String> existingPkgs = new HashSet<>();
        for (ItemInfo itemInfo : LauncherModel.sBgDataModel.itemsIdMap) {
            existingPkgs.add(itemInfo.getPackageNameInComponent());
        }
        launcher.runOnUiThread(() -> placeModulesOnScreen(launcher, modules, existingPkgs));
    }

    // Fills free hotseat cells first, then places the remaining modules on the desktop.
    private void placeModulesOnScreen(Launcher launcher, List<SeduceImportModule> modules, Set<String> existingPkgs) {
        AllAppsList list = launcher.getModel().getAllAppsList();
        CellLayout hotseat = launcher.getCellLayout(LauncherSettings.Favorites.CONTAINER_HOTSEAT, 0);
        // j indexes modules across both phases. For each free hotseat cell, the inner loop resumes
        // at j, skips modules that fail isInstallable and places the first that passes. Example:
        // cells 0 and 2 are free and the modules are A (fails), B, C. Cell 0 skips A and places B,
        // leaving j at 2; cell 2 places C, leaving j at 3.
        int j = 0;
        for (int i = 0; i < 5; i++) {
            if (!hotseat.isOccupied(i, 0)) {
                for (; j < modules.size(); j++) {
                    SeduceImportModule mod = modules.get(j);
                    Log.d(TAG, "SeduceImportModule pkg:" + mod.getModuleId() + " x:" + i);
                    if (!isInstallable(existingPkgs, list, mod)) {
                        continue;
                    }
                    final ShortcutInfo info = ShortcutFactory.create(launcher, mod, DUAL_TAG);
                    // The row is written as hotseat, screen 0, cell (i, 0), and the same values
                    // are set on info so the view created from it matches.
                    launcher.getModelWriter().addOrMoveItemInDatabase(
                            info, LauncherSettings.Favorites.CONTAINER_HOTSEAT, 0, i, 0);
                    info.container = LauncherSettings.Favorites.CONTAINER_HOTSEAT;
                    info.cellX = i;
                    info.cellY = 0;
                    final View v = launcher.createShortcut(hotseat, info);
                    launcher.getWorkspace().addInScreen(v, info);
                    // break skips the for loop's own j++, so this increment moves j past the
                    // placed module. Without it, the next free cell would place the same module
                    // again.
                    j++;
                    break;
                }
            }
        }

        Log.d(TAG, "hotseat full j:" + j + " data:" + modules.size());

        // Every module was placed or rejected in the hotseat phase, so the workspace is not
        // touched.
        if (j >= modules.size()) {
            return;
        }

        CellFinder cellFinder = new WorkspaceCellFinder(launcher);

        for (; j < modules.size(); j++) {
            SeduceImportModule mod = modules.get(j);
            Log.d(TAG, "add to desktop : " + mod.getModuleId());
            // Rejected modules are skipped without asking cellFinder for a cell.
            if (isInstallable(existingPkgs, list, mod)) {
                Log.d(TAG, "add to desktop ok: " + mod.getModuleId());
                // Once no free workspace cell is left, placement ends and no later module is
                // placed.
                if (!cellFinder.findNextCell()) {
                    return;
                }
                Log.d(TAG, "add to desktop cell found: " + mod.getModuleId());
                ShortcutInfo info = ShortcutFactory.create(launcher, mod, DUAL_TAG);
                ShortcutPlacer.place(info, launcher, cellFinder);
            }
        }
    }

    /**
     * Rejects a module when its module component or app component is already in the snapshot, when
     * the app is not found for the current user, or when MirrorController does not support the
     * package. Shortcuts placed during this run are not added to the snapshot.
     */
    private static boolean isInstallable(Set<String> existingPkgs, AllAppsList list,
            SeduceImportModule mod) {
        final String pkg = mod.getPackageName();
        String packageComponent = ComponentNames.ofPackage(pkg);
        String moduleComponent = ComponentNames.ofModule(mod.getModuleId());
        if (existingPkgs.contains(moduleComponent)) {
            return false;
        }
        if (existingPkgs.contains(packageComponent)) {
            return false;
        }
        if (list.findAppInfo(pkg, android.os.Process.myUserHandle()) == null) {
            return false;
        }
        if (!MirrorController.getInstance().isPackageSupported(pkg)) {
            return false;
        }
        return true;
    }

    /**
     * Placement happens only through createData and bindData; nothing runs when the launcher
     * becomes ready.
     */
    @Override
    protected final void onLauncherChanged(Launcher launcher) {

    }
}
