/*
 * Carries the service and the removed user id through removeUser's ordered broadcast so
 * deleteUserWithLock can finish that user's deletion.
 */
package com.seltatra.gaia.server.pm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltatra.commons.async.AsyncExecutors;
import com.seltatra.gaia.helper.utils.Logger;

// Deletes a removed user's data once the USER_REMOVED broadcast has been delivered.
final class UserRemovedReceiver extends BroadcastReceiver {
    final GaiaUserManagerService service;
    final int userId;

    UserRemovedReceiver(final GaiaUserManagerService service,
                        final int userId) {
        this.service = service;
        this.userId = userId;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger.debug(GaiaUserManagerService.logTag, "USER_REMOVED broadcast sent, cleaning up user data " + this.userId);
        // The deletion takes the service's write lock and removes files, so it is moved off the
        // delivering thread onto the background executor.
        AsyncExecutors.get().getBackgroundExecutor().execute(() -> service.deleteUserWithLock(userId));
    }
}
