// Stand-in for Cobblemon's party storage: each player's party, kept in memory.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_3222

object Cobblemon {
    val storage = PokemonStoreManager()
}

class PokemonStoreManager {
    private val parties = mutableMapOf<class_3222, PlayerPartyStore>()
    fun getParty(player: class_3222) = parties.getOrPut(player) { PlayerPartyStore() }
}

/** Six slots, 0-based; null where a slot is empty. */
class PlayerPartyStore {
    private val slots = arrayOfNulls<Pokemon>(6)
    operator fun get(index: Int) = slots[index]
    operator fun set(index: Int, pokemon: Pokemon?) {
        slots[index] = pokemon
    }
}
