/*
 * Builds one SerializersModule that registers contextual serializers for the model types and URI,
 * then two Json configurations that share it. json only adds tolerance for unknown keys.
 * prettyJson indents output and relaxes parsing. Both Json builders read module while the object
 * initializes, so module must stay declared above them.
 */
package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.session.Capability

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Json instances and the serializers module for codeWithMe models.
 *
 * @see Json
 * @see SerializersModule
 */
object SerializationConfig {
    /**
     * Serializers module with contextual serializers for the codeWithMe models and [URI].
     */
    @JvmStatic
    val module: SerializersModule =
        SerializersModule {
            contextual(Token::class, Token.serializer())
            contextual(Message::class, Message.serializer())
            contextual(Result::class, Result.serializer())
            // Event, Request and Header get serializer instances built by constructor, not through
            // a companion serializer() call.
            contextual(Event::class, EventSerializer())
            contextual(Request::class, RequestSerializer())
            contextual(Header::class, HeaderSerializer())
            contextual(Settings::class, Settings.serializer())
            contextual(Options::class, Options.serializer())
            contextual(Version::class, Version.serializer())
            contextual(Snapshot::class, Snapshot.serializer())
            contextual(Folder::class, Folder.serializer())
            contextual(Gesture::class, Gesture.serializer())
            contextual(Session::class, Session.serializer())
            contextual(Update::class, Update.serializer())
            contextual(Workspace::class, Workspace.serializer())
            contextual(Capability::class, Capability.serializer())
            contextual(Timeout::class, Timeout.serializer())
            contextual(Signal::class, Signal.serializer())
            contextual(Viewport::class, Viewport.serializer())
            contextual(FileEntry::class, FileEntry.serializer())
            contextual(Point::class, Point.serializer())
            contextual(URI::class, UriSerializer)
        }

    /**
     * Json instance for codeWithMe serialization, using [module].
     */
    @JvmStatic
    val json: Json =
        Json {
            serializersModule = module
            // Keys that no property matches are skipped instead of failing the decode.
            ignoreUnknownKeys = true
        }

    /**
     * Json instance with pretty printing, using [module].
     */
    @JvmStatic
    val prettyJson: Json =
        Json {
            prettyPrint = true
            prettyPrintIndent = "  "
            serializersModule = module
            ignoreUnknownKeys = true
            // Lenient parsing accepts input that strict JSON rejects, such as unquoted strings and
            // keys.
            isLenient = true
            allowStructuredMapKeys = true
            allowTrailingComma = true
            // A null or unknown enum value for a non-null property that has a default is replaced
            // by that default.
            coerceInputValues = true
            useArrayPolymorphism = false
            encodeDefaults = true
            // Null properties are left out when encoding, and a missing nullable property decodes
            // as null.
            explicitNulls = false
            // Polymorphic values carry their subtype name under the key "type".
            classDiscriminator = "type"
        }

    /**
     * Does nothing itself; calling it initializes this object.
     */
    @JvmStatic
    fun initialize() {
    }
}
