/*
 * Checks how a button's icon is picked when none was set: inferDefaultIcon chooses from an
 * optional name, a bit mask and two flags, and resolveIcon infers the same way for AUTO but keeps
 * another given name.
 */
package com.jalredor.port;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The icon a button shows when none was chosen (jobs 11 and 12). */
@RunWith(RobolectricTestRunner.class)
public class WolverineIconsTest {
    @Test
    public void inferredIconFollowsItsPriorities() {
        assertEquals("skull", WolverineIcons.inferDefaultIcon("extra_1", 0x1100, false, false));
        // With no name, the mask alone decides here, and 0x4100 yields cyclone.
        assertEquals("cyclone", WolverineIcons.inferDefaultIcon(null, 0x4100, false, false));
        assertEquals("claw_slash", WolverineIcons.inferDefaultIcon("btn_x", 0x1000, false, false));
        assertEquals("lunge", WolverineIcons.inferDefaultIcon(null, 0x200, true, false));
        assertEquals("dash", WolverineIcons.inferDefaultIcon(null, 0x1000, false, true));
        assertEquals("feral_eye", WolverineIcons.inferDefaultIcon(null, 0x40 | 0x4000, false, false));
        assertEquals("target", WolverineIcons.inferDefaultIcon(null, 0, true, false));
        // A null name, zero mask and both flags false fall back to claw_slash.
        assertEquals("claw_slash", WolverineIcons.inferDefaultIcon(null, 0, false, false));
        // AUTO is not kept as a name, so btn_a with nothing else set resolves to jump.
        assertEquals("jump", WolverineIcons.resolveIcon("AUTO", "btn_a", 0, false, false));
        assertEquals("custom", WolverineIcons.resolveIcon("custom", "btn_a", 0, false, false));
    }
}
