/*
 * Server-side entry point: on initialization it logs, reads the shout template config once, and
 * registers the pokeshout command tree each time the command registration event fires.
 */
package name.modid

import name.modid.commands.PartyShoutCommand
import name.modid.config.ShoutTemplateConfig
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import org.slf4j.LoggerFactory

object CobbleShowcase : ModInitializer {
	private val logger = LoggerFactory.getLogger("cobbleshowcase")

	override fun onInitialize() {
		logger.info("Loading CobbleShowcase server-side features")
		ShoutTemplateConfig.config
		CommandRegistrationCallback.EVENT.register(CommandRegistrationCallback { dispatcher, _, _ ->
			PartyShoutCommand.register(dispatcher)
		})
	}
}
