package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.string.IPrintable

/** Result of fetching the licence list; each outcome is a subclass that prints itself. */
abstract class LicenseListResultModel : IPrintable
