/*
 * Starts the stand-ins of stubs/ on this machine and points the app's two outside hosts at them
 * (see https/Handler.java): the player API (PlayerApiStandIn) and the update server
 * (UpdateServerStandIn). Paths are taken from the project's root, where Maven runs.
 */
package standin

import java.io.File

class StandIns : AutoCloseable {
    val playerApi = PlayerApiStandIn(File("stubs/catalogue.json"))
    val updates = UpdateServerStandIn(File("target/stubs/Zaltevo-update.apk"))

    init {
        System.setProperty("standin.zaltevo.online", "127.0.0.1:${playerApi.server.address.port}")
        System.setProperty("standin.app-updates.example", "127.0.0.1:${updates.server.address.port}")
    }

    override fun close() {
        System.clearProperty("standin.zaltevo.online")
        System.clearProperty("standin.app-updates.example")
        playerApi.server.stop(0)
        updates.server.stop(0)
    }
}
