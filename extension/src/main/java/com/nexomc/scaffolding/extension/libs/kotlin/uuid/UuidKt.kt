/*
 * Builds a Uuid from sixteen random bytes drawn from the receiving Random.
 */
@file:JvmMultifileClass
@file:JvmName("UuidKt")

package com.nexomc.scaffolding.extension.libs.kotlin.uuid

import kotlin.random.Random
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@ExperimentalUuidApi
public fun Random.nextUuid(): Uuid {
    // Uuid.fromByteArray accepts only a 16-byte array, so the count must stay 16.
    return Uuid.fromByteArray(nextBytes(16))
}
