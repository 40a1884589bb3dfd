/*
 * Loads the shout message settings from a JSON file under the working directory's config folder,
 * writing a default file first if none exists. The object keeps the current settings in one
 * property, filled on first access and replaced whenever reload runs. Each read goes through a
 * migration that turns legacy brace placeholders in the Message field into MiniMessage tags,
 * saving the file again only if something changed. Any failure while reading or parsing gives a
 * default config rather than an exception.
 */
package name.modid.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.nio.file.Files
import java.nio.file.Path

object ShoutTemplateConfig {

    /**
     * Pretty printing keeps the written file easy to edit by hand, and with HTML escaping off,
     * MiniMessage brackets such as < are written literally instead of as unicode escapes.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    /**
     * Marked volatile so that a reload on one thread is seen by readers on other threads. The
     * private setter means only load and reload ever replace it.
     */
    @Volatile
    var config = load()
        private set

    /**
     * The returned value is the same one that later reads of config will see.
     */
    fun reload(): ShoutConfig {
        config = load()
        return config
    }

    private fun load(): ShoutConfig {
        // The path is built from the process's working directory, so it moves if the server starts
        // from a different folder.
        val configPath = Path.of(System.getProperty("user.dir"), "config", "cobbleshowcase", "pokeshout.json")
        return try {
            Files.createDirectories(configPath.parent)
            if (Files.notExists(configPath)) {
                val defaultConfig = ShoutConfig()
                // Defaults are written to disk only when the file is missing, so an existing file
                // is never overwritten with defaults here.
                Files.writeString(configPath, gson.toJson(defaultConfig))
                defaultConfig
            } else {
                // Malformed JSON throws here and is handled by the catch below.
                val cfg = gson.fromJson(Files.readString(configPath), ShoutConfig::class.java)
                migrateToMiniMessage(cfg, configPath)
            }
        } catch (_: Exception) {
            // Defaults are kept in memory only, and the file that failed to load is left unchanged
            // on disk.
            ShoutConfig()
        }
    }

    /**
     * For example, "{player} shows {pokemon} {shinyTier}" becomes "<player> shows <pokemon>
     * <shiny_tier>", and an older "<shinyTier>" also becomes "<shiny_tier>".
     */
    private fun migrateToMiniMessage(config: ShoutConfig, path: Path): ShoutConfig {
        // Only Message is rewritten. The other fields are kept as read.
        // Replace legacy {placeholder} with <placeholder> for MiniMessage
        val updated = config.message
            .replace("{player}", "<player>")
            .replace("{pokemon}", "<pokemon>")
            .replace("{marker}", "<marker>")
            .replace("{shinyTier}", "<shiny_tier>")
            .replace("<shinyTier>", "<shiny_tier>") // Old camelCase → new snake_case

        // Returning early skips the write, so a file that is already migrated is not rewritten on
        // every load.
        if (updated == config.message) return config

        return try {
            // The copy keeps every other field exactly as it was read.
            val migrated = config.copy(message = updated)
            Files.writeString(path, gson.toJson(migrated))
            migrated
        } catch (_: Exception) {
            // If the write fails, the migrated message is still used for this run, and the same
            // migration will run again on the next load.
            config.copy(message = updated)
        }
    }

    /**
     * JSON keys come from the SerializedName names. The defaults are used both for a new file and
     * for the fallback, and the %cobblemon:...% tooltip placeholders are left untouched by the
     * migration.
     */
    data class ShoutConfig(
        @SerializedName("Message")
        val message: String = "<aqua><player></aqua> is showcasing <green><pokemon></green>!",
        @SerializedName("MessageAll")
        val messageAll: String = "<aqua><player></aqua> is showcasing <green><pokemon></green>!",
        @SerializedName("MarkerShiny")
        val markerShiny: String = "<gold>✦</gold>",
        @SerializedName("BracketLeft")
        val bracketLeft: String = "<gray>[</gray>",
        @SerializedName("BracketRight")
        val bracketRight: String = "<gray>]</gray>",
        /**
         * Optional tooltip override; null when unset.
         */
        @SerializedName("TooltipTemplate")
        val tooltipTemplate: String? = null,
        /**
         * Tooltip lines, one entry per line.
         */
        @SerializedName("Tooltip")
        val tooltipLines: List<String> = listOf(
            "<color:#79F6FE>%cobblemon:party_nickname%</color> <color:#DBC6FF>Lvl %cobblemon:party_level%</color>",
            "<color:#DBC6FF>Species: <white>%cobblemon:party_species%</white> | Form: <white>%cobblemon:party_form%</white></color>",
            "<color:#DBC6FF>Shiny: %cobblemon:party_shiny% | Gender: <white>%cobblemon:party_gender%</white></color>",
            "<color:#545454><st>--------------------</st></color>",
            "<color:#DBC6FF>Nature: <green>%cobblemon:party_nature%</green> | Ability: <yellow>%cobblemon:party_ability%</yellow></color>",
            "<color:#DBC6FF>Held Item: <gold>%cobblemon:party_helditem%</gold></color>",
            "<color:#545454><st>--------------------</st></color>",
            "<color:#DBC6FF>IVs (<red>%cobblemon:party_ivs_percent%</red>): <color:#F4D260>%cobblemon:party_ivs_hp%</color><gray>/</gray><color:#F46560>%cobblemon:party_ivs_atk%</color><gray>/</gray><color:#6080F4>%cobblemon:party_ivs_def%</color><gray>/</gray><color:#CB70E4>%cobblemon:party_ivs_spa%</color><gray>/</gray><color:#75DB65>%cobblemon:party_ivs_spd%</color><gray>/</gray><color:#6BDAE9>%cobblemon:party_ivs_spe%</color></color>",
            "<color:#DBC6FF>EVs (<blue>%cobblemon:party_evs_percent%</blue>): <color:#F4D260>%cobblemon:party_evs_hp%</color><gray>/</gray><color:#F46560>%cobblemon:party_evs_atk%</color><gray>/</gray><color:#6080F4>%cobblemon:party_evs_def%</color><gray>/</gray><color:#CB70E4>%cobblemon:party_evs_spa%</color><gray>/</gray><color:#75DB65>%cobblemon:party_evs_spd%</color><gray>/</gray><color:#6BDAE9>%cobblemon:party_evs_spe%</color></color>",
            "<color:#545454><st>--------------------</st></color>",
            "<color:#DBC6FF>Tera Type: <aqua>%cobblemon:party_teratype%</aqua></color>",
            "<color:#DBC6FF>D-Max Lvl: <light_purple>%cobblemon:party_dmax%</light_purple> | G-Max: <light_purple>%cobblemon:party_gmax%</light_purple></color>",
            "<color:#545454><st>--------------------</st></color>",
            "<color:#DBC6FF>Friendship: <green>%cobblemon:party_friendship%</green>/255</color>",
            "<color:#DBC6FF>Caught in: <aqua>%cobblemon:party_caughtball%</aqua></color>",
            "<color:#DBC6FF>OT: <gray>%cobblemon:party_ot_name%</gray></color>",
        )
    )
}
