// Stand-in for the UI description DSL's buttons and links (the host's UI description DSL is not served by any registry).
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeStatus

fun button(text: String, lifetime: Lifetime, action: () -> Unit): BeButton = BeButton(text) { if (lifetime.status == LifetimeStatus.Alive) action() }

fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text) { if (lifetime.status == LifetimeStatus.Alive) action() }
