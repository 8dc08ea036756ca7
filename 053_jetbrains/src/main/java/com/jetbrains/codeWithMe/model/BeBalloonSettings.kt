/*
 * Holds every option for a balloon popup as an immutable value that can cross the rd protocol, be
 * rebuilt on the other side, compared and logged. The companion marshaller writes each field to an
 * AbstractBuffer in one fixed order and reads them back in that same order. Both colors go through
 * the polymorphic serializers held by the SerializationCtx. Title and layer are wrapped by
 * writeNullable and readNullable. The constructor, read, write, equals, hashCode and print each
 * walk the same field list, so a new field has to be added to every one of them.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.AbstractColor
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * Every property is a val, so an instance never changes after construction. Because equals and
 * hashCode are written out below, Kotlin uses them in place of the generated data-class versions,
 * while copy and the componentN functions are still generated.
 */
data class BeBalloonSettings (
    val borderColor: AbstractColor,
    val fillColor: AbstractColor,
    val hideOnClickOutside: Boolean,
    val hideOnKeyOutside: Boolean,
    val fadeoutTime: Long,
    val showCallout: Boolean,
    val closeButtonEnabled: Boolean,
    val hideOnFrameResize: Boolean,
    val hideOnLinkClick: Boolean,
    val closeOnClick: Boolean,
    val animationCycle: Int,
    val calloutShift: Int,
    val positionChangeXShift: Int,
    val positionChangeYShift: Int,
    val hideOnAction: Boolean,
    val hideOnCloseClick: Boolean,
    val dialogMode: Boolean,
    val title: String?,
    val shadow: Boolean,
    val smallVariant: Boolean,
    val layer: BeBalloonLayer?,
    val blockClicks: Boolean,
    val requestFocus: Boolean
) : IPrintable {
    //companion
    
    companion object : IMarshaller<BeBalloonSettings> {
        /**
         * Identifies BeBalloonSettings as the type this marshaller reads and writes.
         */
        override val _type: KClass<BeBalloonSettings> = BeBalloonSettings::class
        
        /**
         * The buffer carries no field names or tags, only values in sequence, so this order must
         * match write exactly; one swapped or skipped field shifts every value after it.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeBalloonSettings {
            // readPolymorphic restores whichever AbstractColor subtype the writer recorded, using
            // the serializers registered in ctx, so each concrete color class must be known there.
            val borderColor = ctx.serializers.readPolymorphic(ctx, buffer, AbstractColor)
            val fillColor = ctx.serializers.readPolymorphic(ctx, buffer, AbstractColor)
            val hideOnClickOutside = buffer.readBool()
            val hideOnKeyOutside = buffer.readBool()
            // fadeoutTime is the only Long in the sequence; reading it with readInt would misalign
            // all fields that follow.
            val fadeoutTime = buffer.readLong()
            val showCallout = buffer.readBool()
            val closeButtonEnabled = buffer.readBool()
            val hideOnFrameResize = buffer.readBool()
            val hideOnLinkClick = buffer.readBool()
            val closeOnClick = buffer.readBool()
            val animationCycle = buffer.readInt()
            val calloutShift = buffer.readInt()
            val positionChangeXShift = buffer.readInt()
            val positionChangeYShift = buffer.readInt()
            val hideOnAction = buffer.readBool()
            val hideOnCloseClick = buffer.readBool()
            val dialogMode = buffer.readBool()
            // readNullable first consumes the null marker and calls the lambda only when a value
            // follows, so a null title reads back as null.
            val title = buffer.readNullable { buffer.readString() }
            val shadow = buffer.readBool()
            val smallVariant = buffer.readBool()
            val layer = buffer.readNullable { buffer.readEnum<BeBalloonLayer>() }
            val blockClicks = buffer.readBool()
            val requestFocus = buffer.readBool()
            // Arguments are positional and follow the declaration order of the primary
            // constructor, which is also the wire order.
            return BeBalloonSettings(borderColor, fillColor, hideOnClickOutside, hideOnKeyOutside, fadeoutTime, showCallout, closeButtonEnabled, hideOnFrameResize, hideOnLinkClick, closeOnClick, animationCycle, calloutShift, positionChangeXShift, positionChangeYShift, hideOnAction, hideOnCloseClick, dialogMode, title, shadow, smallVariant, layer, blockClicks, requestFocus)
        }
        
        /**
         * Mirror image of read: same fields, same order, same widths.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeBalloonSettings)  {
            // writePolymorphic records the runtime subtype along with the color so read can
            // rebuild the same concrete class.
            ctx.serializers.writePolymorphic(ctx, buffer, value.borderColor)
            ctx.serializers.writePolymorphic(ctx, buffer, value.fillColor)
            buffer.writeBool(value.hideOnClickOutside)
            buffer.writeBool(value.hideOnKeyOutside)
            buffer.writeLong(value.fadeoutTime)
            buffer.writeBool(value.showCallout)
            buffer.writeBool(value.closeButtonEnabled)
            buffer.writeBool(value.hideOnFrameResize)
            buffer.writeBool(value.hideOnLinkClick)
            buffer.writeBool(value.closeOnClick)
            buffer.writeInt(value.animationCycle)
            buffer.writeInt(value.calloutShift)
            buffer.writeInt(value.positionChangeXShift)
            buffer.writeInt(value.positionChangeYShift)
            buffer.writeBool(value.hideOnAction)
            buffer.writeBool(value.hideOnCloseClick)
            buffer.writeBool(value.dialogMode)
            // The marker is written first, and the lambda runs only for a non-null title, so the
            // string itself is never written for null.
            buffer.writeNullable(value.title) { buffer.writeString(it) }
            buffer.writeBool(value.shadow)
            buffer.writeBool(value.smallVariant)
            buffer.writeNullable(value.layer) { buffer.writeEnum(it) }
            buffer.writeBool(value.blockClicks)
            buffer.writeBool(value.requestFocus)
        }
        
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        // Identity shortcut skips the field-by-field walk when both references point to the same
        // object.
        if (this === other) return true
        // BeBalloonSettings cannot be subclassed, so this exact class check means other must be a
        // BeBalloonSettings.
        if (other == null || other::class != this::class) return false
        
        // Smart cast so the comparisons below can read other's properties directly.
        other as BeBalloonSettings
        
        // Colors are compared with their own equals, so two color objects of the same value count
        // as equal only if that subtype defines it so.
        if (borderColor != other.borderColor) return false
        if (fillColor != other.fillColor) return false
        if (hideOnClickOutside != other.hideOnClickOutside) return false
        if (hideOnKeyOutside != other.hideOnKeyOutside) return false
        if (fadeoutTime != other.fadeoutTime) return false
        if (showCallout != other.showCallout) return false
        if (closeButtonEnabled != other.closeButtonEnabled) return false
        if (hideOnFrameResize != other.hideOnFrameResize) return false
        if (hideOnLinkClick != other.hideOnLinkClick) return false
        if (closeOnClick != other.closeOnClick) return false
        if (animationCycle != other.animationCycle) return false
        if (calloutShift != other.calloutShift) return false
        if (positionChangeXShift != other.positionChangeXShift) return false
        if (positionChangeYShift != other.positionChangeYShift) return false
        if (hideOnAction != other.hideOnAction) return false
        if (hideOnCloseClick != other.hideOnCloseClick) return false
        if (dialogMode != other.dialogMode) return false
        // Kotlin's == on nullable String treats two nulls as equal and null versus non-null as
        // different.
        if (title != other.title) return false
        if (shadow != other.shadow) return false
        if (smallVariant != other.smallVariant) return false
        if (layer != other.layer) return false
        if (blockClicks != other.blockClicks) return false
        if (requestFocus != other.requestFocus) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        // Classic multiply-by-31 accumulation; with only two fields a and b the result would be
        // (0*31 + a)*31 + b, so field order changes the hash, and Int overflow simply wraps.
        var __r = 0
        __r = __r*31 + borderColor.hashCode()
        __r = __r*31 + fillColor.hashCode()
        __r = __r*31 + hideOnClickOutside.hashCode()
        __r = __r*31 + hideOnKeyOutside.hashCode()
        // On the JVM, Long.hashCode folds the high 32 bits into the low 32 bits with xor, so a
        // small fadeoutTime such as 5000 hashes to 5000.
        __r = __r*31 + fadeoutTime.hashCode()
        __r = __r*31 + showCallout.hashCode()
        __r = __r*31 + closeButtonEnabled.hashCode()
        __r = __r*31 + hideOnFrameResize.hashCode()
        __r = __r*31 + hideOnLinkClick.hashCode()
        __r = __r*31 + closeOnClick.hashCode()
        __r = __r*31 + animationCycle.hashCode()
        __r = __r*31 + calloutShift.hashCode()
        __r = __r*31 + positionChangeXShift.hashCode()
        __r = __r*31 + positionChangeYShift.hashCode()
        __r = __r*31 + hideOnAction.hashCode()
        __r = __r*31 + hideOnCloseClick.hashCode()
        __r = __r*31 + dialogMode.hashCode()
        // A null title adds 0; a non-null title whose hash is 0 collides with it, but equals still
        // tells them apart.
        __r = __r*31 + if (title != null) title.hashCode() else 0
        __r = __r*31 + shadow.hashCode()
        __r = __r*31 + smallVariant.hashCode()
        __r = __r*31 + if (layer != null) layer.hashCode() else 0
        __r = __r*31 + blockClicks.hashCode()
        __r = __r*31 + requestFocus.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        // Output is the header line, then one indented line per field, then a closing parenthesis
        // at the outer level.
        printer.println("BeBalloonSettings (")
        // Inside indent the printer is the receiver, so the bare print and println calls go to the
        // printer, not to standard output.
        printer.indent {
            print("borderColor = "); borderColor.print(printer); println()
            print("fillColor = "); fillColor.print(printer); println()
            print("hideOnClickOutside = "); hideOnClickOutside.print(printer); println()
            print("hideOnKeyOutside = "); hideOnKeyOutside.print(printer); println()
            print("fadeoutTime = "); fadeoutTime.print(printer); println()
            print("showCallout = "); showCallout.print(printer); println()
            print("closeButtonEnabled = "); closeButtonEnabled.print(printer); println()
            print("hideOnFrameResize = "); hideOnFrameResize.print(printer); println()
            print("hideOnLinkClick = "); hideOnLinkClick.print(printer); println()
            print("closeOnClick = "); closeOnClick.print(printer); println()
            print("animationCycle = "); animationCycle.print(printer); println()
            print("calloutShift = "); calloutShift.print(printer); println()
            print("positionChangeXShift = "); positionChangeXShift.print(printer); println()
            print("positionChangeYShift = "); positionChangeYShift.print(printer); println()
            print("hideOnAction = "); hideOnAction.print(printer); println()
            print("hideOnCloseClick = "); hideOnCloseClick.print(printer); println()
            print("dialogMode = "); dialogMode.print(printer); println()
            print("title = "); title.print(printer); println()
            print("shadow = "); shadow.print(printer); println()
            print("smallVariant = "); smallVariant.print(printer); println()
            print("layer = "); layer.print(printer); println()
            print("blockClicks = "); blockClicks.print(printer); println()
            print("requestFocus = "); requestFocus.print(printer); println()
        }
        // The closing parenthesis is printed without a newline, so the caller decides what follows
        // it.
        printer.print(")")
    }
}
