/*
 * Turns display-entity transform metadata (translation, left and right rotation quaternions,
 * scale, interpolation duration) into Bedrock entity properties under the "scf:" namespace. Each
 * setter stores the incoming value and calls push methods that rebuild the combined transform,
 * together with a mapping offset from applyMappingTransform and the entity's pitch. A push
 * compares the result with the last value it sent and writes properties and sets transformDirty
 * only on change. updateBedrockEntityProperties then adds a new random pose id when dirty before
 * handing off to the superclass.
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
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2

/**
 * Display entity whose translation, rotation and scale are sent to Bedrock as entity properties.
 */
open class SlotDisplayEntity(entitySpawnContext: EntitySpawnContext) : Entity(entitySpawnContext) {
    protected var item: ItemData = ItemData.AIR
    protected var translation: Vector3f = Vector3f.from(0f, 0f, 0f)
    protected var metaScale: Vector3f = Vector3f.from(1f, 1f, 1f)
    protected var displayRotation: Vector3f = Vector3f.from(0f, 0f, 0f)
    protected var displayTranslation: Vector3f = Vector3f.from(0f, 0f, 0f)
    protected var displayScale: Vector3f = Vector3f.from(1f, 1f, 1f)

    /**
     * Holds the sum of squared components of the last changed quaternion, for example 1 for a unit
     * quaternion and 4 for (0, 0, 0, 2).
     */
    protected var qScale: Float = 1.0f
    /**
     * Set when a left or right quaternion changes and cleared on every property flush.
     */
    protected var rotationUpdated: Boolean = false

    /**
     * Caches of the last values sent; null means nothing has been sent yet, so the next push
     * always writes.
     */
    protected var lastPushedTranslation: Vector3f? = null
    protected var lastPushedRotation: Vector3f? = null
    protected var lastPushedScale: Vector3f? = null
    /**
     * Set by any push that wrote new values and consumed by updateBedrockEntityProperties to emit
     * a new pose id.
     */
    protected var transformDirty: Boolean = false

    /**
     * Latest left and right rotations from metadata; identity until metadata arrives, so they
     * first act as no-op rotations.
     */
    protected var lastLeft: Quaternionf = Quaternionf.IDENTITY
    protected var lastRight: Quaternionf = Quaternionf.IDENTITY

    companion object {
        // 16 units per block (1/16)
        const val TRANSLATION_UNITS_PER_BLOCK = 16f

        /**
         * Bounds given to every float and int property except the rotation ones, which use plus or
         * minus 180.
         */
        private const val MAX_F = 1_000_000f
        private const val MIN_F = -1_000_000f
        private const val MAX_I = 1_000_000
        private const val MIN_I = -1_000_000

        // Property IDs
        const val POSE_ID = "scf:pose_id"
        const val BLEND_TIME = "scf:blend_time"
        const val QUAT_LEN = "scf:quat_len"

        /**
         * Example: (0.1, 0.2, 0.3, 0.9) becomes (0.1, -0.2, -0.3, 0.9).
         */
        fun mirrorX(q: Quaternionf): Quaternionf {
            // Keeps x, negates y and z
            return Quaternionf.from(q.x, -q.y, -q.z, q.w)
        }

        /**
         * Example: (0.1, 0.2, 0.3, 0.9) becomes (-0.1, -0.2, 0.3, 0.9).
         */
        fun mirrorZ(q: Quaternionf): Quaternionf {
            // Keeps z, negates x and y
            return Quaternionf.from(-q.x, -q.y, q.z, q.w)
        }

        /**
         * Degrees (90, 0, 0) give a 90 degree turn about X alone, because the Y and Z factors are
         * identity.
         */
        fun quatFromEulerXYZDeg(deg: Vector3f): Quaternionf {
            // X * Y * Z
            return Quaternionf.fromAngleDegAxis(deg.x, 1f, 0f, 0f)
                .mul(Quaternionf.fromAngleDegAxis(deg.y, 0f, 1f, 0f))
                .mul(Quaternionf.fromAngleDegAxis(deg.z, 0f, 0f, 1f))
        }
    }

    open fun updateMainHand(session: GeyserSession) {
    }

    override fun initializeMetadata() {
        super.initializeMetadata()

        this.item = ItemData.AIR
        this.translation = Vector3f.from(0f, 0f, 0f)
        this.metaScale = Vector3f.from(1f, 1f, 1f)

        this.lastLeft = Quaternionf.IDENTITY
        this.lastRight = Quaternionf.IDENTITY
        this.qScale = 1f
        this.rotationUpdated = false

        // The caches are cleared before the pushes below so that all three push methods write
        // their properties even when the values equal the defaults.
        this.lastPushedTranslation = null
        this.lastPushedRotation = null
        this.lastPushedScale = null
        this.transformDirty = false

        this.displayRotation = Vector3f.from(0f, 0f, 0f)
        this.displayTranslation = Vector3f.from(0f, 0f, 0f)
        this.displayScale = Vector3f.from(1f, 1f, 1f)

        pushRotationProperties()
        pushTranslationProperties()
        pushScaleProperties()

        // Registers the quaternion-length property with qScale, which is 1 at this point.
        propertyManager!!.addProperty(FloatProperty(Identifier.of(QUAT_LEN), MAX_F, MIN_F, 0f), qScale)
        updateBedrockEntityProperties()
    }

    public override fun updateBedrockEntityProperties() {
        // Invalid entities send nothing and keep their dirty flag.
        if (!valid) return
        rotationUpdated = false

        if (transformDirty) {
            // Cleared first so a single change produces one pose id; the id is a random int in [0,
            // 1000000), inside the property range.
            transformDirty = false
            // New random pose id whenever the transform changed
            propertyManager!!.addProperty(
                IntProperty(Identifier.of(POSE_ID), MAX_I, MIN_I, 0),
                (Math.random() * MAX_I).toInt()
            )
        }
        super.updateBedrockEntityProperties()
    }

    override fun updateBedrockMetadata() {
        // Properties are flushed before the metadata so a pending pose id goes out with the same
        // update.
        updateBedrockEntityProperties()
        super.updateBedrockMetadata()
    }

    fun setTranslation(entityMetadata: EntityMetadata<Vector3f, *>) {
        translation = entityMetadata.value
        pushTranslationProperties()
    }

    /**
     * Replaces the mapping offsets wholesale and flushes at once, so the new pose reaches the
     * client without waiting for metadata.
     */
    fun applyMappingTransform(rotationOffset: Vector3f, translationOffset: Vector3f, scaleMultiplier: Vector3f) {
        this.displayRotation = rotationOffset
        this.displayTranslation = translationOffset
        this.displayScale = scaleMultiplier
        pushRotationProperties()
        pushTranslationProperties()
        pushScaleProperties()
        updateBedrockEntityProperties()
    }

    protected fun pushTranslationProperties() {
        // The mapping offset has x and z negated, is rotated by the right quaternion, scaled by
        // metaScale and rotated by the left one, so it follows the display's own transform before
        // the metadata translation is added.
        var tOff = Vector3f.from(
            -displayTranslation.x,
            displayTranslation.y,
            -displayTranslation.z
        )
        tOff = lastRight.normalize().rotate(tOff.x, tOff.y, tOff.z)
        tOff = Vector3f.from(tOff.x * metaScale.x, tOff.y * metaScale.y, tOff.z * metaScale.z)
        tOff = lastLeft.normalize().rotate(tOff.x, tOff.y, tOff.z)

        var entityFrame = translation.add(tOff)
        // Pitch is applied to the summed offset as a whole, about the origin.
        if (pitch != 0f) {
            entityFrame = pitchQuat().rotate(entityFrame.x, entityFrame.y, entityFrame.z)
        }

        // Convert to bedrock position
        val t = Vector3f.from(entityFrame.x, entityFrame.y, -entityFrame.z)

        if (t == lastPushedTranslation) return

        lastPushedTranslation = t
        transformDirty = true

        // Example: translation (0, 1, 0), no offsets and zero pitch give pos_y 16.
        addFloat("pos_x", t.x * TRANSLATION_UNITS_PER_BLOCK)
        addFloat("pos_y", t.y * TRANSLATION_UNITS_PER_BLOCK)
        addFloat("pos_z", t.z * TRANSLATION_UNITS_PER_BLOCK)
    }

    fun setInterpolationDuration(entityMetadata: IntEntityMetadata) {
        // The split leaves "blend_time" and addFloat puts "scf:" back; ticks become seconds, for
        // example 10 ticks give 0.5. This does not mark the transform dirty.
        addFloat(BLEND_TIME.split(":")[1], entityMetadata.primitiveValue / 20f)
    }

    protected fun pushRotationProperties() {
        // Mirrored left * right rotation, then the mapping rotation, all under the pitch
        val meta = mirrorX(lastLeft.mul(lastRight).normalize())
        val ctx = mirrorZ(quatFromEulerXYZDeg(displayRotation))
        val bedrock = pitchQuat().mul(meta.mul(ctx))

        val r = toEulerZyx(bedrock)
        if (r == lastPushedRotation) return

        lastPushedRotation = r
        transformDirty = true

        // Distribute to XYZ
        addRot("rot_x", MathUtils.wrapDegrees(r.x))
        addRot("rot_y", MathUtils.wrapDegrees(r.y))
        addRot("rot_z", MathUtils.wrapDegrees(r.z))
    }

    protected fun pushScaleProperties() {
        // Componentwise product, for example metadata (2, 2, 2) with mapping (0.5, 1, 1) gives (1,
        // 2, 2).
        val s = Vector3f.from(
            metaScale.x * displayScale.x,
            metaScale.y * displayScale.y,
            metaScale.z * displayScale.z
        )

        if (s == lastPushedScale) return

        lastPushedScale = s
        transformDirty = true
        addFloat("scale_x", s.x)
        addFloat("scale_y", s.y)
        addFloat("scale_z", s.z)
    }

    fun setScaleMeta(entityMetadata: EntityMetadata<Vector3f, *>) {
        metaScale = entityMetadata.value
        pushScaleProperties()
        // Translation depends on scale, re-push
        pushTranslationProperties()
    }

    protected open fun applyScale() {
        val v = metaScale
        // Bedrock receives one uniform scale, the mean of the axes, for example (1, 2, 3) gives 2.
        metadata.put(EntityDataTypes.SCALE, (v.x + v.y + v.z) / 3f)
    }

    fun setLeftRotation(entityMetadata: EntityMetadata<Quaternionf, *>) {
        val q = entityMetadata.value
        // Unchanged quaternions skip the pushes, so repeated metadata does not set transformDirty.
        if (lastLeft != q) {
            lastLeft = q
            onQuaternionChanged(q)
            rotationUpdated = true
        }
    }

    fun setRightRotation(entityMetadata: EntityMetadata<Quaternionf, *>) {
        val q = entityMetadata.value
        if (lastRight != q) {
            lastRight = q
            onQuaternionChanged(q)
            rotationUpdated = true
        }
    }

    protected fun onQuaternionChanged(q: Quaternionf) {
        // Both pushes read lastLeft and lastRight, so both rerun after either quaternion changes.
        pushRotationProperties()
        pushTranslationProperties()
        // Also stores the quaternion's length in qScale
        addFloatId(QUAT_LEN, magnitude(q).also { qScale = it })
    }

    /** Rotation about the X axis by the entity's pitch */
    protected fun pitchQuat(): Quaternionf {
        return Quaternionf.fromAngleDegAxis(pitch, 1f, 0f, 0f)
    }

    /* helpers */

    private fun addFloat(key: String, value: Float) {
        addFloatId("scf:$key", value)
    }

    private fun addFloatId(id: String, value: Float) {
        propertyManager!!.addProperty(
            FloatProperty(Identifier.of(id), MAX_F, MIN_F, 0f),
            value
        )
    }

    private fun addRot(key: String, value: Float) {
        // Range matches MathUtils.wrapDegrees output used in pushRotationProperties.
        propertyManager!!.addProperty(
            FloatProperty(Identifier.of("scf:$key"), 180f, -180f, 0f),
            value
        )
    }

    /** Extract intrinsic ZYX euler angles */
    protected fun toEulerZyx(q: Quaternionf): Vector3f {
        // The quaternion is normalized first so the matrix is a pure rotation.
        val m = Matrix3f.createRotation(q.normalize())

        val r00 = m[0, 0]
        val r01 = m[0, 1]
        val r10 = m[1, 0]
        val r11 = m[1, 1]
        val r20 = m[2, 0]
        val r21 = m[2, 1]
        val r22 = m[2, 2]

        val x: Float
        val y: Float
        val z: Float

        // Below the threshold the angles come straight from the matrix; identity gives r21 = 0,
        // r22 = 1, r20 = 0, r10 = 0, r00 = 1, so all three angles are 0.
        if (abs(r20) < 0.9999999f) {
            x = atan2(r21, r22)
            y = asin(-r20)
            z = atan2(r10, r00)
        } else {
            // When the Y angle is near plus or minus 90 degrees, X and Z cannot be separated, so Z
            // is fixed at 0 and the whole remaining turn goes into X.
            val up = r20 < 0f
            x = atan2(if (up) r01 else -r01, r11)
            y = if (up) (Math.PI / 2f).toFloat() else (-Math.PI / 2f).toFloat()
            z = 0f
        }

        return Vector3f.from(Math.toDegrees(x.toDouble()).toFloat(), Math.toDegrees(y.toDouble()).toFloat(), Math.toDegrees(z.toDouble()).toFloat())
    }

    fun magnitude(q: Quaternionf): Float {
        // Returns the squared length; no square root is taken.
        return q.w * q.w + q.x * q.x + q.y * q.y + q.z * q.z
    }
}
