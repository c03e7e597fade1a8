package com.jalredor.port;

/** Reads what reached the x360_runtime stand-in once GameActivity has loaded it. */
final class RuntimeProbe {
    private RuntimeProbe() {}

    /** The lines the runtime printed since the last call (start, surface, inputs, stop). */
    static native String takeLog();
}
