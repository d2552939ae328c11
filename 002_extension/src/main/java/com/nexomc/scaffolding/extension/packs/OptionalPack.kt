package com.nexomc.scaffolding.extension.packs

data class OptionalPack(
    val name: String,
    val default: Boolean,
    val priority: Int,
    val prompt: String,
    val yesButton: String,
    val noButton: String
)
