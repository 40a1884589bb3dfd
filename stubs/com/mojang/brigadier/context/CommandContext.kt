// Stand-in for Brigadier's command context: the source and the arguments parsed so far.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S) {
    val arguments = mutableMapOf<String, Any?>()
}
