/*
 * Serves a single provider call: in any process other than the host, it returns a Bundle carrying
 * that process's client binder, so whoever invokes the call gets the binder back in the reply.
 * call() drops host-process calls and unknown method names. Accepted calls go to
 * onProcessStarted(), which reads the process name and client from the shared ClientContext
 * singleton. The table operations do nothing, so call() is the only working entry point. The
 * nested Guest subclasses add nothing; each is a separate class with identical behaviour, told
 * apart only by its class name.
 */
package com.seltatra.gaia.client.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.helper.compat.BundleCompat;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.TagUtils;

public class GuestInitializerProvider extends ContentProvider {

   /**
    * Resolved from the base class, so every Guest subclass logs under this same tag; only the
    * message in onCreate() tells the subclasses apart.
    */
   private static final String TAG = TagUtils.getTag(GuestInitializerProvider.class);

   @Override
   public boolean onCreate() {
       // getClass() gives the runtime subclass, so the log shows which Guest variant was created.
       // Returning true reports a successful load; no state is set up here, and everything happens
       // on demand in call().
       Logger.d(TAG, "StubContentProvider.onCreate() for " + getClass().getCanonicalName());
       return true;
   }

   @Override
   public Bundle call(@NonNull String method, String arg, Bundle extras) {
       // Logged before any filtering, so rejected calls from the host process or with other method
       // names still leave a trace.
       Logger.logJoined(TAG, new Object[]{"call initGuestProcess method:", method, " arg:", arg});
       // Checked before the method name: in the host process every call yields null, so the client
       // binder is only handed out by non-host processes.
       if (ClientContext.get().isHostProcess()) {
           return null;
       }
       // Exact, case-sensitive match on the literal; any other method name falls through to null.
       // extras is not validated here and reaches onProcessStarted() only to be logged.
       if ("_GAIA|_init_process_".equals(method)) {
           return onProcessStarted(extras);
       }
       // Reached for every method name other than the init one; the caller sees a null Bundle, the
       // same as for a host-process call.
       return null;
   }

   /**
    * Builds the reply for the init call. extras is only formatted into the log, so a null extras
    * is harmless. A new Bundle is created on each call, and nothing is cached on the provider.
    */
   private Bundle onProcessStarted(Bundle extras) {
       Logger.logFormatted(TAG, "onProcessStarted() called on process(%s) with extras: %s",
               ClientContext.get().getProcessName(), extras);
       Bundle bundle = new Bundle();
       // 将本进程客户端的 IBinder 放入返回的 Bundle
       BundleCompat.putBinder(bundle, "GaiaKey@_process_client_", ClientContext.get().getProcessClient().asBinder());
       // The key string is the only link to whatever reads this Bundle; renaming it here without
       // matching the reader leaves the caller with no binder.
       return bundle;
   }

   /**
    * ContentProvider declares the table operations abstract, so each must exist here. delete() and
    * update() report zero rows, while getType(), insert() and query() return null.
    */
   @Override
   public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
       return 0;
   }

   @Override
   public String getType(@NonNull Uri uri) {
       return null;
   }

   @Override
   public Uri insert(@NonNull Uri uri, ContentValues values) {
       return null;
   }

   /**
    * A null Cursor means anyone querying this provider gets no result at all rather than an empty
    * table.
    */
   @Override
   public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                       String[] selectionArgs, String sortOrder) {
       return null;
   }

   @Override
   public int update(@NonNull Uri uri, ContentValues values, String selection,
                     String[] selectionArgs) {
       return 0;
   }

    /**
     * Guest0 to Guest63 form the first run of 64 empty subclasses. Each inherits every method
     * unchanged, so behaviour edits belong in the base class and apply to all of them at once.
     * Because they are distinct classes, each can be declared as its own provider component.
     */
    public static class Guest0 extends GuestInitializerProvider {}

    public static class Guest1 extends GuestInitializerProvider {}

    public static class Guest2 extends GuestInitializerProvider {}

    public static class Guest3 extends GuestInitializerProvider {}

    public static class Guest4 extends GuestInitializerProvider {}

    public static class Guest5 extends GuestInitializerProvider {}

    public static class Guest6 extends GuestInitializerProvider {}

    public static class Guest7 extends GuestInitializerProvider {}

    public static class Guest8 extends GuestInitializerProvider {}

    public static class Guest9 extends GuestInitializerProvider {}

    public static class Guest10 extends GuestInitializerProvider {}

    public static class Guest11 extends GuestInitializerProvider {}

    public static class Guest12 extends GuestInitializerProvider {}

    public static class Guest13 extends GuestInitializerProvider {}

    public static class Guest14 extends GuestInitializerProvider {}

    public static class Guest15 extends GuestInitializerProvider {}

    public static class Guest16 extends GuestInitializerProvider {}

    public static class Guest17 extends GuestInitializerProvider {}

    public static class Guest18 extends GuestInitializerProvider {}

    public static class Guest19 extends GuestInitializerProvider {}

    public static class Guest20 extends GuestInitializerProvider {}

    public static class Guest21 extends GuestInitializerProvider {}

    public static class Guest22 extends GuestInitializerProvider {}

    public static class Guest23 extends GuestInitializerProvider {}

    public static class Guest24 extends GuestInitializerProvider {}

    public static class Guest25 extends GuestInitializerProvider {}

    public static class Guest26 extends GuestInitializerProvider {}

    public static class Guest27 extends GuestInitializerProvider {}

    public static class Guest28 extends GuestInitializerProvider {}

    public static class Guest29 extends GuestInitializerProvider {}

    public static class Guest30 extends GuestInitializerProvider {}

    public static class Guest31 extends GuestInitializerProvider {}

    public static class Guest32 extends GuestInitializerProvider {}

    public static class Guest33 extends GuestInitializerProvider {}

    public static class Guest34 extends GuestInitializerProvider {}

    public static class Guest35 extends GuestInitializerProvider {}

    public static class Guest36 extends GuestInitializerProvider {}

    public static class Guest37 extends GuestInitializerProvider {}

    public static class Guest38 extends GuestInitializerProvider {}

    public static class Guest39 extends GuestInitializerProvider {}

    public static class Guest40 extends GuestInitializerProvider {}

    public static class Guest41 extends GuestInitializerProvider {}

    public static class Guest42 extends GuestInitializerProvider {}

    public static class Guest43 extends GuestInitializerProvider {}

    public static class Guest44 extends GuestInitializerProvider {}

    public static class Guest45 extends GuestInitializerProvider {}

    public static class Guest46 extends GuestInitializerProvider {}

    public static class Guest47 extends GuestInitializerProvider {}

    public static class Guest48 extends GuestInitializerProvider {}

    public static class Guest49 extends GuestInitializerProvider {}

    public static class Guest50 extends GuestInitializerProvider {}

    public static class Guest51 extends GuestInitializerProvider {}

    public static class Guest52 extends GuestInitializerProvider {}

    public static class Guest53 extends GuestInitializerProvider {}

    public static class Guest54 extends GuestInitializerProvider {}

    public static class Guest55 extends GuestInitializerProvider {}

    public static class Guest56 extends GuestInitializerProvider {}

    public static class Guest57 extends GuestInitializerProvider {}

    public static class Guest58 extends GuestInitializerProvider {}

    public static class Guest59 extends GuestInitializerProvider {}

    public static class Guest60 extends GuestInitializerProvider {}

    public static class Guest61 extends GuestInitializerProvider {}

    public static class Guest62 extends GuestInitializerProvider {}

    public static class Guest63 extends GuestInitializerProvider {}

    /**
     * Numbering jumps from 63 to 200; Guest200 to Guest250 form a second run of 51, giving 115
     * subclasses in all. Adding one only needs a new empty subclass here, since none of the base
     * code enumerates them.
     */
    public static class Guest200 extends GuestInitializerProvider {}

    public static class Guest201 extends GuestInitializerProvider {}

    public static class Guest202 extends GuestInitializerProvider {}

    public static class Guest203 extends GuestInitializerProvider {}

    public static class Guest204 extends GuestInitializerProvider {}

    public static class Guest205 extends GuestInitializerProvider {}

    public static class Guest206 extends GuestInitializerProvider {}

    public static class Guest207 extends GuestInitializerProvider {}

    public static class Guest208 extends GuestInitializerProvider {}

    public static class Guest209 extends GuestInitializerProvider {}

    public static class Guest210 extends GuestInitializerProvider {}

    public static class Guest211 extends GuestInitializerProvider {}

    public static class Guest212 extends GuestInitializerProvider {}

    public static class Guest213 extends GuestInitializerProvider {}

    public static class Guest214 extends GuestInitializerProvider {}

    public static class Guest215 extends GuestInitializerProvider {}

    public static class Guest216 extends GuestInitializerProvider {}

    public static class Guest217 extends GuestInitializerProvider {}

    public static class Guest218 extends GuestInitializerProvider {}

    public static class Guest219 extends GuestInitializerProvider {}

    public static class Guest220 extends GuestInitializerProvider {}

    public static class Guest221 extends GuestInitializerProvider {}

    public static class Guest222 extends GuestInitializerProvider {}

    public static class Guest223 extends GuestInitializerProvider {}

    public static class Guest224 extends GuestInitializerProvider {}

    public static class Guest225 extends GuestInitializerProvider {}

    public static class Guest226 extends GuestInitializerProvider {}

    public static class Guest227 extends GuestInitializerProvider {}

    public static class Guest228 extends GuestInitializerProvider {}

    public static class Guest229 extends GuestInitializerProvider {}

    public static class Guest230 extends GuestInitializerProvider {}

    public static class Guest231 extends GuestInitializerProvider {}

    public static class Guest232 extends GuestInitializerProvider {}

    public static class Guest233 extends GuestInitializerProvider {}

    public static class Guest234 extends GuestInitializerProvider {}

    public static class Guest235 extends GuestInitializerProvider {}

    public static class Guest236 extends GuestInitializerProvider {}

    public static class Guest237 extends GuestInitializerProvider {}

    public static class Guest238 extends GuestInitializerProvider {}

    public static class Guest239 extends GuestInitializerProvider {}

    public static class Guest240 extends GuestInitializerProvider {}

    public static class Guest241 extends GuestInitializerProvider {}

    public static class Guest242 extends GuestInitializerProvider {}

    public static class Guest243 extends GuestInitializerProvider {}

    public static class Guest244 extends GuestInitializerProvider {}

    public static class Guest245 extends GuestInitializerProvider {}

    public static class Guest246 extends GuestInitializerProvider {}

    public static class Guest247 extends GuestInitializerProvider {}

    public static class Guest248 extends GuestInitializerProvider {}

    public static class Guest249 extends GuestInitializerProvider {}
    public static class Guest250 extends GuestInitializerProvider {}
}
