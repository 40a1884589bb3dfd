/*
 * Turns one Pokémon party slot into a tooltip component, using a configured text template. build
 * reads the template from ShoutTemplateConfig and passes it through two steps in order. First,
 * resolveCobblemonPlaceholders swaps party placeholders for values from buildReplacementMap,
 * working on plain strings. Second, buildMiniPlaceholderTooltip parses the markup tags and
 * resolves any remaining placeholders against the player. Values are escaped before the second
 * step, so text like a nickname can't inject tags. shinyMarker and shinyTier are standalone
 * helpers that build neither step.
 */
package name.modid.util

import com.cobblemon.mod.common.pokemon.EVs
import com.cobblemon.mod.common.pokemon.IVs
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.PokemonStats

import eu.pb4.placeholders.api.PlaceholderContext
import eu.pb4.placeholders.api.Placeholders
import eu.pb4.placeholders.api.TextParserUtils

import java.util.Locale

import name.modid.config.ShoutTemplateConfig

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_3222

/**
 * Builds tooltip components from config templates.
 */
object PartyTooltipBuilder {
    /**
     * Builds final tooltip by collecting ONLY raw string values and resolving
     * placeholders in plain text, then emitting one final Component.
     */
    fun build(
        pokemon: Pokemon,
        slot: Int,
        player: class_3222
    ): class_2561 {
        // A non-empty tooltipLines list wins over tooltipTemplate, and its entries are joined with
        // newlines; a list of ["a","b"] becomes "a\nb".
        val config = ShoutTemplateConfig.config
        val customTemplate = if (config.tooltipLines.isNotEmpty()) {
            config.tooltipLines.joinToString("\n")
        } else {
            config.tooltipTemplate.orEmpty()
        }
        // A blank or missing template gets a fixed error message instead of an empty tooltip.
        if (customTemplate.isBlank()) {
            return class_2561.method_43470("Pokeshout tooltip template is empty. Edit config/cobbleshowcase/pokeshout.json")
        }

        // Build final text in raw string form first (no Component conversion before all resolution)
        val filled = resolveCobblemonPlaceholders(customTemplate, pokemon, slot)

        // The order matters: tag parsing must happen after substitution, so that markup in the
        // template, such as the shiny tags, is still interpreted.
        return buildMiniPlaceholderTooltip(filled, player)
    }

    private fun buildMiniPlaceholderTooltip(text: String, player: class_3222): class_2561 {
        // Markup tags are parsed first. Placeholders.parseText then resolves any %...% left over,
        // including slot-mismatched party placeholders and keys that weren't substituted. It uses
        // the player's context, and the code falls back to the parsed text when that returns null.
        val parsed = TextParserUtils.formatText(text)
        val context = PlaceholderContext.of(player)
        return Placeholders.parseText(parsed, context) ?: parsed
    }

    /**
     * String-only replacement stage:
     * - Accepts both cobblemon:party_* and cobbleshowcase:party_*
     * - Supports optional explicit slot argument and ignores mismatches cleanly
     */
    private fun resolveCobblemonPlaceholders(
        template: String,
        pokemon: Pokemon,
        slot: Int
    ): String {
        // The map is built once per call, even if the template holds no placeholders.
        val replacements = buildReplacementMap(pokemon)
        // Matches prefix:party_key with an optional space-separated slot. With slot 1,
        // "%cobblemon:party_level 2%" doesn't match the slot and stays untouched, while
        // "%cobblemon:party_level%" or "... 1%" is replaced.
        val placeholderRegex = Regex(
            pattern = "%((?:cobblemon|cobbleshowcase):party_([a-z0-9_]+))(?:\\s+(\\d+))?%",
            option = RegexOption.IGNORE_CASE
        )

        return template.replace(placeholderRegex) { match ->
            val fullKey = safeLower(match.groupValues[1])
            val key = safeLower(match.groupValues[2])
            val requestedSlot = match.groupValues.getOrNull(3)?.toIntOrNull()

            if (requestedSlot != null && requestedSlot != slot) {
                return@replace match.value
            }

            // shiny is handled before the map lookup and returns markup unescaped, so its tags are
            // styled in the second step.
            if (key == "shiny") {
                return@replace if (pokemon.shiny) "<white>Yes</white>" else "<white>No</white>"
            }

            (replacements[fullKey] ?: replacements[key])?.let(::escapeMarkup) ?: match.value
        }
    }

    /**
     * Escapes tag syntax in a plain-text value so it is shown literally by the text parser.
     */
    private fun escapeMarkup(value: String): String =
        value.replace("\\", "\\\\").replace("<", "\\<")

    /**
     * Raw value collection stage.
     * Note: keys are stored for both short and party-prefixed aliases so config authors can use either style.
     */
    private fun buildReplacementMap(pokemon: Pokemon): Map<String, String> {
        val ivs = pokemon.ivs
        val evs = pokemon.evs

        val map = mutableMapOf<String, String>()
        // A null or blank nickname falls back to the translated species name.
        map["nickname"] = pokemon.nickname?.string?.takeIf { it.isNotBlank() } ?: pokemon.species.translatedName.string
        map["level"] = pokemon.level.toString()
        map["species"] = pokemon.species.translatedName.string
        map["form"] = pokemon.form.name
        // A null gender shows as "Genderless"; MALE becomes "Male".
        map["gender"] = capitalizeFirst((pokemon.gender?.name ?: "GENDERLESS").lowercase(Locale.ROOT))
        map["nature"] = prettifyKey(pokemon.effectiveNature.displayName)
        map["ability"] = prettifyKey(pokemon.ability?.displayName)
        val heldItem = pokemon.heldItem()?.method_7964()?.string.orEmpty()
        // An empty slot, whose name reads "Air", shows as "None".
        map["helditem"] = if (heldItem.equals("Air", ignoreCase = true)) "None" else heldItem
        // ivPercent floors the share; an IV total of 93 gives 50%.
        map["ivs_percent"] = ivPercent(ivs).toString() + "%"
        // A stat whose showdownId isn't found gives an empty string, not a placeholder left in
        // place.
        map["ivs_hp"] = statValue(ivs, "hp")?.toString().orEmpty()
        map["ivs_atk"] = statValue(ivs, "atk")?.toString().orEmpty()
        map["ivs_def"] = statValue(ivs, "def")?.toString().orEmpty()
        map["ivs_spa"] = statValue(ivs, "spa")?.toString().orEmpty()
        map["ivs_spd"] = statValue(ivs, "spd")?.toString().orEmpty()
        map["ivs_spe"] = statValue(ivs, "spe")?.toString().orEmpty()
        map["evs_percent"] = evPercent(evs).toString() + "%"
        map["evs_hp"] = statValue(evs, "hp")?.toString().orEmpty()
        map["evs_atk"] = statValue(evs, "atk")?.toString().orEmpty()
        map["evs_def"] = statValue(evs, "def")?.toString().orEmpty()
        map["evs_spa"] = statValue(evs, "spa")?.toString().orEmpty()
        map["evs_spd"] = statValue(evs, "spd")?.toString().orEmpty()
        map["evs_spe"] = statValue(evs, "spe")?.toString().orEmpty()
        map["teratype"] = pokemon.teraType?.name.orEmpty()
        map["dmax"] = pokemon.dmaxLevel.toString()
        map["gmax"] = if (pokemon.gmaxFactor) "Yes" else "No"
        map["friendship"] = pokemon.friendship.toString()
        // A null caught ball gives an empty string.
        map["caughtball"] = pokemon.caughtBall?.name?.method_12832()?.let(::formatBallName).orEmpty()
        map["ot_name"] = pokemon.originalTrainerName.orEmpty()

        // Moves are added only when the slot holds a move, so %..._move_4% survives unresolved for
        // a Pokémon with three moves.
        moveName(pokemon, 0)?.let { map["move_1"] = it }
        moveName(pokemon, 1)?.let { map["move_2"] = it }
        moveName(pokemon, 2)?.let { map["move_3"] = it }
        moveName(pokemon, 3)?.let { map["move_4"] = it }

        // Emit aliases so templates can use either cobblemon: or cobbleshowcase: short names.
        return map.flatMap { (key, value) ->
            listOf(
                key to value,
                "cobblemon:party_$key" to value,
                "cobbleshowcase:party_$key" to value
            )
        }.toMap()
    }

    /**
     * Unlike the shiny placeholder, this returns the plain word without markup.
     */
    fun shinyTier(pokemon: Pokemon): String = if (pokemon.shiny) "Yes" else "No"

    /**
     * Returns a gold " *" marker with a "Shiny" hover text for shiny Pokémon,
     * or empty text otherwise.
     */
    fun shinyMarker(pokemon: Pokemon): class_2561 {
        // Non-shiny Pokémon get an empty component, so callers can append the result every time.
        if (!pokemon.shiny) return class_2561.method_43473()

        return class_2561.method_43470(" *").method_10862(
            class_2583.field_24360
                .method_27706(class_124.field_1065)
                .method_10949(
                    class_2568(
                        class_2568.class_5247.field_24342,
                        class_2561.method_43470("Shiny")
                    )
                )
        )
    }

    /**
     * Locale.ROOT keeps case mapping independent of the server's locale, for example Turkish
     * dotted and dotless i.
     */
    private fun safeLower(value: String): String = value.lowercase(Locale.ROOT)

    private fun capitalizeFirst(value: String): String {
        if (value.isEmpty()) return value
        return value[0].titlecase(Locale.ROOT) + value.substring(1)
    }

    private fun formatBallName(path: String): String {
        if (path.isBlank()) return path
        // Underscore runs collapse because empty parts are dropped: "ultra__ball" becomes "Ultra
        // Ball".
        return path.split("_").filter { it.isNotBlank() }.joinToString(" ") { part -> capitalizeFirst(part) }
    }

    /**
     * Normalizes internal nature/ability identifiers so they look good in chat.
     * Example: cobblemon:nature.jolly -> Jolly
     */
    private fun prettifyKey(value: String?): String {
        if (value.isNullOrBlank()) return ""
        // Keeps the text after the last dot, then after the last colon, so "x:y" gives "y" and
        // "a.b" gives "b"; only the first letter is capitalized.
        val base = value.substringAfterLast('.').substringAfterLast(':')
        return capitalizeFirst(base)
    }

    private fun statValue(stats: PokemonStats, showdownId: String): Int? {
        // Compares each entry's stat showdownId ignoring case, and returns null when none matches.
        return stats.firstOrNull { it.key.showdownId.equals(showdownId, ignoreCase = true) }?.value
    }

    private fun ivPercent(ivs: IVs): Int {
        // Negative totals are clamped to 0; toInt truncates, so 185 gives 99.
        val total = ivs.total().coerceAtLeast(0)
        return (total / 186.0 * 100.0).toInt()
    }

    private fun evPercent(evs: EVs): Int {
        val total = evs.total().coerceAtLeast(0)
        // Same flooring as ivPercent: a total of 255 gives 50.
        return (total / 510.0 * 100.0).toInt()
    }

    private fun moveName(pokemon: Pokemon, index: Int): String? {
        // getOrNull guards indexes past the list, and the list may hold nulls for empty move
        // slots.
        val move = pokemon.moveSet.getMovesWithNulls().getOrNull(index)
        return move?.displayName?.string
    }
}
