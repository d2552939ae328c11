package com.nexomc.scaffolding.extension.meg

import com.google.gson.JsonParser
import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.util.Logs
import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent
import org.geysermc.geyser.api.util.Identifier
import java.io.File

/**
 * ModelEngine blueprints. Each one is registered as a Geyser custom entity with `scf:animN`
 * (animation) and `scf:boneN` (bone) integer properties.
 *
 * Blueprints are read from a shared `models.json` at the data directory root and from a
 * `<server>/models.json` in each subdirectory; the per-server files are folded in on top of the
 * shared set. A blueprint whose property counts disagree across the merged files keeps the first
 * one read and logs a warning.
 */
class ModelEngineModels private constructor(
    val models: Map<String, Model>,
) {

    /** Models keyed by the custom-entity identifier they are registered under. */
    val byIdentifier: Map<String, Model> = models.values.associateBy { it.identifier }

    /** A ModelEngine blueprint resolved onto its registered Geyser custom entity + property handles. */
    class Model(
        /** Identifier the Geyser custom entity is registered under. */
        val identifier: String,
        /** Number of `scf:animN` int properties. */
        val animationProperties: Int,
        /** Number of `scf:boneN` int properties. */
        val boneProperties: Int,
    ) {
        /** Registered property handles: the animation ones first, then the bone ones. */
        val properties = mutableListOf<GeyserEntityProperty<Int>>()

        /** The registered custom entity, set by [registerDefinitions]; `null` until registered. */
        var definition: CustomEntityDefinition? = null
    }

    /**
     * Every `scf` integer property is registered with the range 0..maxPacked and a default of 0.
     */
    private val maxPacked = 524_287 // upper bound of every registered integer property

    /** Registers every MEG blueprint as its own custom entity. */
    fun registerDefinitions(event: GeyserDefineEntitiesEvent) {
        // Sorted by identifier, so registration order does not depend on which file a blueprint
        // came from or when it was read.
        for (model in models.values.sortedBy { it.identifier }) {
            val definition = CustomEntityDefinition.of(Identifier.of(model.identifier))
            event.register(definition)

            model.definition = definition
        }
    }

    /** Declares the `scf` properties against the already-registered custom entities. */
    fun registerProperties(event: GeyserDefineEntityPropertiesEvent) {
        // Uses the same identifier order as registerDefinitions. Each call appends to
        // model.properties.
        for (model in models.values.sortedBy { it.identifier }) {
            val entity = Identifier.of(model.identifier)
            // Handles go into model.properties with the animation ones first, then the bones.
            // Example: 2 animation and 3 bone properties give indexes 0-1 = anim0, anim1 and 2-4 =
            // bone0..bone2.
            repeat(model.animationProperties) { i ->
                model.properties += event.registerIntegerProperty(entity, Identifier.of("scf:anim$i"), 0, maxPacked, 0)
            }
            repeat(model.boneProperties) { i ->
                model.properties += event.registerIntegerProperty(entity, Identifier.of("scf:bone$i"), 0, maxPacked, 0)
            }

            if (ScaffoldingExtension.instance.configManager.logMeg)
                Logs.info("ModelEngine: registered ${Logs.plural(model.properties.size, "property handle")} for ${model.identifier}")
        }
    }

    companion object {
        /**
         * Loads every `models.json` under the data directory - the shared root file plus each
         * per-server one - and unions their blueprints. Where two files carry the same blueprint,
         * the first one read wins; a warning is logged when their property counts differ.
         * `null` when no blueprint could be loaded.
         */
        fun loadAll(dir: File): ModelEngineModels? {
            // Read order is the root file first, then server directories by name. Because the
            // first copy wins in the merge, this order decides which blueprint survives.
            val files = buildList {
                dir.resolve("models.json").takeIf { it.isFile }?.let { add("(global)" to it) }
                // listFiles returns null when dir cannot be listed. That case counts as no server
                // directories.
                dir.listFiles { f -> f.isDirectory }?.sortedBy { it.name }?.forEach { server ->
                    server.resolve("models.json").takeIf { it.isFile }?.let { add(server.name to it) }
                }
            }

            val merged = linkedMapOf<String, Model>()
            for ((source, file) in files) {
                // A file that fails to parse has already been logged and is skipped. The other
                // files are still merged.
                val models = parse(file) ?: continue
                for ((name, model) in models) {
                    // Merged by blueprint name, not by identifier. A repeat with equal property
                    // counts is dropped silently. A repeat with different counts is dropped with a
                    // warning.
                    val existing = merged[name]
                    if (existing == null) {
                        merged[name] = model
                    } else if (existing.animationProperties != model.animationProperties ||
                        existing.boneProperties != model.boneProperties
                    ) {
                        Logs.warn("ModelEngine model '$name' from '$source' differs from an earlier backend's - keeping the first. Rename one blueprint if they are different models.")
                    }
                }
            }
            // Null when no file exists or no blueprint survived.
            return merged.takeIf { it.isNotEmpty() }?.let(::ModelEngineModels)
        }

        /** Parses one `models.json` into blueprints keyed by name. Null on a malformed file. */
        private fun parse(file: File): Map<String, Model>? = runCatching {
            // A missing `models` object, a missing `identifier`, or a non-numeric count throws.
            // That fails the whole file, not just the entry.
            val json = JsonParser.parseString(file.readText()).asJsonObject
            val models = mutableMapOf<String, Model>()
            for ((name, model) in json.getAsJsonObject("models").entrySet()) {
                val m = model.asJsonObject
                // Absent counts default to 0.
                models[name] = Model(
                    identifier = m.get("identifier").asString,
                    animationProperties = m.get("animation_properties")?.asInt ?: 0,
                    boneProperties = m.get("bone_properties")?.asInt ?: 0,
                )
            }
            models
        }.onFailure { Logs.warn("ModelEngine: couldn't read $file - its models are skipped: ${it.message}") }.getOrNull()
    }
}
