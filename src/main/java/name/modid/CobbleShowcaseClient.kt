/*
 * Client-only entry point whose initializer is empty, so nothing is registered on the client here.
 */
package name.modid

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
object CobbleShowcaseClient : ClientModInitializer {
    override fun onInitializeClient() {}
}
