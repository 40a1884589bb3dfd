// Stand-in for Cobblemon's Pokemon and the values of it that the mod reads; all settable.
package com.cobblemon.mod.common.pokemon

import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_5250

class Pokemon(var species: Species) {
    var nickname: class_5250? = null
    var level = 1
    var shiny = false
    var form = FormData("Normal")
    var gender: Gender? = Gender.GENDERLESS
    /** Language keys such as cobblemon.nature.jolly. */
    var effectiveNature = Nature("cobblemon.nature.hardy")
    var ability: Ability? = null
    var heldStack = class_1799()
    val ivs = IVs()
    val evs = EVs()
    var teraType: TeraType? = null
    var dmaxLevel = 0
    var gmaxFactor = false
    var friendship = 0
    var caughtBall: PokeBall? = PokeBall(class_2960("cobblemon:poke_ball"))
    var originalTrainerName: String? = null
    val moveSet = MoveSet()

    fun heldItem(): class_1799? = heldStack
}

class Species(val name: String) {
    /**
     * This stub gives a literal of the given name. In Cobblemon it is a translatable text, so its
     * plain string depends on the loaded language.
     */
    val translatedName: class_5250 get() = class_2561.method_43470(name)
}

class FormData(val name: String)
enum class Gender { MALE, FEMALE, GENDERLESS }
class Nature(val displayName: String)
class Ability(val displayName: String)
class TeraType(val name: String)
class PokeBall(val name: class_2960)

class Move(private val name: String) {
    val displayName: class_5250 get() = class_2561.method_43470(name)
}

class MoveSet {
    private val moves = arrayOfNulls<Move>(4)
    operator fun set(index: Int, move: Move?) {
        moves[index] = move
    }
    fun getMovesWithNulls() = moves.toList()
}

enum class Stats(val showdownId: String) { HP("hp"), ATTACK("atk"), DEFENCE("def"), SPECIAL_ATTACK("spa"), SPECIAL_DEFENCE("spd"), SPEED("spe") }

/** Iterable over (stat, value) entries. */
open class PokemonStats : Iterable<Map.Entry<Stats, Int>> {
    private val values = Stats.entries.associateWith { 0 }.toMutableMap()
    operator fun set(stat: Stats, value: Int) {
        values[stat] = value
    }
    override fun iterator() = values.entries.iterator()
    fun total() = values.values.sum()
}

class IVs : PokemonStats()
class EVs : PokemonStats()
