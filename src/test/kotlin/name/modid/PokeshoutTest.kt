/*
 * Runs the mod end to end against the stub server. Each test instance fires the command
 * registration event into a fresh dispatcher, then runs commands as player or console sources
 * whose permission level decides which nodes they reach. Players keep every chat line they
 * receive, so tests read back the plain text and the show-text hovers nested inside it. Parties
 * live in the global Cobblemon storage. Before each test the config file is deleted and reloaded,
 * so every test starts from defaults, and tests that need another template write the file and
 * reload it through the console.
 */
package name.modid

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.pokemon.Move
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.CommandSyntaxException
import name.modid.config.ShoutTemplateConfig
import name.modid.util.PartyTooltipBuilder
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_7157
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files
import java.nio.file.Path

class PokeshoutTest {
    companion object {
        /**
         * Resolved against the working directory of the test run. The reload in defaults() writes
         * it back with default values, and the missing-config test reads that file.
         */
        private val configFile = Path.of(System.getProperty("user.dir"), "config", "cobbleshowcase", "pokeshout.json")

        /**
         * Runs once for the class, before any instance fires the registration event, so whatever
         * the mod subscribes to that event is already in place.
         */
        @JvmStatic
        @BeforeAll
        fun start() = CobbleShowcase.onInitialize()
    }

    private val server = MinecraftServer()
    /**
     * JUnit builds a new instance per test, so each test gets its own dispatcher, handed in turn
     * to every listener through the event's invoker.
     */
    private val dispatcher = CommandDispatcher<class_2168>().also {
        CommandRegistrationCallback.EVENT.invoker().register(it, class_7157(), class_2170.class_5364())
    }
    /**
     * Has no entity and level 4, so it passes the operator check on reload, and its output goes to
     * the server's console list instead of a chat.
     */
    private val console = class_2168(server, null, 4)
    /**
     * These are new player objects for each test. Party storage is keyed by the player object, and
     * class_3222 defines no equals, so parties never carry over between tests.
     */
    private val ash = player("Ash")
    private val misty = player("Misty")
    private val pikachu = Pokemon(Species("Pikachu")).apply {
        nickname = class_2561.method_43470("Sparky")
        level = 25
        shiny = true
        moveSet[0] = Move("Thunderbolt")
    }

    private fun player(name: String) = class_3222(server, GameProfile(name)).also { server.method_3760().players += it }
    /**
     * The level defaults to 0, a non-operator. The command's result is returned, and a
     * CommandSyntaxException escapes when no node accepts the input.
     */
    private fun run(player: class_3222, command: String, level: Int = 0) = dispatcher.execute(command, class_2168(server, player, level))
    private fun lines(player: class_3222) = player.chat.map { it.string }
    /**
     * Walks the component tree depth-first, parent before children, and collects the plain text of
     * each show-text hover. Hover values that are not a Component are skipped.
     */
    private fun hovers(text: Component): List<String> =
        listOfNotNull((text.hoverEvent()?.value() as? Component)?.let(PlainTextComponentSerializer.plainText()::serialize)) +
            text.children().flatMap(::hovers)
    /**
     * single() fails the check unless the player received exactly one chat line.
     */
    private fun hovers(player: class_3222) = hovers(player.chat.single().component)
    private fun reloadWith(json: String) {
        Files.writeString(configFile, json)
        dispatcher.execute("pokeshout reload", console)
    }

    @BeforeEach
    fun defaults() {
        Files.deleteIfExists(configFile)
        dispatcher.execute("pokeshout reload", console)
    }

    @Test
    fun `fabric_mod_json names entrypoints the loader can start`() {
        val entrypoints = JsonParser.parseReader(javaClass.getResourceAsStream("/fabric.mod.json")!!.reader())
            .asJsonObject.getAsJsonObject("entrypoints")
        // Reads only the first entry of each list. getField throws unless the named class exposes
        // a static INSTANCE field, as a Kotlin object does.
        fun instance(side: String) = Class.forName(entrypoints.getAsJsonArray(side)[0].asJsonObject["value"].asString)
            .getField("INSTANCE").get(null)
        assertTrue(instance("main") is ModInitializer)
        (instance("client") as ClientModInitializer).onInitializeClient()
    }

    @Test
    fun `shout of a slot reaches every player with its tooltip`() {
        // Index 1 is the second slot, and commands count slots from 1, so it is shouted as 2. The
        // result 1 marks success.
        Cobblemon.storage.getParty(ash)[1] = pikachu
        assertEquals(1, run(ash, "pokeshout 2"))
        for (player in listOf(ash, misty)) {
            assertEquals(listOf("Ash is showcasing [Pikachu✦]!"), lines(player))
            assertTrue(hovers(player).single().startsWith("Sparky Lvl 25\nSpecies: Pikachu"), hovers(player).single())
        }
    }

    @Test
    fun `shout all joins filled slots, each tooltip for its own slot`() {
        // The level token carries 4, and Pikachu sits at index 3, the fourth slot. The expected
        // hovers fill it as 25 only in Pikachu's tooltip and leave it as written in Bulbasaur's.
        reloadWith("""{"Tooltip": ["%cobblemon:party_species% %cobblemon:party_level 4%"]}""")
        val party = Cobblemon.storage.getParty(ash)
        party[0] = Pokemon(Species("Bulbasaur"))
        party[3] = pikachu
        run(ash, "pokeshout all")
        assertEquals(listOf("Ash is showcasing [Bulbasaur], [Pikachu✦]!"), lines(misty))
        assertEquals(listOf("Bulbasaur %cobblemon:party_level 4%", "Pikachu 25"), hovers(misty))
    }

    @Test
    fun `reload applies an edited file, and only for operators`() {
        Cobblemon.storage.getParty(ash)[0] = pikachu
        // The file is written without a reload, so the next shout still uses the default message
        // that is loaded.
        Files.writeString(configFile, """{"Message": "<player> shows <pokemon>"}""")
        // At level 0 the reload node is filtered out by its requirement, so the word falls to
        // another child or to none, and the dispatcher throws.
        assertThrows<CommandSyntaxException> { run(misty, "pokeshout reload") }
        run(ash, "pokeshout 1")
        assertEquals("Ash is showcasing [Pikachu✦]!", lines(misty).last())

        run(ash, "pokeshout reload", 4)
        assertEquals("CobbleShowcase config reloaded.", lines(ash).last())
        run(ash, "pokeshout 1")
        assertEquals("Ash shows [Pikachu✦]", lines(misty).last())
    }

    @Test
    fun `slot argument hints its name`() {
        // The trailing space leaves an empty last word, so the completions list every child
        // visible at level 0.
        assertTrue("<slot>" in dispatcher.getCompletions("pokeshout ", class_2168(server, ash, 0)))
    }

    @Test
    fun `errors go to the sender alone`() {
        Cobblemon.storage.getParty(ash)[0] = pikachu
        // 7 is past the six slots. Slot 2 is empty because only index 0 is filled.
        for ((command, error) in listOf("pokeshout 7" to "Choose a number 1-6.", "pokeshout 2" to "No Pokemon in that slot.")) {
            assertEquals(0, run(ash, command))
            assertEquals(error, lines(ash).last())
        }
        assertEquals(0, run(misty, "pokeshout all"))
        assertEquals(listOf("You have no Pokemon in your party."), lines(misty))
        // Only the two errors: nothing from Ash's commands was broadcast back to Ash.
        assertEquals(2, ash.chat.size)
    }

    @Test
    fun `missing config file is written with the defaults`() {
        assertEquals(ShoutTemplateConfig.ShoutConfig(), Gson().fromJson(Files.readString(configFile), ShoutTemplateConfig.ShoutConfig::class.java))
    }

    @Test
    fun `legacy placeholders are migrated and unreadable files left alone`() {
        // Brace placeholders and the camel-case tier name become angle-bracket tags, and the
        // migrated text is saved back to the file.
        reloadWith("""{"Message": "{player}: {pokemon}{marker} <shinyTier>"}""")
        assertEquals("<player>: <pokemon><marker> <shiny_tier>", ShoutTemplateConfig.config.message)
        assertTrue(Files.readString(configFile).contains("<player>: <pokemon><marker> <shiny_tier>"))

        // A parse failure resets the config to defaults but leaves the broken file unchanged.
        reloadWith("{ not json")
        assertEquals(ShoutTemplateConfig.ShoutConfig(), ShoutTemplateConfig.config)
        assertEquals("{ not json", Files.readString(configFile))
    }

    @Test
    fun `tooltip fills known tokens, escapes values and leaves the rest`() {
        // The nickname looks like markup, yet the expected hover shows it literally, so values are
        // escaped before formatting.
        pikachu.nickname = class_2561.method_43470("<red>Zap")
        Cobblemon.storage.getParty(ash)[0] = pikachu
        reloadWith("""{"Tooltip": ["%cobblemon:party_nickname% %cobbleshowcase:party_move_1% %cobblemon:party_move_2% %player:name%"], "TooltipTemplate": "unused"}""")
        run(ash, "pokeshout 1")
        assertEquals(listOf("<red>Zap Thunderbolt %cobblemon:party_move_2% Ash"), hovers(misty))

        misty.chat.clear()
        // With an empty Tooltip list and a blank template, the tooltip falls back to a fixed hint.
        reloadWith("""{"Tooltip": [], "TooltipTemplate": " "}""")
        run(ash, "pokeshout 1")
        assertEquals(listOf("Pokeshout tooltip template is empty. Edit config/cobbleshowcase/pokeshout.json"), hovers(misty))
    }

    @Test
    fun `shiny marker`() {
        val marker = PartyTooltipBuilder.shinyMarker(pikachu).component
        assertEquals(" *", PlainTextComponentSerializer.plainText().serialize(marker))
        assertEquals(NamedTextColor.GOLD, marker.color())
        assertEquals(listOf("Shiny"), hovers(marker))
        assertEquals("", PartyTooltipBuilder.shinyMarker(Pokemon(Species("Eevee"))).string)
    }
}
