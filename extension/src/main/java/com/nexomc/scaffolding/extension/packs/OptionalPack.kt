package com.nexomc.scaffolding.extension.packs

/**
 * One optional group. `name` is both the packs.yml key and the primary pack's manifest name.
 */
data class OptionalPack(
    val name: String,
    val default: PackChoice,
    val priority: Int,
    val prompt: String,
    val note: String,
    val yesButton: String,
    val noButton: String,
    val alternative: String?,
    val alternativeButton: String
) {
    /** Pack names this group ships: its name and its alternative when set. */
    val members: Set<String> get() = setOfNotNull(name, alternative)

    /**
     * ALTERNATIVE is null when the group has no alternative, so that choice ships neither pack.
     */
    fun packFor(choice: PackChoice): String? = when (choice) {
        PackChoice.PRIMARY -> name
        PackChoice.ALTERNATIVE -> alternative
        PackChoice.NONE -> null
    }
}
