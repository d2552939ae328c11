/*
 * Lists nine display contexts: hand, head, GUI, ground and fixed views, plus NONE.
 */
package com.nexomc.scaffolding.extension.display

enum class DisplayType {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    HEAD,
    GUI,
    GROUND,
    FIXED
}
