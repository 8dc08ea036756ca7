/*
 * Builds the control-center tab for inspecting and tuning a connection: an enable checkbox with a
 * reset link, a hint shown while disabled, and, while enabled, collapsible panels for ping delays,
 * transport and wire state with drop buttons, and numeric config properties. getControl must run
 * first, because it binds the model from the subclass's getModel to the given lifetime, and the
 * model accessor fails outside that window. Every panel reads and writes reactive properties of
 * that model, and change subscriptions recompute which panels and links are visible. String
 * literals come from decryptString, which maps an id to a slot in a table unpacked once in the
 * companion and caches each decoded result.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigIntProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import org.jetbrains.annotations.ApiStatus
import kotlin.time.DurationUnit

/**
 * Subclasses supply the model and the two drop actions, and may append rows through
 * addAdditionalPanels; all UI building happens inside getControl.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
    /**
     * Set only between the start and the end of the lifetime bracket in getControl; a second
     * getControl call overwrites it.
     */
    private var _model: ConnectionConfigInternalWidgetModel? = null

    // names of the stored properties that are skipped when checking whether a reset is needed
    private val propertiesExpandState: Array<String> = arrayOf(
        decryptString(1666653243, 1666670519, 97411524931685L),
        decryptString(1666653242, -1666659430, 97411524931685L),
        decryptString(1666653241, 1666656494, 97411524931685L),
        decryptString(1666653240, 1666662326, 97411524931685L),
    )

    /**
     * Availability depends only on the application-level service flag; the project argument is not
     * consulted.
     */
    override fun isAvailable(project: Project): Boolean {
        return service<ConnectionConfigurationWidgetService>().isAvailable
    }

    /**
     * Called once per getControl, inside the lifetime bracket; the returned model must accept
     * subscribeOnProxyState and startWireStatsUpdater right away.
     */
    abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

    abstract fun dropTransport(project: Project)

    abstract fun dropWire(project: Project)

    /**
     * Throws IllegalStateException when read before getControl or after its lifetime ends, so
     * every builder below may only run while getControl is building the tab.
     */
    protected val model: ConnectionConfigInternalWidgetModel
        get() = checkNotNull(_model) { decryptString(781421629, 781421346, 31676165234795L) }

    override fun getControl(lifetime: Lifetime, project: Project): BeControl {
        // bracketIfAlive runs the first block only for a live lifetime and the second when it
        // terminates, so getControl needs a live lifetime because the panels below read model
        // immediately afterwards.
        lifetime.bracketIfAlive(
            {
                _model = getModel(lifetime, project).apply {
                    // Both background activities are bound to the same lifetime as the model, so
                    // they stop when the tab is disposed.
                    subscribeOnProxyState(lifetime)
                    startWireStatsUpdater(lifetime)
                }
            },
            {
                _model = null
            }
        )

        return scrollablePanel(verticalScrollBarPolicy = BeScrollbarPolicy.VERTICAL) {
            // All three panels are built up front, and the enabled subscription below only
            // switches their visibility.
            val enableTogglePanel = verticalGrid {
                enableTogglePanel(lifetime)
            }
            val disabledTextPanel = verticalGrid {
                disabledTextPanel()
            }
            val connectionPanel = verticalGrid {
                pingPanel(lifetime)
                connectionStatePanel(lifetime, project)
                connectionConfigPanel(lifetime)
                addAdditionalPanels(this, lifetime, project)
            }

            // A null value is treated like false: for null, the disabled hint shows and the
            // connection panels hide; only true reverses this.
            model.enabledProperty.advise(lifetime) {
                disabledTextPanel.setVisibility(it == null || it == false)
                connectionPanel.setVisibility(it == true)
            }

            // Each row lambda returns an already built panel as its content, stacking toggle, hint
            // and connection panels from top to bottom.
            verticalGrid {
                row {
                    enableTogglePanel
                }
                row {
                    disabledTextPanel
                }
                row {
                    connectionPanel
                }
            }.withMargin(15, 20, 20, 20)
        }
    }

    /**
     * Called last inside the connection panel grid, so extra rows appear below the config panel
     * and share its enabled visibility.
     */
    open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {}

    /**
     * The checkbox and the reset link share one row: newRowChild opens it and existingRowChild
     * appends to it.
     */
    private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
        row {
            verticalGrid(decryptString(-1500330222, -1500319017, 34276633668438L)) {
                newRowChild(
                    verticalSizing = BeSizingType.Fit,
                    horizontalSizing = BeSizingType.Fit,
                    verticalWeight = 1,
                    isResizable = false
                ) {
                    checkbox(
                        PlatformSplitBundle.message(decryptString(-42195904, 42184185, 140269294716935L)),
                        model.enabledProperty,
                        lifetime
                    )
                }

                existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
                    createResetButton(lifetime)
                }
            }
        }
    }

    private fun VerticalGridBuilder.disabledTextPanel() {
        row {
            label(PlatformSplitBundle.message(decryptString(-696663832, 696675129, 95592390454443L)))
                .withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
        }
    }

    /**
     * Clicking calls model.resetConfiguration; visibility is recomputed on enabled changes, on
     * both ping delay changes and on every config property change.
     */
    private fun createResetButton(lifetime: Lifetime): BeLink {
        val resetButton = link(
            PlatformSplitBundle.message(decryptString(-1240652546, 1240648787, 58938595543217L)),
            lifetime
        ) {
            model.resetConfiguration()
        }

        model.enabledProperty.advise(lifetime) {
            // While the feature is unchecked or null, the link stays hidden whatever the stored
            // state is.
            resetButton.setVisibility(if (it == true) requireReset() else false)
        }

        // An empty delay text forces the link visible even when requireReset would report false,
        // for example right after the user clears the box.
        model.delayPingDirectProperty.subscribeOnChange(lifetime) { changedProperty ->
            resetButton.setVisibility(if (changedProperty.value.isEmpty()) true else requireReset())
        }
        model.delayPingUiProperty.subscribeOnChange(lifetime) { changedProperty ->
            resetButton.setVisibility(if (changedProperty.value.isEmpty()) true else requireReset())
        }
        // One subscription per config property, each ending with the same lifetime.
        for (property in model.connectionConfigProperties) {
            property.subscribeOnChange(lifetime) {
                resetButton.setVisibility(requireReset())
            }
        }

        // Sets the initial visibility before any of the subscriptions above report a change.
        resetButton.setVisibility(requireReset())

        return resetButton
    }

    /**
     * Returns false whenever the service is disabled; otherwise true when at least one stored
     * property that is not in propertiesExpandState differs from its default.
     */
    private fun requireReset(): Boolean {
        if (!service<ConnectionConfigurationWidgetService>().isEnabled) {
            return false
        }

        // a reset is offered when any stored property except the panel expand states differs from its default
        return !model.componentState.isEqualToDefault {
            // Example: if only names listed in propertiesExpandState differ from their defaults,
            // they are filtered out, all remaining properties match, and no reset is offered.
            !propertiesExpandState.contains(it.name)
        }
    }

    /**
     * With the default filter every property counts; an empty property list makes all return true,
     * so a state without properties counts as default.
     */
    private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
        return __getProperties()
            .filter(filter)
            .all { it.isEqualToDefault() }
    }

    /**
     * The collapsible panel starts from componentState.pingPanelExpanded, and each toggle writes
     * back, so the expanded state lives in the component state.
     */
    private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
        row {
            val pingPanel = verticalGrid(decryptString(1479755054, -1479759630, 72569247197520L)) {
                createPingRow(lifetime, PingKind.DIRECT)
                createPingRow(lifetime, PingKind.UI)
            }

            val panel = pingPanel.inCollapsiblePanel(
                PlatformSplitBundle.message(decryptString(1479755055, -1479752286, 72569247197520L)),
                model.componentState.pingPanelExpanded
            )

            panel.isExpanded.advise(lifetime) {
                model.componentState.pingPanelExpanded = it
            }

            // The collapsible panel is the last expression and becomes the row content.
            panel
        }
    }

    /**
     * Builds one five-cell row: description, current ping readout, a label, the delay text box and
     * its unit combo box.
     */
    private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
        // DIRECT reads pingsDirectProperty while UI reads pingUiProperty; the delay properties are
        // chosen the same way by kind.
        val pingsProperty: IProperty<String> = when (kind) {
            PingKind.DIRECT -> model.pingsDirectProperty
            PingKind.UI -> model.pingUiProperty
        }
        val delayPingProperty: ConnectionConfigDurationProperty = when (kind) {
            PingKind.DIRECT -> model.delayPingDirectProperty
            PingKind.UI -> model.delayPingUiProperty
        }.also { delayPingProperty ->
            if (delayPingProperty.value.value.toLongOrNull() == null) {
                delayPingProperty.value.set("")
            }
        }

        newRowChild(
            verticalSizing = BeSizingType.Fit,
            horizontalSizing = BeSizingType.Fit,
            verticalWeight = 1,
            isResizable = false
        ) {
            // Indents the description so it lines up as a sub-item under the panel header.
            label(kind.description).withSubItemMargin()
        }
        existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
            // Monospace with a minimum width of 50 keeps the readout from shifting the row as
            // values change.
            label(pingsProperty, lifetime)
                .withCustomTextStyle(BeFontStyle.MONOSPACE)
                .withMinSize(50)
                .withMargin(left = 20)
        }
        existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
            label(PlatformSplitBundle.message(decryptString(2060281145, -2060257813, 21300803094853L)))
                .withMargin(left = 25)
        }
        existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
            // The text box edits the same string property the reset link watches, and each edit is
            // checked by intValueTextBoxValidationRule.
            textBox(delayPingProperty.value, lifetime)
                .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
                .withMargin(left = 5)
        }
        existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
            durationUnitComboBox(lifetime, delayPingProperty)
        }
    }

    /**
     * Groups the transport and wire rows under one collapsible header whose expanded flag is
     * stored in componentState.
     */
    private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
        row {
            val connectionStatePanel = verticalGrid(decryptString(1515974432, 1515946736, 120840420836189L)) {
                transportPanel(lifetime, project)
                wirePanel(lifetime, project)
            }

            val panel = connectionStatePanel.inCollapsiblePanel(
                PlatformSplitBundle.message(decryptString(1515974439, 1515964796, 120840420836189L)),
                model.componentState.connectionStatePanelExpanded
            )

            panel.isExpanded.advise(lifetime) {
                model.componentState.connectionStatePanelExpanded = it
            }

            panel
        }
    }

    private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
        newRowChild(
            verticalSizing = BeSizingType.Fit,
            horizontalSizing = BeSizingType.Fit,
            verticalWeight = 1,
            isResizable = false
        ) {
            label(PlatformSplitBundle.message(decryptString(-1316228192, 1316238040, 9726784692187L))).withSubItemMargin()
        }
        // Fill lets the speed readout take the spare width, pushing the drop button to the right.
        existingRowChild(horizontalSizing = BeSizingType.Fill, verticalWeight = 1, isResizable = false) {
            label(model.transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
        }
        existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
            // Delegates to the subclass, passing the project the tab was built for.
            button(PlatformSplitBundle.message(decryptString(2089020706, 2089011461, 107204472717658L)), lifetime) {
                dropTransport(project)
            }.withMargin(left = 20)
        }
    }

    private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
        newRowChild(
            verticalSizing = BeSizingType.Fit,
            horizontalSizing = BeSizingType.Fit,
            verticalWeight = 1,
            isResizable = false
        ) {
            label(PlatformSplitBundle.message(decryptString(2136783690, 2136769382, 38321834989363L))).withSubItemMargin()
        }
        existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
            label(model.wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
        }
        existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
            // Same pattern as the transport row, but the button calls dropWire.
            button(PlatformSplitBundle.message(decryptString(-2053707848, -2053721508, 90007575907278L)), lifetime) {
                dropWire(project)
            }.withMargin(left = 20)
        }
    }

    /**
     * Persists connectionConfigPanelExpanded the same way as the ping and state panels.
     */
    private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
        row {
            val connectionConfigPanel = verticalGrid(decryptString(178681591, 178653748, 113975725808256L)) {
                connectionControlPanel(lifetime)
            }

            val panel = connectionConfigPanel.inCollapsiblePanel(
                PlatformSplitBundle.message(decryptString(178681588, 178677147, 113975725808256L)),
                model.componentState.connectionConfigPanelExpanded
            )

            panel.isExpanded.advise(lifetime) {
                model.componentState.connectionConfigPanelExpanded = it
            }

            panel
        }
    }

    private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
        // Resolves to the SpanGridBuilder overload of connectionConfigPanel by receiver type, not
        // to the VerticalGridBuilder one above.
        connectionConfigPanel(lifetime)
    }

    private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
        // One row per property in list order; an empty list leaves the panel without rows.
        for (property in model.connectionConfigProperties) {
            addConnectionConfigProperty(lifetime, property)
        }
    }

    /**
     * Builds three cells: the property name, a text box for its numeric value, and either a unit
     * combo box or a fixed suffix label.
     */
    private fun SpanGridBuilder.addConnectionConfigProperty(
        lifetime: Lifetime,
        property: ConnectionConfigProperty<*>,
    ) {
        newRowChild(
            verticalSizing = BeSizingType.Fit,
            horizontalSizing = BeSizingType.Fit,
            verticalWeight = 1,
            isResizable = false
        ) {
            label(property.name).withSubItemMargin()
        }

        // Same clearing rule as the ping rows, so a non-numeric stored value shows as an empty
        // box.
        if (property.value.value.toLongOrNull() == null) {
            property.value.set("")
        }
        existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
            textBox(property.value, lifetime)
                .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
                .withMargin(left = 10)
        }

        // Duration properties get a unit picker and Int properties a static suffix label wrapped
        // in a new Property; any other subtype throws while the tab is built, so a new subtype
        // needs its own branch here.
        val propertyComponent = when (property) {
            is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
            is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
            else -> error(decryptString(-2088454984, 2088445111, 50979173341428L))
        }

        existingRowChild(horizontalSizing = BeSizingType.Fit, verticalWeight = 1, isResizable = false) {
            propertyComponent.withMargin(left = 5)
        }
    }

    /**
     * Checks parsing before sign: "" and "x" fail the first test, "-5" fails the second, and "0"
     * or "12" pass.
     */
    private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
        val intValue = valueString.toIntOrNull()
        if (intValue == null) {
            return ValidationCheckResult(decryptString(-728907516, -728906102, 28685357673801L))
        }

        if (intValue < 0) {
            return ValidationCheckResult(decryptString(-728907517, -728922086, 28685357673801L))
        }

        return ValidationCheckResult(validationState = ValidationStates.validationPassed)
    }

    /**
     * The combo box is bound to property.unit, offers
     * ConnectionConfigInternalWidgetModel.durationUnitValues, and renders each item through
     * shorten.
     */
    private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl {
        return combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) {
            label(it.shorten())
        }.withMargin(left = 5).withMaxSize(150)
    }

    /**
     * Protected so subclass rows added through addAdditionalPanels can use the same indent.
     */
    protected fun BeControl.withSubItemMargin(): BeControl {
        return withMargin(left = SUB_ITEM_MARGIN_LEFT)
    }

    /**
     * Milliseconds gets a fixed short label; every other unit shows its enum name, e.g. SECONDS.
     */
    @NlsSafe
    private fun DurationUnit.shorten(): String {
        return if (this == DurationUnit.MILLISECONDS) decryptString(1867170575, -1867174188, 86695782051655L) else this.name
    }

    companion object {
        /**
         * SUB_ITEM_MARGIN_LEFT is used by withSubItemMargin, DISABLED_LABEL_MARGIN_LEFT only by
         * the disabled hint.
         */
        private const val SUB_ITEM_MARGIN_LEFT = 20
        private const val DISABLED_LABEL_MARGIN_LEFT = 27

        // per-position keys used while unpacking the packed string table
        private val PACKING_KEYS = intArrayOf(25, 81, 97, 41, 59, 123, 20)

        // start offsets for decryption, looked up by the first char of an entry
        private val SEED_TABLE = intArrayOf(
            231, 47, 243, 175, 146, 190, 33, 90, 38, 198,
            101, 116, 80, 22, 141, 177, 9, 166, 228, 244,
            76, 205, 236, 196, 81, 67, 10, 49, 209, 30,
            202, 37, 61, 13, 222, 11, 211, 104, 255, 34,
            115, 65, 0, 60, 62, 107, 148, 178, 53, 160,
            179, 149, 206, 237, 229, 25, 91, 79, 174, 58,
            169, 41, 186, 224, 180, 70, 31, 242, 48, 250,
            220, 124, 156, 240, 97, 100, 200, 157, 96, 52,
            176, 215, 154, 59, 221, 233, 93, 164, 230, 121,
            94, 189, 66, 163, 28, 86, 187, 35, 191, 136,
            118, 152, 134, 165, 213, 4, 40, 108, 51, 128,
            15, 74, 85, 123, 162, 23, 39, 5, 109, 234,
            129, 16, 181, 192, 251, 140, 145, 238, 45, 227,
            54, 2, 105, 63, 26, 14, 44, 27, 24, 199,
            223, 122, 142, 7, 158, 161, 92, 253, 143, 6,
            204, 106, 172, 78, 64, 183, 153, 56, 249, 225,
            208, 127, 139, 170, 32, 144, 1, 218, 138, 197,
            68, 55, 99, 130, 12, 226, 137, 111, 194, 103,
            248, 117, 155, 21, 212, 113, 171, 254, 147, 193,
            207, 119, 252, 182, 214, 241, 46, 185, 235, 203,
            29, 42, 126, 57, 245, 201, 20, 87, 72, 239,
            246, 71, 102, 83, 120, 217, 73, 173, 95, 19,
            150, 98, 18, 77, 219, 159, 167, 184, 216, 3,
            131, 8, 89, 168, 151, 75, 50, 36, 132, 114,
            110, 84, 133, 210, 232, 247, 82, 112, 188, 88,
            17, 43, 135, 69, 125, 195,
        )

        /**
         * Companion properties initialize in declaration order, so this line must stay below
         * PACKING_KEYS, which unpackStrings reads; the cache holds 44 slots, matching the table
         * size.
         */
        private val encryptedStrings: Array<String?> = unpackStrings()
        private val decryptedStrings = arrayOfNulls<String>(44)

        /**
         * The second pass starts at the count returned by the first, so both chunk runs fill one
         * contiguous range of the array.
         */
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(44)
            val count = unpackChunks("", 17, 42, strings, 0)
            unpackChunks("", 73, 101, strings, count)
            return strings
        }

        // every chunk after the first is preceded by a char holding its length
        private fun unpackChunks(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            // Starts at -1 so the first increment lands on 0; the first chunk has no length char
            // in front, its length comes from firstLength.
            var position = -1
            while (true) {
                position++
                val chars = packed.substring(position, position + length).toCharArray()
                var i = 0
                do {
                    // Each char is XORed with key combined with PACKING_KEYS cycled by position,
                    // e.g. position 8 uses PACKING_KEYS[1].
                    chars[i] = (chars[i].code xor (key xor PACKING_KEYS[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                // Interning lets equal decoded strings share one instance.
                target[count++] = String(chars).intern()
                position += length
                // Returns the next free slot, which the caller passes as start to the following
                // pass.
                if (position >= packed.length) {
                    return count
                }
                // The char at position holds the next chunk's length; the increment at the loop
                // top then skips past it.
                length = packed[position].code
            }
        }

        private fun decryptString(id: Int, seed: Int, key: Long): String {
            val intKey = key.toInt()
            // Only the low 16 bits of id, of the low int of key and of the constant decide the
            // slot, which must fall below 44.
            val index = (id xor intKey xor 0x2c5e) and 0xffff
            // The first call per slot decodes and caches; later calls with the same slot return
            // the cached string.
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The first stored char picks an offset from SEED_TABLE through its low byte.
                val offset = SEED_TABLE[chars[0].code and 0xff]
                // The low byte and the second byte of seed xor intKey give the starting keys for
                // even and odd positions, each reduced by the offset and wrapped into 0..255.
                val mixed = seed xor intKey
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys; after each char its key is
                // rotated right by 3 within 8 bits and XORed with the decoded char, e.g. key 0x01
                // with a decoded code of 0x00 becomes 0x20.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decryptedStrings[index] = String(chars).intern()
            }
            // The slot was filled above if it was empty, so the non-null assertion holds.
            return decryptedStrings[index]!!
        }
    }
}
