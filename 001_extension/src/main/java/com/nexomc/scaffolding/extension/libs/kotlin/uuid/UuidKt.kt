@file:JvmMultifileClass
@file:JvmName("UuidKt")

package com.nexomc.scaffolding.extension.libs.kotlin.uuid

import com.nexomc.scaffolding.extension.libs.kotlin.random.Random

@ExperimentalUuidApi
public fun Random.nextUuid(): Uuid {
    return Uuid.fromByteArray(nextBytes(16))
}
