/*
 * Builds an internal control-center tab for connection settings as a BeControl tree. getControl
 * gets a model from the subclass, starts the model's proxy-state subscription and wire-stats
 * updater, and then lays out several parts: an enable checkbox with a reset link, a disabled
 * notice, and panels for ping, connection state and configuration. The visibility of these parts
 * follows the model's enabled property. The model is held in _model only while the given lifetime
 * lives, and every panel builder and callback reads it, so they work only after getControl has set
 * it. Collapsible panels write their expanded state back into the model's component state, and the
 * reset link's visibility is recomputed from that state on each change.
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
import com.jetbrains.rd.util.reactive.Property

import kotlin.time.DurationUnit

import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses supply the model and the actions for the two drop buttons, and they may append rows
 * through addAdditionalPanels.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {

  /**
   * Availability depends only on the application-level service; the project argument is not
   * consulted.
   */
  override fun isAvailable(project: Project): Boolean {
    return service<ConnectionConfigurationWidgetService>().isAvailable()
  }

  /**
   * Set in getControl's opening bracket and reset to null when that lifetime terminates; read only
   * through model.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  /**
   * Names of four stored properties that requireReset leaves out of the default comparison; each
   * is matched against StoredProperty.name.
   */
  private val propertiesExpandState: Array<String> = arrayOf(
    decryptString(-1638899280 - -21308, -1638899280 - -25364, 81869027726342L.toInt()),
    decryptString(-1638899280 - -21309, 1638899280 - 27413, 81869027726342L.toInt()),
    decryptString(-1638899280 - -21310, -1638899280 - -8048, 81869027726342L.toInt()),
    decryptString(-1638899280 - -21311, -1638899280 - -17615, 81869027726342L.toInt())
  )

  /**
   * Called once per getControl call, with the same lifetime that later clears _model.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel
  /**
   * Run when the transport row's button is clicked.
   */
  abstract fun dropTransport(project: Project)
  /**
   * Run when the wire row's button is clicked.
   */
  abstract fun dropWire(project: Project)

  /**
   * Throws IllegalStateException if read before getControl has set the model or after its lifetime
   * has ended.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = _model ?: error(decryptString(1672191060 - 16970, 1672191060 - 28640, 103231211125480L.toInt()))

  /**
   * Needs a live lifetime: if it has already terminated, the opening block does not run, _model
   * stays null, and the first model read below throws.
   */
  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    lifetime.bracketIfAlive({
      _model = getModel(lifetime, project).also {
        it.subscribeOnProxyState(lifetime)
        it.startWireStatsUpdater(lifetime)
      }
    }) {
      _model = null
    }
    // All three panels are built eagerly, and only their visibility changes afterwards, so every
    // row exists even while the feature is disabled.
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      val enableTogglePanel = verticalGrid { enableTogglePanel(lifetime) }
      val disabledTextPanel = verticalGrid { disabledTextPanel() }
      val explicitEnablePanel = verticalGrid {
        pingPanel(lifetime)
        connectionStatePanel(lifetime, project)
        connectionConfigPanel(lifetime)
        addAdditionalPanels(this, lifetime, project)
      }
      // advise delivers the current value at once and then every change, so the initial visibility
      // is set here too. Null and false both show the disabled notice, and only true shows the
      // full settings.
      model.enabledProperty.advise(lifetime) { enable ->
        disabledTextPanel.setVisibility(enable == null || enable == false)
        explicitEnablePanel.setVisibility(enable == true)
      }
      // The toggle row stays visible in every state, so the user can always switch the feature
      // back on.
      verticalGrid {
        row { enableTogglePanel }
        row { disabledTextPanel }
        row { explicitEnablePanel }
      }.withMargin(15, 20, 20, 20)
    }
  }

  /**
   * Called as the last step inside the enable-dependent grid, so any rows it adds appear below the
   * built-in panels and hide together with them.
   */
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {}

  /**
   * The checkbox writes to model.enabledProperty directly, and that property drives the panel
   * visibility in getControl and the reset link's visibility.
   */
  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(-730059900 - -60394, -729928830 + -56871, 84318067980190L.toInt())) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
          checkbox(PlatformSplitBundle.message(decryptString(957466350 - 55662, 957466350 - 62502, 91616904777075L.toInt())),
                   model.enabledProperty, lifetime)
        }
        existingRowChild(BeSizingType.Fit) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * Returns true only when the service reports the feature enabled and at least one compared
   * property differs from its default. For example, if only a listed expand-state property has
   * changed, the result is false.
   */
  internal fun requireReset(): Boolean {
    val customizationService = service<ConnectionConfigurationWidgetService>()
    return customizationService.isEnabled() && !isEqualToDefault(model.componentState) { property ->
      // panel expand states are ignored when comparing with the defaults
      propertiesExpandState.none {
        it == property.name
      }
    }
  }

  /**
   * With the default filter every property is compared; if the filter leaves nothing, all returns
   * true, so an empty selection counts as equal to the defaults.
   */
  private fun isEqualToDefault(state: BaseState, filter: ((StoredProperty<Any?>) -> Boolean) = { true }): Boolean {
    return state.__getProperties()
      .filter { storedProperty -> filter(storedProperty) }
      .all {
        it.isEqualToDefault()
      }
  }

  /**
   * Indented by DISABLED_LABEL_MARGIN_LEFT so the notice lines up under the checkbox row.
   */
  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message(decryptString(-169735650 - -58353, -169735650 - -48880, 95210665316088L.toInt())))
        .withMargin(leftMargin = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * Clicking the link calls model.resetConfiguration(); each subscription below recomputes
   * visibility when its source changes.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    val resetButton = link(PlatformSplitBundle.message(decryptString(-1451075970 - -58973, -1450944900 + -63175, 20906449787936L.toInt())), lifetime) {
      model.resetConfiguration()
    }

    // Turning the feature off hides the link whatever the stored state is.
    model.enabledProperty.advise(lifetime) { enable ->
      resetButton.setVisibility(enable == true && requireReset())
    }
    // An empty delay text shows the link even when requireReset() is false, offering a way back to
    // stored defaults.
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { delay ->
      resetButton.setVisibility(delay.value.isEmpty() || requireReset())
    }
    model.delayPingUiProperty.subscribeOnChange(lifetime) { delay ->
      resetButton.setVisibility(delay.value.isEmpty() || requireReset())
    }
    // Each configuration property gets its own subscription, so an edit to any of them
    // re-evaluates requireReset().
    for (property in model.connectionConfigProperties) {
      property.subscribeOnChange(lifetime) {
        resetButton.setVisibility(requireReset())
      }
    }
    // Sets visibility from the state current at build time, before any change notification
    // arrives.
    resetButton.setVisibility(requireReset())

    return resetButton
  }

  /**
   * Indents a sub-item by SUB_ITEM_MARGIN_LEFT so it sits under its panel heading.
   */
  protected fun BeControl.withSubItemMargin(): BeControl {
    return withMargin(leftMargin = SUB_ITEM_MARGIN_LEFT)
  }

  /**
   * The panel opens in the state stored in componentState.pingPanelExpanded, and every toggle is
   * written back there, so the state survives a rebuild of the tab.
   */
  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(-768856620 - 10799, 768856620 - 2938, 57495958348655L.toInt())) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(-768856620 - 10800, 768856620 - 13363, 57495958348655L.toInt())),
        model.componentState.pingPanelExpanded
      ).also {
        it.isExpanded.advise(lifetime) { expand ->
          model.componentState.pingPanelExpanded = expand
        }
      }
    }
  }

  /**
   * Adds one row with five cells: kind description, live ping value, a fixed label, delay text
   * box, and unit combobox; the kind chooses which pair of model properties is bound.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, pingKind: PingKind) {
    val pingProperty = when (pingKind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val delayProperty = when (pingKind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }.apply {
      // Stored text that does not parse as a Long is cleared before binding. For example, "abc"
      // becomes "" while "250" is kept. A value such as "3000000000" passes this Long check but is
      // still flagged by intValueTextBoxValidationRule, which parses as Int.
      if (value.value.toLongOrNull() == null) {
        value.set("")
      }
    }
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(pingKind.description)
        .withSubItemMargin()
    }
    // A minimum width of 50 keeps the column from jumping as the live value changes length.
    existingRowChild(BeSizingType.Fit) {
      label(pingProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(width = 50)
        .withMargin(leftMargin = 20)
    }
    existingRowChild(BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decryptString(-1171503660 - 14268, -1171503660 - -9884, 72905898356432L.toInt())))
        .withMargin(leftMargin = 25)
    }
    existingRowChild(BeSizingType.Fit) {
      // The text box edits the same property that was normalised above, so an empty start shows
      // the validator's not-a-number state.
      textBox(delayProperty.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(leftMargin = 5)
    }
    existingRowChild(BeSizingType.Fit) {
      durationUnitComboBox(lifetime, delayProperty)
    }
  }

  /**
   * Groups the transport and wire rows under one collapsible heading whose expanded state is kept
   * in componentState.connectionStatePanelExpanded.
   */
  private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
    row {
      verticalGrid(decryptString(-1385540970 - -49776, 1385409900 + 63895, 27022548760015L.toInt())) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(-1385540970 - -49771, -1385409900 + -63676, 27022548760015L.toInt())),
        model.componentState.connectionStatePanelExpanded
      ).also {
        it.isExpanded.advise(lifetime) { expand ->
          model.componentState.connectionStatePanelExpanded = expand
        }
      }
    }
  }

  /**
   * The speed label is sized Fill, so it takes the spare width and keeps the button at the right
   * edge.
   */
  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decryptString(-258338970 - 7832, -258338970 - 7137, 26177567297537L.toInt())))
        .withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fill) {
      label(model.transportSpeedStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit) {
      button(
        PlatformSplitBundle.message(decryptString(-249557280 - -21729, 249557280 - 11270, 94725254152973L.toInt())),
        lifetime
      ) {
        dropTransport(project)
      }.withMargin(leftMargin = 20)
    }
  }

  /**
   * Same layout as the transport row, but the value cell is sized Fit, showing the wire state next
   * to a button that calls dropWire.
   */
  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(PlatformSplitBundle.message(decryptString(-530178150 - 2736, -530178150 - 2670, 97546767070247L.toInt())))
        .withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit) {
      label(model.wireConnectionStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit) {
      button(
        PlatformSplitBundle.message(decryptString(746312580 + 29556, -746312580 + -43371, 137396750132794L.toInt())),
        lifetime
      ) {
        dropWire(project)
      }.withMargin(leftMargin = 20)
    }
  }

  /**
   * Receives a VerticalGridBuilder, unlike the overload of the same name that receives a
   * SpanGridBuilder; it wraps the property rows in a collapsible panel persisted through
   * connectionConfigPanelExpanded.
   */
  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(937543710 + 54206, 937674780 - 52921, 1564305718047L.toInt())) {
        connectionControlPanel(lifetime)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(937543710 + 54209, 937543710 + 62615, 1564305718047L.toInt())),
        model.componentState.connectionConfigPanelExpanded
      ).also {
        it.isExpanded.advise(lifetime) { expand ->
          model.componentState.connectionConfigPanelExpanded = expand
        }
      }
    }
  }

  /**
   * Forwards to the SpanGridBuilder overload of connectionConfigPanel, which adds the property
   * rows.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  /**
   * Rows follow the iteration order of model.connectionConfigProperties; an empty collection adds
   * no rows.
   */
  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    for (property in model.connectionConfigProperties) {
      addConnectionConfigProperty(lifetime, property)
    }
  }

  /**
   * Adds one row per property: its name, a validated text box, and a third cell chosen by the
   * property's type.
   */
  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit) {
      label(property.name).withSubItemMargin()
    }
    // Same normalisation as in createPingRow: text that does not parse as a Long is replaced by ""
    // before the text box binds to it.
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    existingRowChild(BeSizingType.Fit) {
      textBox(property.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(leftMargin = 10)
    }
    // Built before the cell is added, so a property of any other subtype throws before its last
    // cell exists. Int properties show their fixed suffix through a new Property that never
    // changes.
    val control = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> error(decryptString(1971686010 - 61104, -1971686010 - -51213, 133893282134834L.toInt()))
    }
    existingRowChild(BeSizingType.Fit) {
      control.withMargin(leftMargin = 5)
    }
  }

  /**
   * toIntOrNull gives null for empty text, decimals such as "1.5", and values beyond Int range,
   * which produces the first failure result. "-5" produces the second failure result, and "0" or
   * "42" pass.
   */
  internal fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    return valueString
      .toIntOrNull()
      .let {
        if (it == null) {
          ValidationCheckResult(decryptString(-1364438700 - -61341, -1364307630 + -55313, 126944983982088L.toInt()))
        }
        else {
          if (it < 0) {
            ValidationCheckResult(decryptString(-1364438700 - -61346, -1364438700 - -52100, 126944983982088L.toInt()))
          }
          else {
            ValidationCheckResult(status = ValidationStates.validationPassed)
          }
        }
      }
  }

  /**
   * Binds the selection to duration.unit, offers
   * ConnectionConfigInternalWidgetModel.durationUnitValues, and draws each choice as a label from
   * shorten().
   */
  private fun durationUnitComboBox(lifetime: Lifetime,
                                   duration: ConnectionConfigDurationProperty): BeControl {
    return combobox(duration.unit,
                    lifetime,
                    ConnectionConfigInternalWidgetModel.durationUnitValues
    ) { unit ->
      label(unit.shorten())
    }.withMargin(leftMargin = 5)
      .withMaxSize(width = 150)
  }

  /**
   * MILLISECONDS maps to one fixed string; every other unit shows its enum name, for example
   * SECONDS as "SECONDS".
   */
  @NlsSafe
  private fun DurationUnit.shorten(): String {
    return when (this) {
      DurationUnit.MILLISECONDS -> decryptString(-100268550 - -40682, 100268550 - 49151, 22376679392280L.toInt())
      else -> name
    }
  }

  companion object {
    private const val SUB_ITEM_MARGIN_LEFT = 20

    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    /**
     * Filled once by init; each slot holds an encoded entry read only by decryptString.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings: a slot stays null until decryptString first decodes the
     * entry at that index.
     */
    private val decryptedStrings = arrayOfNulls<String>(44)

    init {
      val strings = arrayOfNulls<String>(44)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 0x11
      var position = -1
      var key = 94
      var secondBlob = false
      while (true) {
        position++
        val chunk = blob.substring(position, position + chunkLength).toCharArray()
        for (index in chunk.indices) {
          chunk[index] = (chunk[index].code xor (key xor chunkMask(index))).toChar()
        }
        strings[count++] = String(chunk).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = blob[position].code
          continue
        }
        if (secondBlob) {
          break
        }
        // switch to the second encoded block
        blob = ""
        length = blob.length
        chunkLength = 'I'.code
        position = -1
        key = 102
        secondBlob = true
      }
      encryptedStrings = strings
    }

    /**
     * Gives each position one of seven masks, repeating every seven characters; init combines it
     * with the current key.
     */
    private fun chunkMask(index: Int): Int {
      return when (index % 7) {
        0 -> 65
        1 -> 34
        2 -> 101
        3 -> 86
        4 -> 112
        5 -> 80
        else -> 51
      }
    }

    // lazily decodes and caches an entry of the encoded string table
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The index must fall in 0 to 43 to address the two 44-slot arrays, so callers' id and key
      // values must combine to such a number.
      val index = (id xor key xor 0x60ea) and 0xffff
      // Decoding happens only once per index; later calls return the cached string, so seed
      // matters only on the first call for that index.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character picks a shift through keyOffset; the same
        // shift is subtracted from both starting keys.
        val shift = keyOffset(chars[0].code and 0xff)
        val mixed = seed xor key
        // The subtraction can go negative and is wrapped into 0 to 255. For example, a low byte of
        // 16 with shift 20 gives -4, which becomes 252.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys, taken from the low and second bytes of
        // seed xor key.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by three bits within a byte (0x01 becomes 0x20) and then
            // mixed with the just-decoded character. A change in one character therefore alters
            // every later character of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * Maps a byte value to a shift. The caller masks its argument with 0xff, so the else branch is
     * reached only for 255.
     */
    private fun keyOffset(code: Int): Int {
      return when (code) {
        0 -> 153
        1 -> 184
        2 -> 112
        3 -> 52
        4 -> 115
        5 -> 127
        6 -> 117
        7 -> 98
        8 -> 86
        9 -> 75
        10 -> 151
        11 -> 207
        12 -> 35
        13 -> 158
        14 -> 120
        15 -> 13
        16 -> 234
        17 -> 60
        18 -> 223
        19 -> 230
        20 -> 204
        21 -> 255
        22 -> 5
        23 -> 48
        24 -> 162
        25 -> 185
        26 -> 214
        27 -> 19
        28 -> 91
        29 -> 111
        30 -> 56
        31 -> 114
        32 -> 64
        33 -> 245
        34 -> 140
        35 -> 163
        36 -> 77
        37 -> 174
        38 -> 168
        39 -> 68
        40 -> 67
        41 -> 79
        42 -> 87
        43 -> 243
        44 -> 181
        45 -> 178
        46 -> 206
        47 -> 129
        48 -> 53
        49 -> 199
        50 -> 50
        51 -> 16
        52 -> 95
        53 -> 36
        54 -> 42
        55 -> 122
        56 -> 188
        57 -> 212
        58 -> 78
        59 -> 179
        60 -> 156
        61 -> 205
        62 -> 46
        63 -> 225
        64 -> 3
        65 -> 161
        66 -> 101
        67 -> 62
        68 -> 211
        69 -> 194
        70 -> 157
        71 -> 195
        72 -> 107
        73 -> 61
        74 -> 131
        75 -> 182
        76 -> 113
        77 -> 20
        78 -> 104
        79 -> 150
        80 -> 106
        81 -> 69
        82 -> 8
        83 -> 84
        84 -> 152
        85 -> 59
        86 -> 57
        87 -> 146
        88 -> 172
        89 -> 71
        90 -> 224
        91 -> 116
        92 -> 80
        93 -> 15
        94 -> 218
        95 -> 9
        96 -> 227
        97 -> 133
        98 -> 155
        99 -> 74
        100 -> 29
        101 -> 208
        102 -> 21
        103 -> 226
        104 -> 248
        105 -> 240
        106 -> 94
        107 -> 183
        108 -> 246
        109 -> 142
        110 -> 14
        111 -> 110
        112 -> 193
        113 -> 215
        114 -> 109
        115 -> 254
        116 -> 125
        117 -> 99
        118 -> 180
        119 -> 81
        120 -> 154
        121 -> 73
        122 -> 141
        123 -> 203
        124 -> 63
        125 -> 45
        126 -> 130
        127 -> 247
        128 -> 25
        129 -> 235
        130 -> 232
        131 -> 196
        132 -> 27
        133 -> 228
        134 -> 17
        135 -> 149
        136 -> 4
        137 -> 252
        138 -> 32
        139 -> 189
        140 -> 40
        141 -> 253
        142 -> 159
        143 -> 190
        144 -> 138
        145 -> 175
        146 -> 173
        147 -> 186
        148 -> 118
        149 -> 12
        150 -> 22
        151 -> 93
        152 -> 18
        153 -> 37
        154 -> 229
        155 -> 210
        156 -> 82
        157 -> 44
        158 -> 197
        159 -> 242
        160 -> 51
        161 -> 233
        162 -> 39
        163 -> 103
        164 -> 220
        165 -> 121
        166 -> 108
        167 -> 83
        168 -> 70
        169 -> 128
        170 -> 89
        171 -> 236
        172 -> 11
        173 -> 165
        174 -> 100
        175 -> 85
        176 -> 65
        177 -> 217
        178 -> 169
        179 -> 222
        180 -> 187
        181 -> 90
        182 -> 38
        183 -> 237
        184 -> 167
        185 -> 249
        186 -> 192
        187 -> 171
        188 -> 7
        189 -> 160
        190 -> 219
        191 -> 135
        192 -> 2
        193 -> 132
        194 -> 126
        195 -> 97
        196 -> 148
        197 -> 23
        198 -> 33
        199 -> 55
        200 -> 137
        201 -> 30
        202 -> 136
        203 -> 166
        204 -> 26
        205 -> 58
        206 -> 143
        207 -> 92
        208 -> 202
        209 -> 221
        210 -> 209
        211 -> 28
        212 -> 134
        213 -> 213
        214 -> 176
        215 -> 49
        216 -> 72
        217 -> 139
        218 -> 24
        219 -> 239
        220 -> 76
        221 -> 41
        222 -> 88
        223 -> 47
        224 -> 144
        225 -> 201
        226 -> 241
        227 -> 244
        228 -> 164
        229 -> 43
        230 -> 105
        231 -> 6
        232 -> 0
        233 -> 10
        234 -> 250
        235 -> 145
        236 -> 147
        237 -> 177
        238 -> 54
        239 -> 31
        240 -> 102
        241 -> 123
        242 -> 191
        243 -> 66
        244 -> 231
        245 -> 119
        246 -> 251
        247 -> 1
        248 -> 198
        249 -> 216
        250 -> 34
        251 -> 96
        252 -> 238
        253 -> 170
        254 -> 124
        else -> 200
      }
    }
  }
}
