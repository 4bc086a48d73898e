package com.elmemex.app

import org.robolectric.shadows.ShadowLooper
import java.net.Socket

/**
 * Runs the README's config stand-in (stubs/server) on this machine for a test.
 */
object ConfigServer {
    private var process: Process? = null

    fun start() {
        process = ProcessBuilder("java", "stubs/server/ConfigServer.java", "8089").inheritIO().start()
        repeat(200) {
            if (runCatching { Socket("localhost", 8089).close() }.isSuccess) return
            Thread.sleep(50)
        }
        error("config server did not start")
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }

    /**
     * Waits for the main thread's work to bring about the condition; the clock stands still.
     */
    fun await(condition: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        error("timed out")
    }
}
