package com.seltatra.gaia.server.am;

import android.os.IBinder;
import android.util.SparseArray;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.remote.GuestProcessInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * What runs in the supervisor's view: the attached processes and the stub slots (vpids) that
 * guest processes occupy. Callers hold {@link #getLock()} around compound operations.
 */
public class RunningData {

    private static final String LOG_TAG = TagUtils.getTag(RunningData.class);

    /** Slots of the GuestInitializerProvider.GuestN stubs declared in the manifest. */
    private static final int STUB_COUNT = 64;
    private static final int MIRROR_STUB_FIRST = 200;
    private static final int MIRROR_STUB_LAST = 250;

    private static final RunningData INSTANCE = new RunningData();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final List<ProcessRecordG> processes = Collections.synchronizedList(new ArrayList<ProcessRecordG>());
    /** Every stub slot; a null value marks a free slot. */
    private final SparseArray<GuestProcessInfo> stubs = new SparseArray<>();

    public static RunningData getInstance() {
        return INSTANCE;
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    public void init() {
        synchronized (stubs) {
            stubs.clear();
            for (int vpid = 0; vpid < STUB_COUNT; vpid++) {
                stubs.put(vpid, null);
            }
            for (int vpid = MIRROR_STUB_FIRST; vpid <= MIRROR_STUB_LAST; vpid++) {
                stubs.put(vpid, null);
            }
        }
        processes.clear();
    }

    // ---------------------------------
    // Stub slots

    public int getFreeStubCount(boolean mirror) {
        int count = 0;
        synchronized (stubs) {
            for (int i = 0; i < stubs.size(); i++) {
                if (stubs.valueAt(i) == null && TagUtils.isMirrorVpid(stubs.keyAt(i)) == mirror) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Gives the slot already held by (vuid, processName), or takes a free one.
     *
     * @return the vpid, or -1 when no slot is free
     */
    public int acquireStub(boolean mirror, int vuid, String packageName, String processName) {
        synchronized (stubs) {
            int free = -1;
            for (int i = 0; i < stubs.size(); i++) {
                int vpid = stubs.keyAt(i);
                if (TagUtils.isMirrorVpid(vpid) != mirror) {
                    continue;
                }
                GuestProcessInfo info = stubs.valueAt(i);
                if (info == null) {
                    if (free < 0) {
                        free = vpid;
                    }
                } else if (info.vuid == vuid && info.processName.equals(processName)) {
                    return vpid;
                }
            }
            if (free < 0) {
                Logger.warn(LOG_TAG, "acquireStub: no free stub for %s", processName);
                return -1;
            }
            GuestProcessInfo info = new GuestProcessInfo();
            info.vuid = vuid;
            info.vpid = free;
            info.packageName = packageName;
            info.processName = processName;
            stubs.put(free, info);
            return free;
        }
    }

    public GuestProcessInfo getProcessInfo(int vpid) {
        synchronized (stubs) {
            return stubs.get(vpid);
        }
    }

    public GuestProcessInfo getGuestProcessInfo(int pid) {
        ProcessRecordG record = getProcessByPid(pid);
        return record == null || !record.isGuest() ? null : getProcessInfo(record.vpid);
    }

    // ---------------------------------
    // Processes

    public void addProcess(ProcessRecordG record) {
        synchronized (processes) {
            if (!processes.contains(record)) {
                processes.add(record);
            }
        }
    }

    /** Drops the record and gives its stub slot back, also for a record that was never added. */
    public void removeProcess(ProcessRecordG record) {
        processes.remove(record);
        if (record.isGuest()) {
            synchronized (stubs) {
                GuestProcessInfo info = stubs.get(record.vpid);
                if (info != null && info.vuid == record.vuid && info.processName.equals(record.processName)) {
                    stubs.put(record.vpid, null);
                }
            }
        }
    }

    /**
     * @param copy true for a snapshot that stays valid while records are removed
     */
    public List<ProcessRecordG> getProcessList(boolean copy) {
        if (copy) {
            synchronized (processes) {
                return new ArrayList<>(processes);
            }
        }
        return Collections.unmodifiableList(processes);
    }

    public ProcessRecordG findProcess(String processName, int vuid) {
        synchronized (processes) {
            for (ProcessRecordG record : processes) {
                if (record.vuid == vuid && record.processName.equals(processName)) {
                    return record;
                }
            }
        }
        return null;
    }

    public ProcessRecordG getProcessByPid(int pid) {
        synchronized (processes) {
            for (ProcessRecordG record : processes) {
                if (record.pid == pid) {
                    return record;
                }
            }
        }
        return null;
    }

    public ProcessRecordG getProcessByBinder(IBinder binder) {
        if (binder == null) {
            return null;
        }
        synchronized (processes) {
            for (ProcessRecordG record : processes) {
                if (binder == record.getClientBinder()) {
                    return record;
                }
            }
        }
        return null;
    }

    public List<ProcessRecordG> findProcessesByPackage(String packageName, int vuserId) {
        List<ProcessRecordG> result = new ArrayList<>();
        synchronized (processes) {
            for (ProcessRecordG record : processes) {
                if (record.vuserId == vuserId && record.packages.contains(packageName)) {
                    result.add(record);
                }
            }
        }
        return result;
    }
}
