// Stand-in for Minecraft's server: its players, registries and console output.
package net.minecraft.server

import net.minecraft.class_2561
import net.minecraft.class_3324
import net.minecraft.class_5455

class MinecraftServer {
    private val playerManager = class_3324()
    private val registries = class_5455()
    val console = mutableListOf<class_2561>()

    fun method_3760() = playerManager
    fun method_30611() = registries
}
