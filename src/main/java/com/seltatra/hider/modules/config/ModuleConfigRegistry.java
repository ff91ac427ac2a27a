/*
 * Holds, in one process-wide instance, every SeduceImportModule passed to register, in order and
 * with duplicates, in a copy-on-write list that allows registration from several threads.
 */
package com.seltatra.hider.modules.config;

import com.seltatra.hider.modules.SeduceImportModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide list of the modules that were set up.
 */
public final class ModuleConfigRegistry {
    private static final ModuleConfigRegistry INSTANCE = new ModuleConfigRegistry();

    private final List<SeduceImportModule> modules = new CopyOnWriteArrayList<>();

    public static ModuleConfigRegistry getInstance() {
        return INSTANCE;
    }

    public void register(SeduceImportModule module) {
        modules.add(module);
    }
}
