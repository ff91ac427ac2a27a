/*
 * Registers two subscribers with the shared EventBus: first a SeduceImportLauncher, then a
 * HomeScreenSetup whose default options are applied before it is registered.
 */
package com.seltatra.hider.component;

import com.seltatra.hider.launcher.EventBus;
import com.seltatra.hider.module.seduceimport.SeduceImportLauncher;

public final class ModuleInitializer {
    public static void initModules() {
        EventBus.getInstance().register(new SeduceImportLauncher());
        com.seltatra.hider.ui.HomeScreenSetup homeScreenSetup = new com.seltatra.hider.ui.HomeScreenSetup();
        homeScreenSetup.getOptions().useDefaults().apply();
        EventBus.getInstance().register(homeScreenSetup);
    }
}
