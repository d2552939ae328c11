/*
 * Maps a Java display entity's transform metadata onto Bedrock float properties under "scf:" keys.
 * Setters store the incoming translation, scale or left/right quaternion, then the push methods
 * rebuild the combined translation, rotation and scale. Each push skips when the result equals the
 * last value sent, and otherwise writes the properties and marks the transform dirty.
 * updateBedrockEntityProperties turns that flag into a fresh random "scf:s_id" before delegating
 * to the base class. applyMappingTransform layers an extra rotation, translation and scale on top
 * of the metadata values.
 */
package com.nexomc.scaffolding.extension.entity

import org.cloudburstmc.math.imaginary.Quaternionf
import org.cloudburstmc.math.matrix.Matrix3f
import org.cloudburstmc.math.vector.Vector3f
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData
import org.geysermc.geyser.api.util.Identifier
import org.geysermc.geyser.entity.properties.type.FloatProperty
import org.geysermc.geyser.entity.properties.type.IntProperty
import org.geysermc.geyser.entity.spawn.EntitySpawnContext
import org.geysermc.geyser.entity.type.Entity
import org.geysermc.geyser.session.GeyserSession
import org.geysermc.geyser.util.MathUtils
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.EntityMetadata
import org.geysermc.mcprotocollib.protocol.data.game.entity.metadata.type.IntEntityMetadata
import kotlin.math.asin
import kotlin.math.atan2

/**
 * Bedrock emulation of a Java display entity, using a simple model whose transform is driven
 * by 'scf:' entity properties and a 'scf:s_id' property to trigger the update.
 */
open class SlotDisplayEntity(
    entitySpawnContext: EntitySpawnContext
) : Entity(entitySpawnContext) {
    protected var item: ItemData = ItemData.AIR
    protected var translation: Vector3f = Vector3f.from(0f, 0f, 0f)
    protected var metaScale: Vector3f = Vector3f.from(1f, 1f, 1f)
    protected var displayRotation: Vector3f = Vector3f.from(0f, 0f, 0f)
    protected var displayTranslation: Vector3f = Vector3f.from(0f, 0f, 0f)
    protected var displayScale: Vector3f = Vector3f.from(1f, 1f, 1f)
    protected var qScale = 1f
    /**
     * Set by the two quaternion setters and cleared on every property update.
     */
    protected var rotationUpdated = false
    /**
     * Caches of the last values written; a null cache makes the next push always write.
     */
    protected var lastPushedTranslation: Vector3f? = null
    protected var lastPushedRotation: Vector3f? = null
    protected var lastPushedScale: Vector3f? = null
    /**
     * Set by any push that wrote new values, and consumed by updateBedrockEntityProperties.
     */
    protected var transformDirty = false
    protected var lastLeft: Quaternionf = Quaternionf.IDENTITY
    protected var lastRight: Quaternionf = Quaternionf.IDENTITY


    /**
     * Every cache and quaternion is reset before the pushes, so each push sees a null cache and
     * writes its initial properties.
     */
    override fun initializeMetadata() {
        super.initializeMetadata()
        item = ItemData.AIR
        translation = Vector3f.from(0f, 0f, 0f)
        metaScale = Vector3f.from(1f, 1f, 1f)
        lastLeft = Quaternionf.IDENTITY
        lastRight = Quaternionf.IDENTITY
        qScale = 1f
        rotationUpdated = false
        lastPushedTranslation = null
        lastPushedRotation = null
        lastPushedScale = null
        transformDirty = false

        displayRotation = Vector3f.from(0f, 0f, 0f)
        displayTranslation = Vector3f.from(0f, 0f, 0f)
        displayScale = Vector3f.from(1f, 1f, 1f)

        pushRotationProperties()
        pushTranslationProperties()
        pushScaleProperties()

        propertyManager!!.addProperty(
            FloatProperty(Identifier.of("scf:s_q"), MAX_F, MIN_F, 0f),
            qScale
        )
        updateBedrockEntityProperties()
    }

    /**
     * When a push wrote anything, a random "scf:s_id" in 0..999999 is added so the client gets a
     * changed id along with the new transform.
     */
    override fun updateBedrockEntityProperties() {
        if (!valid) return

        rotationUpdated = false
        if (transformDirty) {
            transformDirty = false
            propertyManager!!.addProperty(
                IntProperty(Identifier.of("scf:s_id"), MAX_I, MIN_I, 0),
                (Math.random() * MAX_I).toInt()
            )
        }
        super.updateBedrockEntityProperties()
    }

    open fun updateMainHand(session: GeyserSession) {}

    /**
     * Properties are written before the base metadata update runs.
     */
    override fun updateBedrockMetadata() {
        updateBedrockEntityProperties()
        super.updateBedrockMetadata()
    }

    fun setTranslation(entityMetadata: EntityMetadata<Vector3f, *>) {
        translation = entityMetadata.value
        pushTranslationProperties()
    }

    fun applyMappingTransform(rotationOffset: Vector3f, translationOffset: Vector3f, scaleMultiplier: Vector3f) {
        displayRotation = rotationOffset
        displayTranslation = translationOffset
        displayScale = scaleMultiplier
        pushRotationProperties()
        pushTranslationProperties()
        pushScaleProperties()
        updateBedrockEntityProperties()
    }

    /**
     * The offset translation has X and Z negated, is rotated by the right quaternion, scaled per
     * axis by metaScale, rotated by the left quaternion, then added to translation. The result is
     * rotated by pitch, Z is flipped, and it is sent in 1/16-block units. For example, translation
     * (0,0.5,0) with no offset, identity quaternions and pitch 0 gives t_y = 8.
     */
    protected fun pushTranslationProperties() {
        val right = Vector3f.from(-displayTranslation.x, displayTranslation.y, -displayTranslation.z)
        val r1 = lastRight.normalize().rotate(right.x, right.y, right.z)
        val r2 = lastLeft.normalize().rotate(
            r1.x  * metaScale.x,
            r1.y  * metaScale.y,
            r1.z  * metaScale.z
        )
        var tt = translation.add(r2.x, r2.y, r2.z)
        if (pitch != 0f) {
            val pr = pitchQuat().rotate(tt.x, tt.y, tt.z)
            tt = Vector3f.from(pr.x, pr.y, pr.z)
        }
        val t = Vector3f.from(tt.x, tt.y, -tt.z)
        if (t == lastPushedTranslation) return
        lastPushedTranslation = t
        transformDirty = true
        addFloat("t_x", t.x * TRANSLATION_UNITS_PER_BLOCK)
        addFloat("t_y", t.y * TRANSLATION_UNITS_PER_BLOCK)
        addFloat("t_z", t.z * TRANSLATION_UNITS_PER_BLOCK)
    }

    /**
     * Ticks are converted to seconds, so 10 ticks become 0.5. This does not mark the transform
     * dirty.
     */
    fun setInterpolationDuration(entityMetadata: IntEntityMetadata) {
        addFloat("i_dur", entityMetadata.primitiveValue / 20f)
    }

    /**
     * The rotation is pitch * (mirrorX(left*right) * mirrorZ(offset rotation)), decomposed to XYZ
     * Euler degrees and wrapped before sending.
     */
    protected fun pushRotationProperties() {
        val leftRightRotation = lastLeft.mul(lastRight).normalize()
        val meta = mirrorX(leftRightRotation)
        val ctx = mirrorZ(quatFromEulerXYZDeg(displayRotation))
        val q = pitchQuat().mul(meta.mul(ctx))

        val r = toEulerXYZ(q)

        if (r == lastPushedRotation) return
        lastPushedRotation = r
        transformDirty = true
        addRot("r_x", MathUtils.wrapDegrees(r.x))
        addRot("r_y", MathUtils.wrapDegrees(r.y))
        addRot("r_z", MathUtils.wrapDegrees(r.z))
    }

    /**
     * Per-axis product of the metadata scale and the mapping scale; metaScale (2,2,2) with
     * displayScale (0.5,1,1) sends (1,2,2).
     */
    protected fun pushScaleProperties() {
        val s = Vector3f.from(
            metaScale.x * displayScale.x,
            metaScale.y * displayScale.y,
            metaScale.z * displayScale.z
        )
        if (s == lastPushedScale) return
        lastPushedScale = s
        transformDirty = true
        addFloat("s_x", s.x)
        addFloat("s_y", s.y)
        addFloat("s_z", s.z)
    }

    /**
     * Translation is pushed as well, because metaScale also scales the rotated offset translation.
     */
    fun setScaleMeta(entityMetadata: EntityMetadata<Vector3f, *>) {
        metaScale = entityMetadata.value
        pushScaleProperties()
        pushTranslationProperties()
    }

    /**
     * Bedrock takes a single scale, so the three axes are averaged; (1,2,3) gives 2.
     */
    protected open fun applyScale() {
        val v = metaScale
        metadata.put(EntityDataTypes.SCALE, (v.x + v.y + v.z) / 3f)
    }

    /**
     * Only a changed quaternion triggers the re-push. The same rule holds in setRightRotation.
     */
    fun setLeftRotation(entityMetadata: EntityMetadata<Quaternionf, *>) {
        val quaternion = entityMetadata.value
        if (lastLeft != quaternion) {
            lastLeft = quaternion
            onQuaternionChanged(quaternion)
            rotationUpdated = true
        }
    }

    fun setRightRotation(entityMetadata: EntityMetadata<Quaternionf, *>) {
        val quaternion = entityMetadata.value
        if (lastRight != quaternion) {
            lastRight = quaternion
            onQuaternionChanged(quaternion)
            rotationUpdated = true
        }
    }

    /**
     * qScale comes from whichever quaternion changed last, not from both.
     */
    protected fun onQuaternionChanged(q: Quaternionf) {
        pushRotationProperties()
        pushTranslationProperties()
        qScale = magnitude(q)
        addFloat("s_q", qScale)
    }

    /**
     * Rotation about the X axis by the entity's pitch in degrees.
     */
    protected fun pitchQuat(): Quaternionf =
        Quaternionf.fromAngleDegAxis(pitch, 1f, 0f, 0f)

    private fun addFloat(key: String, value: Float) {
        propertyManager!!.addProperty(FloatProperty(Identifier.of("scf:$key"), MAX_F, MIN_F, 0f), value)
    }

    /**
     * Rotation properties are bounded to -180..180, matching the wrapped degrees
     * pushRotationProperties passes in.
     */
    private fun addRot(key: String, value: Float) {
        propertyManager!!.addProperty(FloatProperty(Identifier.of("scf:$key"), 180f, -180f, 0f), value)
    }

    /**
     * Decomposes the matrix for the order R = Rx*Ry*Rz used by quatFromEulerXYZDeg, where r02 =
     * sin(y). Near |r02| = 1 (gimbal lock), y is clamped to ±90°, z is fixed at 0 and x absorbs
     * the rest. The identity quaternion gives (0,0,0).
     */
    protected fun toEulerXYZ(q: Quaternionf): Vector3f {
        val m: Matrix3f = Matrix3f.createRotation(q.normalize())

        val r00 = m.get(0, 0); val r01 = m.get(0, 1); val r02 = m.get(0, 2)
        val r11 = m.get(1, 1); val r12 = m.get(1, 2)
        val r21 = m.get(2, 1); val r22 = m.get(2, 2)

        var x = 0f; var y = 0f; var z = 0f

        if (kotlin.math.abs(r02) < 0.9999999f) {
            x = atan2(-r12, r22)
            y = asin(r02)
            z = atan2(-r01, r00)
        } else {
            x = atan2(r21, r11)
            y = if (r02 > 0f)  1.5707964f else -1.5707964f // ±PI/2
            z = 0f
        }

        return Vector3f.from(
            Math.toDegrees(x.toDouble()).toFloat(),
            Math.toDegrees(y.toDouble()).toFloat(),
            Math.toDegrees(z.toDouble()).toFloat()
        )
    }

    /**
     * Returns the sum of squares, the squared length, with no square root. A unit quaternion gives
     * 1 and one with every component doubled gives 4.
     */
    fun magnitude(q: Quaternionf): Float  = (q.w * q.w + q.x * q.x + q.y * q.y + q.z * q.z)

    companion object {
        // Translations are sent in sixteenths of a block.
        const val TRANSLATION_UNITS_PER_BLOCK = 16f

        private const val MAX_F = 1_000_000f
        private const val MIN_F = -1_000_000f
        private const val MAX_I = 1_000_000
        private const val MIN_I = -1_000_000

        // Keeps x and w and negates y and z, giving the same rotation seen with the X axis
        // flipped.
        fun mirrorX(q: Quaternionf): Quaternionf {
            return Quaternionf.from(q.x, -q.y, -q.z, q.w)
        }

        // Same idea with the Z axis flipped: z and w kept, x and y negated.
        fun mirrorZ(q: Quaternionf): Quaternionf {
            return Quaternionf.from(-q.x, -q.y,  q.z, q.w)
        }

        // Composes X, then Y, then Z rotations in degrees; toEulerXYZ inverts this order.
        fun quatFromEulerXYZDeg(deg: Vector3f): Quaternionf {
            val Rx = Quaternionf.fromAngleDegAxis(deg.x, 1f, 0f, 0f)
            val Ry = Quaternionf.fromAngleDegAxis(deg.y, 0f, 1f, 0f)
            val Rz = Quaternionf.fromAngleDegAxis(deg.z, 0f, 0f, 1f)
            return Rx.mul(Ry).mul(Rz)
        }
    }
}
