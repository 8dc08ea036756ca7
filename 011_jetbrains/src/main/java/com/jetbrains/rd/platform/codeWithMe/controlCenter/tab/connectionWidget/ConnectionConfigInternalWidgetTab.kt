/*
 * Builds a scrollable control-center tab that shows live connection diagnostics and lets the user
 * edit connection settings, all bound reactively to a model that a subclass supplies. `getControl`
 * asks `getModel` for the model and keeps it in `_model` for the lifetime. Every panel helper then
 * reaches it through `model`, so those helpers only work after that step. `enabledProperty`
 * switches between a disabled-state label and the settings panels. Whenever a watched property
 * changes, the reset link re-asks `requireReset` whether it should be visible. UI texts and ids
 * come from `decryptString`, which decodes entries of a table that the companion `init` unpacks
 * and caches them.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType.Fill
import com.jetbrains.ide.model.uiautomation.BeSizingType.Fit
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
 * Subclasses supply the model and the two drop actions, and can append panels through
 * `addAdditionalPanels`; the layout, bindings and reset logic live here.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  companion object {
    /**
     * Start margin applied by `withSubItemMargin` to the leading label of each row.
     */
    private const val SUB_ITEM_MARGIN_LEFT = 20
    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    // Per-position xor keys for unpacking the encoded string table
    private val CHUNK_KEYS = intArrayOf(75, 27, 58, 112, 54, 52, 7)

    // Seed substitution for the first character of an encoded string
    private val SEED_TABLE = intArrayOf(
      202, 109, 108, 56, 231, 229, 33, 49, 124, 13,
      212, 51, 122, 102, 219, 74, 207, 89, 50, 243,
      77, 163, 52, 166, 241, 217, 34, 244, 254, 215,
      225, 170, 228, 238, 221, 44, 176, 32, 237, 144,
      210, 220, 233, 156, 193, 146, 206, 4, 123, 43,
      118, 179, 183, 239, 12, 167, 71, 138, 184, 134,
      204, 120, 28, 201, 234, 126, 55, 23, 40, 90,
      128, 104, 248, 218, 214, 165, 161, 208, 186, 253,
      172, 95, 115, 84, 235, 143, 91, 175, 223, 129,
      38, 75, 251, 94, 29, 164, 80, 1, 173, 255,
      11, 97, 19, 17, 140, 227, 203, 149, 22, 48,
      61, 68, 145, 188, 66, 53, 101, 245, 106, 236,
      21, 98, 162, 181, 62, 211, 54, 154, 194, 116,
      9, 200, 148, 127, 157, 190, 96, 246, 113, 195,
      153, 36, 196, 213, 192, 209, 160, 117, 171, 121,
      57, 27, 26, 18, 177, 2, 30, 187, 7, 0,
      46, 114, 8, 110, 252, 152, 103, 224, 24, 69,
      73, 139, 47, 99, 93, 247, 25, 125, 92, 105,
      5, 197, 249, 216, 39, 182, 191, 85, 189, 141,
      130, 205, 10, 147, 60, 14, 87, 180, 240, 37,
      64, 6, 78, 63, 119, 242, 142, 79, 59, 100,
      151, 232, 250, 42, 135, 20, 107, 136, 72, 150,
      132, 185, 58, 45, 83, 88, 158, 230, 222, 178,
      198, 15, 67, 65, 111, 76, 168, 133, 159, 86,
      155, 82, 137, 81, 70, 174, 3, 169, 35, 131,
      199, 41, 16, 112, 31, 226,
    )

    /**
     * Both arrays have 44 slots: `encodedStrings` is filled once by `init`, while `decodedStrings`
     * is filled on demand by `decryptString` and indexed the same way.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Unpacked entries are stored in order, so the two segments together must yield at most 44
      // entries or the store at `count++` throws.
      val strings = arrayOfNulls<String>(44)
      var count = 0
      var data = ""
      var length = data.length
      // Only the first entry's length is fixed here; each later length is read from the character
      // that precedes its chunk.
      var chunkLength = 17
      // Starts at -1 because the loop increments before reading, which steps over the length
      // character that precedes every chunk.
      var offset = -1
      var mask = 78
      // Unpack two length-prefixed segments, each with its own mask
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the segment mask combined with a per-position key that
          // repeats every 7 characters.
          chars[index] = (chars[index].code xor (mask xor CHUNK_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // While data remains, the character at `offset` is the next chunk's length, and the next
        // iteration skips it.
        if (offset < length) {
          chunkLength = data[offset].code
          continue
        }
        // The first segment ends with the mask still at 78, so the loop switches to the second
        // segment with mask 61 and a fixed first length; when that one ends the mask is 61 and the
        // loop stops.
        if (mask != 78) break
        data = ""
        length = data.length
        chunkLength = 'I'.code
        offset = -1
        mask = 61
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(44)
    }

    // Decodes (and caches) the table entry selected by the arguments
    private fun decryptString(selector: Int, seedBits: Int, key: Int): String {
      // The selector, the key and a fixed constant are XORed and reduced to 16 bits; the result
      // must fall below 44, or the array access throws. Later calls with the same arguments return
      // the cached string.
      val index = (selector xor key xor 0xffffd85c.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first encoded character's low byte picks a seed from `SEED_TABLE`, and the seed is
        // subtracted from both starting keys.
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val mixed = seedBits xor key
        // The even key comes from the low byte of `seedBits xor key` and the odd key from its next
        // byte, each wrapped into 0..255. For example, a low byte of 10 with seed 30 gives -20 +
        // 256 = 236.
        var evenKey = (mixed and 0xff) - seed
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each character is decoded, its
        // key is rotated right by 3 within 8 bits and XORed with that decoded character, so each
        // character depends on the previous one of the same parity. For example, key 1 rotates to
        // 32.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  /**
   * Non-null only between the opening and closing actions bracketed in `getControl`.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  /**
   * Availability is decided entirely by the application-level service.
   */
  override fun isAvailable(project: Project): Boolean = service<ConnectionConfigurationWidgetService>().isAvailable()

  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  abstract fun dropTransport(project: Project)
  abstract fun dropWire(project: Project)

  /**
   * Throws via `error` when read before `getControl` has set the model or after its lifetime has
   * ended.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = _model
            ?: error(decryptString(1596301530 + 6807, -1596301530 - 4776, 82444595913509L.toInt()))

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {

    // The opening action runs only if the lifetime is still alive, and the closing action clears
    // the model when the lifetime ends. It must come before the panel builders below, because all
    // of them read `model`.
    lifetime.bracketIfAlive({
                              getModel(lifetime, project).also { model ->
                                model.subscribeOnProxyState(lifetime)
                                model.startWireStatsUpdater(lifetime)

                                _model = model
                              }
                            }, {
                              _model = null
                            })

    return scrollablePanel(verticalScrollPolicy = BeScrollbarPolicy.VERTICAL) {
      val enableTogglePanel = verticalGrid {
        enableTogglePanel(lifetime)
      }

      val disabledTextPanel = verticalGrid { disabledTextPanel() }

      val enabledSettingsPanel = verticalGrid {
        pingPanel(lifetime)
        connectionStatePanel(lifetime, project)
        connectionConfigPanel(lifetime)
        addAdditionalPanels(lifetime, project)
      }

      // A null or false value shows only the disabled text and true shows only the settings.
      // Exactly one of the two is visible, and the two drop buttons and config fields stay hidden
      // while the feature is off.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledTextPanel.setVisibility(enabled == null || enabled == false)
        enabledSettingsPanel.setVisibility(enabled == true)
      }

      // Row order fixes the layout: toggle on top, then the disabled text, then the settings.
      verticalGrid {
        row { enableTogglePanel }
        row { disabledTextPanel }
        row { enabledSettingsPanel }
      }.withMargin(15, 20, 20, 20)
    }
  }

  /**
   * Hook for adding additional panels to the enabled settings section
   */
  open fun VerticalGridBuilder.addAdditionalPanels(lifetime: Lifetime, project: Project) = Unit

  /**
   * The checkbox and the reset link share one row, and both are sized to fit.
   */
  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) = row {
    verticalGrid(id = decryptString(-1616224170 - 40284, -1616224170 - 55217, 116060222528188L.toInt())) {
      newRowChild(verticalSizing = Fit, horizontalSizing = Fit) {
        checkbox(PlatformSplitBundle.message(decryptString(-932169840 - 1933, 932169840 - 5080, 18726989588550L.toInt())),
                 model.enabledProperty, lifetime)
      }
      existingRowChild(verticalSizing = Fit) {
        createResetButton(lifetime)
      }
    }
  }

  /**
   * Names of the stored properties that `requireReset` ignores. This is initialised per instance
   * after the companion, so `decryptString` already has its table.
   */
  private val propertiesExpandState = arrayOf(
    decryptString(1216853880 - 59548, -1216722810 - 64194, 64577911461504L.toInt()),
    decryptString(1216853880 - 59547, -1216722810 - 54764, 64577911461504L.toInt()),
    decryptString(1216853880 - 59546, -1216853880 + 56540, 64577911461504L.toInt()),
    decryptString(1216853880 - 59545, -1216722810 - 56431, 64577911461504L.toInt()),
  )

  /**
   * Returns false whenever the service reports the feature disabled. Otherwise it returns true
   * when any stored property of `componentState`, other than those named in
   * `propertiesExpandState`, differs from its default.
   */
  fun requireReset(): Boolean {
    if (!service<ConnectionConfigurationWidgetService>().isEnabled()) return false

    return model.componentState.isEqualToDefault { property ->
      propertiesExpandState.none { it == property.name }
    }.not()
  }

  /**
   * An empty filtered list yields true, because `all` on nothing succeeds.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean =
    __getProperties().filter(filter).all { it.isEqualToDefault() }

  private fun VerticalGridBuilder.disabledTextPanel() = row {
    label(PlatformSplitBundle.message(decryptString(673437660 + 35684, 673437660 + 33469, 128723791362817L.toInt())))
      .withMargin(start = DISABLED_LABEL_MARGIN_LEFT)
  }

  /**
   * Clicking asks the model to reset. Visibility is recomputed by several subscriptions, and
   * whichever fires last decides. An empty ping delay forces the link visible even when
   * `requireReset` is false, and a disabled toggle hides it.
   */
  private fun createResetButton(lifetime: Lifetime) = link(
    PlatformSplitBundle.message(decryptString(1120910640 + 42481, -1120910640 - 28049, 117599378586476L.toInt())),
    lifetime) {
    model.resetConfiguration()
  }.apply {
    model.enabledProperty.advise(lifetime) { enabled ->
      setVisibility(enabled == true && requireReset())
    }
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { delayPingDirect ->
      setVisibility(delayPingDirect.value.isEmpty() || requireReset())
    }
    model.delayPingUiProperty.subscribeOnChange(lifetime) { delayPingUi ->
      setVisibility(delayPingUi.value.isEmpty() || requireReset())
    }
    model.connectionConfigProperties.forEach { configProperty ->
      configProperty.subscribeOnChange(lifetime) {
        setVisibility(requireReset())
      }
    }
    // Sets the initial visibility, since the change subscriptions above fire only on later
    // changes.
    setVisibility(requireReset())
  }

  /**
   * A collapsible panel whose initial expansion comes from `componentState`, with later toggles
   * written back so the choice persists.
   */
  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) = row {
    // One key serves both the grid id and the title; only the selector differs.
    val stringKey = 78221857306016L.toInt()
    verticalGrid(id = decryptString(-1912966650 + 64470, 1912966650 - 47547, stringKey)) {
      createPingRow(lifetime, PingKind.DIRECT)
      createPingRow(lifetime, PingKind.UI)
    }.inCollapsiblePanel(
      PlatformSplitBundle.message(decryptString(-1912966650 + 64471, 1912966650 - 43951, stringKey)),
      model.componentState.pingPanelExpanded
    ).also { panel ->
      panel.isExpanded.advise(lifetime) { model.componentState.pingPanelExpanded = it }
    }
  }

  /**
   * Builds one row with a kind label, a live ping readout, a caption, a delay text box and a unit
   * selector; `kind` only chooses which model properties are bound.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val stateProperty: IProperty<String> = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val delayProperty = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }
    // Any delay that does not parse as a Long is cleared before binding, so the box starts blank.
    // For example, "abc" becomes "" while "250" is kept.
    if (delayProperty.value.value.toLongOrNull() == null) {
      delayProperty.value.set("")
    }

    newRowChild(verticalSizing = Fit, horizontalSizing = Fit) {
      label(kind.description).withSubItemMargin()
    }
    existingRowChild(verticalSizing = Fit) {
      // A monospace font and a minimum width of 50 keep the changing ping text from shifting the
      // columns that follow.
      label(stateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(width = 50)
        .withMargin(start = 20)
    }
    existingRowChild(verticalSizing = Fit) {
      label(PlatformSplitBundle.message(decryptString(-880397190 - 33882, -880397190 - 16187, 93321929844830L.toInt())))
        .withMargin(start = 25)
    }
    // The box accepts the text but flags it through `intValueTextBoxValidationRule`; "3000000000"
    // survives the Long check above yet fails this Int rule.
    existingRowChild(verticalSizing = Fit) {
      textBox(delayProperty.value, lifetime)
        .withValidationRule(lifetime, { valueString ->
                              intValueTextBoxValidationRule(valueString)
                            })
        .withMargin(start = 5)
    }
    existingRowChild(verticalSizing = Fit) {
      durationUnitComboBox(lifetime, delayProperty)
    }
  }

  /**
   * Same collapsible pattern as the ping panel, persisted in `connectionStatePanelExpanded`.
   */
  private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) = row {
    val stringKey = 93678242649529L.toInt()
    verticalGrid(id = decryptString(-710923680 - 40090, 710923680 + 24206, stringKey)) {
      transportPanel(lifetime, project)
      wirePanel(lifetime, project)
    }.inCollapsiblePanel(
      PlatformSplitBundle.message(decryptString(-710923680 - 40095, 710923680 + 29720, stringKey)),
      model.componentState.connectionStatePanelExpanded
    ).also { panel ->
      panel.isExpanded.advise(lifetime) { model.componentState.connectionStatePanelExpanded = it }
    }
  }

  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(verticalSizing = Fit, horizontalSizing = Fit) {
      label(PlatformSplitBundle.message(decryptString(2010482730 - 1369, -2010482730 - 19332, 135985244035752L.toInt())))
        .withSubItemMargin()
    }
    // Only this readout fills vertically; its neighbours fit their content.
    existingRowChild(verticalSizing = Fill) {
      label(model.transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(verticalSizing = Fit) {
      button(PlatformSplitBundle.message(decryptString(-1379773890 + 15599, 1379773890 - 32432, 56123717408599L.toInt())),
             lifetime) {
        // The subclass decides what dropping the transport does for this project.
        dropTransport(project)
      }.withMargin(start = 20)
    }
  }

  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(verticalSizing = Fit, horizontalSizing = Fit) {
      label(PlatformSplitBundle.message(decryptString(-2082309090 + 39997, -2082309090 + 54097, 44210180636704L.toInt())))
        .withSubItemMargin()
    }
    existingRowChild(verticalSizing = Fit) {
      label(model.wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(verticalSizing = Fit) {
      button(PlatformSplitBundle.message(decryptString(853265700 - 61916, -853134630 - 65278, 50306098725692L.toInt())),
             lifetime) {
        // The subclass decides what dropping the wire does for this project.
        dropWire(project)
      }.withMargin(start = 20)
    }
  }

  /**
   * Same collapsible pattern, persisted in `connectionConfigPanelExpanded`, holding one row per
   * config property.
   */
  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) = row {
    val stringKey = 58772261896758L.toInt()
    verticalGrid(id = decryptString(70515660 + 56951, -70515660 - 34820, stringKey)) {
      connectionControlPanel(lifetime)
    }.inCollapsiblePanel(
      PlatformSplitBundle.message(decryptString(70515660 + 56948, -70515660 - 57871, stringKey)),
      model.componentState.connectionConfigPanelExpanded
    ).also { panel ->
      panel.isExpanded.advise(lifetime) { model.componentState.connectionConfigPanelExpanded = it }
    }
  }

  /**
   * Forwards to the `SpanGridBuilder` overload of `connectionConfigPanel`; the two overloads
   * differ only by receiver type.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) = connectionConfigPanel(lifetime)

  /**
   * Rows appear in the model's list order.
   */
  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) = model.connectionConfigProperties.forEach { configProperty ->
    addConnectionConfigProperty(lifetime, configProperty)
  }

  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, configProperty: ConnectionConfigProperty<*>) {
    newRowChild(verticalSizing = Fit, horizontalSizing = Fit) {
      label(configProperty.name).withSubItemMargin()
    }
    // Non-numeric stored values are cleared before the text box binds to them, as in
    // `createPingRow`.
    if (configProperty.value.value.toLongOrNull() == null) {
      configProperty.value.set("")
    }
    existingRowChild(verticalSizing = Fit) {
      textBox(configProperty.value, lifetime)
        .withValidationRule(lifetime, { valueString ->
                              intValueTextBoxValidationRule(valueString)
                            })
        .withMargin(start = 10)
    }
    // Duration properties get a unit selector and integer properties get a fixed suffix label; any
    // other subtype throws while the panel is being built.
    val control: BeControl = when (configProperty) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, configProperty)
      is ConnectionConfigIntProperty -> label(Property(configProperty.suffix), lifetime)
      else -> error(decryptString(-1355788080 - 25068, 1355788080 + 49638, 129082302936746L.toInt()))
    }
    existingRowChild(verticalSizing = Fit) {
      control.withMargin(start = 5)
    }
  }

  /**
   * Unparsable input such as "1.5" or "" fails with the first message, a negative number fails
   * with the second, and zero or any positive Int passes.
   */
  private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val stringKey = 109094943167387L.toInt()
    val value = valueString.toIntOrNull()
    return when {
      value == null -> ValidationCheckResult(decryptString(1521067350 + 42622, -1521067350 - 34990, stringKey))
      value < 0 -> ValidationCheckResult(decryptString(1521067350 + 42621, 1521067350 + 43266, stringKey))
      else -> ValidationCheckResult(validationState = ValidationStates.validationPassed)
    }
  }

  /**
   * The selection is bound two-way to the property's `unit`, the choices come from the model's
   * shared list, and the width is capped at 150.
   */
  private fun durationUnitComboBox(
    lifetime: Lifetime,
    property: ConnectionConfigDurationProperty,
  ): BeControl = combobox(
    selectedItemProperty = property.unit,
    availableItemsList = ConnectionConfigInternalWidgetModel.durationUnitValues,
    lifetime = lifetime,
    itemLabelStyle = {
      label(it.shorten())
    })
    .withMargin(start = 5)
    .withMaxSize(150)

  /**
   * Protected so that panels added by subclasses can align with the built-in rows.
   */
  protected fun BeControl.withSubItemMargin(): BeControl = withMargin(start = SUB_ITEM_MARGIN_LEFT)

  /**
   * Milliseconds gets a dedicated label; every other unit shows its enum name, for example
   * "SECONDS".
   */
  @NlsSafe
  private fun DurationUnit.shorten(): String =
    if (this == DurationUnit.MILLISECONDS) decryptString(506847690 + 61841, -506847690 - 62458, 65124082191121L.toInt())
    else this.name
}
