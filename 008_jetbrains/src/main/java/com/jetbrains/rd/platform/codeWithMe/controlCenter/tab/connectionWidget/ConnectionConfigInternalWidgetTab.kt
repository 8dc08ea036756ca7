/*
 * Builds a scrollable settings panel for a connection: an enable checkbox with a reset link, a
 * label shown while disabled, and collapsible panels for pings, transport and wire state, and
 * editable connection properties. getControl obtains the model from the abstract
 * getModel(lifetime, project) inside a lifetime bracket and stores it in _model; every private
 * builder and every change handler reads it back through getModel(), so they only work while that
 * bracket is open. Which panel is visible follows the model's enabledProperty. Each panel's
 * expanded state is written back into componentState, and requireReset compares componentState
 * with its defaults, ignoring the names in propertiesExpandState. User-visible strings come from
 * decodeString, which unmasks entries of a packed pool and caches each result by slot.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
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
 * Subclasses supply the model and the two drop actions; the base class owns layout, validation and
 * reset-link logic.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  companion object {

    /**
     * Left margin applied by withSubItemMargin so row captions sit indented under their
     * collapsible panel header.
     */
    private const val SUB_ITEM_MARGIN_LEFT: Int = 20
    /**
     * Left margin of the label shown while the connection is disabled.
     */
    private const val DISABLED_LABEL_MARGIN_LEFT: Int = 27
  }

  /**
   * Set when getControl's lifetime bracket opens and cleared when it closes. It is a single slot,
   * so a second getControl on the same instance replaces it, and ending either lifetime clears it.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  /**
   * Returns `true` if the widget is available.
   */
  override fun isAvailable(project: Project): Boolean {
    // Looks up the application-level service. If it is missing, the RuntimeException message joins
    // the service class name, its class loader and the current ClientId; otherwise availability is
    // delegated to the service.
    val serviceClass = ConnectionConfigurationWidgetService::class.java
    // Long literal truncated to Int, which keeps its low 32 bits; decodeString mixes it into both
    // the slot index and the key.
    val seed = 133784009320722L.toInt()
    val service: ConnectionConfigurationWidgetService = ApplicationManager.getApplication()
                                                          .getService(serviceClass) ?: throw RuntimeException(decodeString(73005990 + 10742, -73005990 - 4688, seed) + serviceClass.name + decodeString(73005990 + 10745, -73005990 - 19265, seed) + serviceClass.classLoader + decodeString(73005990 + 10744, 73005990 + 26088, seed) + ClientId.currentOrNull + ")")
    return service.isAvailable()
  }


  /**
   * Called once per getControl, from the opening block of the lifetime bracket.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  /**
   * Run by the button in the transport row.
   */
  abstract fun dropTransport(project: Project)

  /**
   * Run by the button in the wire row.
   */
  abstract fun dropWire(project: Project);

  /**
   * Throws IllegalStateException if called before getControl has opened its bracket or after the
   * lifetime has ended and cleared _model.
   */
  protected fun getModel(): ConnectionConfigInternalWidgetModel {
    return this._model ?: throw IllegalStateException(decodeString(-567270960 + -(-25827).toChar().code, 567270960 + 31272, 4925760178736L.toInt()))
  }

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // The opening block runs only if the lifetime is still alive, and the closing block runs when
    // it terminates. If the lifetime is already over, _model is not set here and the getModel()
    // calls below throw.
    lifetime.bracketIfAlive(
      {
        val newModel = getModel(lifetime, project)
        // Both subscriptions use the panel's lifetime, so proxy-state tracking and the stats
        // updater stop when the panel goes away.
        newModel.subscribeOnProxyState(lifetime)
        newModel.startWireStatsUpdater(lifetime)
        this._model = newModel
      },
      {
        this._model = null
      }
    )
    // The three grids are built first and kept in variables, so the enabled handler can toggle
    // them before they are placed in rows.
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      val enableTogglePanel = verticalGrid {
        enableTogglePanel(this, lifetime)
      }
      val disabledTextPanel = verticalGrid {
        disabledTextPanel(this)
      }
      val connectionPanel = verticalGrid {
        pingPanel(this, lifetime)
        connectionStatePanel(this, lifetime, project)
        connectionConfigPanel(this, lifetime)
        addAdditionalPanels(this, lifetime, project)
      }
      // null and false both show the disabled text, and only true shows the connection panel, so
      // exactly one of the two is visible. The toggle row stays visible in every case.
      getModel().enabledProperty.advise(lifetime) { enabled ->
        disabledTextPanel.setVisibility(enabled == null || enabled == false)
        connectionPanel.setVisibility(enabled == true)
      }

      verticalGrid {
        row { enableTogglePanel }
        row { disabledTextPanel }
        row { connectionPanel }
      }.withMargin(15, 20, 20, 20)
    }
  }

  // Hook for subclasses to append extra panels below the built-in ones.
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
  }

  /**
   * One row: the enable checkbox bound to enabledProperty, with the reset link added to the same
   * row through existingRowChild.
   */
  private fun enableTogglePanel(grid: VerticalGridBuilder, lifetime: Lifetime) {
    grid.row {
      verticalGrid(decodeString(755225340 - (-11314).toChar().code, -755225340 - -(-8428).toChar().code, 111519581008831L.toInt())) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
          checkbox(PlatformSplitBundle.message(decodeString(-851823930 + -(-29192).toChar().code, 851823930 + (-19873).toChar().code, 22298618341468L.toInt())),
                   getModel().enabledProperty, lifetime)
        }
        existingRowChild(BeSizingType.Fit, 1) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * Returns false whenever the service reports it is disabled. Otherwise it returns true if any
   * stored property of componentState whose name is not in propertiesExpandState differs from its
   * default.
   */
  internal fun requireReset(): Boolean {
    val serviceClass = ConnectionConfigurationWidgetService::class.java
    val seed = 10967610890841L.toInt()
    val service: ConnectionConfigurationWidgetService = ApplicationManager.getApplication()
                                                          .getService(serviceClass) ?: throw RuntimeException(decodeString(-1735628940 - -(-20629).toChar().code, 1735628940 - (-4781).toChar().code, seed) + serviceClass.name + decodeString(-1735628940 - -(-20632).toChar().code, -1735628940 - -(-505).toChar().code, seed) + serviceClass.classLoader + decodeString(-1735628940 - -(-20631).toChar().code, -1735628940 - -(-17993).toChar().code, seed) + ClientId.currentOrNull + ")")
    val isEnabled = service.isEnabled
    if (isEnabled) {
      val state = getModel().componentState
      val isEqualToDefaultState =
        state.isEqualToDefault { it.name !in propertiesExpandState }
      return !isEqualToDefaultState
    }
    else {
      return false
    }
  }

  /**
   * The default filter keeps every property. Because all() on an empty list is true, a state left
   * with no properties after filtering counts as default.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any?>) -> Boolean = { true }): Boolean = this.__getProperties().filter(filter).all { prop -> prop.isEqualToDefault() }


  /**
   * Text shown in place of the connection panel while enabledProperty is not true.
   */
  private fun disabledTextPanel(grid: VerticalGridBuilder) {
    grid.row {
      label(PlatformSplitBundle.message(decodeString(1712822760 - 4012, -1712822760 - 6419, 26054984435370L.toInt()))).withMargin(DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * The link resets the model's configuration. Each handler below recomputes the link's visibility
   * from the current state, and the final call sets the starting visibility.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    val link = link(PlatformSplitBundle.message(decodeString(2097513210 + 1886, 2097513210 + 26496, 18844119041730L.toInt())),
                    lifetime) {
      getModel().resetConfiguration()
    }
    // Whenever enabled is not true, the link is hidden regardless of requireReset.
    getModel().enabledProperty.advise(lifetime) { enabled ->
      link.setVisibility(if (enabled != true) false else requireReset())
    }
    // When the direct-ping delay text is empty, the link is shown without consulting requireReset;
    // otherwise requireReset decides.
    getModel().delayPingDirectProperty.subscribeOnChange(lifetime) { value ->
      link.setVisibility(if (value.value.isEmpty()) true else requireReset())
    }
    // Same rule as the direct-ping delay, applied to the UI-ping delay.
    getModel().delayPingUiProperty.subscribeOnChange(lifetime) { value ->
      link.setVisibility(if (value.value.isEmpty()) true else requireReset())
    }
    // A change to any connection property re-evaluates the reset check.
    getModel().connectionConfigProperties.forEach {
      it.subscribeOnChange(lifetime) { _ ->
        link.setVisibility(requireReset())
      }
    }
    link.setVisibility(requireReset())

    return link
  }

  /**
   * The panel starts expanded or collapsed from componentState.pingPanelExpanded, and each toggle
   * is written back there.
   */
  private fun pingPanel(grid: VerticalGridBuilder, lifetime: Lifetime) {
    grid.row {
      val seed = 25942566170598L.toInt()
      val panel = verticalGrid(decodeString(963757710 - (-7359).toChar().code, -963757710 - -(-12175).toChar().code, seed)) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(963757710 - (-7358).toChar().code, -963757710 - -(-3576).toChar().code, seed)), getModel().componentState.pingPanelExpanded)
      panel.isExpanded.advise(lifetime) {
        getModel().componentState.pingPanelExpanded = it
      }

      panel
    }
  }

  /**
   * Adds one row for the given ping kind: caption, live ping value, a static label, the delay text
   * box and its unit selector.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val value: IProperty<String>
    val delayProperty: ConnectionConfigDurationProperty
    // The when must cover each PingKind for value and delayProperty to be definitely assigned.
    when (kind) {
      PingKind.DIRECT -> {
        value = getModel().pingsDirectProperty
        delayProperty = getModel().delayPingDirectProperty
      }
      PingKind.UI -> {
        value = getModel().pingUiProperty
        delayProperty = getModel().delayPingUiProperty
      }
    }
    // if value is invalid, reset it to empty
    val durationProperty = delayProperty.apply { if (this.value.value.toLongOrNull() == null) this.value.set("") }

    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(kind.description).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, 1) {
      // Bound to the live ping property, so the text follows the model. Its minimum width keeps
      // the layout stable as the value changes.
      label(value, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(50)
        .withMargin(20)
    }
    existingRowChild(BeSizingType.Fit, 1) {
      label(PlatformSplitBundle.message(decodeString(1171503660 - 10193, -1171503660 - -14838, 60422771416818L.toInt()))).withMargin(25)
    }
    existingRowChild(BeSizingType.Fit, 1) {
      // The text box edits the delay property's string value directly. The validation rule only
      // marks the entry and does not block it.
      textBox(durationProperty.value, lifetime)
        .withValidationRule(lifetime, { intValueTextBoxValidationRule(it) })
        .withMargin(5)
    }
    existingRowChild(BeSizingType.Fit, 1) {
      durationUnitComboBox(lifetime, durationProperty)
    }
  }

  /**
   * Same collapse pattern as the ping panel, stored in connectionStatePanelExpanded.
   */
  private fun connectionStatePanel(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
    grid.row {
      val seed = 99783941996256L.toInt()
      val panel = verticalGrid(decodeString(-1033224810 - -29874, 1033224810 - 29549, seed)) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(-1033224810 - -29881, -1033224810 - -31137, seed)), getModel().componentState.connectionStatePanelExpanded)
      panel.isExpanded.advise(lifetime) {
        getModel().componentState.connectionStatePanelExpanded = it
      }
      panel
    }
  }

  /**
   * The speed label uses Fill sizing, so it takes the spare width and pushes the drop button to
   * the right.
   */
  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(PlatformSplitBundle.message(decodeString(-1269806160 - -26104, 1269806160 - 32540, 38584716410118L.toInt()))).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fill, 1) {
      label(getModel().transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit, 1) {
      button(PlatformSplitBundle.message(decodeString(-1645714920 - -(-24352).toChar().code, 1645714920 - (-21162).toChar().code, 43360344149589L.toInt())), lifetime) {
        dropTransport(project)
      }.withMargin(20)
    }
  }

  /**
   * Wire row: caption, live wire state, and a button that calls dropWire for the project.
   */
  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(PlatformSplitBundle.message(decodeString(-1595515110 + -(-28984).toChar().code, -1595515110 - 28604, 33795502103806L.toInt()))).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, 1) {
      label(getModel().wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit, 1) {
      button(PlatformSplitBundle.message(decodeString(1218557790 - 30750, -1218557790 - -(-23892).toChar().code, 91557036372963L.toInt())), lifetime) {
        dropWire(project)
      }.withMargin(20)
    }
  }

  /**
   * Same collapse pattern, stored in connectionConfigPanelExpanded.
   */
  private fun connectionConfigPanel(grid: VerticalGridBuilder, lifetime: Lifetime) {
    grid.row {
      val seed = 137007867092523L.toInt()
      val panel = verticalGrid(decodeString(-1589616960 + -(-29641).toChar().code, -1589616960 + -(-14309).toChar().code, seed)) {
        connectionControlPanel(lifetime)
      }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(-1589616960 + -(-29642).toChar().code, -1589616960 + -(-25582).toChar().code, seed)), getModel().componentState.connectionConfigPanelExpanded)
      panel.isExpanded.advise(lifetime) {
        getModel().componentState.connectionConfigPanelExpanded = it
      }

      panel
    }
  }

  /**
   * Forwards to the SpanGridBuilder overload below, which differs from the VerticalGridBuilder one
   * by its receiver.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  /**
   * Adds one row per entry of connectionConfigProperties, in list order.
   */
  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    getModel().connectionConfigProperties.forEach {
      addConnectionConfigProperty(lifetime, it)
    }
  }

  /**
   * Each property becomes one row: its name, a validated text box, and a control to the right that
   * depends on the property type.
   */
  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    //name label
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1) {
      label(property.name).withSubItemMargin()
    }
    //input for value
    val validatedEntry = property.value.apply { if (value.toLongOrNull() == null) set("") }
    existingRowChild(BeSizingType.Fit, 1) {
      textBox(validatedEntry, lifetime)
        .withValidationRule(lifetime, { intValueTextBoxValidationRule(it) })
        .withMargin(10)
    }
    //right to the input for value
    val rightSide: BeControl = when {
      property is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      property is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> {
        throw IllegalStateException(decodeString(-1601282190 + -(-26981).toChar().code, 1601282190 + (-25539).toChar().code, 64087900669006L.toInt()))
      }
    }
    existingRowChild(BeSizingType.Fit, 1) {
      rightSide.withMargin(5)
    }
  }

  /**
   * Parses as Int. "" and "x" fail to parse and "-5" is negative, so each gets an error result,
   * while "0" and "42" pass.
   */
  internal fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val seed = 132403510646175L.toInt()
    val value = valueString.toIntOrNull()
                ?: return ValidationCheckResult(decodeString(-1741133880 - 20161, -1741133880 - -4314, seed))
    if (value < 0) return ValidationCheckResult(decodeString(-1741133880 - 20168, -1741133880 - 24312, seed))
    return ValidationCheckResult(validationState = ValidationStates.validationPassed)
  }

  /**
   * The combobox is bound to the property's unit and offers durationUnitValues, each shown through
   * shorten; its width is capped at 150.
   */
  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl {
    return combobox(property.unit, lifetime,
                    ConnectionConfigInternalWidgetModel.durationUnitValues) {
      label(it.shorten())
    }

      .withMargin(5)
      .withMaxSize(150)
  }

  /**
   * Protected so subclasses can indent rows in addAdditionalPanels the same way as the built-in
   * ones.
   */
  protected fun BeControl.withSubItemMargin(): BeControl = withMargin(SUB_ITEM_MARGIN_LEFT)

  @NlsSafe
  private fun DurationUnit.shorten(): String {
    return when (this) {
      DurationUnit.MILLISECONDS -> decodeString(-533717040 - 11163, -533717040 + -(-28922).toChar().code, 38808790759592L.toInt())
      else -> name
    }
  }

  /**
   * Compared against StoredProperty.name in requireReset; properties with these names never make
   * the reset link appear.
   */
  private val propertiesExpandState: Array<String> = arrayOf(
    decodeString(-1274000400 - -(-20841).toChar().code, -1274000400 - -26056, 39301971768844L.toInt()),
    decodeString(-1274000400 - -(-20842).toChar().code, 1274000400 - 26879, 39301971768844L.toInt()),
    decodeString(-1274000400 - -(-20843).toChar().code, -1274000400 - -21648, 39301971768844L.toInt()),
    decodeString(-1274000400 - -(-20844).toChar().code, -1274000400 - -32763, 39301971768844L.toInt()))
}

// Per-position key applied to every chunk of the packed string pool.
private val CHUNK_KEYS = intArrayOf(63, 103, 64, 44, 76, 48, 9)

/**
 * Filled once when the file's properties are initialised. It must come after CHUNK_KEYS, which
 * unpackStrings reads, because top-level properties initialise in the order they appear.
 */
private val encodedStrings: Array<String?> = unpackStrings()

/**
 * Cache with one slot per pool entry. A slot outside 0..43 throws ArrayIndexOutOfBoundsException.
 */
private val decodedStrings = arrayOfNulls<String>(44)

// Splits the two packed segments into length-prefixed chunks and unmasks each chunk.
private fun unpackStrings(): Array<String?> {
  val pool = arrayOfNulls<String>(44)
  var count = 0
  var data = ""
  var dataLength = data.length
  var chunkLength = 17
  var offset = -1
  var chunkKey = 46
  var secondSegment = false
  // Each pass takes chunkLength characters after the current offset, unmasks them and stores them
  // in the next pool slot.
  while (true) {
    offset++
    val chars = data.substring(offset, offset + chunkLength).toCharArray()
    var j = 0
    do {
      // Mask for position j is chunkKey xor CHUNK_KEYS[j % 7], so the per-position keys repeat
      // every seven characters.
      chars[j] = (chars[j].code xor (chunkKey xor CHUNK_KEYS[j % 7])).toChar()
      j++
    } while (j < chars.size)
    pool[count++] = String(chars).intern()
    offset += chunkLength
    // The character right after a chunk holds the length of the next chunk.
    if (offset < dataLength) {
      chunkLength = data[offset].code
      continue
    }
    // After the first segment ends, the loop restarts on the second segment with its own starting
    // length ('I'.code, 73) and chunk key. It stops when the second segment ends.
    if (secondSegment) break
    data = ""
    dataLength = data.length
    chunkLength = 'I'.code
    offset = -1
    chunkKey = 76
    secondSegment = true
  }
  return pool
}

// Decodes a pooled string on first use and caches the result.
private fun decodeString(index: Int, key: Int, seed: Int): String {
  // The result is masked to 16 bits, so each valid (index, seed) pair must land in 0..43.
  val slot = (index xor seed xor 0xc8b) and 0xffff
  if (decodedStrings[slot] == null) {
    val chars = encodedStrings[slot]!!.toCharArray()
    // The table entry picked by the low byte of the first stored character is subtracted from both
    // starting keys.
    val tableValue = DECODE_TABLE[chars[0].code and 0xff]
    val mixed = key xor seed
    // Even positions start from the low byte of key xor seed, odd ones from its second byte, each
    // wrapped into 0..255; for example a low byte of 16 with a table value of 20 gives 16 - 20 +
    // 256 = 252.
    var evenKey = (mixed and 0xff) - tableValue
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - tableValue
    if (oddKey < 0) oddKey += 256
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        // The next even key is the current key rotated right by 3 within 8 bits, xor the character
        // just decoded, so each output character affects every later even position.
        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
      } else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        // Odd positions use the same rolling rule with their own key.
        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    // Later calls that resolve to this slot return the cached interned string without decoding
    // again.
    decodedStrings[slot] = String(chars).intern()
  }
  return decodedStrings[slot]!!
}

/**
 * 256 entries, one for each possible low byte of the first stored character.
 */
private val DECODE_TABLE = intArrayOf(
  106, 133, 84, 93, 152, 117, 230, 136, 244, 100, 124, 29, 197, 35, 240, 198,
  58, 109, 127, 79, 142, 104, 128, 76, 229, 220, 107, 137, 254, 213, 167, 67,
  40, 252, 247, 69, 54, 6, 85, 46, 245, 192, 92, 34, 44, 147, 95, 88,
  14, 140, 194, 50, 232, 83, 250, 8, 238, 111, 131, 65, 90, 62, 113, 101,
  146, 153, 103, 108, 172, 55, 39, 13, 218, 45, 15, 82, 27, 89, 126, 115,
  174, 66, 204, 134, 99, 239, 158, 123, 135, 5, 223, 59, 17, 32, 241, 226,
  215, 175, 227, 72, 96, 248, 23, 219, 228, 36, 37, 185, 144, 155, 110, 233,
  164, 202, 212, 193, 75, 74, 166, 156, 205, 53, 217, 154, 129, 216, 0, 168,
  11, 173, 78, 187, 47, 253, 20, 112, 148, 161, 52, 157, 57, 143, 56, 9,
  122, 182, 214, 33, 87, 38, 16, 73, 114, 63, 195, 181, 118, 206, 22, 1,
  125, 221, 196, 177, 201, 242, 18, 231, 86, 251, 184, 186, 243, 119, 7, 190,
  19, 49, 189, 98, 70, 179, 224, 51, 60, 138, 28, 188, 77, 149, 116, 81,
  151, 210, 211, 139, 68, 249, 91, 203, 171, 3, 141, 130, 71, 12, 246, 25,
  176, 236, 121, 26, 183, 199, 159, 234, 31, 169, 222, 170, 180, 237, 41, 43,
  102, 207, 97, 160, 42, 145, 163, 235, 10, 94, 150, 208, 225, 200, 209, 21,
  48, 105, 162, 4, 132, 30, 165, 120, 191, 61, 80, 64, 2, 255, 178, 24)
