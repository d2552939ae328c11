/*
 * Reads ModelEngine model descriptions from an optional top-level models.json and from one
 * models.json per subfolder, merges them by key, and registers each model with Geyser as a custom
 * entity with integer properties. loadAll builds the instance. registerDefinitions and
 * registerProperties take Geyser's lifecycle events and store what Geyser returns on the shared,
 * mutable Model objects. Both passes walk the models sorted by identifier, so registration order
 * does not depend on file order.
 */
package com.nexomc.scaffolding.extension.meg

import com.google.gson.JsonParser
import com.nexomc.scaffolding.extension.ScaffoldingExtension
import com.nexomc.scaffolding.extension.util.Logs
import java.io.File
import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent
import org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent
import org.geysermc.geyser.api.util.Identifier

/**
 * ModelEngine models bridged through GeyserMC's custom-entity API.
 *
 * Each model becomes a custom entity definition carrying one integer property per animation
 * channel and one per bone channel, as declared in the backends' `models.json` files.
 */
class ModelEngineModels private constructor(
    val models: Map<String, Model>,
) {
    /** identifier -> model. */
    val byIdentifier: Map<String, Model> = models.values.associateBy { it.identifier }

    /** Upper bound of every registered integer property (19 bits). */
    private val maxPacked = 524_287

    /**
     * Registers one definition per model and keeps it on the model, so code holding a Model can
     * reach its Geyser definition.
     */
    fun registerDefinitions(event: GeyserDefineEntitiesEvent) {
        for (model in models.values.sortedBy { it.identifier }) {
            val definition = CustomEntityDefinition.of(Identifier.of(model.identifier))
            event.register(definition)
            model.definition = definition
        }
    }

    /**
     * For each model, registers the animation properties (scf:anim0, scf:anim1, …) first, then the
     * bone properties (scf:bone0, …). Each ranges from 0 to maxPacked and defaults to 0. Handles
     * are appended in that order, so a model with 2 animation and 3 bone properties ends with five
     * handles: anim0, anim1, bone0, bone1, bone2. Bone channel j is therefore at index
     * animationProperties + j.
     */
    fun registerProperties(event: GeyserDefineEntityPropertiesEvent) {
        for (model in models.values.sortedBy { it.identifier }) {
            val entity = Identifier.of(model.identifier)
            for (i in 0 until model.animationProperties)
                model.properties += event.registerIntegerProperty(
                    entity,
                    Identifier.of("scf:anim$i"),
                    0,
                    maxPacked,
                    0,
                )
            for (i in 0 until model.boneProperties)
                model.properties += event.registerIntegerProperty(
                    entity,
                    Identifier.of("scf:bone$i"),
                    0,
                    maxPacked,
                    0,
                )
            // The summary log appears only when logMeg is enabled in the configuration.
            if (ScaffoldingExtension.instance.configManager.logMeg)
                Logs.info(
                    "ModelEngine: registered ${Logs.plural(model.properties.size, "property handle")} for ${model.identifier}"
                )
        }
    }

    /**
     * Property counts come from models.json, where a missing count is 0. A model with no counts
     * gets a definition but no properties.
     */
    class Model(
        val identifier: String,
        val animationProperties: Int,
        val boneProperties: Int,
    ) {
        /**
         * Stays empty until registerProperties runs for this model.
         */
        val properties = mutableListOf<GeyserEntityProperty<Int>>()
        /**
         * Stays null until registerDefinitions runs.
         */
        var definition: CustomEntityDefinition? = null
    }

    companion object {
        /** Returns null when there is nothing to bridge. */
        fun loadAll(dir: File): ModelEngineModels? {
            // The top-level file is added first, labelled "(global)". Subfolder files follow in
            // folder-name order. If listFiles returns null, for example when dir is missing, no
            // subfolder files are added.
            val files =
                buildList {
                        dir.resolve("models.json").takeIf { it.isFile }?.let { add("(global)" to it) }
                        dir
                            .listFiles { file -> file.isDirectory }
                            ?.sortedBy { it.name }
                            ?.forEach { folder ->
                                folder.resolve("models.json").takeIf { it.isFile }?.let { add(folder.name to it) }
                            }
                    }

            // Insertion order keeps the first backend's model for each key. A later model under
            // the same key is dropped: silently when its layout matches, with a warning when it
            // differs.
            val merged = LinkedHashMap<String, Model>()
            for ((source, file) in files) {
                // A file that failed to parse contributes nothing, and merging goes on with the
                // next file.
                for ((key, model) in parse(file) ?: continue) {
                    val existing = merged[key]
                    if (existing == null) {
                        merged[key] = model
                    } else if (
                        existing.animationProperties != model.animationProperties ||
                        existing.boneProperties != model.boneProperties
                    ) {
                        // Same name with a different property layout - the first one in wins.
                        Logs.warn("ModelEngine model '$key' from '$source' differs from an earlier backend's - keeping the first. Rename one blueprint if they are different models.")
                    }
                }
            }
            // Returns null when no file yielded any model.
            return merged.takeIf { it.isNotEmpty() }?.let(::ModelEngineModels)
        }

        /**
         * Any failure, such as unreadable text, a missing "models" object, a non-object entry or a
         * missing "identifier", is caught for the whole file. It is logged, and the file's models
         * are skipped.
         */
        private fun parse(file: File): Map<String, Model>? =
            runCatching {
                    val root = JsonParser.parseString(file.readText()).asJsonObject
                    LinkedHashMap<String, Model>().apply {
                        for ((key, element) in root.getAsJsonObject("models").entrySet()) {
                            val obj = element.asJsonObject
                            put(
                                key,
                                Model(
                                    obj["identifier"].asString,
                                    obj["animation_properties"]?.asInt ?: 0,
                                    obj["bone_properties"]?.asInt ?: 0,
                                ),
                            )
                        }
                    }
                }
                .onFailure { Logs.warn("ModelEngine: couldn't read $file - its models are skipped: ${it.message}") }
                .getOrNull()
    }
}
