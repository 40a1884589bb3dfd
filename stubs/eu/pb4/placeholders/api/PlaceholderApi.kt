// Stand-in for Placeholder API: tag markup read by MiniMessage, and %namespace:path% tokens
// replaced where known (here %player:name%), left as written otherwise.
package eu.pb4.placeholders.api

import net.kyori.adventure.text.TextReplacementConfig
import net.kyori.adventure.text.minimessage.MiniMessage
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_5250

object TextParserUtils {
    fun formatText(text: String): class_2561 = class_5250(MiniMessage.miniMessage().deserialize(text))
}

class PlaceholderContext(val player: class_3222?) {
    companion object {
        fun of(player: class_3222) = PlaceholderContext(player)
    }
}

object Placeholders {
    /**
     * Only player:name is resolved in this stub. Placeholder API resolves every registered
     * placeholder, built-in or added by mods.
     */
    private val known = mapOf<String, (PlaceholderContext) -> String?>("player:name" to { it.player?.method_7334()?.name })

    fun parseText(text: class_2561, context: PlaceholderContext): class_2561? = class_5250(
        text.component.replaceText(
            TextReplacementConfig.builder().match("%([a-z0-9_]+:[^%]+)%").replacement { match, builder ->
                known[match.group(1)]?.invoke(context)?.let { builder.content(it) } ?: builder
            }.build()
        )
    )
}
