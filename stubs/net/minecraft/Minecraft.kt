// Stand-in for Minecraft 1.21.1, under its intermediary names: only the members the mod calls.
// Text holds an Adventure component, which models the same JSON text.
package net.minecraft

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.Message
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.LiteralArgumentBuilder
import com.mojang.brigadier.RequiredArgumentBuilder
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.Style
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.minecraft.server.MinecraftServer

/** Text. */
open class class_2561(var component: Component) : Message {
    override val string: String get() = PlainTextComponentSerializer.plainText().serialize(component)

    fun method_27661() = class_5250(component)

    /** Text.Serialization: JSON text. */
    object class_2562 {
        fun method_10867(text: class_2561, registries: class_5455): String =
            GsonComponentSerializer.gson().serialize(text.component)

        fun method_10877(json: String, registries: class_5455): class_5250? =
            class_5250(GsonComponentSerializer.gson().deserialize(json))
    }

    companion object {
        fun method_43470(string: String) = class_5250(Component.text(string))
        fun method_43473() = class_5250(Component.empty())
    }
}

/** MutableText. */
class class_5250(component: Component) : class_2561(component) {
    fun method_10862(style: class_2583) = apply { component = component.style(style.style) }
}

/** Style. */
class class_2583(val style: Style) {
    fun method_10949(hoverEvent: class_2568?) = class_2583(style.hoverEvent(hoverEvent?.let { HoverEvent.showText(it.value.component) }))
    fun method_27706(formatting: class_124) = class_2583(style.color(formatting.color))

    companion object {
        val field_24360 = class_2583(Style.empty())
    }
}

/** HoverEvent; only show text is called. */
class class_2568(val action: class_5247, val value: class_2561) {
    class class_5247 {
        companion object {
            val field_24342 = class_5247()
        }
    }
}

/** Formatting. */
enum class class_124(val color: NamedTextColor) { field_1065(NamedTextColor.GOLD) }

/** DynamicRegistryManager: only passed along. */
class class_5455

/** CommandRegistryAccess: only passed along. */
class class_7157

/** Entity. */
open class class_1297 {
    open fun method_5476(): class_2561? = null
}

/** ServerPlayerEntity: keeps the chat lines it received, in order. */
class class_3222(@JvmField val field_13995: MinecraftServer, private val profile: GameProfile) : class_1297() {
    val chat = mutableListOf<class_2561>()

    fun method_7334() = profile
    /**
     * This is the plain name only. Minecraft also adds the team decoration and a hover and click
     * event to a player's display name.
     */
    override fun method_5476(): class_2561? = class_2561.method_43470(profile.name)
    /**
     * The overlay flag is ignored, so every text lands in chat. The game shows overlay text on the
     * action bar instead.
     */
    fun method_7353(text: class_2561, overlay: Boolean) {
        chat += text
    }
}

/** PlayerManager. */
class class_3324 {
    val players = mutableListOf<class_3222>()
    fun method_14571(): List<class_3222> = players
}

/** ServerCommandSource: a player's, or the console's when there is no entity. */
class class_2168(private val server: MinecraftServer, private val entity: class_1297?, private val level: Int) {
    fun method_9228() = entity
    fun method_9211() = server
    fun method_9259(level: Int) = this.level >= level
    fun method_45068(text: class_2561) = send(text)
    fun method_9213(text: class_2561) = send(class_5250(text.component.colorIfAbsent(NamedTextColor.RED)))

    private fun send(text: class_2561) {
        if (entity is class_3222) entity.method_7353(text, false) else server.console += text
    }
}

/** CommandManager. */
object class_2170 {
    fun method_9247(literal: String) = LiteralArgumentBuilder<class_2168>(literal)
    fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<class_2168, T>(name, type)

    /** RegistrationEnvironment: only passed along. */
    class class_5364
}

/** ItemStack; the empty stack is named "Air". */
class class_1799(private val name: String = "Air") {
    fun method_7964(): class_2561 = class_2561.method_43470(name)
}

/** Identifier. */
class class_2960(id: String) {
    /**
     * No check is made here. Minecraft's Identifier throws on characters outside its allowed set,
     * while this stub accepts any string.
     */
    private val path = id.substringAfter(':')
    fun method_12832() = path
}
