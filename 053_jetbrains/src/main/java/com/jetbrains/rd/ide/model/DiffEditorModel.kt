package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.base.RdBindableBase

/**
 * Base of the diff editor models that the host shows on the client.
 */
abstract class DiffEditorModel : RdBindableBase()
