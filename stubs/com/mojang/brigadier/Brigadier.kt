// Stand-in for Brigadier, Minecraft's command library: a tree of literals and arguments,
// parsed word by word. The builders serve as the tree's nodes.
package com.mojang.brigadier

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

interface Message {
    val string: String
}

class CommandSyntaxException(message: String) : Exception(message)

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}

class Suggestions(val list: List<String>)

class SuggestionsBuilder(val remaining: String) {
    private val texts = mutableListOf<String>()
    fun suggest(text: String) = apply { texts += text }
    fun build() = Suggestions(texts)
}

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>>(val name: String) {
    val children = mutableListOf<ArgumentBuilder<S, *>>()
    var requirement: (S) -> Boolean = { true }
    var command: Command<S>? = null

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as T
    fun then(child: ArgumentBuilder<S, *>): T = self().also { children += child }
    fun requires(requirement: (S) -> Boolean): T = self().also { this.requirement = requirement }
    fun executes(command: Command<S>): T = self().also { this.command = command }
}

class LiteralArgumentBuilder<S>(literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>(literal)

class RequiredArgumentBuilder<S, A>(name: String, val type: ArgumentType<A>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, A>>(name) {
    var suggestions: SuggestionProvider<S>? = null
    fun suggests(provider: SuggestionProvider<S>) = apply { suggestions = provider }
}

class CommandDispatcher<S> {
    private val root = LiteralArgumentBuilder<S>("")

    /**
     * The builder itself is stored and walked, so children added after register still take effect.
     * Brigadier builds a command node from the builder at register time, so later changes to the
     * builder never reach the dispatcher.
     */
    fun register(command: LiteralArgumentBuilder<S>) = command.also { root.then(it) }

    fun execute(input: String, source: S): Int {
        val context = CommandContext(source)
        val node = input.trim().split(' ').fold<String, ArgumentBuilder<S, *>>(root) { node, word -> next(node, word, context) }
        val command = node.command ?: throw CommandSyntaxException("Unknown or incomplete command: $input")
        return command.run(context)
    }

    /** What the chat box offers for the word being typed at the end of [input]. */
    fun getCompletions(input: String, source: S): List<String> {
        val context = CommandContext(source)
        val words = input.split(' ')
        val node = words.dropLast(1).fold<String, ArgumentBuilder<S, *>>(root) { node, word -> next(node, word, context) }
        val typed = words.last()
        return visible(node, source).flatMap { child ->
            when (child) {
                is RequiredArgumentBuilder<S, *> ->
                    child.suggestions?.getSuggestions(context, SuggestionsBuilder(typed))?.get()?.list.orEmpty()
                else -> listOf(child.name).filter { it.startsWith(typed) }
            }
        }
    }

    private fun visible(node: ArgumentBuilder<S, *>, source: S) = node.children.filter { it.requirement(source) }

    private fun next(node: ArgumentBuilder<S, *>, word: String, context: CommandContext<S>): ArgumentBuilder<S, *> {
        val children = visible(node, context.source)
        children.firstOrNull { it is LiteralArgumentBuilder && it.name == word }?.let { return it }
        // Only the first visible argument child is tried, and a failed parse throws at once.
        // Brigadier tries every child that can parse the word and keeps the best result.
        val argument = children.filterIsInstance<RequiredArgumentBuilder<S, *>>().firstOrNull()
            ?: throw CommandSyntaxException("Unknown or incomplete command at '$word'")
        context.arguments[argument.name] = argument.type.parse(word)
        return argument
    }
}
