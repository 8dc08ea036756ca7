/*
 * Builds a control-center tab for inspecting and tuning a connection. It has an enable checkbox
 * with a reset link, a message shown while disabled, and collapsible panels for ping readings,
 * transport and wire state, and editable connection settings. getControl first binds a model to
 * the given lifetime and keeps it in _model until that lifetime ends, and every panel builder then
 * reads that one shared model, so the builders work only after the binding has run. Text boxes
 * write into the model's string properties and are checked as non-negative integers, and each
 * collapsible panel writes its expanded state back into the model's component state.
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
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses supply the model and the two drop actions, and may append panels through
 * addAdditionalPanels; everything else about layout and binding is fixed here.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  /**
   * Availability comes only from the application-level ConnectionConfigurationWidgetService, so
   * the project argument does not affect the answer.
   */
  override fun isAvailable(project: Project): Boolean {
    return service<ConnectionConfigurationWidgetService>().isAvailable()
  }

  /**
   * Called once per getControl, inside the lifetime bracket; the model it returns is then the one
   * that every builder and the reset logic read through `model`.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  /**
   * Invoked when the button in the transport row is pressed, with the project passed to
   * getControl.
   */
  abstract fun dropTransport(project: Project)
  /**
   * Invoked when the button in the wire row is pressed, with the project passed to getControl.
   */
  abstract fun dropWire(project: Project)

  /**
   * Non-null only between the opening and closing blocks of the bracket in getControl.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null
  /**
   * checkNotNull makes any read outside that window throw IllegalStateException, for example a
   * builder that runs before getControl has bound a model.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = checkNotNull(_model) { decryptString(659019960 - 39822, -659019960 + 45474, 133559939028845L.toInt()) }

  // Names of component state properties that are ignored when deciding whether a reset is needed
  private val propertiesExpandState = arrayOf(
    decryptString(-1549378470 - 43274, 1549378470 + 55329, 128425366542623L.toInt()),
    decryptString(-1549378470 - 43273, 1549378470 + 39165, 128425366542623L.toInt()),
    decryptString(-1549378470 - 43272, -1549378470 - 33180, 128425366542623L.toInt()),
    decryptString(-1549378470 - 43271, 1549378470 + 25808, 128425366542623L.toInt()),
  )

  /**
   * Builds the entire tab in one pass; all subscriptions and child controls share the given
   * lifetime, so they are released together when it terminates.
   */
  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // The opening block runs now and the closing block runs when the lifetime terminates, so
    // _model is cleared once the tab goes away.
    lifetime.bracketIfAlive(
      {
        val model = getModel(lifetime, project)
        // Both background activities are bound to the same lifetime, so they stop together with
        // the tab rather than outliving it.
        model.subscribeOnProxyState(lifetime)
        model.startWireStatsUpdater(lifetime)

        // Assigned before the panel builders below run, because every one of them dereferences
        // `model`.
        _model = model
      },
      {
        _model = null
      }
    )

    // All three sections are built up front, and only their visibility changes later, so toggling
    // enabled never rebuilds controls.
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      // Section 1, the checkbox and reset link row, stays visible in every state.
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
        addAdditionalPanels(lifetime, project)
      }

      // enabledProperty holds a nullable value. Null and false both show the disabled text and
      // hide the connection panel, and only true does the reverse. For example, null gives
      // disabledTextPanel shown and connectionPanel hidden.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledTextPanel.setVisibility(enabled == null || enabled == false)
        connectionPanel.setVisibility(enabled == true)
      }

      // Stacks the three sections in a fixed order: toggle first, then the disabled text, then the
      // connection panel.
      verticalGrid {
        row { enableTogglePanel }
        row { disabledTextPanel }
        row { connectionPanel }
      }.withMargin(15, 20, 20, 20)
    }
  }

  // Extension point for subclasses to append their own panels
  open fun VerticalGridBuilder.addAdditionalPanels(lifetime: Lifetime, project: Project) {

  }

  /**
   * Puts the checkbox, bound two-way to enabledProperty, and the reset link side by side in a
   * single row.
   */
  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(-751031100 - 39630, -751031100 - 31861, 13912150145952L.toInt())) {
        // newRowChild opens a new row in the grid, and the following existingRowChild appends its
        // cell to that same row.
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
          checkbox(
            PlatformSplitBundle.message(decryptString(-945670050 + 14228, 945670050 + 760, 89705632597415L.toInt())),
            model.enabledProperty,
            lifetime
          )
        }

        existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * True only when the widget service reports enabled and at least one stored property of
   * componentState, other than the names in propertiesExpandState, differs from its default. If
   * every remaining property equals its default, isEqualToDefault is true and this returns false.
   */
  private fun requireReset(): Boolean {
    return service<ConnectionConfigurationWidgetService>().isEnabled() &&
           !this.model.componentState.isEqualToDefault {
             it.name !in propertiesExpandState
           }
  }

  /**
   * The filter accepts every property by default. all() over an empty list is true, so a state
   * whose properties are all filtered out counts as default.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean =
    __getProperties().filter(filter).all { it.isEqualToDefault() }

  /**
   * Shown whenever enabledProperty is not true, as decided in getControl.
   */
  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message(decryptString(-19922640 + 61100, 19922640 - 52523, 27689674016142L.toInt())))
        .withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * Clicking calls resetConfiguration on the model. Several subscriptions below recompute
   * visibility, and each one overwrites the result of the previous one for its own event.
   */
  private fun createResetButton(lifetime: Lifetime) = link(
    PlatformSplitBundle.message(decryptString(-9305970 - 27405, -9305970 - 2994, 106519493246943L.toInt())),
    lifetime
  ) {
    model.resetConfiguration()
  }.apply {
    // When the checkbox changes, the link shows only if the value is true and a reset is required;
    // null or false always hide it.
    model.enabledProperty.advise(lifetime) { enable ->
      setVisibility(enable == true && requireReset())
    }

    // An empty delay text forces the link visible even when all properties equal their defaults.
    // createPingRow turns non-numeric delay text into "", so an invalid stored delay still offers
    // a reset.
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { delay ->
      setVisibility(delay.value.isEmpty() || requireReset())
    }
    model.delayPingUiProperty.subscribeOnChange(lifetime) { delay ->
      setVisibility(delay.value.isEmpty() || requireReset())
    }

    // Any edit to a connection setting re-evaluates requireReset, so the link appears as soon as a
    // value leaves its default.
    model.connectionConfigProperties.forEach {
      it.subscribeOnChange(lifetime) {
        this.setVisibility(requireReset())
      }
    }

    // Sets the initial visibility from the current state, before any change event has fired.
    setVisibility(requireReset())
  }

  /**
   * The ping section starts expanded or collapsed according to componentState.pingPanelExpanded
   * and writes every later toggle back to it.
   */
  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    @Suppress("HardCodedStringLiteral")
    row {
      verticalGrid(decryptString(-59636850 + 49267, 59636850 - 39660, 73693108448878L.toInt())) {
        // Both rows share one grid, so their columns line up: description, value, label, delay box
        // and unit.
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(-59636850 + 49266, 59636850 - 34573, 73693108448878L.toInt())),
        model.componentState.pingPanelExpanded
      ).also { pingPanel ->
        pingPanel.isExpanded().advise(lifetime) {
          model.componentState.pingPanelExpanded = it
        }
      }
    }
  }

  /**
   * Builds one row of five cells, selected by kind: description, live ping value, a label, the
   * delay text box and the unit combo box.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val pingValue = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val delayProperty = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }

    // Normalises stored delay text before binding. "abc" becomes "", while "250" is kept.
    // toLongOrNull accepts wider values than the toIntOrNull used in validation, so "3000000000"
    // survives here but fails the text box rule.
    if (delayProperty.value.value.toLongOrNull() == null) {
      delayProperty.value.set("")
    }

    newRowChild(BeSizingType.Fit, BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      label(kind.description).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      // The monospace font and minimum width of 50 keep the neighbouring cells from shifting as
      // the ping value changes length.
      label(pingValue, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE).withMinSize(width = 50).withMargin(left = 20)
    }
    existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      label(PlatformSplitBundle.message(decryptString(-322825410 + 29646, -322825410 + 59807, 19181646736737L.toInt())))
        .withMargin(left = 25)
    }
    existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      // Edits go straight into the delay property, and the validation rule only reports a message;
      // it does not roll the text back.
      textBox(delayProperty.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(left = 5)
    }
    existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      durationUnitComboBox(lifetime, delayProperty)
    }
  }

  /**
   * The connection-state section follows the same collapse pattern as the ping section, persisted
   * in componentState.connectionStatePanelExpanded.
   */
  private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
    row {
      verticalGrid(decryptString(1794217230 + 61788, -1794217230 - 60332, 130513671908358L.toInt())) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(1794217230 + 61791, 1794348300 - 44840, 130513671908358L.toInt())),
        model.componentState.connectionStatePanelExpanded
      ).also { connectionStatePanel ->
        connectionStatePanel.isExpanded().advise(lifetime) {
          model.componentState.connectionStatePanelExpanded = it
        }
      }
    }
  }

  /**
   * One row: a label, a speed readout in a cell that fills the free width, and a button that calls
   * dropTransport.
   */
  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      label(PlatformSplitBundle.message(decryptString(-1106886150 - 64950, 1107017220 - 58326, 84349969673774L.toInt())))
        .withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fill, colSpan = 1, fillRemaining = false) {
      label(model.transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      button(
        PlatformSplitBundle.message(decryptString(-1538106450 + 7842, -1538106450 + 9226, 102861709873209L.toInt())),
        lifetime
      ) {
        dropTransport(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Same layout as the transport row, but reading wireConnectionStateProperty, with a button that
   * calls dropWire.
   */
  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      label(PlatformSplitBundle.message(decryptString(-1120386360 + 51918, 1120255290 + 62808, 110785506764798L.toInt())))
        .withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      label(
        model.wireConnectionStateProperty,
        lifetime
      ).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      button(
        PlatformSplitBundle.message(decryptString(-2087945100 + 54974, -2087945100 + 63954, 112586065623381L.toInt())),
        lifetime
      ) {
        dropWire(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * The configuration section is collapsible, and its expanded state is persisted in
   * componentState.connectionConfigPanelExpanded.
   */
  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    row {
      verticalGrid(decryptString(-351398670 - 62113, -351398670 - 45260, 135012648405047L.toInt())) {
        connectionControlPanel(lifetime)
      }.inCollapsiblePanel(
        PlatformSplitBundle.message(decryptString(-351398670 - 62112, -351398670 - 45786, 135012648405047L.toInt())),
        model.componentState.connectionConfigPanelExpanded
      ).also { connectionConfigPanel ->
        connectionConfigPanel.isExpanded().advise(lifetime) {
          model.componentState.connectionConfigPanelExpanded = it
        }
      }
    }
  }

  /**
   * Delegates to the SpanGridBuilder overload below; the receiver type decides which
   * connectionConfigPanel is called.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  /**
   * Adds one row per entry, in the order of model.connectionConfigProperties.
   */
  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    for (connectionConfigProperty in model.connectionConfigProperties) {
      addConnectionConfigProperty(lifetime, connectionConfigProperty)
    }
  }

  /**
   * Adds three cells: the property name, a text box bound to its value, and either a unit combo
   * box or a fixed suffix label.
   */
  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      label(property.name).withSubItemMargin()
    }
    // Same normalisation as in createPingRow: text that is not a whole number is replaced by ""
    // before the text box binds to it.
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      textBox(property.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(left = 10)
    }

    // A duration property gets a unit combo box. An int property gets its suffix wrapped in a
    // constant Property. Any other subtype makes error() throw while the tab is being built.
    val control = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> error(decryptString(1570218600 - 28758, -1570218600 + 37859, 93053191247951L.toInt()))
    }
    existingRowChild(BeSizingType.Fit, colSpan = 1, fillRemaining = false) {
      control.withMargin(left = 5)
    }
  }

  /**
   * Checks in two steps: the text must parse as an Int, then it must be non-negative. "12" passes,
   * "1.5" and "" fail the first check, and "-3" fails the second.
   */
  private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val numberValue = valueString.toIntOrNull()
    if (numberValue == null) return ValidationCheckResult(
      text = decryptString(1302573660 - 39326, -1302573660 + 36307, 131257193001698L.toInt())
    )
    if (numberValue < 0) {
      return ValidationCheckResult(
        text = decryptString(1302573660 - 39331, 1302573660 - 40404, 131257193001698L.toInt())
      )
    }
    return ValidationCheckResult(state = ValidationStates.validationPassed)
  }

  /**
   * Two-way bound to property.unit, offering
   * ConnectionConfigInternalWidgetModel.durationUnitValues, with each entry rendered through
   * shorten().
   */
  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl =
    combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) {
      label(it.shorten())
    }.withMargin(left = 5).withMaxSize(width = 150)

  @NlsSafe
  private fun DurationUnit.shorten(): String {
    // Only MILLISECONDS gets separate text; every other unit shows its enum name, for example
    // SECONDS.
    return if (this != DurationUnit.MILLISECONDS) name
    else decryptString(1299952260 + 9615, 1299952260 + 3272, 19532211302986L.toInt())
  }

  /**
   * Protected, so panels added by subclasses can use the same left indent as the built-in
   * sub-items.
   */
  protected fun BeControl.withSubItemMargin(): BeControl {
    return withMargin(left = SUB_ITEM_MARGIN_LEFT)
  }

  companion object {
    /**
     * The indent used for every sub-item label in the panels.
     */
    private const val SUB_ITEM_MARGIN_LEFT = 20
    /**
     * Slightly larger than SUB_ITEM_MARGIN_LEFT; applied only to the disabled-state message.
     */
    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    /**
     * Filled once by the init block below and then only read by decryptString.
     */
    private val encryptedStrings: Array<String?>
    /**
     * A lazily filled cache with the same 44 slots as encryptedStrings; a slot stays null until
     * its first lookup.
     */
    private val decryptedStrings: Array<String?>

    // Splits the packed data into length-prefixed segments and unmasks each one into the string table
    init {
      val strings = arrayOfNulls<String>(44)
      var count = 0
      var data = ""
      var length = data.length
      var segmentLength = 17
      var position = -1
      var seed = 100
      var secondPart = false
      // Each pass takes segmentLength characters after position and XORs each one with seed XOR a
      // mask that repeats every 7 characters. The interned result goes into the next slot. The
      // following segment's length is read from the character at the new position. When the first
      // run is exhausted, the loop switches once to a second run with its own seed and stops after
      // that run.
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var index = 0
        do {
          val mask = when (index % 7) {
            0 -> 33
            1 -> 103
            2 -> 93
            3 -> 24
            4 -> 125
            5 -> 72
            else -> 89
          }
          chars[index] = (chars[index].code xor (seed xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < length) {
          segmentLength = data[position].code
          continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        segmentLength = 'I'.code
        position = -1
        seed = 17
        secondPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(44)
    }

    // Decodes the table entry selected by the arguments and caches the result
    private fun decryptString(key: Int, seed: Int, salt: Int): String {
      // The index keeps only the low 16 bits of the combined arguments, and it must fall below 44
      // or the array access throws.
      val index = (key xor salt xor 0xffffea4f.toInt()) and 0xffff
      // Each slot is decoded at most once per check, and later calls return the cached interned
      // string.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The starting offset is chosen from a fixed table using the low byte of the entry's first
        // character.
        val offset = when (chars[0].code and 0xff) {
          0 -> 95; 1 -> 208; 2 -> 90; 3 -> 229; 4 -> 239; 5 -> 84; 6 -> 49; 7 -> 126
          8 -> 150; 9 -> 19; 10 -> 100; 11 -> 72; 12 -> 211; 13 -> 103; 14 -> 28; 15 -> 57
          16 -> 162; 17 -> 240; 18 -> 185; 19 -> 223; 20 -> 105; 21 -> 96; 22 -> 123; 23 -> 210
          24 -> 184; 25 -> 135; 26 -> 9; 27 -> 29; 28 -> 77; 29 -> 75; 30 -> 106; 31 -> 63
          32 -> 152; 33 -> 228; 34 -> 160; 35 -> 204; 36 -> 51; 37 -> 69; 38 -> 116; 39 -> 22
          40 -> 58; 41 -> 235; 42 -> 191; 43 -> 59; 44 -> 37; 45 -> 141; 46 -> 139; 47 -> 217
          48 -> 199; 49 -> 142; 50 -> 120; 51 -> 172; 52 -> 194; 53 -> 48; 54 -> 174; 55 -> 131
          56 -> 25; 57 -> 102; 58 -> 127; 59 -> 101; 60 -> 254; 61 -> 238; 62 -> 248; 63 -> 60
          64 -> 20; 65 -> 132; 66 -> 156; 67 -> 97; 68 -> 107; 69 -> 44; 70 -> 54; 71 -> 197
          72 -> 175; 73 -> 128; 74 -> 74; 75 -> 18; 76 -> 212; 77 -> 114; 78 -> 108; 79 -> 166
          80 -> 151; 81 -> 242; 82 -> 222; 83 -> 164; 84 -> 24; 85 -> 177; 86 -> 26; 87 -> 143
          88 -> 206; 89 -> 196; 90 -> 79; 91 -> 73; 92 -> 88; 93 -> 158; 94 -> 68; 95 -> 207
          96 -> 89; 97 -> 220; 98 -> 219; 99 -> 133; 100 -> 113; 101 -> 110; 102 -> 187; 103 -> 241
          104 -> 200; 105 -> 91; 106 -> 45; 107 -> 190; 108 -> 153; 109 -> 46; 110 -> 66; 111 -> 249
          112 -> 147; 113 -> 3; 114 -> 2; 115 -> 53; 116 -> 178; 117 -> 78; 118 -> 121; 119 -> 136
          120 -> 226; 121 -> 183; 122 -> 243; 123 -> 255; 124 -> 216; 125 -> 87; 126 -> 7; 127 -> 180
          128 -> 119; 129 -> 118; 130 -> 159; 131 -> 157; 132 -> 186; 133 -> 213; 134 -> 144; 135 -> 50
          136 -> 195; 137 -> 109; 138 -> 41; 139 -> 145; 140 -> 17; 141 -> 71; 142 -> 111; 143 -> 67
          144 -> 176; 145 -> 193; 146 -> 203; 147 -> 81; 148 -> 93; 149 -> 99; 150 -> 5; 151 -> 13
          152 -> 245; 153 -> 23; 154 -> 47; 155 -> 227; 156 -> 155; 157 -> 40; 158 -> 76; 159 -> 244
          160 -> 104; 161 -> 70; 162 -> 32; 163 -> 234; 164 -> 218; 165 -> 6; 166 -> 82; 167 -> 56
          168 -> 253; 169 -> 115; 170 -> 232; 171 -> 31; 172 -> 182; 173 -> 0; 174 -> 83; 175 -> 198
          176 -> 65; 177 -> 80; 178 -> 11; 179 -> 43; 180 -> 61; 181 -> 14; 182 -> 94; 183 -> 181
          184 -> 202; 185 -> 55; 186 -> 171; 187 -> 165; 188 -> 52; 189 -> 124; 190 -> 21; 191 -> 38
          192 -> 250; 193 -> 4; 194 -> 30; 195 -> 192; 196 -> 125; 197 -> 134; 198 -> 179; 199 -> 148
          200 -> 36; 201 -> 117; 202 -> 137; 203 -> 146; 204 -> 225; 205 -> 140; 206 -> 92; 207 -> 189
          208 -> 236; 209 -> 1; 210 -> 209; 211 -> 161; 212 -> 246; 213 -> 205; 214 -> 154; 215 -> 8
          216 -> 10; 217 -> 237; 218 -> 27; 219 -> 42; 220 -> 34; 221 -> 85; 222 -> 230; 223 -> 201
          224 -> 233; 225 -> 215; 226 -> 214; 227 -> 86; 228 -> 188; 229 -> 252; 230 -> 129; 231 -> 122
          232 -> 33; 233 -> 163; 234 -> 251; 235 -> 16; 236 -> 130; 237 -> 168; 238 -> 64; 239 -> 35
          240 -> 231; 241 -> 39; 242 -> 112; 243 -> 149; 244 -> 169; 245 -> 221; 246 -> 15; 247 -> 12
          248 -> 138; 249 -> 167; 250 -> 62; 251 -> 173; 252 -> 224; 253 -> 98; 254 -> 247
          else -> 170
        }
        // The low byte and second byte of seed XOR salt, each reduced by the offset and wrapped
        // into 0 to 255, seed the masks for even and odd positions.
        val mixed = seed xor salt
        var evenMask = (mixed and 0xff) - offset
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - offset
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions use separate masks. After each character, its mask is rotated
        // right by 3 within 8 bits and XORed with the character just produced, so every output
        // depends on the earlier characters of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
