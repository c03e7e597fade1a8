/*
 * Stand-in for an outside library that LauncherActivity calls first. Its only caller tells
 * nothing of its work, so this does nothing.
 */
package io.avm.r7;

import android.content.Context;

public final class s {
    private s() {}

    public static void g(Context context) {}
}
