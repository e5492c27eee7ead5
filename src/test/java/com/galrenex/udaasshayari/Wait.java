/*
 * Checks done before each round and once more at the end; idle() runs only tasks already due, so
 * the virtual clock never moves.
 */
package com.galrenex.udaasshayari;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * AQuery and the image loader answer on threads of their own and post to the main looper: runs
 * the looper until done holds, or about five seconds have passed.
 */
final class Wait {

    static boolean until(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms each; if done is already true, it returns without idling.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
