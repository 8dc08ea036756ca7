// Stand-in for the reactive framework's pretty printer (the host framework is not served by any registry).
// Collects text with indentation; generated models print their fields into it; singleLine() keeps it on one line.
package com.jetbrains.rd.util.string

interface IPrintable {
    fun print(printer: PrettyPrinter)
}

class PrettyPrinter {
    private val out = StringBuilder()
    private var indentLevel = 0
    private var lineStart = true
    private var single = false

    fun singleLine(): PrettyPrinter = apply { single = true }

    fun print(text: String) {
        if (text.isEmpty()) return
        if (lineStart && !single) out.append("  ".repeat(indentLevel))
        lineStart = false
        out.append(text)
    }

    fun println(text: String = "") {
        print(text)
        if (single) out.append(' ') else out.append('\n')
        lineStart = true
    }

    fun indent(block: PrettyPrinter.() -> Unit) {
        indentLevel++
        try {
            block()
        } finally {
            indentLevel--
        }
    }

    override fun toString(): String = out.toString()
}

/** Prints any value: printables print themselves, lists and arrays their elements, others their text. */
fun Any?.print(printer: PrettyPrinter) {
    when (this) {
        is IPrintable -> print(printer)
        is String -> printer.print("\"$this\"")
        is ByteArray -> printer.print(contentToString())
        is Collection<*> -> {
            printer.print("[")
            forEachIndexed { i, e -> if (i > 0) printer.print(", "); e.print(printer) }
            printer.print("]")
        }
        else -> printer.print(this.toString())
    }
}

fun IPrintable.printToString(): String = PrettyPrinter().also { print(it) }.toString()

fun Any?.printToString(): String = PrettyPrinter().also { this.print(it) }.toString()
