package com.intellij.platform.split.connection.controlCenterTab.property

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** A typed duration: the text of the amount and its unit. */
data class DurationEntry(val value: String, val unit: DurationUnit) {
  /** The duration, or null while the text is no whole number. */
  fun toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.toDuration(unit)
}

/** A duration setting: the amount is typed as text, the [unit] is picked; a change of either is reported. */
class ConnectionConfigDurationProperty(name: String, defaultValue: String, private val defaultUnit: DurationUnit)
  : ConnectionConfigProperty<DurationEntry>(name, defaultValue) {
  val unit: IProperty<DurationUnit> = Property(defaultUnit)

  override fun entry(): DurationEntry = DurationEntry(value.value, unit.value)

  override val isDefault: Boolean get() = super.isDefault && unit.value == defaultUnit

  override fun reset() {
    unit.set(defaultUnit)
    super.reset()
  }

  override fun subscribeOnChange(lifetime: Lifetime, handler: (DurationEntry) -> Unit) {
    super.subscribeOnChange(lifetime, handler)
    unit.change.advise(lifetime) { handler(entry()) }
  }
}

object ConnectionPropertyFactory {
  /** A duration property named [name], empty at first; [onChange] gets every edit while [lifetime] lives. */
  fun createDurationProperty(lifetime: Lifetime, name: String, unit: DurationUnit,
                             onChange: (DurationEntry) -> Unit): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, "", unit).also { it.subscribeOnChange(lifetime, onChange) }

  /** A duration property whose default is [default] in [unit]; [onChange] gets every edit while [lifetime] lives. */
  fun createDurationProperty(lifetime: Lifetime, default: Duration, name: String = "", unit: DurationUnit = DurationUnit.MILLISECONDS,
                             onChange: (DurationEntry) -> Unit): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(name, default.toLong(unit).toString(), unit).also { it.subscribeOnChange(lifetime, onChange) }
}
