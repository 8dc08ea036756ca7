/*
 * Builds a vertically scrolling control tab where a checkbox toggles between a short disabled
 * message and a connection area made of collapsible ping, connection-state and connection-config
 * panels, plus any subclass panels. Each call to getControl asks the subclass for a model, starts
 * its proxy-state subscription and stats updater, and keeps it in _model only while that lifetime
 * is alive; every builder reads it through the model getter, so the model must be installed before
 * the panel is built. Editable values are text boxes checked as non-negative integers, and a reset
 * link is shown only while the component state differs from its defaults. A companion table
 * supplies the ids, message keys and error texts, unpacked once and decoded on first use.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigIntProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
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
 * Subclasses supply the model and the drop actions and may append panels; this class owns the
 * layout, the model's lifetime and the reset-link logic.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  /**
   * Called once per getControl while the lifetime is alive; the returned model is subscribed and
   * started here, so an implementation only needs to construct it.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  /**
   * Non-null only between the opening and termination of the lifetime passed to the most recent
   * getControl call.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  // names of stored properties that requireReset() does not take into account
  private val propertiesExpandState = arrayOf(
    decode(-1054477762, -1054499650, 1054505488),
    decode(-1054477761, -1054489993, 1054505488),
    decode(-1054477764, -1054487416, 1054505488),
    decode(-1054477763, -1054485266, 1054505488)
  )

  /**
   * Invoked by the transport panel's button, with the project that was passed to getControl.
   */
  abstract fun dropTransport(project: Project)

  /**
   * Invoked by the wire panel's button, with the project that was passed to getControl.
   */
  abstract fun dropWire(project: Project)

  /**
   * Throws IllegalStateException when read before getControl installs a model or after its
   * lifetime has ended.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = _model ?: error(decode(751996236, 752022005, -752024214))

  /**
   * Availability depends only on the application-level service flag, not on the project.
   */
  override fun isAvailable(project: Project): Boolean {
    return service<ConnectionConfigurationWidgetService>().isAvailable
  }

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // The opening block runs only if the lifetime is still alive; if it is not, _model stays null
    // and the model reads below throw.
    lifetime.bracketIfAlive({
                              val createdModel = getModel(lifetime, project)
                              createdModel.subscribeOnProxyState(lifetime)
                              createdModel.startWireStatsUpdater(lifetime)
                              _model = createdModel
                            }, {
                              _model = null
                            })

    // The three parts are built as separate grids so the enabledProperty subscription can show or
    // hide them independently before they are stacked as rows.
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      /*
        ┌────────────────────────┐
        │ enable checkbox        │
        ├────────────────────────┤
        │ disabled label by      │
        │ default                │
        ├────────────────────────┤
        │ expandable panel ping  │
        ├────────────────────────┤
        │ connection configs     │
        └────────────────────────┘
       */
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
        // Called last inside the connection grid, so subclass rows come after the config rows and
        // are hidden together with them.
        addAdditionalPanels(this, lifetime, project)
      }

      // A null value is treated like false: the disabled message is shown and the connection area
      // hidden.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledTextPanel.setVisibility(enabled != true)

        connectionPanel.setVisibility(enabled == true)
      }

      verticalGrid {
        row { enableTogglePanel }
        row { disabledTextPanel }
        row { connectionPanel }
      }.withMargin(15, 20, 20, 20)
    }
  }


  /**
   * Default hook adds nothing; overrides receive the connection grid builder and may add rows to
   * it.
   */
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
  }

  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid(decode(1763609958, 1763626271, -1763637935)) {
        newRowChild(width = BeSizingType.Fit, height = BeSizingType.Fit, spannedColumnsCount = 1) {
          checkbox(PlatformSplitBundle.message(decode(-657325467, 657307683, 657295953)),
                   model.enabledProperty,
                   lifetime)
        }

        // existingRowChild appends to the row begun by the checkbox, so the reset link sits on the
        // same line.
        existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
          createResetButton(lifetime)
        }
      }
    }
  }

  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message(decode(1041366290, 1041341017, -1041337055)))
        .withMargin(DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    row {
      verticalGrid(decode(1701097077, -1701108080, -1701108101)) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decode(1701097076, 1701093332, -1701108101)),
        model.componentState.pingPanelExpanded
      ).apply {
        // Writes each expand or collapse back into componentState, so the flag is kept there and
        // is one of the stored properties requireReset can see.
        isExpanded.advise(lifetime) {
          model.componentState.pingPanelExpanded = it
        }
      }
    }
  }

  /**
   * Lays out one five-column row: kind label, live ping value, a caption, the delay text box and
   * its unit combo box.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val ping = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val pingDelay = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }

    val pingDelayProperty = pingDelay
    // Text that does not parse as a Long is cleared; for example "abc" becomes "" while "250" is
    // kept, and an empty delay also makes the reset link visible.
    if (pingDelayProperty.value.value.toLongOrNull() == null) {
      pingDelayProperty.value.set("")
    }

    newRowChild(width = BeSizingType.Fit, height = BeSizingType.Fit, spannedColumnsCount = 1) {
      label(kind.description).withSubItemMargin()
    }

    existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
      label(ping, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(50)
        .withMargin(SUB_ITEM_MARGIN_LEFT)
    }

    existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
      label(PlatformSplitBundle.message(decode(278443509, 278435407, -278446599))).withMargin(25)
    }

    // The rule below rejects anything outside Int range, so a Long-sized value kept by the check
    // above still shows as invalid.
    existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
      textBox(pingDelayProperty.value, lifetime)
        .withValidationRule(lifetime,
                            ::intValueTextBoxValidationRule
        ).withMargin(5)
    }

    existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
      durationUnitComboBox(lifetime, pingDelayProperty)
    }
  }

  /**
   * Groups the transport and wire rows in one collapsible panel whose expansion flag is kept in
   * componentState like the ping panel's.
   */
  private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
    row {
      verticalGrid(decode(-1409414535, 1409403819, 1409385076)) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decode(-1409414530, 1409411349, 1409385076)),
        model.componentState.connectionStatePanelExpanded
      ).apply {
        isExpanded.advise(lifetime) {
          model.componentState.connectionStatePanelExpanded = it
        }
      }
    }
  }

  /**
   * The speed label uses Fill width, so it takes the row's spare space and pushes the drop button
   * to the right edge.
   */
  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(width = BeSizingType.Fit, height = BeSizingType.Fit, spannedColumnsCount = 1) {
      label(PlatformSplitBundle.message(decode(-1796591638, -1796580198, 1796581345))).withSubItemMargin()
    }
    existingRowChild(width = BeSizingType.Fill, spannedColumnsCount = 1) {
      label(model.transportSpeedStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
      button(PlatformSplitBundle.message(decode(-451766208, 451750098, 451743816)), lifetime) {
        dropTransport(project)
      }.withMargin(SUB_ITEM_MARGIN_LEFT)
    }
  }

  /**
   * Same shape as the transport row, but the state label is Fit-sized and the button calls
   * dropWire.
   */
  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(width = BeSizingType.Fit, height = BeSizingType.Fit, spannedColumnsCount = 1) {
      label(PlatformSplitBundle.message(decode(1744960183, 1744953295, -1744932162))).withSubItemMargin()
    }

    existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
      label(model.wireConnectionStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }

    existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
      button(PlatformSplitBundle.message(decode(573415644, -573420097, -573429542)), lifetime) {
        dropWire(project)
      }.withMargin(SUB_ITEM_MARGIN_LEFT)
    }
  }

  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    row {
      verticalGrid(decode(328043258, 328061196, -328072451)) {
        connectionControlPanel(lifetime)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decode(328043257, -328057308, -328072451)),
        model.componentState.connectionConfigPanelExpanded
      ).apply {
        isExpanded.advise(lifetime) {
          model.componentState.connectionConfigPanelExpanded = it
        }
      }
    }
  }

  /**
   * Pure delegation to the overload below, which adds one row per config property.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    // Rows appear in the order model.connectionConfigProperties yields them, one row per property.
    for (connectionConfigProperty in model.connectionConfigProperties) {
      addConnectionConfigProperty(lifetime, connectionConfigProperty)
    }
  }

  /**
   * Adds a row of name label, value text box and a suffix chosen by the property's runtime type.
   */
  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime,
                                                          connectionConfigProperty: ConnectionConfigProperty<*>) {
    newRowChild(width = BeSizingType.Fit, height = BeSizingType.Fit, spannedColumnsCount = 1) {
      label(connectionConfigProperty.name).withSubItemMargin()
    }

    // Like the ping delay, a value that is not a Long is reset to "" before the text box binds to
    // it.
    if (connectionConfigProperty.value.value.toLongOrNull() == null) {
      connectionConfigProperty.value.set("")
    }

    existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
      textBox(connectionConfigProperty.value,
              lifetime
      ).withValidationRule(lifetime,
                           ::intValueTextBoxValidationRule
      ).withMargin(10)
    }

    // Duration properties get an editable unit combo box, int properties a fixed label holding
    // their suffix, and any other subtype throws while the panel is being built.
    val suffixLabel = when (connectionConfigProperty) {
      is ConnectionConfigDurationProperty -> {
        durationUnitComboBox(lifetime, connectionConfigProperty)
      }
      is ConnectionConfigIntProperty -> {
        label(
          Property(connectionConfigProperty.suffix),
          lifetime
        )
      }
      else -> error(decode(235047784, 235076570, -235076780))
    }

    existingRowChild(width = BeSizingType.Fit, spannedColumnsCount = 1) {
      suffixLabel.withMargin(5)
    }
  }

  /**
   * Parses with toIntOrNull: "-5" fails the second check, "" and "abc" fail the first, and "0"
   * passes.
   */
  private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val valueAsInt = valueString.toIntOrNull()
    return when {
      valueAsInt == null -> ValidationCheckResult(decode(1065554008, 1065574543, -1065576347))
      valueAsInt < 0 -> ValidationCheckResult(decode(1065554015, 1065568013, -1065576347))
      else -> ValidationCheckResult(state = ValidationStates.validationPassed)
    }
  }

  /**
   * Visibility is recomputed from several sources, and the last subscription to fire decides, so
   * the checks differ per trigger.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    return link(
      PlatformSplitBundle.message(decode(-1730211071, -1730196114, 1730190142)),
      lifetime
    ) {
      // Restores the model's configuration; the link's visibility is then updated by the change
      // subscriptions below.
      model.resetConfiguration()
    }.also { link ->
      model.enabledProperty.advise(lifetime) { enable ->
        link.setVisibility(enable == true && requireReset())
      }
      // An empty delay text shows the link even when requireReset is false; the same rule applies
      // to the UI delay below.
      model.delayPingDirectProperty.subscribeOnChange(lifetime) { durationEntry ->
        link.setVisibility(durationEntry.value.isEmpty() || requireReset())
      }
      model.delayPingUiProperty.subscribeOnChange(lifetime) { durationEntry ->
        link.setVisibility(durationEntry.value.isEmpty() || requireReset())
      }
      // Every config property change re-evaluates the link from requireReset alone.
      for (property in model.connectionConfigProperties) {
        property.subscribeOnChange(lifetime) {
          link.setVisibility(requireReset())
        }
      }

      // Sets the starting visibility before any subscription has fired.
      link.setVisibility(requireReset())
    }
  }

  /**
   * Returns false whenever the service is disabled; otherwise true as soon as one counted stored
   * property differs from its default.
   */
  private fun requireReset(): Boolean {
    if (!service<ConnectionConfigurationWidgetService>().isEnabled) {
      return false
    }

    // Properties whose names are in propertiesExpandState are filtered out before comparing, so
    // changing only those leaves the result false.
    return !model.componentState.isEqualToDefault { storedProperty ->
      storedProperty.name !in propertiesExpandState
    }
  }

  /**
   * all() on an empty list is true, so a state with no properties, or all of them filtered out,
   * counts as default.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
    return __getProperties().filter(filter).all { storedProperty -> storedProperty.isEqualToDefault() }
  }


  /**
   * Shared indent for sub-item labels, visible to subclasses building their own panels.
   */
  protected fun BeControl.withSubItemMargin(): BeControl {
    return this.withMargin(SUB_ITEM_MARGIN_LEFT)
  }

  /**
   * Binds the combo box to the property's unit and offers only the model's durationUnitValues,
   * each drawn as its shortened label.
   */
  private fun durationUnitComboBox(lifetime: Lifetime,
                                   connectionConfigProperty: ConnectionConfigDurationProperty): BeControl {
    return combobox(
      connectionConfigProperty.unit,
      lifetime,
      ConnectionConfigInternalWidgetModel.durationUnitValues
    ) { value: DurationUnit ->
      label(value.shorten())
    }.withMargin(5)
      .withMaxSize(150)
  }

  /**
   * Only milliseconds get a table string; every other unit shows its enum name, for example
   * SECONDS.
   */
  @NlsSafe
  private fun DurationUnit.shorten(): String {
    return when (this) {
      DurationUnit.MILLISECONDS -> decode(-1109119863, 1109122772, 1109107889)
      else -> this.name
    }
  }

  /**
   * Layout constants and the string table used by every decode call in this class.
   */
  companion object {
    private const val SUB_ITEM_MARGIN_LEFT = 20
    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    /**
     * Seven values cycled by index modulo 7 while unpacking; each segment restarts at the first
     * key.
     */
    private val SEGMENT_KEYS = intArrayOf(19, 76, 77, 124, 81, 23, 85)

    /**
     * 256 entries, so any low byte of a string's first character, 0 to 255, selects one shift.
     */
    private val CHAR_SHIFTS = intArrayOf(
      102, 140, 78, 253, 1, 72, 153, 178, 103, 161,
      115, 38, 18, 241, 131, 156, 192, 36, 107, 26,
      12, 104, 96, 162, 25, 17, 61, 205, 125, 232,
      89, 44, 9, 114, 105, 62, 182, 198, 220, 189,
      133, 39, 147, 164, 188, 101, 51, 145, 4, 32,
      59, 191, 14, 167, 254, 87, 53, 231, 129, 255,
      46, 185, 207, 58, 170, 200, 121, 137, 64, 171,
      235, 109, 40, 175, 56, 19, 233, 106, 6, 41,
      136, 95, 201, 148, 20, 166, 2, 199, 239, 112,
      63, 33, 24, 159, 218, 15, 149, 91, 184, 71,
      135, 196, 43, 66, 213, 81, 180, 176, 7, 143,
      251, 195, 54, 157, 179, 177, 152, 150, 110, 119,
      151, 236, 16, 126, 197, 210, 181, 47, 130, 73,
      139, 134, 28, 22, 67, 75, 90, 243, 31, 23,
      222, 155, 223, 250, 215, 142, 13, 5, 70, 111,
      187, 97, 237, 21, 242, 84, 169, 163, 82, 158,
      240, 221, 168, 52, 99, 77, 209, 92, 246, 225,
      249, 183, 226, 128, 69, 244, 146, 141, 42, 85,
      245, 118, 174, 229, 48, 27, 60, 120, 144, 212,
      217, 108, 203, 234, 3, 227, 10, 124, 37, 219,
      86, 34, 172, 98, 194, 80, 206, 113, 30, 57,
      230, 76, 93, 202, 248, 123, 29, 154, 94, 122,
      117, 116, 35, 252, 55, 83, 211, 74, 173, 238,
      216, 8, 138, 228, 50, 132, 160, 100, 65, 88,
      214, 49, 186, 190, 193, 165, 45, 204, 247, 0,
      208, 127, 68, 224, 79, 11
    )

    /**
     * Filled when the companion is initialized, before decodedStrings and before any decode call
     * can read it.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings; a slot stays null until decode first asks for it.
     */
    private val decodedStrings = arrayOfNulls<String>(44)

    // Splits the two packed blobs into length-prefixed segments and unmasks each one
    private fun unpackStrings(): Array<String?> {
      // Holds 44 slots, so the two blobs together must contain no more than 44 segments.
      val strings = arrayOfNulls<String>(44)
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // The first segment's length comes from this initial value; every later length is the
      // character just after the previous segment.
      var segmentLength = '\u0011'.code
      var blobKey = 30
      var position = -1
      var lastBlob = false
      // position++ at the top skips the length character read at the end of the previous pass.
      while (true) {
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with the blob key combined with the cycling segment key, and
          // XOR undoes itself.
          chars[index] = (chars[index].code xor (blobKey xor SEGMENT_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        // intern() makes equal strings share one instance.
        strings[count++] = String(chars).intern()
        position += segmentLength
        // A length character is read only while position is still inside the blob; running off the
        // end means the blob is done.
        if (position < blobLength) {
          segmentLength = blob[position].code
          continue
        }
        // Returns after the second blob; the first time through it switches to the second blob
        // with its own key and first-segment length.
        if (lastBlob) {
          return strings
        }
        lastBlob = true
        blob = ""
        blobLength = blob.length
        segmentLength = 'I'.code
        blobKey = 23
        position = -1
      }
    }

    // Lazily decodes and caches one entry of the string table
    private fun decode(slotKey: Int, charKey: Int, seed: Int): String {
      // Only the low 16 bits select the slot, and the result must be below 44 or the array access
      // throws.
      val slot = (slotKey xor seed xor 0xffff882e.toInt()) and 0xffff
      // On a cache hit charKey and seed are not used, so after the first call the slot alone
      // decides the result.
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The shift depends on the stored first character, so each entry has its own offset into
        // CHAR_SHIFTS.
        val shift = CHAR_SHIFTS[chars[0].code and 0xff]
        val mixedKey = charKey xor seed
        // Subtracting the shift can go negative; for example a low byte of 10 with a shift of 30
        // gives -20, which wraps to 236.
        var evenKey = (mixedKey and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key comes from the second byte of mixedKey and wraps the same way.
        var oddKey = ((mixedKey and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys, so each character depends on the ones
        // decoded before it at the same parity.
        for (pos in chars.indices) {
          if (pos % 2 == 0) {
            chars[pos] = (chars[pos].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three, for example 9 becomes 33, then mixes in the
            // just-decoded character.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
          }
          else {
            chars[pos] = (chars[pos].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
          }
        }
        // Stored interned, so later calls for this slot return the same instance without decoding
        // again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
