// Stand-in for authlib's GameProfile: the player's name.
package com.mojang.authlib

class GameProfile(val name: String)
