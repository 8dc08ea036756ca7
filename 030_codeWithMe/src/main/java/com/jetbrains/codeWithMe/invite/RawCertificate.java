/*
 * Parses a four-part signed token into a JSON object and reads typed values from it. The
 * constructor checks the segment count and passes three segments to verifyPayload, which runs the
 * payload and signature through a reflectively resolved verifier and returns the payload text only
 * when that check returns true. It then requires the remaining segment to equal a value computed
 * from the parsed object. Typed getters apply extractor functions, built once in the static
 * initializer through keyExtractor, either to the whole payload or to one participant entry picked
 * by findParticipant. Strings come from a table unpacked at class load and decrypted lazily by
 * decodeString, and most calls go through invoke and read, which resolve members from numeric keys
 * via ArgPacker.
 */
package com.jetbrains.codeWithMe.invite;

import com.jetbrains.codeWithMe.model.ArgPacker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * source and payload are final and only the constructor sets them, so an instance that exists has
 * already passed the segment count, signature, JSON object and first-segment checks.
 */
public class RawCertificate {
    private static final String EMPTY = "";

    private static final CertificatePathBuilder keys;
    /**
     * Each extractor field maps a JSON object to one typed value under a key decrypted once in the
     * static block; they are static, so every instance shares them.
     */
    private static final Function<Map<String, JsonElement>, String> userId;
    private static final Function<Map<String, JsonElement>, String> sessionId;
    private static final Function<Map<String, JsonElement>, String> token;
    private static final Function<Map<String, JsonElement>, String> host;
    private static final Function<Map<String, JsonElement>, String> email;
    private static final Function<Map<String, JsonElement>, Boolean> enabled;
    private static final Function<Map<String, JsonElement>, String> title;
    private static final Function<Map<String, JsonElement>, String> url;
    private static final Function<Map<String, JsonElement>, Integer> maxUsers;
    private static final Function<Map<String, JsonElement>, Boolean> readOnly;
    private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> participants;
    private static final Function<Map<String, JsonElement>, String> status;
    private static final Function<Map<String, JsonElement>, LocalDate> issueDate;
    private static final Function<Map<String, JsonElement>, LocalDate> expiryDate;
    private static final Function<Map<String, JsonElement>, Boolean> valid;
    private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> metadata;
    private static final Function<Map<String, JsonElement>, String> type;
    private static final Function<Map<String, JsonElement>, String> version;
    private static final Function<Map<String, JsonElement>, String> signature;

    /**
     * The token exactly as passed to the constructor, so getSource returns it unchanged.
     */
    private final String source;
    /**
     * The parsed JSON object of the checked payload; the getters read from it, and findParticipant
     * scans the entries an extractor pulls from it.
     */
    private final Map<String, JsonElement> payload;

    /**
     * Encrypted strings in unpack order; decodeString picks its input from a slot here.
     */
    private static final String[] encodedStrings;
    /**
     * Cache with the same 24 slots; a null slot means not yet decrypted, and a filled slot is
     * returned without decrypting again.
     */
    private static final String[] decodedStrings;

    static {
        // Passed as the salt to every resolved call in this block, and its int truncation is the
        // index argument of each decodeString call.
        long salt = 112667399688714L;
        // Unpacks the encrypted string table from two blobs of length-prefixed chunks
        String[] table = new String[24];
        int written = 0;
        String blob = "";
        int blobLength = blob.length();
        // Length of the first chunk only; each later chunk length is read from the character just
        // before that chunk.
        int chunkLength = 21;
        // Starts at -1 because each pass increments before reading: the first chunk begins at 0,
        // and later chunks begin one past the length character that offset was advanced onto.
        int offset = -1;
        // Key for the first blob; the second blob gets a different value, and that value is also
        // how the loop knows the second pass is running.
        int xorKey = 28;

        // A zero-length blob skips the loop, leaving written at zero.
        while (blobLength > 0) {
            offset++;
            // substring needs offset plus chunkLength to stay within the blob, so a length
            // character pointing past its end throws during class initialization.
            char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask cycles with period seven over chunk positions and is combined with the
                // blob key, and the seven masks differ, so the same stored character yields
                // different results at different positions.
                switch (i % 7) {
                    case 0:
                        mask = 124;
                        break;
                    case 1:
                        mask = 127;
                        break;
                    case 2:
                        mask = 66;
                        break;
                    case 3:
                        mask = 100;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 103;
                        break;
                    default:
                        mask = 17;
                        break;
                }

                // XOR with the same combined value cancels, so applying it again would restore the
                // stored character.
                chars[i] = (char) (chars[i] ^ (xorKey ^ mask));
            }

            // Interned so equal strings share one instance; written counts filled slots and must
            // stay below the 24-slot table size.
            table[written++] = new String(chars).intern();

            // When more data remains, the character at the new offset is the next chunk length,
            // and the next pass skips over it with offset++.
            if ((offset += chunkLength) < blobLength) {
                chunkLength = blob.charAt(offset);
                continue;
            }

            // Finishing the second blob ends the loop; after the first blob the code below loads
            // the second blob with its own first chunk length and key.
            if (xorKey == 92) {
                break;
            }

            blob = "";
            blobLength = blob.length();
            chunkLength = 11;
            offset = -1;
            xorKey = 92;
        }

        // With no chunks written the table becomes an empty array, which makes decodeString return
        // the empty string for every call.
        encodedStrings = written == 0 ? new String[0] : table;
        // One cache slot per table entry, all null at start.
        decodedStrings = new String[24];

        // The call has a null target, which Method.invoke accepts only for a static method;
        // ArgPacker resolves it from the constant key and the salt.
        keys = (CertificatePathBuilder) invoke(null, ArgPacker.packArgs(), 1257993462044236108L, salt);
        // Each key string is decrypted here once and captured by its extractor, so applying an
        // extractor later never calls decodeString; the first two arguments choose the slot and
        // cipher key, and the salt supplies the index.
        userId = stringExtractor(decodeString(-1817547690 + -(char) -22653, -1817547690 - 30068, (int) salt));
        sessionId = stringExtractor(decodeString(-1817547690 + -(char) -22652, 1817547690 + (char) -28009, (int) salt));
        token = stringExtractor(decodeString(-1817547690 + -(char) -22663, 1817547690 + (char) -29137, (int) salt));
        host = stringExtractor(decodeString(-1817547690 + -(char) -22662, -1817547690 + -(char) -25222, (int) salt));
        email = stringExtractor(decodeString(-1817547690 + -(char) -22665, -1817547690 + -(char) -11965, (int) salt));
        enabled = booleanExtractor(decodeString(-1817547690 + -(char) -22664, 1817547690 + (char) -20097, (int) salt));
        title = stringExtractor(decodeString(-1817547690 + -(char) -22659, -1817547690 + -(char) -26955, (int) salt));
        url = stringExtractor(decodeString(-1817547690 + -(char) -22658, 1817547690 + (char) -19046, (int) salt));
        maxUsers = integerExtractor(decodeString(-1817547690 + -(char) -22661, -1817547690 - 27988, (int) salt));
        readOnly = booleanExtractor(decodeString(-1817547690 + -(char) -22660, 1817547690 + 31427, (int) salt));
        // A non-array value gives an empty list here; see iterableExtractor for how array elements
        // are kept.
        participants = iterableExtractor(decodeString(-1817547690 + -(char) -22639, 1817547690 + (char) -16580, (int) salt));
        status = stringExtractor(decodeString(-1817547690 + -(char) -22638, -1817547690 + -(char) -26519, (int) salt));
        issueDate = dateExtractor(decodeString(-1817547690 + -(char) -22641, -1817547690 + -(char) -32761, (int) salt));
        expiryDate = dateExtractor(decodeString(-1817547690 + -(char) -22640, -1817547690 + -(char) -27397, (int) salt));
        valid = booleanExtractor(decodeString(-1817547690 + -(char) -22635, 1817547690 + (char) -19930, (int) salt));
        // Unlike the typed helpers, this passes an inline converter: a JSON object is returned as
        // the map itself, since JsonObject implements Map, and anything else, including a missing
        // key, gives an empty map, so this extractor never returns null.
        metadata = keyExtractor(decodeString(-1817547690 + -(char) -22634, 1817547690 + (char) -24288, (int) salt),
                (Function<JsonElement, Map<String, JsonElement>>) element -> element instanceof JsonObject
                        ? (JsonObject) element
                        : Collections.<String, JsonElement>emptyMap());
        type = stringExtractor(decodeString(-1817547690 + -(char) -22651, -1817547690 + -(char) -13155, (int) salt));
        version = stringExtractor(decodeString(-1817547690 + -(char) -22637, -1817547690 + -(char) -15749, (int) salt));
        signature = stringExtractor(decodeString(-1817547690 + -(char) -22636, -1817547690 + -(char) -13578, (int) salt));
    }

    /**
     * Throws CertPathException for a wrong segment count, a payload that is not a JSON object, a
     * failed signature check or a first segment that does not match; JSON parse errors and
     * anything thrown by resolved calls propagate unchanged, and a null token throws
     * NullPointerException at split.
     */
    public RawCertificate(String token) throws Exception {
        // Each method keeps its own salt constant, used for every resolved call and string lookup
        // inside it.
        long salt = 102084044078423L;
        this.source = token;
        String[] segments = token.split("");
        // Exactly four segments are accepted: index 1 is treated as payload, 2 as signature, 3 as
        // key material for verifyPayload, and 0 is compared last.
        if (segments.length != 4) {
            throw new CertPathException(decodeString(-1261417680 - -(char) -24488, 1261417680 - 18833, (int) salt));
        }

        // Only text returned by verifyPayload is parsed, so parsing happens only after the
        // signature call returned true.
        JsonElement root = Json.Default.parseToJsonElement(verifyPayload(segments[1], segments[2], segments[3]));
        // A valid JSON array or primitive is rejected here, because every extractor expects a map.
        if (!(root instanceof JsonObject)) {
            throw new CertPathException(decodeString(-1261417680 - -(char) -24487, -1261417680 - -(char) -29738, (int) salt));
        }

        this.payload = (JsonObject) root;
        // The expected first segment comes from a resolved instance method invoked on this with no
        // arguments, after payload is assigned; equals means case and whitespace must match
        // exactly.
        String expected = (String) invoke(this, ArgPacker.packArgs(), 4476624821044243914L, salt);
        if (!segments[0].equals(expected)) {
            throw new CertPathException(decodeString(-1261417680 - -(char) -24486, 1261417680 - 18440, (int) salt));
        }
    }

    /**
     * Returns the parsed token only when one of its participants is in the set built from
     * sessions; a null token, an empty set, no overlap or any exception while building or parsing
     * all give null, so callers cannot tell why a token was refused.
     */
    public static RawCertificate findMatching(String token, Iterable<String> sessions) {
        long salt = 85791114059567L;
        try {
            if (token == null) {
                return null;
            }

            // The set comes from a resolved static method given the sessions and a fresh HashSet,
            // and the cast expects a HashSet back.
            HashSet<String> allowed = (HashSet<String>) invoke(null,
                    ArgPacker.packArgs(sessions, new HashSet()), -2569047069531368361L, salt);
            // Checked before parsing, so no token is parsed when no sessions are allowed.
            if (allowed.isEmpty()) {
                return null;
            }

            RawCertificate candidate = new RawCertificate(token);
            // The first participant found in the set returns the token; duplicates in either
            // collection do not matter, since only membership is tested.
            for (String session : candidate.getParticipants()) {
                if (allowed.contains(session)) {
                    return candidate;
                }
            }

            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getSource() {
        return this.source;
    }

    /**
     * The Function comes from a static field that read resolves by key and is applied to the whole
     * payload; its result is cast to String, so a non-String result would throw
     * ClassCastException.
     */
    @Nullable
    public String getUserId() {
        long salt = 104515235798054L;
        return (String) ((Function) read(null, -2351427543868760143L, salt)).apply(this.payload);
    }

    /**
     * Same pattern as getUserId, with its own field key and salt.
     */
    @Nullable
    public String getSessionId() {
        long salt = 67917199602299L;
        return (String) ((Function) read(null, 8143600243162045517L, salt)).apply(this.payload);
    }

    @Nullable
    public String getToken() {
        long salt = 96169855890723L;
        return (String) ((Function) read(null, 3916527832325546311L, salt)).apply(this.payload);
    }

    @Nullable
    public String getEmailValue() {
        long salt = 69110431516088L;
        return (String) ((Function) read(null, -8736565484074641891L, salt)).apply(this.payload);
    }

    @Nullable
    public String getEmail() {
        long salt = 96285857073843L;
        return (String) ((Function) read(null, -3906093369397521760L, salt)).apply(this.payload);
    }

    /**
     * Boolean.TRUE.equals turns a null or non-Boolean result into false, so a missing or mistyped
     * flag reads as disabled.
     */
    public boolean isEnabled() {
        long salt = 95465192144519L;
        return Boolean.TRUE.equals(((Function) read(null, -4756180868449227126L, salt)).apply(this.payload));
    }

    /**
     * Same null-to-false rule as isEnabled, under a different field key.
     */
    public boolean isReadOnly() {
        long salt = 99818616201473L;
        return Boolean.TRUE.equals(((Function) read(null, 2484699391684584621L, salt)).apply(this.payload));
    }

    @Nullable
    public String getTitle() {
        long salt = 126512492610847L;
        return (String) ((Function) read(null, -8762564858102986352L, salt)).apply(this.payload);
    }

    @Nullable
    public String getUrl() {
        long salt = 96300683166787L;
        return (String) ((Function) read(null, 520723975777055281L, salt)).apply(this.payload);
    }

    /**
     * A missing value becomes 0 through the null check; a negative stored value is returned as it
     * is.
     */
    public int getMaxUsers() {
        long salt = 67455485366942L;
        Integer value = (Integer) ((Function) read(null, 5901087596097284015L, salt)).apply(this.payload);
        return value == null ? 0 : value;
    }

    /**
     * Two resolved static calls: the first gets the participant entries from the payload plus a
     * value read from a static field, the second gets that result with Objects::nonNull as a
     * Predicate, and the cast assumes the second returns an Iterable of String.
     */
    @NotNull
    public Iterable<String> getParticipants() {
        long salt = 95050796324577L;
        Object mapped = invoke(null, ArgPacker.packArgs(
                (Iterable) ((Function) read(null, 6168321410531831176L, salt)).apply(this.payload),
                read(null, 6168277754967104221L, salt)), 6168504729761517324L, salt);
        return (Iterable<String>) invoke(null, ArgPacker.packArgs(mapped, (Predicate<String>) Objects::nonNull),
                6168423061129212394L, salt);
    }

    /**
     * An unknown participant token passes an empty map to the extractor; a null token throws
     * inside findParticipant when there is at least one entry.
     */
    @Nullable
    public LocalDate getIssueDate(String participantToken) {
        long salt = 38084701592621L;
        Function extractor = (Function) read(null, 2256619687022696776L, salt);
        return (LocalDate) extractor.apply(this.findParticipant(participantToken));
    }

    @Nullable
    public LocalDate getExpiryDate(String participantToken) {
        long salt = 132980263424824L;
        Function extractor = (Function) read(null, 1172327039860890205L, salt);
        return (LocalDate) extractor.apply(this.findParticipant(participantToken));
    }

    /**
     * True only when the extractor returns Boolean TRUE for the participant's entry; an unknown
     * participant or a missing value gives false.
     */
    public boolean isActiveFor(String participantToken) {
        long salt = 86460642468915L;
        Function extractor = (Function) read(null, -6390727871437197926L, salt);
        return Boolean.TRUE.equals(extractor.apply(this.findParticipant(participantToken)));
    }

    /**
     * Decides expiry per participant from its expiry date, with a grace period of one plus
     * getMaxUsers() days after that date.
     */
    public boolean isExpired(String participantToken) {
        long salt = 68681941990870L;
        Map<String, JsonElement> participant = this.findParticipant(participantToken);
        // An unknown participant counts as expired, the opposite of a known participant with no
        // expiry date.
        if (participant.isEmpty()) {
            return true;
        }

        LocalDate expiry = (LocalDate) ((Function) read(null, 4515623602541982899L, salt)).apply(participant);
        // A known participant without an expiry date never expires.
        if (expiry == null) {
            return false;
        }

        LocalDate today = LocalDate.now();
        // Both conditions must hold. Example: expiry ten days ago with getMaxUsers() of 3 gives
        // expiry plus 4 days, six days ago, so true; with 20 it gives eleven days ahead, so false.
        // LocalDate.now() uses the system default time zone.
        return expiry.isBefore(today) && expiry.plusDays(1 + this.getMaxUsers())
                .isBefore(today);
    }

    /**
     * Reads the value under a decrypted key through lookupValue; -1 stands for a missing value, a
     * value that is not a decimal int and a stored -1 alike, so callers cannot tell these apart.
     */
    public int getIntField(String participantToken) {
        long salt = 90812648258078L;
        try {
            String value = this.lookupValue(participantToken,
                    decodeString(140244900 + 13598, -140244900 + -(char) -32391, (int) salt));
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Reads a nested map from the participant and then a string from it; parseBoolean gives true
     * only for true ignoring case, so any other present string, such as yes, gives false, while
     * absence gives null.
     */
    @Nullable
    public Boolean getBooleanField(String participantToken) {
        long salt = 994620305505L;
        Map<String, JsonElement> participant = this.findParticipant(participantToken);
        Map nested = (Map) ((Function) read(null, 8294576245233576304L, salt)).apply(participant);
        String value = (String) ((Function) read(null, 8294646921086314623L, salt)).apply(nested);
        return value == null ? null : Boolean.parseBoolean(value);
    }

    /**
     * Same two-step lookup as getBooleanField with its own field keys, returning the raw string.
     */
    @Nullable
    public String getNestedValue(String participantToken) {
        long salt = 41099673417751L;
        Map<String, JsonElement> participant = this.findParticipant(participantToken);
        Map nested = (Map) ((Function) read(null, 4281345037668196614L, salt)).apply(participant);
        return (String) ((Function) read(null, 4281490350565081823L, salt)).apply(nested);
    }

    /**
     * One decrypted key gets a ready extractor from a static field; any other key, including null,
     * gets an extractor built by a resolved static call with the key as its only argument.
     */
    @Nullable
    public String lookupValue(String participantToken, String key) {
        long salt = 133399148225264L;
        Function extractor;
        if (decodeString(-1758959400 - 13485, -1758959400 - -1643, (int) salt).equals(key)) {
            extractor = (Function) read(null, -2193693329978327561L, salt);
        } else {
            extractor = (Function) invoke(null, ArgPacker.packArgs(key), -2193758610906895132L, salt);
        }

        // The nested-map extractor is applied to the participant first and the value extractor to
        // its result, so key is looked up inside that nested map, not in the participant itself.
        Function nested = (Function) read(null, -2194035239571883039L, salt);
        return (String) extractor.apply((Map) nested.apply(this.findParticipant(participantToken)));
    }

    /**
     * Linear scan returning the first entry whose extracted identifier equals token, so with
     * duplicates only the first counts; no match gives the immutable empty map that the callers
     * above treat as an unknown participant.
     */
    @NotNull
    private Map<String, JsonElement> findParticipant(String token) {
        long salt = 137309295657830L;
        Iterable<Map<String, JsonElement>> entries =
                (Iterable<Map<String, JsonElement>>) ((Function) read(null, -4603403160238278641L, salt)).apply(this.payload);
        for (Map<String, JsonElement> entry : entries) {
            // The identifier field is resolved again for each entry, and String.equals gives false
            // for a null or non-String identifier.
            if (token.equals(((Function) read(null, -4603464434726498470L, salt)).apply(entry))) {
                return entry;
            }
        }

        return Collections.emptyMap();
    }

    /**
     * All three segments go through the same resolved conversion to bytes, since the same key is
     * used each time. The key bytes go, with an empty set and false, to a resolved method on a
     * builder read from a static field; two more resolved calls on its Flags result yield the
     * object handed to the Buffer before any data.
     */
    private static String verifyPayload(String payload, String signature, String key) throws Exception {
        long salt = 134173251097177L;
        Buffer verifier = new Buffer();
        Object builder = read(null, 5849198584216706606L, salt);
        byte[] keyBytes = (byte[]) invoke(null, ArgPacker.packArgs(key), 5849970936600667335L, salt);
        Flags result = (Flags) invoke(builder,
                ArgPacker.packArgs(keyBytes, Collections.emptySet(), false), 5996123368040157418L, salt);
        Object certificate = invoke(result, ArgPacker.packArgs(), 5992443768857448119L, salt);
        Object verificationKey = invoke(certificate, ArgPacker.packArgs(), 5807555262589904485L, salt);
        // The order is fixed: the Buffer receives this object first, then the payload bytes from
        // offset 0 for their full length, and only then the signature bytes.
        invoke(verifier, ArgPacker.packArgs(verificationKey), 5849915024069095683L, salt);

        byte[] payloadBytes = (byte[]) invoke(null, ArgPacker.packArgs(payload), 5849970936600667335L, salt);
        invoke(verifier, ArgPacker.packArgs(payloadBytes, 0, payloadBytes.length), 5850172636728460348L, salt);
        byte[] signatureBytes = (byte[]) invoke(null, ArgPacker.packArgs(signature), 5849970936600667335L, salt);

        // Unboxing assumes the resolved call returns a non-null Boolean; the returned text is the
        // same payload bytes that were checked, read as UTF-8.
        if ((Boolean) invoke(verifier, ArgPacker.packArgs(signatureBytes), 5850048704137000668L, salt)) {
            return new String(payloadBytes, StandardCharsets.UTF_8);
        }

        // Every false result ends here, so callers never receive payload text that failed the
        // check.
        throw new CertPathException(decodeString(1527227640 - 8309, -1527227640 - 8580, (int) salt));
    }

    /**
     * Accepts only non-string JSON primitives whose content is a decimal int: 42 gives 42, while a
     * quoted "42", 4.5, a value beyond int range, true and JSON null all give null.
     */
    private static Function<Map<String, JsonElement>, Integer> integerExtractor(String key) {
        return keyExtractor(key, element -> {
            if (!(element instanceof JsonPrimitive)) {
                return null;
            }

            JsonPrimitive primitive = (JsonPrimitive) element;
            if (primitive.isString()) {
                return null;
            }

            try {
                return Integer.parseInt(primitive.getContent());
            } catch (NumberFormatException ignored) {
                return null;
            }
        });
    }

    /**
     * Only JSON strings are returned; numbers, booleans, JSON null, objects, arrays and a missing
     * key all give null.
     */
    private static Function<Map<String, JsonElement>, String> stringExtractor(String key) {
        return keyExtractor(key, element -> {
            if (!(element instanceof JsonPrimitive)) {
                return null;
            }

            JsonPrimitive primitive = (JsonPrimitive) element;
            return primitive.isString() ? primitive.getContent() : null;
        });
    }

    /**
     * Non-string primitives go through Boolean.parseBoolean, so true gives TRUE while 1 or JSON
     * null give FALSE rather than null; strings, even "true", give null.
     */
    private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(String key) {
        return keyExtractor(key, element -> {
            if (!(element instanceof JsonPrimitive)) {
                return null;
            }

            JsonPrimitive primitive = (JsonPrimitive) element;
            return primitive.isString() ? null : Boolean.parseBoolean(primitive.getContent());
        });
    }

    /**
     * Dates must be JSON strings in the ISO yyyy-MM-dd form that LocalDate.parse expects; other
     * text or other types give null.
     */
    private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String key) {
        return keyExtractor(key, element -> {
            if (!(element instanceof JsonPrimitive)) {
                return null;
            }

            JsonPrimitive primitive = (JsonPrimitive) element;
            return primitive.isString() ? parseDate(primitive.getContent()) : null;
        });
    }

    /**
     * Returns null instead of throwing when the text is not an ISO local date; a null argument is
     * not caught and throws from LocalDate.parse.
     */
    @Nullable
    public static LocalDate parseDate(@NotNull String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * A non-array value or missing key gives an empty list; for an array, each element maps to
     * itself if it is a JSON object and to null otherwise, and that mapping plus Objects::nonNull
     * go to two resolved static calls whose result is cast to the returned iterable.
     */
    private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> iterableExtractor(String key) {
        return keyExtractor(key, (Function<JsonElement, Iterable<Map<String, JsonElement>>>) element -> {
            long salt = 129481806120831L;
            if (!(element instanceof JsonArray)) {
                return Collections.emptyList();
            }

            JsonArray array = (JsonArray) element;
            Object mapped = invoke(null, ArgPacker.packArgs(array,
                    (Function<JsonElement, JsonObject>) entry -> entry instanceof JsonObject
                            ? (JsonObject) entry
                            : null), 289582704406355602L, salt);
            return (Iterable<Map<String, JsonElement>>) invoke(null,
                    ArgPacker.packArgs(mapped, (Predicate<Map>) Objects::nonNull), 289505424419545204L, salt);
        });
    }

    /**
     * The key is captured when the function is built; a missing key makes get return null, so
     * every value extractor must accept null, as all those in this class do through their
     * instanceof check. A null map throws NullPointerException.
     */
    private static <T> Function<Map<String, JsonElement>, T> keyExtractor(String key, Function<JsonElement, T> valueExtractor) {
        return payload -> valueExtractor.apply(payload.get(key));
    }

    // Calls a reflectively resolved method and rethrows what it throws without wrapping
    private static Object invoke(Object target, Object[] arguments, long key, long salt) {
        try {
            Method method = ArgPacker.resolveMethod(key, salt);
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Reads a reflectively resolved field
    private static Object read(Object target, long key, long salt) {
        try {
            return ArgPacker.resolveField(key, salt).get(target);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Decrypts and caches an entry of the string table
    private static String decodeString(int seed, int key, int index) {
        if (encodedStrings.length == 0) return "";
        int slot = (seed ^ index ^ 0xffffd6df) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] data = encodedStrings[slot].toCharArray();
            int baseKey;
            // The low byte of the first stored character picks a base value from this fixed
            // mapping of all 256 byte values; the first character is then decrypted like the rest.
            switch (data[0] & 0xff) {
                case 0:
                    baseKey = 244;
                    break;
                case 1:
                    baseKey = 123;
                    break;
                case 2:
                    baseKey = 237;
                    break;
                case 3:
                    baseKey = 2;
                    break;
                case 4:
                    baseKey = 66;
                    break;
                case 5:
                    baseKey = 181;
                    break;
                case 6:
                    baseKey = 57;
                    break;
                case 7:
                    baseKey = 59;
                    break;
                case 8:
                    baseKey = 16;
                    break;
                case 9:
                    baseKey = 175;
                    break;
                case 10:
                    baseKey = 187;
                    break;
                case 11:
                    baseKey = 134;
                    break;
                case 12:
                    baseKey = 235;
                    break;
                case 13:
                    baseKey = 136;
                    break;
                case 14:
                    baseKey = 186;
                    break;
                case 15:
                    baseKey = 197;
                    break;
                case 16:
                    baseKey = 114;
                    break;
                case 17:
                    baseKey = 99;
                    break;
                case 18:
                    baseKey = 142;
                    break;
                case 19:
                    baseKey = 108;
                    break;
                case 20:
                    baseKey = 1;
                    break;
                case 21:
                    baseKey = 34;
                    break;
                case 22:
                    baseKey = 36;
                    break;
                case 23:
                    baseKey = 227;
                    break;
                case 24:
                    baseKey = 254;
                    break;
                case 25:
                    baseKey = 9;
                    break;
                case 26:
                    baseKey = 28;
                    break;
                case 27:
                    baseKey = 204;
                    break;
                case 28:
                    baseKey = 25;
                    break;
                case 29:
                    baseKey = 195;
                    break;
                case 30:
                    baseKey = 162;
                    break;
                case 31:
                    baseKey = 78;
                    break;
                case 32:
                    baseKey = 248;
                    break;
                case 33:
                    baseKey = 40;
                    break;
                case 34:
                    baseKey = 49;
                    break;
                case 35:
                    baseKey = 30;
                    break;
                case 36:
                    baseKey = 72;
                    break;
                case 37:
                    baseKey = 159;
                    break;
                case 38:
                    baseKey = 8;
                    break;
                case 39:
                    baseKey = 167;
                    break;
                case 40:
                    baseKey = 158;
                    break;
                case 41:
                    baseKey = 252;
                    break;
                case 42:
                    baseKey = 240;
                    break;
                case 43:
                    baseKey = 150;
                    break;
                case 44:
                    baseKey = 201;
                    break;
                case 45:
                    baseKey = 228;
                    break;
                case 46:
                    baseKey = 97;
                    break;
                case 47:
                    baseKey = 64;
                    break;
                case 48:
                    baseKey = 98;
                    break;
                case 49:
                    baseKey = 85;
                    break;
                case 50:
                    baseKey = 18;
                    break;
                case 51:
                    baseKey = 109;
                    break;
                case 52:
                    baseKey = 255;
                    break;
                case 53:
                    baseKey = 107;
                    break;
                case 54:
                    baseKey = 74;
                    break;
                case 55:
                    baseKey = 242;
                    break;
                case 56:
                    baseKey = 111;
                    break;
                case 57:
                    baseKey = 104;
                    break;
                case 58:
                    baseKey = 154;
                    break;
                case 59:
                    baseKey = 143;
                    break;
                case 60:
                    baseKey = 127;
                    break;
                case 61:
                    baseKey = 174;
                    break;
                case 62:
                    baseKey = 141;
                    break;
                case 63:
                    baseKey = 90;
                    break;
                case 64:
                    baseKey = 81;
                    break;
                case 65:
                    baseKey = 106;
                    break;
                case 66:
                    baseKey = 125;
                    break;
                case 67:
                    baseKey = 234;
                    break;
                case 68:
                    baseKey = 130;
                    break;
                case 69:
                    baseKey = 199;
                    break;
                case 70:
                    baseKey = 20;
                    break;
                case 71:
                    baseKey = 3;
                    break;
                case 72:
                    baseKey = 67;
                    break;
                case 73:
                    baseKey = 214;
                    break;
                case 74:
                    baseKey = 89;
                    break;
                case 75:
                    baseKey = 0;
                    break;
                case 76:
                    baseKey = 246;
                    break;
                case 77:
                    baseKey = 185;
                    break;
                case 78:
                    baseKey = 184;
                    break;
                case 79:
                    baseKey = 135;
                    break;
                case 80:
                    baseKey = 148;
                    break;
                case 81:
                    baseKey = 27;
                    break;
                case 82:
                    baseKey = 177;
                    break;
                case 83:
                    baseKey = 87;
                    break;
                case 84:
                    baseKey = 50;
                    break;
                case 85:
                    baseKey = 146;
                    break;
                case 86:
                    baseKey = 215;
                    break;
                case 87:
                    baseKey = 155;
                    break;
                case 88:
                    baseKey = 149;
                    break;
                case 89:
                    baseKey = 47;
                    break;
                case 90:
                    baseKey = 203;
                    break;
                case 91:
                    baseKey = 230;
                    break;
                case 92:
                    baseKey = 52;
                    break;
                case 93:
                    baseKey = 144;
                    break;
                case 94:
                    baseKey = 153;
                    break;
                case 95:
                    baseKey = 172;
                    break;
                case 96:
                    baseKey = 232;
                    break;
                case 97:
                    baseKey = 120;
                    break;
                case 98:
                    baseKey = 61;
                    break;
                case 99:
                    baseKey = 86;
                    break;
                case 100:
                    baseKey = 119;
                    break;
                case 101:
                    baseKey = 243;
                    break;
                case 102:
                    baseKey = 56;
                    break;
                case 103:
                    baseKey = 53;
                    break;
                case 104:
                    baseKey = 55;
                    break;
                case 105:
                    baseKey = 117;
                    break;
                case 106:
                    baseKey = 216;
                    break;
                case 107:
                    baseKey = 116;
                    break;
                case 108:
                    baseKey = 202;
                    break;
                case 109:
                    baseKey = 163;
                    break;
                case 110:
                    baseKey = 96;
                    break;
                case 111:
                    baseKey = 165;
                    break;
                case 112:
                    baseKey = 62;
                    break;
                case 113:
                    baseKey = 102;
                    break;
                case 114:
                    baseKey = 247;
                    break;
                case 115:
                    baseKey = 41;
                    break;
                case 116:
                    baseKey = 208;
                    break;
                case 117:
                    baseKey = 101;
                    break;
                case 118:
                    baseKey = 69;
                    break;
                case 119:
                    baseKey = 84;
                    break;
                case 120:
                    baseKey = 65;
                    break;
                case 121:
                    baseKey = 131;
                    break;
                case 122:
                    baseKey = 170;
                    break;
                case 123:
                    baseKey = 110;
                    break;
                case 124:
                    baseKey = 43;
                    break;
                case 125:
                    baseKey = 218;
                    break;
                case 126:
                    baseKey = 17;
                    break;
                case 127:
                    baseKey = 161;
                    break;
                case 128:
                    baseKey = 91;
                    break;
                case 129:
                    baseKey = 213;
                    break;
                case 130:
                    baseKey = 169;
                    break;
                case 131:
                    baseKey = 4;
                    break;
                case 132:
                    baseKey = 13;
                    break;
                case 133:
                    baseKey = 11;
                    break;
                case 134:
                    baseKey = 178;
                    break;
                case 135:
                    baseKey = 226;
                    break;
                case 136:
                    baseKey = 46;
                    break;
                case 137:
                    baseKey = 171;
                    break;
                case 138:
                    baseKey = 225;
                    break;
                case 139:
                    baseKey = 24;
                    break;
                case 140:
                    baseKey = 70;
                    break;
                case 141:
                    baseKey = 5;
                    break;
                case 142:
                    baseKey = 176;
                    break;
                case 143:
                    baseKey = 251;
                    break;
                case 144:
                    baseKey = 77;
                    break;
                case 145:
                    baseKey = 71;
                    break;
                case 146:
                    baseKey = 112;
                    break;
                case 147:
                    baseKey = 139;
                    break;
                case 148:
                    baseKey = 6;
                    break;
                case 149:
                    baseKey = 205;
                    break;
                case 150:
                    baseKey = 196;
                    break;
                case 151:
                    baseKey = 75;
                    break;
                case 152:
                    baseKey = 164;
                    break;
                case 153:
                    baseKey = 194;
                    break;
                case 154:
                    baseKey = 44;
                    break;
                case 155:
                    baseKey = 212;
                    break;
                case 156:
                    baseKey = 93;
                    break;
                case 157:
                    baseKey = 51;
                    break;
                case 158:
                    baseKey = 31;
                    break;
                case 159:
                    baseKey = 126;
                    break;
                case 160:
                    baseKey = 68;
                    break;
                case 161:
                    baseKey = 105;
                    break;
                case 162:
                    baseKey = 45;
                    break;
                case 163:
                    baseKey = 121;
                    break;
                case 164:
                    baseKey = 60;
                    break;
                case 165:
                    baseKey = 207;
                    break;
                case 166:
                    baseKey = 211;
                    break;
                case 167:
                    baseKey = 22;
                    break;
                case 168:
                    baseKey = 58;
                    break;
                case 169:
                    baseKey = 73;
                    break;
                case 170:
                    baseKey = 129;
                    break;
                case 171:
                    baseKey = 238;
                    break;
                case 172:
                    baseKey = 37;
                    break;
                case 173:
                    baseKey = 39;
                    break;
                case 174:
                    baseKey = 229;
                    break;
                case 175:
                    baseKey = 152;
                    break;
                case 176:
                    baseKey = 182;
                    break;
                case 177:
                    baseKey = 94;
                    break;
                case 178:
                    baseKey = 236;
                    break;
                case 179:
                    baseKey = 38;
                    break;
                case 180:
                    baseKey = 190;
                    break;
                case 181:
                    baseKey = 160;
                    break;
                case 182:
                    baseKey = 241;
                    break;
                case 183:
                    baseKey = 132;
                    break;
                case 184:
                    baseKey = 188;
                    break;
                case 185:
                    baseKey = 210;
                    break;
                case 186:
                    baseKey = 168;
                    break;
                case 187:
                    baseKey = 15;
                    break;
                case 188:
                    baseKey = 157;
                    break;
                case 189:
                    baseKey = 223;
                    break;
                case 190:
                    baseKey = 23;
                    break;
                case 191:
                    baseKey = 249;
                    break;
                case 192:
                    baseKey = 95;
                    break;
                case 193:
                    baseKey = 54;
                    break;
                case 194:
                    baseKey = 10;
                    break;
                case 195:
                    baseKey = 137;
                    break;
                case 196:
                    baseKey = 124;
                    break;
                case 197:
                    baseKey = 88;
                    break;
                case 198:
                    baseKey = 250;
                    break;
                case 199:
                    baseKey = 219;
                    break;
                case 200:
                    baseKey = 193;
                    break;
                case 201:
                    baseKey = 63;
                    break;
                case 202:
                    baseKey = 151;
                    break;
                case 203:
                    baseKey = 115;
                    break;
                case 204:
                    baseKey = 122;
                    break;
                case 205:
                    baseKey = 133;
                    break;
                case 206:
                    baseKey = 224;
                    break;
                case 207:
                    baseKey = 26;
                    break;
                case 208:
                    baseKey = 180;
                    break;
                case 209:
                    baseKey = 138;
                    break;
                case 210:
                    baseKey = 35;
                    break;
                case 211:
                    baseKey = 217;
                    break;
                case 212:
                    baseKey = 12;
                    break;
                case 213:
                    baseKey = 7;
                    break;
                case 214:
                    baseKey = 183;
                    break;
                case 215:
                    baseKey = 140;
                    break;
                case 216:
                    baseKey = 245;
                    break;
                case 217:
                    baseKey = 42;
                    break;
                case 218:
                    baseKey = 103;
                    break;
                case 219:
                    baseKey = 221;
                    break;
                case 220:
                    baseKey = 233;
                    break;
                case 221:
                    baseKey = 220;
                    break;
                case 222:
                    baseKey = 113;
                    break;
                case 223:
                    baseKey = 173;
                    break;
                case 224:
                    baseKey = 118;
                    break;
                case 225:
                    baseKey = 48;
                    break;
                case 226:
                    baseKey = 189;
                    break;
                case 227:
                    baseKey = 231;
                    break;
                case 228:
                    baseKey = 147;
                    break;
                case 229:
                    baseKey = 128;
                    break;
                case 230:
                    baseKey = 92;
                    break;
                case 231:
                    baseKey = 80;
                    break;
                case 232:
                    baseKey = 222;
                    break;
                case 233:
                    baseKey = 29;
                    break;
                case 234:
                    baseKey = 156;
                    break;
                case 235:
                    baseKey = 145;
                    break;
                case 236:
                    baseKey = 179;
                    break;
                case 237:
                    baseKey = 79;
                    break;
                case 238:
                    baseKey = 200;
                    break;
                case 239:
                    baseKey = 19;
                    break;
                case 240:
                    baseKey = 83;
                    break;
                case 241:
                    baseKey = 32;
                    break;
                case 242:
                    baseKey = 14;
                    break;
                case 243:
                    baseKey = 239;
                    break;
                case 244:
                    baseKey = 198;
                    break;
                case 245:
                    baseKey = 33;
                    break;
                case 246:
                    baseKey = 191;
                    break;
                case 247:
                    baseKey = 206;
                    break;
                case 248:
                    baseKey = 100;
                    break;
                case 249:
                    baseKey = 21;
                    break;
                case 250:
                    baseKey = 166;
                    break;
                case 251:
                    baseKey = 82;
                    break;
                case 252:
                    baseKey = 76;
                    break;
                case 253:
                    baseKey = 209;
                    break;
                case 254:
                    baseKey = 192;
                    break;
                default:
                    baseKey = 253;
                    break;
            }

            // The low byte of key XOR index seeds even positions and its second byte odd
            // positions, each minus the base and wrapped into 0 to 255. Example: mixed 0x1234 with
            // base 100 gives 52 - 100 + 256 = 208 for even and 18 - 100 + 256 = 174 for odd.
            int mixed = key ^ index;
            int evenKey = (mixed & 0xff) - baseKey;
            if (evenKey < 0) {
                evenKey += 256;
            }

            int oddKey = ((mixed & 0xffff) >>> 8) - baseKey;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Each running key rotates right by three bits within a byte and is XORed with the
            // character just decrypted, so every character depends on all earlier ones of the same
            // parity and one altered stored character changes every later result of that parity.
            for (int i = 0; i < data.length; i++) {
                if (i % 2 == 0) {
                    data[i] = (char) (data[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ data[i]) & 0xff;
                } else {
                    data[i] = (char) (data[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ data[i]) & 0xff;
                }
            }

            // Interned so equal decrypted strings share one instance; the cache write is a plain
            // array store.
            decodedStrings[slot] = new String(data).intern();
        }

        return decodedStrings[slot];
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, leaves without a
     * throws clause; the RuntimeException return type only lets callers write throw sneakyThrow(e)
     * so the compiler sees the path end, and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
