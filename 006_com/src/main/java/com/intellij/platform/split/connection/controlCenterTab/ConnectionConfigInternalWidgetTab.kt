/*
 * Builds a scrollable panel where the user can switch the split-connection widget on, reset its
 * settings, watch ping counts and connection state, drop the transport or wire, and edit numeric
 * connection settings. getControl ties a model from the subclass to the given lifetime and keeps
 * it in _model. Every panel builder and reactive callback then reads it through getModel(), so
 * they only work while that lifetime is alive. Which panels are visible follows the model's
 * enabledProperty. The reset link's visibility is recomputed whenever enablement, a ping delay or
 * any configuration property changes. Labels, panel ids and messages come from a string table in
 * the companion object that is decoded once per entry and then cached.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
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
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses supply the model and the two drop actions for their side, and may append panels
 * through addAdditionalPanels; everything else is built here.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  companion object {
    /**
     * Left indent that withSubItemMargin applies to row labels, so they sit under their
     * collapsible panel's header.
     */
    private const val SUB_ITEM_MARGIN_LEFT = 20

    /**
     * Left margin of the label shown while the widget is not enabled.
     */
    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    /**
     * Encoded entries, filled once by init. A slot index means the same entry here and in
     * decryptedStrings; both arrays hold 44 slots.
     */
    private val encryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(44)
      // The count returned by the first call is the start slot of the second, so the second blob
      // is appended after the first instead of overwriting it.
      val count = unpackStrings("", '\u0011'.code, 64, strings, 0)
      unpackStrings("", 'I'.code, 21, strings, count)
      encryptedStrings = strings
    }

    /**
     * Per-slot cache of decoded text; a null slot has not been decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(44)

    // Splits a packed blob into length-prefixed entries and removes the per-character XOR mask
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // count is the next free slot in target. It is returned so that a later call can continue
      // filling from there.
      var count = start
      if (packed.isEmpty()) return count
      // Each entry after the first is preceded by one char whose code is its length; the first
      // entry's length comes in as firstLength.
      var length = firstLength
      var offset = 0
      while (true) {
        // A length prefix that runs past the end of packed makes substring throw, so the blob must
        // be well formed.
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        // The do-while body runs at least once, so each entry must hold at least one character.
        do {
          // The mask repeats every 7 characters and is combined with key. For example, index 8
          // gives 8 % 7 = 1, so the mask is 117. XOR applied twice with the same value restores
          // the input.
          val mask = when (index % 7) {
            0 -> 50; 1 -> 117; 2 -> 115; 3 -> 84; 4 -> 30; 5 -> 100
            else -> 106
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Interning makes equal entries share one String instance.
        target[count++] = String(chars).intern()
        offset += length
        // Parsing ends exactly when offset reaches the end. Otherwise the char at offset is the
        // next length, and offset++ skips past it.
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    // Looks up an entry of the string table and decodes it once, caching the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The slot comes from id and key XORed with a fixed constant and kept to 16 bits. Callers
      // must pass values that land in 0..43, or the array access throws.
      val index = (id xor key xor 0x1754) and 0xffff
      // Decoding happens once per slot. Later calls return the cached text and ignore seed.
      if (decryptedStrings[index] == null) {
        // A slot with no entry gives an empty string. Nothing is cached in that case, so each call
        // checks the slot again.
        val chars = (encryptedStrings[index] ?: return "").toCharArray()
        // The low byte of the entry's first char picks a shift from this 256-case table. That char
        // is itself decoded by the loop below like any other.
        val shift = when (chars[0].code and 0xff) {
          0 -> 136; 1 -> 105; 2 -> 57; 3 -> 60; 4 -> 235; 5 -> 255; 6 -> 153; 7 -> 249
          8 -> 203; 9 -> 231; 10 -> 198; 11 -> 135; 12 -> 145; 13 -> 25; 14 -> 104; 15 -> 31
          16 -> 201; 17 -> 144; 18 -> 149; 19 -> 126; 20 -> 200; 21 -> 28; 22 -> 98; 23 -> 26
          24 -> 218; 25 -> 45; 26 -> 15; 27 -> 228; 28 -> 159; 29 -> 161; 30 -> 150; 31 -> 118
          32 -> 49; 33 -> 44; 34 -> 87; 35 -> 21; 36 -> 36; 37 -> 229; 38 -> 51; 39 -> 173
          40 -> 216; 41 -> 252; 42 -> 74; 43 -> 128; 44 -> 24; 45 -> 187; 46 -> 42; 47 -> 233
          48 -> 241; 49 -> 120; 50 -> 168; 51 -> 84; 52 -> 111; 53 -> 30; 54 -> 39; 55 -> 8
          56 -> 122; 57 -> 240; 58 -> 83; 59 -> 17; 60 -> 243; 61 -> 227; 62 -> 147; 63 -> 80
          64 -> 195; 65 -> 213; 66 -> 108; 67 -> 101; 68 -> 253; 69 -> 67; 70 -> 204; 71 -> 131
          72 -> 250; 73 -> 97; 74 -> 52; 75 -> 184; 76 -> 212; 77 -> 112; 78 -> 247; 79 -> 245
          80 -> 117; 81 -> 63; 82 -> 188; 83 -> 73; 84 -> 77; 85 -> 70; 86 -> 248; 87 -> 11
          88 -> 65; 89 -> 27; 90 -> 20; 91 -> 47; 92 -> 76; 93 -> 157; 94 -> 237; 95 -> 85
          96 -> 156; 97 -> 68; 98 -> 56; 99 -> 169; 100 -> 207; 101 -> 164; 102 -> 89; 103 -> 78
          104 -> 2; 105 -> 140; 106 -> 93; 107 -> 40; 108 -> 38; 109 -> 23; 110 -> 155; 111 -> 167
          112 -> 174; 113 -> 180; 114 -> 143; 115 -> 32; 116 -> 193; 117 -> 46; 118 -> 171; 119 -> 66
          120 -> 246; 121 -> 133; 122 -> 90; 123 -> 58; 124 -> 62; 125 -> 224; 126 -> 61; 127 -> 179
          128 -> 107; 129 -> 115; 130 -> 22; 131 -> 106; 132 -> 208; 133 -> 130; 134 -> 202; 135 -> 86
          136 -> 43; 137 -> 139; 138 -> 114; 139 -> 29; 140 -> 226; 141 -> 242; 142 -> 194; 143 -> 146
          144 -> 151; 145 -> 1; 146 -> 185; 147 -> 175; 148 -> 152; 149 -> 232; 150 -> 183; 151 -> 113
          152 -> 148; 153 -> 100; 154 -> 217; 155 -> 182; 156 -> 79; 157 -> 134; 158 -> 102; 159 -> 162
          160 -> 170; 161 -> 142; 162 -> 124; 163 -> 221; 164 -> 186; 165 -> 50; 166 -> 178; 167 -> 190
          168 -> 132; 169 -> 129; 170 -> 54; 171 -> 189; 172 -> 18; 173 -> 96; 174 -> 215; 175 -> 211
          176 -> 81; 177 -> 236; 178 -> 230; 179 -> 138; 180 -> 223; 181 -> 119; 182 -> 33; 183 -> 110
          184 -> 163; 185 -> 251; 186 -> 13; 187 -> 16; 188 -> 109; 189 -> 5; 190 -> 4; 191 -> 3
          192 -> 176; 193 -> 199; 194 -> 197; 195 -> 172; 196 -> 234; 197 -> 206; 198 -> 166; 199 -> 158
          200 -> 127; 201 -> 94; 202 -> 41; 203 -> 75; 204 -> 91; 205 -> 238; 206 -> 219; 207 -> 181
          208 -> 254; 209 -> 154; 210 -> 141; 211 -> 209; 212 -> 125; 213 -> 123; 214 -> 103; 215 -> 244
          216 -> 192; 217 -> 72; 218 -> 0; 219 -> 64; 220 -> 137; 221 -> 214; 222 -> 205; 223 -> 210
          224 -> 71; 225 -> 34; 226 -> 9; 227 -> 160; 228 -> 92; 229 -> 196; 230 -> 10; 231 -> 14
          232 -> 222; 233 -> 121; 234 -> 191; 235 -> 239; 236 -> 95; 237 -> 99; 238 -> 220; 239 -> 55
          240 -> 48; 241 -> 59; 242 -> 165; 243 -> 177; 244 -> 19; 245 -> 225; 246 -> 35; 247 -> 37
          248 -> 82; 249 -> 53; 250 -> 6; 251 -> 88; 252 -> 7; 253 -> 12; 254 -> 69
          else -> 116
        }
        // Two starting masks come from seed XOR key: the low byte for even positions and the next
        // byte for odd ones. Each has shift subtracted and wraps into 0..255. For example, a low
        // byte of 10 with shift 136 gives 10 - 136 = -126, and adding 256 gives 130.
        val mixed = seed xor key
        var evenMask = (mixed and 0xff) - shift
        if (evenMask < 0) evenMask += 256
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) oddMask += 256
        // After each char is decoded, its parity's mask is rotated right by 3 bits within a byte
        // and XORed with the decoded char. Every char therefore depends on all earlier chars of
        // the same parity, so an entry can only be decoded in order from its start.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  // Names of the component state properties that only hold panel expand state
  private val propertiesExpandState = arrayOf(
    decryptString(1397468340 - 29081, 1397468340 - (-29227).toChar().code, 25453373631567L.toInt()),
    decryptString(1397468340 - 29082, -1397468340 - -17059, 25453373631567L.toInt()),
    decryptString(1397468340 - 29083, 1397468340 - 24939, 25453373631567L.toInt()),
    decryptString(1397468340 - 29084, 1397468340 - (-29777).toChar().code, 25453373631567L.toInt())
  )

  /**
   * Looks up the application-level widget service and returns its isAvailable flag. If the service
   * is not registered, it throws a RuntimeException whose message names the service class, its
   * class loader and the current ClientId, which may be null.
   */
  open fun isAvailable(project: Project): Boolean {
    val serviceClass = ConnectionConfigurationWidgetService::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
      ?: throw RuntimeException(
        decryptString(-777507240 - -24925, -777507240 - -(-24245).toChar().code, 101935976323300L.toInt()) +
        serviceClass.name +
        decryptString(-777507240 - -24926, 777507240 - 24975, 101935976323300L.toInt()) +
        serviceClass.classLoader +
        decryptString(-777507240 - -24927, 777507240 - (-25640).toChar().code, 101935976323300L.toInt()) +
        ClientId.currentOrNull + ")")
    return service.isAvailable
  }

  /**
   * Gets the Connection Configuration Widget Model.
   * Note: model lifetime is bracketed to [getControl] call.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  /**
   * Drops the transport connection on the corresponding side.
   */
  abstract fun dropTransport(project: Project)

  /**
   * Disconnects wire connection on the corresponding side.
   */
  abstract fun dropWire(project: Project)

  /**
   * Holds the model while a getControl lifetime is alive; the bracket's closing action sets it
   * back to null.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  /**
   * Callable only between the opening of getControl's bracket and the end of that lifetime. At any
   * other time it throws IllegalStateException.
   */
  protected fun getModel(): ConnectionConfigInternalWidgetModel {
    return _model ?: throw IllegalStateException(
      decryptString(-1609015320 + -(-12606).toChar().code, 1609015320 + (-18079).toChar().code, 129998461044346L.toInt()))
  }

  /**
   * Generates a panel composed of three grids:
   * - the enable toggle with the reset link
   * - the text shown while the widget is disabled
   * - the ping, connection state and connection configuration panels
   */
  open fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // bracketIfAlive runs the opening block only if the lifetime is still alive and runs the
    // closing block when it ends. The model is subscribed and its stats updater started on that
    // same lifetime before it is published, so all three stop together.
    lifetime.bracketIfAlive(
      { ->
        val model = getModel(lifetime, project)
        model.subscribeOnProxyState(lifetime)
        model.startWireStatsUpdater(lifetime)
        _model = model
      },
      { ->
        _model = null
      }
    )

    // The three grids are built first and kept as values so the enabledProperty subscription below
    // can show or hide them as whole units.
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL, controlFactory = {
      val enableTogglePanelGrid = verticalGrid {
        enableTogglePanel(this, lifetime)
      }
      val textPanelGrid = verticalGrid {
        disabledTextPanel(this)
      }
      val connectionPanelGrid = verticalGrid {
        pingPanel(this, lifetime)
        connectionStatePanel(this, lifetime, project)
        connectionConfigPanel(this, lifetime)
        addAdditionalPanels(this, lifetime, project)
      }

      getModel().enabledProperty.advise(lifetime, { value ->
        textPanelGrid.setVisibility(value == null || value == false)
        connectionPanelGrid.setVisibility(value == true)
      })

      verticalGrid {
        // Rows run top to bottom: the toggle with the reset link, then the disabled text, then the
        // connection panels.
        row { enableTogglePanelGrid }
        row { textPanelGrid }
        row { connectionPanelGrid }
      }.withMargin(15, 20, 20, 20)
    })
  }

  /**
   * Hook for subclasses to add extra panels below the connection configuration panel.
   * */
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {}

  /**
   * Puts the checkbox, bound to enabledProperty, and the reset link into one row, as two columns
   * of a named grid.
   */
  private fun enableTogglePanel(grid: VerticalGridBuilder, lifetime: Lifetime) {
    grid.row {
      verticalGrid(decryptString(1610063880 + 32225, 1610063880 + 25993, 137848585456292L.toInt())) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, isDisabled = false) {
          checkbox(PlatformSplitBundle.message(decryptString(786420 + 24077, -786420 - 17651, 6936372988239L.toInt())),
                   getModel().enabledProperty, lifetime)
        }
        existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * Returns true only when the service is enabled and some stored property, other than the panel
   * expand flags, differs from its default. A missing service throws the same kind of exception as
   * isAvailable.
   */
  private fun requireReset(): Boolean {
    val serviceClass = ConnectionConfigurationWidgetService::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
      ?: throw RuntimeException(
        decryptString(-1187625270 - -28962, -1187625270 - -18677, 4955204657333L.toInt()) +
        serviceClass.name +
        decryptString(-1187625270 - -28965, 1187625270 - (-22377).toChar().code, 4955204657333L.toInt()) +
        serviceClass.classLoader +
        decryptString(-1187625270 - -28964, 1187625270 - 20430, 4955204657333L.toInt()) +
        ClientId.currentOrNull + ")")
    if (!service.isEnabled) return false

    // Panel expand state is not part of the configuration to reset
    return !getModel().componentState.isEqualToDefault { property ->
      propertiesExpandState.none { it == property.name }
    }
  }

  /**
   * Keeps the properties that pass the filter and checks that each still equals its default. If
   * the filter leaves none, the result is true, so requireReset then returns false.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any>) -> Boolean = { true }): Boolean {
    return this.__getProperties().filter { filter(it) }.all { it.isEqualToDefault() }
  }

  /**
   * The label is indented by DISABLED_LABEL_MARGIN_LEFT rather than the sub-item margin.
   */
  private fun disabledTextPanel(grid: VerticalGridBuilder) {
    grid.row {
      label(PlatformSplitBundle.message(decryptString(-1712822760 - -(-28703).toChar().code, -1712822760 - -24133, 78686383039152L.toInt())))
        .withMargin(DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * Clicking the link asks the model to reset the configuration. Its visibility is recomputed from
   * four sources, and all the subscriptions end with the lifetime.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    val linkText = PlatformSplitBundle.message(decryptString(1429056210 - 27276, -1429056210 - -16427, 39115696199427L.toInt()))
    val link = link(linkText, lifetime) {
      getModel().resetConfiguration()
    }

    // When enablement is anything but true, the link is hidden no matter what the stored state
    // holds.
    getModel().enabledProperty.advise(lifetime) { enable ->
      link.setVisibility((enable == true) && requireReset())
    }

    // An empty delay text keeps the link visible even when the stored state equals its defaults.
    // createPingRow produces exactly that when a delay does not parse.
    getModel().delayPingDirectProperty.subscribeOnChange(lifetime) { durationEntry ->
      link.setVisibility(durationEntry.value.isEmpty() || requireReset())
    }
    getModel().delayPingUiProperty.subscribeOnChange(lifetime) { durationEntry ->
      link.setVisibility(durationEntry.value.isEmpty() || requireReset())
    }

    // An edit to any configuration property re-checks whether the state now differs from its
    // defaults.
    for (property in getModel().connectionConfigProperties) {
      property.subscribeOnChange(lifetime) {
        link.setVisibility(requireReset())
      }
    }

    // The starting visibility is set from requireReset alone, after all the subscriptions are in
    // place.
    link.setVisibility(requireReset())

    return link
  }

  /**
   * The panel's expanded state starts from componentState. Each toggle is written back there, and
   * requireReset excludes that field from its comparison.
   */
  private fun pingPanel(grid: VerticalGridBuilder, lifetime: Lifetime) {
    grid.row {
      val panelTitle = PlatformSplitBundle.message(decryptString(1439541810 + 6, 1439541810 + 3836, 42027694538061L.toInt()))
      verticalGrid(decryptString(1439541810 + 7, -1439541810 - -257, 42027694538061L.toInt())) {
        createPingRow(this, lifetime, PingKind.DIRECT)
        createPingRow(this, lifetime, PingKind.UI)
      }.inCollapsiblePanel(panelTitle, getModel().componentState.pingPanelExpanded).also {
        it.isExpanded.advise(lifetime) { isExpanded ->
          getModel().componentState.pingPanelExpanded = isExpanded
        }
      }
    }
  }

  /**
   * Adds one row with five columns: kind label, live ping count, a fixed label, delay text box and
   * unit combo box. The kind selects which pair of model properties the row binds to.
   */
  private fun createPingRow(grid: SpanGridBuilder, lifetime: Lifetime, kind: PingKind) {
    val pingCount: IPropertyView<String> = when (kind) {
      PingKind.DIRECT -> getModel().pingsDirectProperty
      PingKind.UI -> getModel().pingUiProperty
    }

    val delayPing: ConnectionConfigDurationProperty = when (kind) {
      PingKind.DIRECT -> getModel().delayPingDirectProperty
      PingKind.UI -> getModel().delayPingUiProperty
    }

    // Text that is not a Long is cleared before the text box binds to it. For example, "abc"
    // becomes "", which fails validation and keeps the reset link visible.
    if (delayPing.value.value.toLongOrNull() == null) {
      delayPing.value.set("")
    }

    // 1st column: ping kind
    grid.newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, isDisabled = false) {
      label(kind.description).withSubItemMargin()
    }

    grid.existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
      // Bound to the model's ping count, so the label text follows it for the lifetime.
      label(pingCount, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(50)
        .withMargin(20)
    }

    grid.existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
      label(PlatformSplitBundle.message(decryptString(-990495990 + -(-30214).toChar().code, 990495990 + 16298, 113996031436390L.toInt())))
        .withMargin(25)
    }

    grid.existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
      // Accepts only what parses as a non-negative Int. A value such as 3000000000 survives the
      // Long check above but still fails this rule.
      textBox(delayPing.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(5)
    }

    grid.existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
      durationUnitComboBox(lifetime, delayPing)
    }
  }

  /**
   * Groups the transport and wire rows in a collapsible panel whose expanded state round-trips
   * through componentState.
   */
  private fun connectionStatePanel(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {
    grid.row {
      val panelTitle = PlatformSplitBundle.message(decryptString(-74972040 + -(-28954).toChar().code, -74972040 + -(-17001).toChar().code, 29918667170530L.toInt()))
      verticalGrid(decryptString(-74972040 + -(-28957).toChar().code, -74972040 + -(-2327).toChar().code, 29918667170530L.toInt())) {
        transportPanel(this, lifetime, project)
        wirePanel(this, lifetime, project)
      }.inCollapsiblePanel(panelTitle, getModel().componentState.connectionStatePanelExpanded).also {
        it.isExpanded.advise(lifetime) { isExpanded ->
          getModel().componentState.connectionStatePanelExpanded = isExpanded
        }
      }
    }
  }

  /**
   * The Fill column lets the transport speed label take up spare width. The button calls the
   * subclass's dropTransport for this project.
   */
  private fun transportPanel(grid: SpanGridBuilder, lifetime: Lifetime, project: Project) {
    grid.newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, isDisabled = false) {
      label(PlatformSplitBundle.message(decryptString(1795921140 + 1243, -1795921140 - 6218, 108372410732222L.toInt()))).withSubItemMargin()
    }

    grid.existingRowChild(BeSizingType.Fill, 1, isDisabled = false) {
      label(getModel().transportSpeedStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }

    grid.existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
      button(PlatformSplitBundle.message(decryptString(-1502324340 - 4106, -1502324340 - -2000, 65887590964976L.toInt())), lifetime) { dropTransport(project) }
        .withMargin(20)
    }
  }

  /**
   * Same layout as the transport row, but the state column is Fit and the button calls dropWire.
   */
  private fun wirePanel(grid: SpanGridBuilder, lifetime: Lifetime, project: Project) {
    grid.newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, isDisabled = false) {
      label(PlatformSplitBundle.message(decryptString(1390128420 + 27344, -1390128420 - 22289, 50273982349447L.toInt()))).withSubItemMargin()
    }

    grid.existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
      label(getModel().wireConnectionStateProperty, lifetime).withCustomTextStyle(BeFontStyle.MONOSPACE)
    }

    grid.existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
      button(PlatformSplitBundle.message(decryptString(-1079885730 - -3811, -1079885730 - 15096, 81233931556925L.toInt())), lifetime) {
        dropWire(project)
      }.withMargin(20)
    }
  }

  /**
   * This overload takes a VerticalGridBuilder; the one below takes a SpanGridBuilder. Which one
   * runs is chosen by the grid type passed in.
   */
  private fun connectionConfigPanel(grid: VerticalGridBuilder, lifetime: Lifetime) {
    grid.row {
      val panelTitle = PlatformSplitBundle.message(decryptString(13893420 + 12350, -13893420 - 18889, 55959142807572L.toInt()))
      verticalGrid(decryptString(13893420 + 12349, 13893420 + 8653, 55959142807572L.toInt())) {
        connectionControlPanel(this, lifetime)
      }.inCollapsiblePanel(panelTitle, getModel().componentState.connectionConfigPanelExpanded).also {
        it.isExpanded.advise(lifetime) { isExpanded ->
          getModel().componentState.connectionConfigPanelExpanded = isExpanded
        }
      }
    }
  }

  /**
   * Delegates to the SpanGridBuilder overload, which adds one row per configuration property.
   */
  private fun connectionControlPanel(grid: SpanGridBuilder, lifetime: Lifetime) {
    connectionConfigPanel(grid, lifetime)
  }

  private fun connectionConfigPanel(grid: SpanGridBuilder, lifetime: Lifetime) {
    for (property in getModel().connectionConfigProperties) {
      addConnectionConfigProperty(grid, lifetime, property)
    }
  }

  /**
   * Adds one row with three columns: the property name, a validated text box, and a unit control
   * chosen by the property's type.
   */
  private fun addConnectionConfigProperty(grid: SpanGridBuilder, lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    grid.newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, isDisabled = false) {
      label(property.name).withSubItemMargin()
    }

    // Non-numeric stored text is cleared to empty, the same rule createPingRow applies to delays.
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }

    grid.existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
      textBox(property.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(10)
    }

    // Duration properties get a unit combo box and int properties get a fixed suffix label. Any
    // other type throws, after the first two columns of the row have already been added.
    val unitControlIfAny : BeControl = if(property is ConnectionConfigDurationProperty) {
      durationUnitComboBox(lifetime, property)
    }
    else if(property is ConnectionConfigIntProperty) {
      // The suffix is wrapped in a new Property that nothing updates, so the label stays fixed.
      label(Property(property.suffix), lifetime)
    } else {
      throw IllegalStateException(decryptString(-1350414210 + -(-25242).toChar().code, -1350414210 + -(-28595).toChar().code, 8657303610462L.toInt()))
    }

    // 3rd column: unit
    grid.existingRowChild(BeSizingType.Fit, 1, isDisabled = false) {
      unitControlIfAny.withMargin(5)
    }
  }

  /**
   * Examples: "12" passes. "-1" fails with the negative-value message. "", "1.5" and "abc" fail
   * with the not-a-number message.
   */
  private fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val value = valueString.toIntOrNull()
      ?: return ValidationCheckResult(decryptString(1628151540 - 288, 1628151540 - 4677, 105700773300883L.toInt()))

    if (value < 0)
      return ValidationCheckResult(decryptString(1628151540 - 289, -1628151540 - 23304, 105700773300883L.toInt()))

    return ValidationCheckResult(validationState = ValidationStates.validationPassed)
  }

  /**
   * The combo box is bound to the property's unit, lists the model's duration units, labels each
   * through shorten, and is capped at 150 wide.
   */
  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl =
    combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues, labelFactory = {
      label(shorten(it))
    }).withMargin(5).withMaxSize(150)

  /**
   * Protected so that panels added by subclasses can indent their labels the same way.
   */
  protected fun BeControl.withSubItemMargin(): BeControl {
    return withMargin(SUB_ITEM_MARGIN_LEFT)
  }

  /**
   * MILLISECONDS gets its own table entry. Every other unit shows its enum name, for example
   * SECONDS as "SECONDS".
   */
  @NlsSafe
  private fun shorten(unit: DurationUnit): String = when (unit) {
    DurationUnit.MILLISECONDS -> decryptString(818794290 - 22046, 818794290 - (-18902).toChar().code, 76584380624470L.toInt())

    else -> unit.name
  }
}
