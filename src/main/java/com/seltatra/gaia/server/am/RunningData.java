/*
 * Keeps the supervisor's shared registry of running things: attached process records and stub
 * slots, activity records with their tasks, and service records with their bindService
 * connections. Each group has its own monitor. The stub array and the synchronized process list
 * have theirs; the activity-uuid map also guards the token map and the task array; and the service
 * map also guards the connection map. init must run first, because acquireStub only hands out slot
 * keys that init created. getInstance returns one shared static instance.
 */
package com.seltatra.gaia.server.am;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.SparseArray;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.stub.IGuestServiceConnection;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.ParceledListSliceG;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * What runs in the supervisor's view: the attached processes and the stub slots (vpids) that
 * guest processes occupy. Callers hold {@link #getLock()} around compound operations.
 */
public class RunningData {

    private static final String LOG_TAG = TagUtils.getTag(RunningData.class);

    /** Slots of the GuestInitializerProvider.GuestN stubs declared in the manifest. */
    private static final int STUB_COUNT = 64;
    /**
     * Mirror slots run from 200 through 250 inclusive (51 keys), after the ordinary keys 0 to 63.
     */
    private static final int MIRROR_STUB_FIRST = 200;
    private static final int MIRROR_STUB_LAST = 250;

    private static final RunningData INSTANCE = new RunningData();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Single calls lock the synchronized wrapper themselves. The loops below lock it explicitly,
     * because iterating it needs the same monitor.
     */
    private final List<ProcessRecordG> processes = Collections.synchronizedList(new ArrayList<ProcessRecordG>());
    /** Every stub slot; a null value marks a free slot. */
    private final SparseArray<GuestProcessInfo> stubs = new SparseArray<>();

    public static RunningData getInstance() {
        return INSTANCE;
    }

    public ReentrantReadWriteLock getLock() {
        return lock;
    }

    /**
     * Puts every slot key in with a null value; before this runs there are no keys, and
     * acquireStub always returns -1. It also forgets all process records but leaves activity, task
     * and service records alone.
     */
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
        // Counts only null slots whose kind, as TagUtils.isMirrorVpid judges it by key, matches
        // the request.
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
        // Scans every slot of the requested kind. A slot already held by the same vuid and process
        // name wins even when a free slot comes earlier; otherwise the first free key is taken,
        // and since SparseArray keeps keys ascending, that is the lowest. Example: slots 0 and 1
        // held by others, slot 2 free, slot 5 held by this (vuid, processName) gives 5, and slot 2
        // stays free.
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
            // The slot stays held until removeProcess gives it back for a record with the same
            // vuid and process name.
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
        // Host records (vpid -1) and unknown pids give null.
        return record == null || !record.isGuest() ? null : getProcessInfo(record.vpid);
    }

    // ---------------------------------
    // Processes

    public void addProcess(ProcessRecordG record) {
        synchronized (processes) {
            // ProcessRecordG does not override equals, so this is an identity check and a record
            // is listed at most once.
            if (!processes.contains(record)) {
                processes.add(record);
            }
        }
    }

    /** Drops the record and gives its stub slot back, also for a record that was never added. */
    public void removeProcess(ProcessRecordG record) {
        processes.remove(record);
        // Host records hold no slot, so only the list entry goes.
        if (record.isGuest()) {
            synchronized (stubs) {
                GuestProcessInfo info = stubs.get(record.vpid);
                // The slot is freed only while it still names this record's vuid and process name,
                // so a slot already handed to another process keeps its holder.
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
        // With copy false, the caller gets a read-only view of the live list, which follows later
        // adds and removes.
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
                // Returns the first match in attach order.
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
                // pid stays -1 until attach, so asking for -1 returns the first record not yet
                // attached.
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
                // Compared by reference; a released record has no client binder and never matches.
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
                // Checks the record's packages set, so a process hosting the package next to its
                // own also matches.
                if (record.vuserId == vuserId && record.packages.contains(packageName)) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    // ---------------------------------
    // Activities and tasks (activity manager)

    private final Map<String, ActivityRecordG> activitiesByUuid = new HashMap<>();
    /**
     * activitiesByUuid's monitor also guards this token map and the task array, and every method
     * here that reads or writes them takes that monitor.
     */
    private final Map<IBinder, ActivityRecordG> activitiesByToken = new HashMap<>();
    private final SparseArray<TaskRecord> tasks = new SparseArray<>();

    /** Live means CREATING or CREATED, the states below STOPPING. */
    public static boolean isAlive(ActivityRecordG record) {
        // A record whose stub has not reported yet (null status) is not live.
        return record != null && record.status != null && record.status.ordinal() < ActivityRecordG.Status.STOPPING.ordinal();
    }

    public ActivityRecordG findActivityRecord(IBinder token) {
        // A record without a token can only be found through findActivityByUuid.
        if (token == null) {
            return null;
        }
        synchronized (activitiesByUuid) {
            return activitiesByToken.get(token);
        }
    }

    public ActivityRecordG findActivityByUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        synchronized (activitiesByUuid) {
            return activitiesByUuid.get(uuid);
        }
    }

    /** Indexes the record by uuid, and by token once it has one. */
    public void putActivity(ActivityRecordG record) {
        synchronized (activitiesByUuid) {
            activitiesByUuid.put(record.uuid, record);
            // A record put before its stub reports has no token; updateActivityToken adds that
            // index later.
            if (record.token != null) {
                activitiesByToken.put(record.token, record);
            }
        }
    }

    public void updateActivityToken(ActivityRecordG record, IBinder token) {
        synchronized (activitiesByUuid) {
            // The old token is unmapped only while it still points at this record, so a token
            // already taken by another record keeps its entry. Passing null leaves the record
            // reachable by uuid only.
            if (record.token != null && activitiesByToken.get(record.token) == record) {
                activitiesByToken.remove(record.token);
            }
            record.token = token;
            if (token != null) {
                activitiesByToken.put(token, record);
            }
        }
    }

    /**
     * Drops the destroyed records, from the indexes and from their tasks, and the tasks left
     * empty. A finishing record stays until its destroy report, which still looks it up by token;
     * a record whose stub has not reported yet (no status) is kept.
     */
    public void cleanUp() {
        synchronized (activitiesByUuid) {
            Iterator<ActivityRecordG> it = activitiesByUuid.values().iterator();
            while (it.hasNext()) {
                ActivityRecordG record = it.next();
                // Only DESTROYED records go; STOPPING, FINISHING and DESTROYING ones stay indexed.
                if (record.status != ActivityRecordG.Status.DESTROYED) {
                    continue;
                }
                // Removing through the iterator keeps the loop valid while the map shrinks.
                it.remove();
                if (record.token != null && activitiesByToken.get(record.token) == record) {
                    activitiesByToken.remove(record.token);
                }
                if (record.task != null) {
                    record.task.activities.remove(record);
                }
            }
            // Walks backwards because removeAt shifts later entries down. A task still holding any
            // record that is not destroyed survives.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.valueAt(i).activities.isEmpty()) {
                    tasks.removeAt(i);
                }
            }
        }
    }

    /**
     * The live activity of the same user that an intent names: by component, or with
     * compareIntentFilters by an equal intent (action, data, type, class, categories).
     */
    public ActivityRecordG findActivityByIntent(Intent intent, ActivityInfo info, boolean compareIntentFilters) {
        ComponentName component = ComponentUtils.toComponentName(info);
        // The user comes from the target app's uid, not from the caller.
        int vuserId = GaiaUserHandle.getVuserId(info.applicationInfo.uid);
        synchronized (activitiesByUuid) {
            // HashMap order is unspecified, so when several records match, which one is returned
            // is not fixed.
            for (ActivityRecordG record : activitiesByUuid.values()) {
                if (!isAlive(record) || record.vuserId != vuserId) {
                    continue;
                }
                if (compareIntentFilters ? intent.filterEquals(record.intent) : component.equals(record.component)) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * The top of a live task of the record's user that the record belongs in: a task whose root is
     * the same component or has the same task affinity.
     */
    public ActivityRecordG findMatchedActivity(ActivityRecordG record) {
        // With a null affinity, a task matches only by its root's component.
        String affinity = record.info.taskAffinity;
        synchronized (activitiesByUuid) {
            // Tasks are scanned by ascending task id, and the first matching task with a live top
            // wins. A matching task whose activities are all stopping or finishing is passed over.
            for (int i = 0; i < tasks.size(); i++) {
                TaskRecord task = tasks.valueAt(i);
                ActivityRecordG root = task.rootActivity;
                if (root == null || root.vuserId != record.vuserId) {
                    continue;
                }
                boolean matches = record.component.equals(root.component)
                        || (affinity != null && affinity.equals(root.info.taskAffinity));
                if (matches) {
                    ActivityRecordG top = getTopActivity(task);
                    if (top != null) {
                        return top;
                    }
                }
            }
        }
        return null;
    }

    public List<ActivityRecordG> getActivitiesOfProcess(int vpid) {
        List<ActivityRecordG> result = new ArrayList<>();
        synchronized (activitiesByUuid) {
            for (ActivityRecordG record : activitiesByUuid.values()) {
                // Any status counts, including destroyed records that cleanUp has not dropped yet.
                if (record.process != null && record.process.getId() == vpid) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    public TaskRecord findTask(int taskId) {
        synchronized (activitiesByUuid) {
            return tasks.get(taskId);
        }
    }

    public void addTask(TaskRecord task) {
        synchronized (activitiesByUuid) {
            // A task with an existing id replaces the old entry.
            tasks.put(task.taskId, task);
        }
    }

    public boolean isTaskAlive(TaskRecord task) {
        // A task counts as alive while it holds a CREATING or CREATED activity.
        return getTopActivity(task) != null;
    }

    public ActivityRecordG getTopActivity(TaskRecord task) {
        return findTopActivity(task, null, ActivityRecordG.Status.STOPPING.ordinal());
    }

    /**
     * The last added activity of the task other than notTop whose status is below
     * maxStatusOrdinal (2 = STOPPING, so live ones only).
     */
    public static ActivityRecordG findTopActivity(TaskRecord task, ActivityRecordG notTop, int maxStatusOrdinal) {
        // Walks from the most recently added activity back to the root.
        Iterator<ActivityRecordG> it = task.activities.descendingIterator();
        while (it.hasNext()) {
            ActivityRecordG record = it.next();
            // notTop lets a caller ask what would be on top once that record leaves. A null status
            // (not reported yet) never counts.
            if (record != notTop && record.status != null && record.status.ordinal() < maxStatusOrdinal) {
                return record;
            }
        }
        return null;
    }

    public GaiaTaskInfo getTaskInfo(int taskId) {
        TaskRecord task = findTask(taskId);
        if (task == null) {
            return null;
        }
        GaiaTaskInfo info = new GaiaTaskInfo();
        info.taskId = task.taskId;
        ActivityRecordG base = null;
        // base is the first activity that is not destroyed, and numActivities counts every such
        // activity, finishing ones included, while top must be live. Example: [A DESTROYED, B
        // FINISHING, C CREATED] gives base B, 2 activities and top C.
        for (ActivityRecordG record : task.activities) {
            if (record.status != ActivityRecordG.Status.DESTROYED) {
                base = base == null ? record : base;
                info.numActivities++;
            }
        }
        ActivityRecordG top = getTopActivity(task);
        info.baseActivity = base == null ? null : base.component;
        info.topActivity = top == null ? null : top.component;
        return info;
    }

    // ---------------------------------
    // Services and connections (activity manager)

    private final Map<String, ServiceRecord> services = new HashMap<>();
    /** Connections by the guest connection's binder. */
    private final Map<IBinder, ArrayList<ConnectionRecord>> connections = new HashMap<>();

    private static String serviceKey(ComponentName component, int vuserId) {
        // Keys look like 0/com.example/com.example.Svc, so the same service in two users gets two
        // separate records.
        return vuserId + "/" + component.flattenToString();
    }

    private static int vuserIdOf(ServiceInfo info) {
        // The user is derived from the service app's uid, not from the caller.
        return GaiaUserHandle.getVuserId(info.applicationInfo.uid);
    }

    public ServiceRecord getServiceRecord(ServiceInfo info) {
        synchronized (services) {
            return services.get(serviceKey(ComponentUtils.toComponentName(info), vuserIdOf(info)));
        }
    }

    public void addServiceRecord(ServiceRecord record) {
        synchronized (services) {
            // Adding a record for a key already present replaces the old record.
            services.put(serviceKey(ComponentUtils.toComponentName(record.serviceInfo), vuserIdOf(record.serviceInfo)),
                    record);
        }
    }

    public void removeServiceRecord(ComponentName component, int vuserId) {
        synchronized (services) {
            services.remove(serviceKey(component, vuserId));
        }
    }

    public List<ServiceRecord> getServicesOfProcess(int vpid) {
        List<ServiceRecord> result = new ArrayList<>();
        synchronized (services) {
            for (ServiceRecord record : services.values()) {
                // Host process records have id -1 and never match a guest slot. Services with no
                // process are skipped.
                if (record.app != null && record.app.getId() == vpid) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    /** The services of the user, as ActivityManager.getRunningServices reports them. */
    public ParceledListSliceG<ActivityManager.RunningServiceInfo> getRunningServices(int vuserId) {
        List<ActivityManager.RunningServiceInfo> result = new ArrayList<>();
        synchronized (services) {
            for (ServiceRecord record : services.values()) {
                if (vuserIdOf(record.serviceInfo) != vuserId) {
                    continue;
                }
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = ComponentUtils.toComponentName(record.serviceInfo);
                info.uid = record.serviceInfo.applicationInfo.uid;
                info.process = record.serviceInfo.processName;
                // pid keeps its default when the service has no process.
                if (record.app != null) {
                    info.pid = record.app.pid;
                }
                info.started = record.startRequested;
                // A foregroundId of 0 means the service is not in the foreground.
                info.foreground = record.foregroundId != 0;
                info.activeSince = record.createTime;
                info.lastActivityTime = record.lastActivity;
                int clientCount = 0;
                // Sums the lists of all client binders, so one client bound twice counts twice.
                for (int i = 0; i < record.connections.size(); i++) {
                    clientCount += record.connections.valueAt(i).size();
                }
                info.clientCount = clientCount;
                result.add(info);
            }
        }
        return new ParceledListSliceG<>(result);
    }

    /** Adds a bindService call to every list that tracks it. */
    public void addConnection(ConnectionRecord cr) {
        // Files the same record in up to five places: the global list for the connection binder,
        // the service's list for that binder, the binding's list, the activity's list when bound
        // from one, and the client process's set. removeConnection undoes each step under the same
        // services monitor.
        IBinder binder = cr.conn.asBinder();
        synchronized (services) {
            ArrayList<ConnectionRecord> list = connections.get(binder);
            if (list == null) {
                list = new ArrayList<>();
                connections.put(binder, list);
            }
            list.add(cr);

            ServiceRecord service = cr.binding.service;
            ArrayList<ConnectionRecord> serviceList = service.connections.get(binder);
            if (serviceList == null) {
                serviceList = new ArrayList<>();
                service.connections.put(binder, serviceList);
            }
            serviceList.add(cr);

            cr.binding.connections.add(cr);
            if (cr.activity != null) {
                cr.activity.connections.add(cr);
            }
            cr.binding.client.connections.add(cr);
        }
    }

    /** The live list of the connection's records: removeConnection shrinks it. */
    public ArrayList<ConnectionRecord> getConnections(IGuestServiceConnection conn) {
        synchronized (services) {
            // Gives null once removeConnection has dropped the last record for that binder.
            return connections.get(conn.asBinder());
        }
    }

    /**
     * Removes a bindService call from every list that tracks it; the process being cleaned up
     * (skip) clears its own list. A client process left with no connection to the binding leaves
     * the binding's apps.
     */
    public void removeConnection(ConnectionRecord cr, ProcessRecordG skip) {
        IBinder binder = cr.conn.asBinder();
        synchronized (services) {
            ArrayList<ConnectionRecord> list = connections.get(binder);
            if (list != null) {
                list.remove(cr);
                // Empty lists are dropped, so the maps hold only binders that still have
                // connections.
                if (list.isEmpty()) {
                    connections.remove(binder);
                }
            }

            ServiceRecord service = cr.binding.service;
            ArrayList<ConnectionRecord> serviceList = service.connections.get(binder);
            if (serviceList != null) {
                serviceList.remove(cr);
                if (serviceList.isEmpty()) {
                    service.connections.remove(binder);
                }
            }

            ServiceConnectionRecord binding = cr.binding;
            binding.connections.remove(cr);
            // Example: a process bound twice with the same intent keeps its apps entry until its
            // second connection is removed.
            if (binding.connections.isEmpty()) {
                binding.intentBinding.apps.remove(binding.client);
            }
            if (cr.activity != null) {
                cr.activity.connections.remove(cr);
            }
            // The activity's list is copy-on-write, so removing from it is allowed while a caller
            // iterates it. The skipped process's set is left untouched here.
            if (binding.client != skip) {
                binding.client.connections.remove(cr);
            }
        }
    }
}
