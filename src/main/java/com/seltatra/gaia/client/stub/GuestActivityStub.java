/*
 * Declares the placeholder activities that the container's activity manager starts, one concrete
 * subclass per process slot. Each one closes itself at once if it is ever really created. Every
 * subclass inherits onCreate unchanged, so the behaviour lives in one place and the subclasses
 * exist only to give each slot its own class name. Nothing here holds state or calls other
 * services; the only effects are a warning log line and a finish call.
 */
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.os.Bundle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * The stub activity the activity manager launches in guest process N (TagUtils.getStubActivityClass).
 * The activity thread's handler proxy swaps in the guest activity before it is created, so an
 * instance of this class only comes up when the swap did not happen; it then closes.
 */
public class GuestActivityStub extends Activity {

    /**
     * A single static tag, shared by every subclass, so all slots log under the base class's tag.
     */
    private static final String LOG_TAG = TagUtils.getTag(GuestActivityStub.class);

    /**
     * No subclass overrides this, so the same code runs for whichever of the 115 slot classes the
     * system instantiated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has to run first; Activity throws SuperNotCalledException when a
        // subclass's onCreate skips it.
        super.onCreate(savedInstanceState);
        // getClass().getName() names the running subclass, not this base class, so the log shows
        // which slot fired. For slot 5 it prints
        // com.seltatra.gaia.client.stub.GuestActivityStub$Guest5, followed by the intent's string
        // form.
        Logger.warn(LOG_TAG, "stub %s created without a guest activity: %s", getClass().getName(), getIntent());
        // Calling finish inside onCreate ends the activity before it becomes visible, so no empty
        // stub screen stays on the task; the activity goes straight to onDestroy.
        finish();
    }

    // one declared activity per process slot; the class names must match the manifest
    public static class Guest0 extends GuestActivityStub {
    }

    /**
     * Like every slot class here it adds no members. It must stay public and static and keep the
     * implicit public no-argument constructor, because the framework instantiates activities by
     * class name.
     */
    public static class Guest1 extends GuestActivityStub {
    }

    public static class Guest2 extends GuestActivityStub {
    }

    public static class Guest3 extends GuestActivityStub {
    }

    public static class Guest4 extends GuestActivityStub {
    }

    public static class Guest5 extends GuestActivityStub {
    }

    public static class Guest6 extends GuestActivityStub {
    }

    public static class Guest7 extends GuestActivityStub {
    }

    public static class Guest8 extends GuestActivityStub {
    }

    public static class Guest9 extends GuestActivityStub {
    }

    /**
     * Slot numbers appear in decimal with no padding, so slot 10 is Guest10, not Guest010.
     */
    public static class Guest10 extends GuestActivityStub {
    }

    public static class Guest11 extends GuestActivityStub {
    }

    public static class Guest12 extends GuestActivityStub {
    }

    public static class Guest13 extends GuestActivityStub {
    }

    public static class Guest14 extends GuestActivityStub {
    }

    public static class Guest15 extends GuestActivityStub {
    }

    public static class Guest16 extends GuestActivityStub {
    }

    public static class Guest17 extends GuestActivityStub {
    }

    public static class Guest18 extends GuestActivityStub {
    }

    public static class Guest19 extends GuestActivityStub {
    }

    public static class Guest20 extends GuestActivityStub {
    }

    public static class Guest21 extends GuestActivityStub {
    }

    public static class Guest22 extends GuestActivityStub {
    }

    public static class Guest23 extends GuestActivityStub {
    }

    public static class Guest24 extends GuestActivityStub {
    }

    public static class Guest25 extends GuestActivityStub {
    }

    public static class Guest26 extends GuestActivityStub {
    }

    public static class Guest27 extends GuestActivityStub {
    }

    public static class Guest28 extends GuestActivityStub {
    }

    public static class Guest29 extends GuestActivityStub {
    }

    public static class Guest30 extends GuestActivityStub {
    }

    public static class Guest31 extends GuestActivityStub {
    }

    public static class Guest32 extends GuestActivityStub {
    }

    public static class Guest33 extends GuestActivityStub {
    }

    public static class Guest34 extends GuestActivityStub {
    }

    public static class Guest35 extends GuestActivityStub {
    }

    public static class Guest36 extends GuestActivityStub {
    }

    public static class Guest37 extends GuestActivityStub {
    }

    public static class Guest38 extends GuestActivityStub {
    }

    public static class Guest39 extends GuestActivityStub {
    }

    public static class Guest40 extends GuestActivityStub {
    }

    public static class Guest41 extends GuestActivityStub {
    }

    public static class Guest42 extends GuestActivityStub {
    }

    public static class Guest43 extends GuestActivityStub {
    }

    public static class Guest44 extends GuestActivityStub {
    }

    public static class Guest45 extends GuestActivityStub {
    }

    public static class Guest46 extends GuestActivityStub {
    }

    public static class Guest47 extends GuestActivityStub {
    }

    public static class Guest48 extends GuestActivityStub {
    }

    public static class Guest49 extends GuestActivityStub {
    }

    public static class Guest50 extends GuestActivityStub {
    }

    public static class Guest51 extends GuestActivityStub {
    }

    public static class Guest52 extends GuestActivityStub {
    }

    public static class Guest53 extends GuestActivityStub {
    }

    public static class Guest54 extends GuestActivityStub {
    }

    public static class Guest55 extends GuestActivityStub {
    }

    public static class Guest56 extends GuestActivityStub {
    }

    public static class Guest57 extends GuestActivityStub {
    }

    public static class Guest58 extends GuestActivityStub {
    }

    public static class Guest59 extends GuestActivityStub {
    }

    public static class Guest60 extends GuestActivityStub {
    }

    public static class Guest61 extends GuestActivityStub {
    }

    public static class Guest62 extends GuestActivityStub {
    }

    /**
     * Last class of the first run: slots 0 through 63 form 64 contiguous classes.
     */
    public static class Guest63 extends GuestActivityStub {
    }

    /**
     * Numbering restarts at 200, and no class exists for slots 64 to 199, so a slot number in that
     * gap has no class here to load.
     */
    public static class Guest200 extends GuestActivityStub {
    }

    public static class Guest201 extends GuestActivityStub {
    }

    public static class Guest202 extends GuestActivityStub {
    }

    public static class Guest203 extends GuestActivityStub {
    }

    public static class Guest204 extends GuestActivityStub {
    }

    public static class Guest205 extends GuestActivityStub {
    }

    public static class Guest206 extends GuestActivityStub {
    }

    public static class Guest207 extends GuestActivityStub {
    }

    public static class Guest208 extends GuestActivityStub {
    }

    public static class Guest209 extends GuestActivityStub {
    }

    public static class Guest210 extends GuestActivityStub {
    }

    public static class Guest211 extends GuestActivityStub {
    }

    public static class Guest212 extends GuestActivityStub {
    }

    public static class Guest213 extends GuestActivityStub {
    }

    public static class Guest214 extends GuestActivityStub {
    }

    public static class Guest215 extends GuestActivityStub {
    }

    public static class Guest216 extends GuestActivityStub {
    }

    public static class Guest217 extends GuestActivityStub {
    }

    public static class Guest218 extends GuestActivityStub {
    }

    public static class Guest219 extends GuestActivityStub {
    }

    public static class Guest220 extends GuestActivityStub {
    }

    public static class Guest221 extends GuestActivityStub {
    }

    public static class Guest222 extends GuestActivityStub {
    }

    public static class Guest223 extends GuestActivityStub {
    }

    public static class Guest224 extends GuestActivityStub {
    }

    public static class Guest225 extends GuestActivityStub {
    }

    public static class Guest226 extends GuestActivityStub {
    }

    public static class Guest227 extends GuestActivityStub {
    }

    public static class Guest228 extends GuestActivityStub {
    }

    public static class Guest229 extends GuestActivityStub {
    }

    public static class Guest230 extends GuestActivityStub {
    }

    public static class Guest231 extends GuestActivityStub {
    }

    public static class Guest232 extends GuestActivityStub {
    }

    public static class Guest233 extends GuestActivityStub {
    }

    public static class Guest234 extends GuestActivityStub {
    }

    public static class Guest235 extends GuestActivityStub {
    }

    public static class Guest236 extends GuestActivityStub {
    }

    public static class Guest237 extends GuestActivityStub {
    }

    public static class Guest238 extends GuestActivityStub {
    }

    public static class Guest239 extends GuestActivityStub {
    }

    public static class Guest240 extends GuestActivityStub {
    }

    public static class Guest241 extends GuestActivityStub {
    }

    public static class Guest242 extends GuestActivityStub {
    }

    public static class Guest243 extends GuestActivityStub {
    }

    public static class Guest244 extends GuestActivityStub {
    }

    public static class Guest245 extends GuestActivityStub {
    }

    public static class Guest246 extends GuestActivityStub {
    }

    public static class Guest247 extends GuestActivityStub {
    }

    public static class Guest248 extends GuestActivityStub {
    }

    public static class Guest249 extends GuestActivityStub {
    }

    /**
     * Last slot class: slots 200 through 250 add 51 classes to the first 64, for 115 stub
     * activities in all.
     */
    public static class Guest250 extends GuestActivityStub {
    }
}
