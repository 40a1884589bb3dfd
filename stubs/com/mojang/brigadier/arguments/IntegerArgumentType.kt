// Stand-in for Brigadier's argument types: the integer argument the mod uses.
package com.mojang.brigadier.arguments

import com.mojang.brigadier.CommandSyntaxException
import com.mojang.brigadier.context.CommandContext

fun interface ArgumentType<T> {
    fun parse(word: String): T
}

class IntegerArgumentType : ArgumentType<Int> {
    override fun parse(word: String) = word.toIntOrNull() ?: throw CommandSyntaxException("Invalid integer '$word'")

    companion object {
        fun integer() = IntegerArgumentType()
        // A missing name throws NoSuchElementException here. Brigadier throws
        // IllegalArgumentException instead.
        fun getInteger(context: CommandContext<*>, name: String) = context.arguments.getValue(name) as Int
    }
}
