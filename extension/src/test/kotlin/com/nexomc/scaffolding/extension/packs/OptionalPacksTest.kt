/*
 * Exercises optional resource packs on a started standalone Geyser with the extension loaded. Each
 * test writes a packs.yml, or none, into the data folder before start. It then fires the pack-load
 * event over the same four packs to see which are kept and with which options. Next it fires the
 * join event and answers the forms it collects by button index. Remembered answers survive a
 * restart of the same folder, and the reload command re-reads an edited packs.yml.
 */
package com.nexomc.scaffolding.extension.packs

import com.nexomc.scaffolding.extension.TestGeyser
import org.geysermc.cumulus.form.ModalForm
import org.geysermc.cumulus.form.SimpleForm
import org.geysermc.geyser.api.event.bedrock.SessionJoinEvent
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent
import org.geysermc.geyser.api.pack.ResourcePack
import org.geysermc.geyser.api.pack.option.PriorityOption
import org.geysermc.geyser.platform.standalone.GeyserStandaloneBootstrap
import org.geysermc.geyser.session.GeyserSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class OptionalPacksTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Fresh UUIDs per test instance; packs.yml matches packs by these names, and the first test
     * expects "Nexo Animated Simple" to stand in as the lighter variant of "Nexo Animated".
     */
    private val animated = ResourcePack(UUID.randomUUID(), "Nexo Animated")
    private val simple = ResourcePack(UUID.randomUUID(), "Nexo Animated Simple")
    private val extra = ResourcePack(UUID.randomUUID(), "Extra")
    private val other = ResourcePack(UUID.randomUUID(), "Other")

    /**
     * The head goes above the optionalPacks block for extra root keys such as rememberChoice, and
     * priority becomes the PriorityOption expected on the kept variant. "Unshipped" names none of
     * the four packs, so only two groups are asked.
     */
    private fun packsYml(head: String = "", priority: Int = 30) = """
        $head
        optionalPacks:
          "Nexo Animated":
            priority: $priority
          Extra:
            default: none
          Unshipped: {}
    """.trimIndent()

    /**
     * With null nothing is written, so a second start on the same dir keeps the packs.yml and
     * playerPacks.yml left by the first; the restart in the first test relies on that.
     */
    private fun start(packsYml: String?) = TestGeyser.start(dir) { data -> packsYml?.let { Files.writeString(data.resolve("packs.yml"), it) } }

    /** Fires the pack load and returns the packs kept, each with its options. */
    private fun GeyserStandaloneBootstrap.load(session: GeyserSession): Map<String, List<Any>> {
        // The packs always go in the same order, and associate keeps it, so tests can compare key
        // lists in order.
        val event = SessionLoadResourcePacksEvent(session, listOf(animated, simple, extra, other)).also { fire(it) }
        return event.resourcePacks().associate { it.manifest().header().name() to event.options(it.uuid()) }
    }

    /**
     * Clearing first means only the forms sent for this join are returned, copied before any later
     * clear.
     */
    private fun GeyserStandaloneBootstrap.join(session: GeyserSession) = session.forms().also { it.clear(); fire(SessionJoinEvent(session)) }.toList()

    @Test
    fun `the chosen variant is sent, asked for on join and by command, and applied on the next load`() {
        val geyser = start(packsYml())
        val steve = geyser.connect("Steve", "2535")
        // With no answer yet the group's default keeps Animated at priority 30, Extra's default
        // none drops it, and Simple is held back.
        assertEquals(mapOf("Nexo Animated" to listOf(PriorityOption(30)), "Other" to emptyList<Any>()), geyser.load(steve))

        // Forms come in packs.yml order: the Animated group, with three buttons because it has an
        // alternative, then the Extra group as a yes/no modal.
        val forms = geyser.join(steve)
        assertEquals(2, forms.size, "one per shipped group")
        assertEquals(listOf("Yes", "Lighter version", "No"), (forms[0] as SimpleForm).buttons())
        // Index 1 is "Lighter version".
        forms[0].respond(1)
        (forms[1] as ModalForm).respond(1) // "No", already the default: nothing to rejoin for
        assertEquals(listOf("Rejoin the server to apply your resource pack choice."), steve.messages())
        // The Simple variant now carries the group's priority of 30.
        assertEquals(mapOf("Nexo Animated Simple" to listOf(PriorityOption(30)), "Other" to emptyList<Any>()), geyser.load(steve))
        // Remembered answers are not asked again on join.
        assertEquals(emptyList<Any>(), geyser.join(steve))

        steve.forms().clear()
        // The command asks every shipped group again, answered or not.
        assertTrue(geyser.runCommand(steve, "scaffoldingextension packs"))
        assertEquals(2, steve.forms().size)

        // A restart reads the answers back from playerPacks.yml; reload reads an edited packs.yml.
        val restarted = start(null)
        val again = restarted.connect("Steve", "2535")
        assertEquals(listOf(PriorityOption(30)), restarted.load(again)["Nexo Animated Simple"])
        assertEquals(emptyList<Any>(), restarted.join(again))
        // Only the priority changes, from 30 to 80, and the reload applies it without a restart.
        Files.writeString(TestGeyser.dataFolder(dir).resolve("packs.yml"), packsYml(priority = 80))
        restarted.runCommand(GeyserStandaloneBootstrap.CONSOLE, "scaffoldingextension reload")
        assertEquals(listOf(PriorityOption(80)), restarted.load(again)["Nexo Animated Simple"])
    }

    @Test
    fun `without packs_yml every pack is sent and nobody is asked`() {
        val geyser = start(null)
        val steve = geyser.connect("Steve", "2535")
        // Every pack is kept in the order it was fired.
        assertEquals(listOf("Nexo Animated", "Nexo Animated Simple", "Extra", "Other"), geyser.load(steve).keys.toList())
        assertEquals(emptyList<Any>(), geyser.join(steve))
        geyser.runCommand(steve, "scaffoldingextension packs")
        assertEquals(listOf("No optional resource packs are configured."), steve.messages())
    }

    @Test
    fun `with rememberChoice false an answer holds until restart and is asked again on each join`() {
        val geyser = start(packsYml("rememberChoice: false"))
        val steve = geyser.connect("Steve", "2535")
        geyser.load(steve)
        // Index 2 is "No", which drops the whole group, both variants.
        geyser.join(steve)[0].respond(2) // "No"
        // Extra is gone too, by its default none.
        assertEquals(setOf("Other"), geyser.load(steve).keys)
        assertEquals(2, geyser.join(steve).size)
        assertFalse(Files.exists(TestGeyser.dataFolder(dir).resolve("playerPacks.yml")))

        val restarted = start(null)
        // packs.yml still says rememberChoice false, so the answer is lost and the group's default
        // keeps Animated again.
        assertEquals(setOf("Nexo Animated", "Other"), restarted.load(restarted.connect("Steve", "2535")).keys)
    }

    @Test
    fun `alternative none makes a yes-no question and leaves the Simple pack alone`() {
        // Extra is not configured here, so it is kept, and the group has no lighter variant to
        // hold Simple back.
        val geyser = start("optionalPacks:\n  \"Nexo Animated\":\n    alternative: none\n")
        val steve = geyser.connect("Steve", "2535")
        assertEquals(listOf("Nexo Animated", "Nexo Animated Simple", "Extra", "Other"), geyser.load(steve).keys.toList())
        assertTrue(geyser.join(steve).single() is ModalForm)
    }
}
