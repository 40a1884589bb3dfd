// Stand-in for the dedicated server and Fabric Loader: loads the mod's main entrypoints from
// fabric.mod.json, fires command registration, puts two players with parties online, and runs
// "<sender> <command>" lines from standard input as Trainer, Guest or console.
// A command ending in a Tab prints its completions instead.
package net.minecraft.server

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.pokemon.*
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.CommandSyntaxException
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.*

fun main() {
    val meta = ClassLoader.getSystemResourceAsStream("fabric.mod.json")!!.reader().use { JsonParser.parseReader(it).asJsonObject }
    for (entry in meta.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
        // Each value is read as a Kotlin object through its INSTANCE field, and only the main list
        // runs. Fabric Loader also runs server entrypoints on a dedicated server, and without a
        // language adapter it constructs the named class.
        val name = if (entry.isJsonObject) entry.asJsonObject["value"].asString else entry.asString
        (Class.forName(name).getField("INSTANCE").get(null) as ModInitializer).onInitialize()
    }
    val server = MinecraftServer()
    val dispatcher = CommandDispatcher<class_2168>()
    CommandRegistrationCallback.EVENT.invoker().register(dispatcher, class_7157(), class_2170.class_5364())

    val trainer = class_3222(server, GameProfile("Trainer"))
    val guest = class_3222(server, GameProfile("Guest"))
    server.method_3760().players += listOf(trainer, guest)
    val party = Cobblemon.storage.getParty(trainer)
    party[0] = Pokemon(Species("Pikachu")).apply {
        nickname = class_2561.method_43470("Sparky")
        level = 25
        shiny = true
        gender = Gender.FEMALE
        effectiveNature = Nature("cobblemon.nature.jolly")
        ability = Ability("cobblemon.ability.static")
        heldStack = class_1799("Light Ball")
        listOf(31, 20, 15, 31, 18, 31).zip(Stats.entries).forEach { (value, stat) -> ivs[stat] = value }
        evs[Stats.SPEED] = 252
        evs[Stats.SPECIAL_ATTACK] = 200
        teraType = TeraType("Electric")
        friendship = 180
        originalTrainerName = "Trainer"
        moveSet[0] = Move("Thunderbolt")
        moveSet[1] = Move("Quick Attack")
    }
    party[2] = Pokemon(Species("Bulbasaur")).apply {
        level = 5
        gender = Gender.MALE
        ability = Ability("cobblemon.ability.overgrow")
        originalTrainerName = "Trainer"
        moveSet[0] = Move("Tackle")
    }
    val sources = mapOf(
        "Trainer" to class_2168(server, trainer, 4),
        "Guest" to class_2168(server, guest, 0),
        "console" to class_2168(server, null, 4),
    )

    generateSequence(::readlnOrNull).filter { it.isNotBlank() }.forEach { line ->
        val sender = line.substringBefore(' ')
        val command = line.substringAfter(' ').removePrefix("/")
        val source = sources[sender] ?: return@forEach println("unknown sender '$sender': use Trainer, Guest or console")
        try {
            if (command.endsWith('\t')) {
                println("$sender completions: ${dispatcher.getCompletions(command.dropLast(1), source)}")
            } else {
                dispatcher.execute(command, source)
            }
        } catch (e: CommandSyntaxException) {
            // Only the message is sent back. Minecraft's command manager also sends the input up
            // to the failing point, marked with <--[HERE].
            source.method_9213(class_2561.method_43470(e.message!!))
        }
        for (player in server.method_3760().players) {
            player.chat.forEach { println("${player.method_7334().name} <- ${class_2561.class_2562.method_10867(it, server.method_30611())}") }
            player.chat.clear()
        }
        server.console.forEach { println("console <- ${it.string}") }
        server.console.clear()
    }
}
