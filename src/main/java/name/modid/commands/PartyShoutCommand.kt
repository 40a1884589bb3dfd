/*
 * Registers the pokeshout command and turns a player's Cobblemon party into a chat message sent to
 * everyone. The slot and all executors check the caller, read the party, pass the chosen Pokemon
 * to a builder, and send the result to every entry of method_14571. The builders give each species
 * name a hover tooltip from PartyTooltipBuilder, convert vanilla text to Adventure through JSON,
 * and fill MiniMessage placeholders in the configured template. The result is then converted back
 * the same way. Config values are read on every build rather than kept here, so reload affects the
 * next shout.
 */
package name.modid.commands

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.pokemon.Pokemon
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.context.CommandContext
import name.modid.config.ShoutTemplateConfig
import name.modid.util.PartyTooltipBuilder
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_3222
import net.minecraft.class_5455
import org.slf4j.LoggerFactory

object PartyShoutCommand {
    private val logger = LoggerFactory.getLogger("cobbleshowcase")

    /**
     * Builds three branches under the root: a slot number, the literal all, and the literal
     * reload. The root has no executor of its own, so one of these is always needed. The slot and
     * all branches are offered only when the source's entity is a class_3222, and reload requires
     * method_9259(4). Each executor returns 1 on success and 0 when it refuses.
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        val command = class_2170.method_9247("pokeshout")
            .then(
                class_2170.method_9244("slot", IntegerArgumentType.integer())
                    .requires { it.method_9228() is class_3222 }
                    .suggests { _, builder ->
                        builder.suggest("<slot>")
                        // The hint is the literal text <slot> rather than real slot numbers, so
                        // the future can be returned already complete.
                        java.util.concurrent.CompletableFuture.completedFuture(builder.build())
                    }
                    .executes { ctx -> execute(ctx) }
            )
            .then(
                class_2170.method_9247("all")
                    .requires { it.method_9228() is class_3222 }
                    .executes { ctx -> executeAll(ctx) }
            )
            .then(
                class_2170.method_9247("reload")
                    .requires { it.method_9259(4) }
                    .executes {
                        ShoutTemplateConfig.reload()
                        it.source.method_45068(class_2561.method_43470("CobbleShowcase config reloaded."))
                        1
                    }
            )
        dispatcher.register(command)
    }

    /**
     * Handles the slot form. It checks the caller and the range, reads one party entry, builds a
     * message and sends it to all entries of method_14571. Any Exception is logged and reported to
     * the caller with result 0 instead of reaching the dispatcher.
     */
    private fun execute(ctx: CommandContext<class_2168>): Int {
        return try {
            // requires already filters out other sources, but the cast repeats the check. The
            // return 0 inside run exits execute itself and skips the rest of the try.
            val player = ctx.source.method_9228() as? class_3222 ?: run {
                ctx.source.method_9213(class_2561.method_43470("This command can only be used by a player."))
                return 0
            }
            val slot = IntegerArgumentType.getInteger(ctx, "slot")

            // Players type slots 1 to 6; slot - 1 below turns this into a 0-based party index.
            if (slot !in 1..6) {
                ctx.source.method_9213(class_2561.method_43470("Choose a number 1-6."))
                return 0
            }

            // For example, slot 3 reads party index 2. An empty slot gives null and ends with a
            // message.
            val pokemon = Cobblemon.storage.getParty(player)[slot - 1] ?: run {
                ctx.source.method_9213(class_2561.method_43470("No Pokemon in that slot."))
                return 0
            }

            val shoutMessage = buildMessage(player, pokemon, slot)
            ctx.source.method_9211().method_3760().method_14571().forEach { target ->
                target.method_7353(shoutMessage, false)
            }
            1
        } catch (e: Exception) {
            logger.error("pokeshout failed", e)
            // An exception with a null message shows "see log" to the caller.
            ctx.source.method_9213(class_2561.method_43470("Pokeshout failed: ${e.message ?: "see log"}"))
            0
        }
    }

    /**
     * Handles the all form by collecting every occupied slot and sending one combined message. A
     * party with no Pokemon is refused with 0.
     */
    private fun executeAll(ctx: CommandContext<class_2168>): Int {
        return try {
            val player = ctx.source.method_9228() as? class_3222 ?: run {
                ctx.source.method_9213(class_2561.method_43470("This command can only be used by a player."))
                return 0
            }

            val party = Cobblemon.storage.getParty(player)
            // mapNotNull drops empty slots but keeps each Pokemon's 1-based slot. For example,
            // Pokemon at indexes 0 and 3 give [(1, a), (4, b)], so tooltips show real positions
            // rather than list positions.
            val pokemons = (0 until 6).mapNotNull { idx ->
                party[idx]?.let { (idx + 1) to it }
            }
            if (pokemons.isEmpty()) {
                ctx.source.method_9213(class_2561.method_43470("You have no Pokemon in your party."))
                return 0
            }

            val shoutMessage = buildAllMessage(player, pokemons)
            ctx.source.method_9211().method_3760().method_14571().forEach { target ->
                target.method_7353(shoutMessage, false)
            }
            1
        } catch (e: Exception) {
            logger.error("pokeshout all failed", e)
            ctx.source.method_9213(class_2561.method_43470("Pokeshout failed: ${e.message ?: "see log"}"))
            0
        }
    }

    /**
     * Builds the single-slot shout from the config message template. Text crosses to Adventure
     * through toAdventure and comes back through the Gson serializer, with the server's registries
     * used both ways. If deserializing or converting the template throws, fixed error text is
     * returned instead.
     */
    private fun buildMessage(player: class_3222, pokemon: Pokemon, slot: Int): class_2561 {
        val registries = player.field_13995.method_30611()
        // When method_5476 returns null, a literal made from method_7334().name is used instead.
        val playerNameText = player.method_5476() ?: class_2561.method_43470(player.method_7334().name)
        val playerName = playerNameText.toAdventure(registries)
        val pokemonName = run {
            val hoverText = PartyTooltipBuilder.build(pokemon, slot, player)
            // The translated name is styled with a hover event that shows the tooltip built for
            // this Pokemon and its slot.
            val styled = pokemon.species.translatedName
                .method_27661()
                .method_10862(class_2583.field_24360.method_10949(class_2568(class_2568.class_5247.field_24342, hoverText)))
            styled.toAdventure(registries)
        }

        val marker = markerFor(pokemon, registries)

        val mm = MiniMessage.miniMessage()
        val left = parseBracket(ShoutTemplateConfig.config.bracketLeft, mm)
        val right = parseBracket(ShoutTemplateConfig.config.bracketRight, mm)
        // The pokemon placeholder already contains the marker between the brackets, so a template
        // that also uses <marker> shows it a second time.
        val speciesComponent = Component.empty().append(left).append(pokemonName).append(marker).append(right)
        val resolver = TagResolver.resolver(
            Placeholder.component("player", playerName),
            Placeholder.component("pokemon", speciesComponent),
            Placeholder.component("marker", marker),
            Placeholder.parsed("shiny_tier", PartyTooltipBuilder.shinyTier(pokemon))
        )
        return try {
            val message = mm.deserialize(ShoutTemplateConfig.config.message, resolver)
            // If the JSON parse gives null, empty text is used.
            GsonComponentSerializer.gson().serialize(message).let {
                class_2561.class_2562.method_10877(it, registries) ?: class_2561.method_43473()
            }
        } catch (e: Exception) {
            logger.warn("Failed to build pokeshout message from template. Check run/config/cobbleshowcase/pokeshout.json", e)
            class_2561.method_43470("Pokeshout template is invalid. See server log.")
        }
    }

    /**
     * Works like buildMessage but uses messageAll. Each entry gets its own brackets, tooltip with
     * its real slot, and marker. The marker and shiny_tier placeholders describe only the first
     * entry. For example, with slot 1 not shiny and slot 2 shiny, <marker> is empty while slot 2's
     * entry still shows its marker.
     */
    private fun buildAllMessage(player: class_3222, pokemons: List<Pair<Int, Pokemon>>): class_2561 {
        val registries = player.field_13995.method_30611()
        val playerNameText = player.method_5476() ?: class_2561.method_43470(player.method_7334().name)
        val playerName = playerNameText.toAdventure(registries)

        val mm = MiniMessage.miniMessage()
        // Adventure components are immutable, so the same bracket components can be appended into
        // every entry.
        val left = parseBracket(ShoutTemplateConfig.config.bracketLeft, mm)
        val right = parseBracket(ShoutTemplateConfig.config.bracketRight, mm)

        val pokemonNames = pokemons.map { (slot, poke) ->
            val hoverText = PartyTooltipBuilder.build(poke, slot, player)
            val styled = poke.species.translatedName
                .method_27661()
                .method_10862(class_2583.field_24360.method_10949(class_2568(class_2568.class_5247.field_24342, hoverText)))
            val species = styled.toAdventure(registries)
            val marker = markerFor(poke, registries)
            Component.empty().append(left).append(species).append(marker).append(right)
        }

        // Join the entries with ", ", starting from the first one
        val combinedPokemon = pokemonNames.drop(1).fold(
            pokemonNames.firstOrNull() ?: class_2561.method_43473().toAdventure(registries)
        ) { acc, next ->
            acc.append(Component.text(", ")).append(next)
        }

        val preferredMarker = pokemons.firstOrNull()?.second?.let { markerFor(it, registries) }
            ?: class_2561.method_43473().toAdventure(registries)

        // An empty string is used when there is no first entry.
        val tier = pokemons.firstOrNull()?.second?.let { PartyTooltipBuilder.shinyTier(it) } ?: ""

        val resolver = TagResolver.resolver(
            Placeholder.component("player", playerName),
            Placeholder.component("pokemon", combinedPokemon),
            Placeholder.component("marker", preferredMarker),
            Placeholder.parsed("shiny_tier", tier)
        )
        return try {
            val message = mm.deserialize(ShoutTemplateConfig.config.messageAll, resolver)
            GsonComponentSerializer.gson().serialize(message).let {
                class_2561.class_2562.method_10877(it, registries) ?: class_2561.method_43473()
            }
        } catch (e: Exception) {
            logger.warn("Failed to build pokeshout all message from template. Check run/config/cobbleshowcase/pokeshout.json", e)
            class_2561.method_43470("Pokeshout template is invalid. See server log.")
        }
    }

    /**
     * For a shiny Pokemon, returns the configured shiny marker parsed as MiniMessage. For any
     * other Pokemon, or a blank marker, it returns empty text. If parsing throws, the raw marker
     * string is shown as literal text.
     */
    private fun markerFor(pokemon: Pokemon, registries: class_5455): Component {
        val rendered = if (pokemon.shiny) ShoutTemplateConfig.config.markerShiny else ""
        if (rendered.isBlank()) return class_2561.method_43473().toAdventure(registries)
        return try {
            MiniMessage.miniMessage().deserialize(rendered)
        } catch (e: Exception) {
            class_2561.method_43470(rendered).toAdventure(registries)
        }
    }

    /**
     * If MiniMessage parsing throws, the raw bracket string is used as plain text, so a malformed
     * bracket does not stop the shout.
     */
    private fun parseBracket(input: String, mm: MiniMessage): Component {
        return try {
            mm.deserialize(input)
        } catch (e: Exception) {
            Component.text(input)
        }
    }

    /**
     * Serializes the vanilla text to JSON with method_10867 under the given registries and reads
     * it back with the Gson serializer. Its style, including a hover event, travels in that JSON.
     */
    private fun class_2561.toAdventure(registries: class_5455): Component {
        val json = class_2561.class_2562.method_10867(this, registries)
        return GsonComponentSerializer.gson().deserialize(json)
    }
}
