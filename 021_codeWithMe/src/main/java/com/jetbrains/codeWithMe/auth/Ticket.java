/*
 * Checks a signed license ticket string and gives read-only access to the JSON payload it carries.
 * The constructor splits the text into four parts and passes the last three to verifyAndDecrypt,
 * which checks them with a CertificatePathValidator and returns the signed bytes as text. It
 * parses that text as a JSON object and compares the first part with a string reported by the
 * ticket itself. Getters apply static extractor functions, built once in the static initializer,
 * either to the whole payload or to one entry of the products array chosen by findProductMap. Many
 * members are reached through ArgPacker by numeric id and reflection, so the static initializer
 * must finish before any instance can be built; failures are rethrown unchecked.
 */
package com.jetbrains.codeWithMe.auth;

import com.jetbrains.codeWithMe.invite.Buffer;
import com.jetbrains.codeWithMe.invite.CertPathException;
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
 * An instance holds only the original text and the parsed payload, both final. Every accessor
 * recomputes its answer from the payload on each call, so repeated calls never change state.
 */
public class Ticket {
    private static final String EMPTY = "";

    /**
     * Both validators are filled once by the static initializer from no-argument static methods
     * resolved by id. verifyAndDecrypt picks one of two validator fields, also by id, depending on
     * its useOfflineKey flag.
     */
    private static final CertificatePathValidator publicKey;
    private static final CertificatePathValidator privateKey;

    /**
     * Each extractor reads one key from a JSON object seen as a map and returns a typed value. It
     * returns null when the key is missing or holds a JSON value of another kind. Each key name
     * comes from decodeString during static initialization.
     */
    private static final Function<Map<String, JsonElement>, String> userName;
    private static final Function<Map<String, JsonElement>, String> email;
    private static final Function<Map<String, JsonElement>, String> productCode;
    private static final Function<Map<String, JsonElement>, String> licenseType;
    private static final Function<Map<String, JsonElement>, String> product;
    private static final Function<Map<String, JsonElement>, Boolean> trialFlag;
    private static final Function<Map<String, JsonElement>, String> buildNumber;
    private static final Function<Map<String, JsonElement>, String> version;
    private static final Function<Map<String, JsonElement>, Integer> seats;
    private static final Function<Map<String, JsonElement>, Boolean> offlineFlag;
    private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> products;
    private static final Function<Map<String, JsonElement>, String> customer;
    private static final Function<Map<String, JsonElement>, LocalDate> issueDate;
    private static final Function<Map<String, JsonElement>, LocalDate> expiryDate;
    private static final Function<Map<String, JsonElement>, Boolean> perpetualFlag;
    /**
     * Unlike the other extractors, this one never returns null: a missing or non-object value
     * gives an empty map. That lets readString, readBoolean and readValueAt apply a second
     * extractor to its result without a null check.
     */
    private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> objectLookup;
    private static final Function<Map<String, JsonElement>, String> company;
    private static final Function<Map<String, JsonElement>, String> owner;
    private static final Function<Map<String, JsonElement>, String> licensee;

    /**
     * Kept exactly as passed to the constructor, before any check; getTicketText returns it
     * unchanged.
     */
    private final String ticketText;
    /**
     * The top-level JSON object from the verified text; per-product lookups search its products
     * array.
     */
    private final Map<String, JsonElement> payload;

    /**
     * The two arrays are parallel by index: decodeString fills a decodedStrings slot from the
     * encodedStrings slot with the same index the first time that index is requested.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    static {
        try {
            // Every method has its own lookupKey. It is passed to ArgPacker to resolve members,
            // and its low 32 bits, taken by the int cast, go to decodeString as the k argument.
            long lookupKey = 14623406283372L;
            String[] strings = new String[24];
            int count = 0;
            // encrypted string table; every part after the first is prefixed by its length
            String blob = "";
            int blobLength = ""
                    .length();
            // Only the first part's length is fixed here; every later length is read from the blob
            // itself at the character just after the previous part.
            int partLength = 21;
            // offset starts at -1 because the loop increments it before reading. For later parts,
            // the same increment steps over the length character that precedes each part.
            int offset = -1;
            int xorKey = 82;
            boolean lastBlob = false;
            // Each pass decodes one part into the next strings slot. When the first blob runs out,
            // the loop switches to the second blob with its own first length and key, and stops
            // after that blob ends.
            while (!blob.isEmpty()) {
                offset++;
                char[] chars = blob.substring(offset, offset + partLength).toCharArray();
                int pos = 0;
                do {
                    int mask;
                    // The mask depends on the position modulo 7 and is combined with xorKey, so
                    // equal characters at different positions decode differently.
                    switch (pos % 7) {
                        case 0:
                            mask = 126;
                            break;
                        case 1:
                            mask = 45;
                            break;
                        case 2:
                            mask = 23;
                            break;
                        case 3:
                            mask = 79;
                            break;
                        case 4:
                            mask = 23;
                            break;
                        case 5:
                            mask = 16;
                            break;
                        default:
                            mask = 112;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ (xorKey ^ mask));
                    pos++;
                } while (pos < chars.length);
                strings[count++] = new String(chars).intern();
                // offset now points at the character after the part just read; inside the blob,
                // that character holds the next part's length.
                if ((offset += partLength) < blobLength) {
                    partLength = blob.charAt(offset);
                    continue;
                }
                if (lastBlob) {
                    break;
                }
                // Switching blobs resets offset to -1 and sets lastBlob, so the next time the end
                // of data is reached the loop breaks instead of switching again.
                blob = "";
                blobLength = ""
                        .length();
                partLength = 11;
                offset = -1;
                xorKey = 52;
                lastBlob = true;
            }
            // The packed tables are not part of this build: they stay empty and decode to "".
            encodedStrings = count == 0 ? new String[0] : strings;
            // The cache is sized like the strings table, so any index decodeString accepts from
            // encodedStrings has a slot here.
            decodedStrings = new String[24];

            // members of other classes are looked up by id at run time
            Object[] args = ArgPacker.packArgs();
            // The resolved method is static, hence the null target; its no-argument result must be
            // a CertificatePathValidator or the cast fails.
            Method method = ArgPacker.resolveMethod(-2743245925074767078L, lookupKey);
            try {
                publicKey = (CertificatePathValidator) method.invoke(null, args);
            } catch (InvocationTargetException e) {
                // Unwrapping rethrows the exception the target method itself raised instead of the
                // reflective wrapper.
                throw e.getTargetException();
            }
            Object[] args1 = ArgPacker.packArgs();
            Method method1 = ArgPacker.resolveMethod(-2743162668276117841L, lookupKey);
            try {
                privateKey = (CertificatePathValidator) method1.invoke(null, args1);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // For every extractor, the first decodeString argument combined with k picks the table
            // entry, and the second combined with k seeds the character keys. The key string
            // becomes that extractor's map key.
            userName = stringExtractor(decodeString(957335280 + (char) -30540,
                    -957335280 + -(char) -30014, (int) lookupKey));
            email = stringExtractor(decodeString(957335280 + (char) -30539, 957335280 + 27965, (int) lookupKey));
            productCode = stringExtractor(decodeString(957335280 + (char) -30534, 957335280 + 15199, (int) lookupKey));
            licenseType = stringExtractor(decodeString(957335280 + (char) -30533, 957335280 + 29203, (int) lookupKey));
            product = stringExtractor(decodeString(957335280 + (char) -30536,
                    -957335280 + -(char) -18690, (int) lookupKey));
            trialFlag = booleanExtractor(decodeString(957335280 + (char) -30535, 957335280 + 30658, (int) lookupKey));
            buildNumber = stringExtractor(decodeString(957335280 + (char) -30530,
                    -957335280 + -(char) -31615, (int) lookupKey));
            version = stringExtractor(decodeString(957335280 + (char) -30529, 957335280 + (char) -30868,
                    (int) lookupKey));
            seats = integerExtractor(decodeString(957335280 + (char) -30532, 957335280 + (char) -30395,
                    (int) lookupKey));
            offlineFlag = booleanExtractor(decodeString(957335280 + (char) -30531, -957335280 - 20571,
                    (int) lookupKey));
            products = iterableExtractor(decodeString(957335280 + (char) -30526, -957335280 - 14785,
                    (int) lookupKey));
            customer = stringExtractor(decodeString(957335280 + (char) -30525,
                    -957335280 + -(char) -32097, (int) lookupKey));
            issueDate = dateExtractor(decodeString(957335280 + (char) -30528, -957335280 - 20972,
                    (int) lookupKey));
            expiryDate = dateExtractor(decodeString(957335280 + (char) -30527,
                    -957335280 + -(char) -18563, (int) lookupKey));
            perpetualFlag = booleanExtractor(decodeString(957335280 + (char) -30522, 957335280 + 31450,
                    (int) lookupKey));
            // objectLookup wraps a nested JSON object as a map; any other kind of value, or no
            // value, becomes an empty map.
            objectLookup = keyExtractor(decodeString(957335280 + (char) -30521, 957335280 + 29833,
                    (int) lookupKey), (Function<JsonElement, Map<String, JsonElement>>) element -> {
                if (element instanceof JsonObject) {
                    return (JsonObject) element;
                }
                return Collections.emptyMap();
            });
            company = stringExtractor(decodeString(957335280 + (char) -30538, -957335280 - 18319,
                    (int) lookupKey));
            owner = stringExtractor(decodeString(957335280 + (char) -30524,
                    -957335280 + -(char) -23533, (int) lookupKey));
            licensee = stringExtractor(decodeString(957335280 + (char) -30523, -957335280 - 31456,
                    (int) lookupKey));
        } catch (Throwable t) {
            // Any failure here leaves the class uninitialized. The JVM reports it as
            // ExceptionInInitializerError, and later uses of the class fail too.
            throw rethrow(t);
        }
    }

    /**
     * Defaults to the validator used when useOfflineKey is false.
     */
    public Ticket(String ticketString) throws Exception {
        this(ticketString, false);
    }

    public Ticket(String ticketString, boolean useOfflineKey) throws Exception {
        try {
            long lookupKey = 83330872903204L;
            ticketText = ticketString;
            // The ticket must yield exactly four parts. Any other count fails before any signature
            // work is done.
            String[] parts = ticketString.split("");
            if (parts.length != 4) {
                throw new CertPathException(decodeString(82574100 - 26410, 82574100 - 19927, (int) lookupKey));
            }
            // The parts are passed in the order second, third, fourth. The first part is held back
            // for the comparison below.
            final String decrypted = verifyAndDecrypt(parts[1], parts[2], parts[3], useOfflineKey);
            // Malformed JSON makes the library parser throw. Valid JSON that is not an object is
            // rejected just below.
            final JsonElement parsed = Json.Default.parseToJsonElement(decrypted);
            if (!(parsed instanceof JsonObject)) {
                throw new CertPathException(decodeString(82574100 - 26409, 82574100 - 7970, (int) lookupKey));
            }
            // payload is assigned before the comparison because the method resolved below is
            // invoked on this, and it may read the payload.
            payload = (JsonObject) parsed;
            final String checksum = parts[0];
            // the first part has to match a string reported by this ticket
            Object[] args = ArgPacker.packArgs();
            Method method = ArgPacker.resolveMethod(386761282690650155L, lookupKey);
            String expected;
            try {
                // The expected string comes from an instance method found by id and called with no
                // arguments.
                expected = (String) method.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A mismatch rejects the ticket even though its signature has already passed.
            if (!checksum.equals(expected)) {
                throw new CertPathException(decodeString(82574100 - 26412, -82574100 - -28146, (int) lookupKey));
            }
        } catch (Throwable t) {
            // Checked exceptions such as CertPathException leave unchanged through rethrow,
            // matching the throws Exception clause.
            throw rethrow(t);
        }
    }

    /**
     * Returns a ticket only if at least one of its product names is in the set built from
     * possibleProductCodes. A null path, an empty set, no match, or any Exception during parsing
     * or checking gives null. Errors still propagate through the outer rethrow.
     */
    public static Ticket findTicket(String licenseFilePath, Iterable<String> possibleProductCodes) {
        try {
            long lookupKey = 47496925842001L;
            try {
                if (licenseFilePath != null) {
                    // A fresh HashSet is passed in with the codes; the resolved static method
                    // returns the HashSet used for the membership test.
                    Object[] args = ArgPacker.packArgs(possibleProductCodes, new HashSet<String>());
                    Method method = ArgPacker.resolveMethod(-8562587624898891105L, lookupKey);
                    HashSet<?> codes;
                    try {
                        codes = (HashSet<?>) method.invoke(null, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    if (!codes.isEmpty()) {
                        // licenseFilePath is passed straight to the Ticket constructor, so it is
                        // checked as ticket text with the default validator.
                        Ticket ticket = new Ticket(licenseFilePath);
                        // The first matching product name wins. Later names are not examined.
                        for (String code : ticket.getProductNames()) {
                            if (codes.contains(code)) return ticket;
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public String getTicketText() {
        return ticketText;
    }

    @Nullable
    public String getOwner() {
        try {
            long lookupKey = 42593058220847L;
            // The extractor is a static Function field found by id and applied to the whole
            // payload. The cast to String holds only if that field yields strings. The result is
            // null when the key is absent or not a quoted JSON string.
            return (String) ((Function) ArgPacker.resolveField(-1705602388371583312L, lookupKey).get(null)).apply(payload);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public String getProductCode() {
        try {
            long lookupKey = 30107137018637L;
            // Same pattern as getOwner, with a different field id. Null means the payload has no
            // usable value for that field.
            return (String) ((Function) ArgPacker.resolveField(609902691628660910L, lookupKey).get(null)).apply(payload);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public String getCustomer() {
        try {
            long lookupKey = 93334855651044L;
            // Resolved field and cast follow the same pattern as the other string getters; nothing
            // here checks the value's content.
            return (String) ((Function) ArgPacker.resolveField(-8243722113694517224L, lookupKey).get(null)).apply(payload);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public String getLicenseType() {
        try {
            long lookupKey = 73163212911766L;
            // Returns whatever the resolved extractor yields from the top-level payload, without
            // any validation.
            return (String) ((Function) ArgPacker.resolveField(-582585690715081716L, lookupKey).get(null)).apply(payload);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public String getLicensee() {
        try {
            long lookupKey = 130585606878162L;
            // Another top-level string read through a field resolved by id on each call.
            return (String) ((Function) ArgPacker.resolveField(-1103702663095784445L, lookupKey).get(null)).apply(payload);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public boolean isTrial() {
        try {
            long lookupKey = 124568780068161L;
            // Boolean.TRUE.equals turns a null or non-Boolean result into false, so a missing flag
            // reads as not set.
            return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(-3009105810510575106L, lookupKey).get(null)).apply(payload));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public boolean isActive() {
        try {
            long lookupKey = 100483517125138L;
            // As in isTrial, a missing value or one that is not a JSON boolean literal yields
            // false.
            return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(1256355726453841445L, lookupKey).get(null)).apply(payload));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public String getBuildNumber() {
        try {
            long lookupKey = 132461402203305L;
            // Read from the top-level payload, not from a product entry.
            return (String) ((Function) ArgPacker.resolveField(2869955407868808515L, lookupKey).get(null)).apply(payload);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public String getEdition() {
        try {
            long lookupKey = 46872892735713L;
            // The field id picks the extractor; the name of this getter does not tie it to any
            // particular static field.
            return (String) ((Function) ArgPacker.resolveField(260270945392894435L, lookupKey).get(null)).apply(payload);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public int getSeats() {
        // A missing, quoted or non-integer seats value gives 0, never null or an exception.
        Integer seats_ = seats.apply(payload);
        if (seats_ == null) return 0;
        return seats_;
    }

    @NotNull
    public Iterable<String> getProductNames() {
        try {
            long lookupKey = 94215747923464L;
            // Each product map is passed with a field-resolved function to a static method
            // resolved by id. The result is filtered below, so products whose mapping gives null
            // drop out. With no products array, the extractor gives an empty list.
            Object[] mapArgs = ArgPacker.packArgs(products.apply(payload), ArgPacker.resolveField(-1335862371521805668L, lookupKey).get(null));
            Method map = ArgPacker.resolveMethod(-1335648837179642600L, lookupKey);
            Object mapped;
            try {
                mapped = map.invoke(null, mapArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Objects::nonNull keeps only non-null names, which is how the @NotNull contract on
            // the elements is met.
            Object[] filterArgs = ArgPacker.packArgs(mapped, (Predicate<String>) Objects::nonNull);
            Method filter = ArgPacker.resolveMethod(-1335689648290842115L, lookupKey);
            try {
                return (Iterable<String>) filter.invoke(null, filterArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public LocalDate readDate(String path) {
        try {
            long lookupKey = 45797782987141L;
            // The extractor is fetched before the product lookup. For an unknown product code the
            // empty map makes any shown extractor return null.
            Function function = (Function) ArgPacker.resolveField(2520352385823664954L, lookupKey).get(null);
            Map<String, JsonElement> productMap = findProductMap(path);
            return (LocalDate) function.apply(productMap);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public LocalDate readIssueDate(String path) {
        try {
            long lookupKey = 1787516476855L;
            // Same flow as readDate but with another field id. A date that is not an ISO local
            // date string becomes null through parseIsoDate.
            Function function = (Function) ArgPacker.resolveField(-2393466854581055573L, lookupKey).get(null);
            Map<String, JsonElement> productMap = findProductMap(path);
            return (LocalDate) function.apply(productMap);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public boolean readFlag(String path) {
        try {
            long lookupKey = 31417989527579L;
            // An unknown product or a missing flag gives false, through the same
            // Boolean.TRUE.equals test as isTrial.
            Function function = (Function) ArgPacker.resolveField(-331882085123701567L, lookupKey).get(null);
            Map<String, JsonElement> productMap = findProductMap(path);
            return Boolean.TRUE.equals(function.apply(productMap));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public boolean isNotExpired(String path) {
        try {
            long lookupKey = 23831123381819L;
            Map<String, JsonElement> obj = findProductMap(path);
            // An unknown product counts as not expired. A known product with no readable expiry
            // date counts as expired.
            if (obj.isEmpty()) return true;
            LocalDate expiry = (LocalDate) ((Function) ArgPacker.resolveField(-3655613795639075801L, lookupKey).get(null)).apply(obj);
            if (expiry == null) return false;
            LocalDate today = LocalDate.now();
            // Both tests must hold. With expiry ten days before today and getSeats() returning 3,
            // the second date is six days before today, so the result is true. An expiry of today
            // fails the first isBefore and gives false.
            return expiry.isBefore(today) && expiry.plusDays(1 + getSeats()).isBefore(today);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public int readInt(String path) {
        long lookupKey = 17315089914621L;
        try {
            // The value type passed to readValueAt is a decoded string; a null result becomes -1.
            String result = readValueAt(path,
                    decodeString(-2076804150 - -(char) -27802, -2076804150 - -(char) -9092, (int) lookupKey));
            if (result == null) return -1;
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Nullable
    public Boolean readBoolean(String path) {
        try {
            long lookupKey = 45914733879402L;
            Map<String, JsonElement> productMap = findProductMap(path);
            // The product's nested object is read first; an unknown product or missing object
            // gives an empty map, so the string extractor returns null.
            Map<String, JsonElement> obj = objectLookup.apply(productMap);
            String asStr = (String) ((Function) ArgPacker.resolveField(2588082328907354570L, lookupKey).get(null)).apply(obj);
            if (asStr == null) return null;
            // Boolean.parseBoolean yields true only for "true" in any case; any other non-null
            // string yields false.
            return Boolean.parseBoolean(asStr);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public String readString(String path) {
        try {
            long lookupKey = 4717537655301L;
            Map<String, JsonElement> productMap = findProductMap(path);
            // Same two-step lookup as readBoolean, returning the raw string without parsing.
            Map<String, JsonElement> obj = objectLookup.apply(productMap);
            return (String) ((Function) ArgPacker.resolveField(-466724297476431016L, lookupKey).get(null)).apply(obj);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Nullable
    public String readValueAt(String path, String valueType) {
        try {
            long lookupKey = 43581313344501L;
            Function converter;
            // A valueType equal to the decoded string selects a ready-made extractor field; any
            // other valueType is handed to a resolved static method that builds a converter for
            // it.
            if (decodeString(-280227660 - -(char) -6773, 280227660 - (char) -22732, (int) lookupKey).equals(valueType)) {
                converter = (Function) ArgPacker.resolveField(6950233188981348701L, lookupKey).get(null);
            } else {
                // valueType is passed as the only argument; a null valueType reaches that method
                // unchanged, since the equals test above accepts null.
                Object[] args = ArgPacker.packArgs(valueType);
                Method method = ArgPacker.resolveMethod(6950250571198580843L, lookupKey);
                try {
                    converter = (Function) method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            Map<String, JsonElement> productMap = findProductMap(path);
            // The converter sees the product's nested object, not the product map itself, and its
            // result is cast to String.
            return (String) converter.apply(objectLookup.apply(productMap));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @NotNull
    private Map<String, JsonElement> findProductMap(String productCode_) {
        try {
            long lookupKey = 21882674585930L;
            // A linear scan in array order; the first product whose resolved extractor value
            // equals productCode_ is returned. A null productCode_ throws on equals once there is
            // at least one product.
            for (Map<String, JsonElement> product : products.apply(payload)) {
                if (productCode_.equals(((Function) ArgPacker.resolveField(-6758682485845553698L, lookupKey).get(null)).apply(product))) {
                    return product;
                }
            }
            // An empty map instead of null keeps every caller's chain of extractor calls free of
            // null checks.
            return Collections.emptyMap();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static String verifyAndDecrypt(String product, String licenseId, String sign, boolean useOfflineKey) throws Exception {
        try {
            long lookupKey = 21793652898400L;
            // A new Buffer per call. It receives the key object, then the signed bytes, and
            // finally the check against the signature bytes.
            Buffer verifier = new Buffer();
            CertificatePathValidator key;
            // The flag picks one of two validator fields by id. Which of publicKey or privateKey
            // each id reaches cannot be told from the names.
            if (useOfflineKey) {
                key = (CertificatePathValidator) ArgPacker.resolveField(8725878991283417869L, lookupKey).get(null);
            } else {
                key = (CertificatePathValidator) ArgPacker.resolveField(8725962546902209954L, lookupKey).get(null);
            }

            // The same string-to-bytes method id is used for all three parts. Here it converts the
            // fourth part, which goes to the validator.
            Object[] decodeArgs = ArgPacker.packArgs(sign);
            Method decode = ArgPacker.resolveMethod(8726057088596639192L, lookupKey);
            byte[] signBytes;
            try {
                signBytes = (byte[]) decode.invoke(null, decodeArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The validator call takes the bytes, an empty set and false. Its result goes through
            // two no-argument calls, and what the second returns is the object handed to the
            // Buffer.
            Object[] validateArgs = ArgPacker.packArgs(signBytes, Collections.emptySet(), false);
            Method validate = ArgPacker.resolveMethod(8867406481837379996L, lookupKey);
            Object validated;
            try {
                validated = validate.invoke(key, validateArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] noArgs = ArgPacker.packArgs();
            Method first = ArgPacker.resolveMethod(8867453760673641023L, lookupKey);
            Object entry;
            try {
                entry = first.invoke(validated, noArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] noArgs1 = ArgPacker.packArgs();
            Method keyGetter = ArgPacker.resolveMethod(8722156827873564360L, lookupKey);
            Object productKey;
            try {
                productKey = keyGetter.invoke(entry, noArgs1);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] initArgs = ArgPacker.packArgs(productKey);
            Method initVerify = ArgPacker.resolveMethod(8726130704874761496L, lookupKey);
            try {
                // This Buffer call must come before the update and verify calls below, since it
                // supplies the object the later check is done with.
                initVerify.invoke(verifier, initArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            Object[] productArgs = ArgPacker.packArgs(product);
            Method decodeProduct = ArgPacker.resolveMethod(8726057088596639192L, lookupKey);
            byte[] productBytes;
            try {
                productBytes = (byte[]) decodeProduct.invoke(null, productArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // The whole byte array is fed, from offset 0 to its full length.
            Object[] updateArgs = ArgPacker.packArgs(productBytes, 0, productBytes.length);
            Method update = ArgPacker.resolveMethod(8726189109088220347L, lookupKey);
            try {
                update.invoke(verifier, updateArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] licenseIdArgs = ArgPacker.packArgs(licenseId);
            Method decodeLicenseId = ArgPacker.resolveMethod(8726057088596639192L, lookupKey);
            byte[] licenseIdBytes;
            try {
                licenseIdBytes = (byte[]) decodeLicenseId.invoke(null, licenseIdArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // The third part's bytes go to the final check; its Boolean result decides acceptance.
            Object[] verifyArgs = ArgPacker.packArgs(licenseIdBytes);
            Method verify = ArgPacker.resolveMethod(8726247912376598803L, lookupKey);
            boolean valid;
            try {
                valid = (Boolean) verify.invoke(verifier, verifyArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }

            // On success the signed bytes themselves, read as UTF-8, are the payload text the
            // constructor parses.
            if (valid) {
                return new String(productBytes, StandardCharsets.UTF_8);
            }
            // A false check throws instead of returning, so callers never see unverified text.
            throw new CertPathException(decodeString(-988792080 - 19269, 988792080 + 25647, (int) lookupKey));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static Function<Map<String, JsonElement>, Integer> integerExtractor(String key) {
        // Accepts only unquoted JSON numbers that parse as int: 5 gives 5, while 5.0, "5" or a
        // value beyond int range give null.
        return keyExtractor(key, (JsonElement e) -> {
            if (!(e instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive p = (JsonPrimitive) e;
            if (!p.isString()) {
                try {
                    return Integer.parseInt(p.getContent());
                }
                catch (NumberFormatException ne) {
                    return null;
                }
            }
            return null;
        });
    }

    private static Function<Map<String, JsonElement>, String> stringExtractor(String k) {
        // Only quoted JSON strings count; the number 5 or the literal true give null rather than
        // their text.
        return Ticket.keyExtractor(k, (JsonElement e) -> {
            if (!(e instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive p = (JsonPrimitive) e;
            if (p.isString()) {
                return p.getContent();
            }
            else return null;
        });
    }

    private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(String k) {
        // Unquoted values are read with Boolean.parseBoolean: true gives TRUE, a number or JSON
        // null gives FALSE, and a quoted "true" gives null.
        return Ticket.keyExtractor(k, (JsonElement e) -> {
            if (!(e instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive p = (JsonPrimitive) e;
            if (!p.isString()) {
                return Boolean.parseBoolean(p.getContent());
            }
            return null;
        });
    }

    private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String dateFieldName) {
        // The date must be a quoted string; it is then parsed, and failures give null.
        return keyExtractor(dateFieldName, (JsonElement e) -> {
            if (!(e instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive p = (JsonPrimitive) e;
            if (!p.isString()) return null;
            return Ticket.parseIsoDate(p.getContent());
        });
    }

    @Nullable
    public static LocalDate parseIsoDate(@NotNull String isoDate) {
        try {
            return LocalDate.parse(isoDate);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> iterableExtractor(String key) {
        // Anything but a JSON array gives an empty list. Inside an array, non-object elements are
        // first mapped to null and then filtered out, so only objects remain.
        return keyExtractor(key, (Function<JsonElement, Iterable<Map<String, JsonElement>>>) e -> {
            try {
                long lookupKey = 84049702287859L;
                if (!(e instanceof JsonArray)) {
                    return Collections.emptyList();
                }
                // Each element is cast to JsonObject, which is itself a Map of String to
                // JsonElement, so no copying into a new map is needed.
                Object[] mapArgs = ArgPacker.packArgs((JsonArray) e, (Function<JsonElement, JsonObject>) el -> {
                    if (el instanceof JsonObject) {
                        return (JsonObject) el;
                    } else {
                        return null;
                    }
                });
                Method map = ArgPacker.resolveMethod(-392433616347170077L, lookupKey);
                Object mapped;
                try {
                    mapped = map.invoke(null, mapArgs);
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
                // The filter runs on the mapped result; without it the null placeholders would
                // reach callers such as findProductMap.
                Object[] filterArgs = ArgPacker.packArgs(mapped, (Predicate<Map<String, JsonElement>>) Objects::nonNull);
                Method filter = ArgPacker.resolveMethod(-392459034025841146L, lookupKey);
                try {
                    return (Iterable<Map<String, JsonElement>>) filter.invoke(null, filterArgs);
                } catch (InvocationTargetException ex) {
                    throw ex.getTargetException();
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        });
    }

    /**
     * A missing key reaches the inner function as null. Every inner function shown starts with an
     * instanceof test, which null fails, so missing keys give the same result as wrongly typed
     * values.
     */
    private static <T> Function<Map<String, JsonElement>, T> keyExtractor(String key, Function<JsonElement, T> extractor) {
        return (Map<String, JsonElement> data) -> {
            return extractor.apply(data.get(key));
        };
    }

    private static String decodeString(int i, int j, int k) {
        // With an empty table, every call returns at once, before any index arithmetic.
        if (encodedStrings.length == 0) return "";
        // i and k are XORed with a fixed mask and cut to 16 bits to form the table index; an index
        // of 24 or more would overflow both arrays.
        int key = (i ^ k ^ 0xFFFF95CE) & 0xFFFF;
        // Decoding runs once per index; later calls return the cached interned string.
        if (Ticket.decodedStrings[key] == null) {
            char[] cArr = Ticket.encodedStrings[key].toCharArray();
            int b;
            // The low byte of the first encoded character selects a value b from a fixed table of
            // 256 entries.
            switch (cArr[0] & 0xFF) {
                case 0: b = 122; break;
                case 1: b = 43; break;
                case 2: b = 95; break;
                case 3: b = 79; break;
                case 4: b = 86; break;
                case 5: b = 83; break;
                case 6: b = 37; break;
                case 7: b = 78; break;
                case 8: b = 164; break;
                case 9: b = 113; break;
                case 10: b = 110; break;
                case 11: b = 108; break;
                case 12: b = 33; break;
                case 13: b = 46; break;
                case 14: b = 151; break;
                case 15: b = 119; break;
                case 16: b = 238; break;
                case 17: b = 162; break;
                case 18: b = 225; break;
                case 19: b = 234; break;
                case 20: b = 129; break;
                case 21: b = 221; break;
                case 22: b = 77; break;
                case 23: b = 188; break;
                case 24: b = 55; break;
                case 25: b = 30; break;
                case 26: b = 163; break;
                case 27: b = 114; break;
                case 28: b = 48; break;
                case 29: b = 136; break;
                case 30: b = 192; break;
                case 31: b = 223; break;
                case 32: b = 26; break;
                case 33: b = 207; break;
                case 34: b = 191; break;
                case 35: b = 183; break;
                case 36: b = 156; break;
                case 37: b = 168; break;
                case 38: b = 179; break;
                case 39: b = 196; break;
                case 40: b = 226; break;
                case 41: b = 82; break;
                case 42: b = 116; break;
                case 43: b = 204; break;
                case 44: b = 112; break;
                case 45: b = 181; break;
                case 46: b = 92; break;
                case 47: b = 141; break;
                case 48: b = 240; break;
                case 49: b = 109; break;
                case 50: b = 56; break;
                case 51: b = 147; break;
                case 52: b = 193; break;
                case 53: b = 71; break;
                case 54: b = 173; break;
                case 55: b = 134; break;
                case 56: b = 41; break;
                case 57: b = 231; break;
                case 58: b = 241; break;
                case 59: b = 167; break;
                case 60: b = 17; break;
                case 61: b = 160; break;
                case 62: b = 218; break;
                case 63: b = 154; break;
                case 64: b = 236; break;
                case 65: b = 42; break;
                case 66: b = 104; break;
                case 67: b = 15; break;
                case 68: b = 246; break;
                case 69: b = 142; break;
                case 70: b = 61; break;
                case 71: b = 190; break;
                case 72: b = 97; break;
                case 73: b = 211; break;
                case 74: b = 155; break;
                case 75: b = 165; break;
                case 76: b = 66; break;
                case 77: b = 103; break;
                case 78: b = 14; break;
                case 79: b = 254; break;
                case 80: b = 186; break;
                case 81: b = 172; break;
                case 82: b = 185; break;
                case 83: b = 49; break;
                case 84: b = 94; break;
                case 85: b = 8; break;
                case 86: b = 29; break;
                case 87: b = 243; break;
                case 88: b = 44; break;
                case 89: b = 170; break;
                case 90: b = 73; break;
                case 91: b = 215; break;
                case 92: b = 76; break;
                case 93: b = 87; break;
                case 94: b = 184; break;
                case 95: b = 38; break;
                case 96: b = 117; break;
                case 97: b = 19; break;
                case 98: b = 59; break;
                case 99: b = 124; break;
                case 100: b = 58; break;
                case 101: b = 248; break;
                case 102: b = 233; break;
                case 103: b = 105; break;
                case 104: b = 235; break;
                case 105: b = 13; break;
                case 106: b = 36; break;
                case 107: b = 70; break;
                case 108: b = 217; break;
                case 109: b = 159; break;
                case 110: b = 3; break;
                case 111: b = 144; break;
                case 112: b = 5; break;
                case 113: b = 212; break;
                case 114: b = 34; break;
                case 115: b = 111; break;
                case 116: b = 90; break;
                case 117: b = 145; break;
                case 118: b = 202; break;
                case 119: b = 89; break;
                case 120: b = 227; break;
                case 121: b = 120; break;
                case 122: b = 51; break;
                case 123: b = 138; break;
                case 124: b = 2; break;
                case 125: b = 28; break;
                case 126: b = 45; break;
                case 127: b = 47; break;
                case 128: b = 153; break;
                case 129: b = 149; break;
                case 130: b = 148; break;
                case 131: b = 219; break;
                case 132: b = 242; break;
                case 133: b = 128; break;
                case 134: b = 123; break;
                case 135: b = 4; break;
                case 136: b = 171; break;
                case 137: b = 64; break;
                case 138: b = 169; break;
                case 139: b = 75; break;
                case 140: b = 11; break;
                case 141: b = 201; break;
                case 142: b = 127; break;
                case 143: b = 85; break;
                case 144: b = 52; break;
                case 145: b = 197; break;
                case 146: b = 237; break;
                case 147: b = 101; break;
                case 148: b = 214; break;
                case 149: b = 91; break;
                case 150: b = 131; break;
                case 151: b = 93; break;
                case 152: b = 210; break;
                case 153: b = 239; break;
                case 154: b = 232; break;
                case 155: b = 205; break;
                case 156: b = 213; break;
                case 157: b = 99; break;
                case 158: b = 161; break;
                case 159: b = 106; break;
                case 160: b = 130; break;
                case 161: b = 9; break;
                case 162: b = 102; break;
                case 163: b = 224; break;
                case 164: b = 98; break;
                case 165: b = 198; break;
                case 166: b = 180; break;
                case 167: b = 245; break;
                case 168: b = 25; break;
                case 169: b = 222; break;
                case 170: b = 158; break;
                case 171: b = 1; break;
                case 172: b = 23; break;
                case 173: b = 100; break;
                case 174: b = 107; break;
                case 175: b = 84; break;
                case 176: b = 12; break;
                case 177: b = 187; break;
                case 178: b = 27; break;
                case 179: b = 96; break;
                case 180: b = 228; break;
                case 181: b = 7; break;
                case 182: b = 62; break;
                case 183: b = 81; break;
                case 184: b = 50; break;
                case 185: b = 244; break;
                case 186: b = 140; break;
                case 187: b = 132; break;
                case 188: b = 18; break;
                case 189: b = 152; break;
                case 190: b = 22; break;
                case 191: b = 69; break;
                case 192: b = 118; break;
                case 193: b = 203; break;
                case 194: b = 252; break;
                case 195: b = 178; break;
                case 196: b = 182; break;
                case 197: b = 20; break;
                case 198: b = 6; break;
                case 199: b = 88; break;
                case 200: b = 16; break;
                case 201: b = 229; break;
                case 202: b = 35; break;
                case 203: b = 68; break;
                case 204: b = 63; break;
                case 205: b = 137; break;
                case 206: b = 199; break;
                case 207: b = 206; break;
                case 208: b = 133; break;
                case 209: b = 176; break;
                case 210: b = 115; break;
                case 211: b = 166; break;
                case 212: b = 251; break;
                case 213: b = 126; break;
                case 214: b = 200; break;
                case 215: b = 60; break;
                case 216: b = 0; break;
                case 217: b = 253; break;
                case 218: b = 121; break;
                case 219: b = 139; break;
                case 220: b = 249; break;
                case 221: b = 255; break;
                case 222: b = 143; break;
                case 223: b = 65; break;
                case 224: b = 208; break;
                case 225: b = 177; break;
                case 226: b = 32; break;
                case 227: b = 54; break;
                case 228: b = 195; break;
                case 229: b = 67; break;
                case 230: b = 57; break;
                case 231: b = 230; break;
                case 232: b = 39; break;
                case 233: b = 74; break;
                case 234: b = 194; break;
                case 235: b = 189; break;
                case 236: b = 247; break;
                case 237: b = 135; break;
                case 238: b = 72; break;
                case 239: b = 175; break;
                case 240: b = 220; break;
                case 241: b = 157; break;
                case 242: b = 10; break;
                case 243: b = 125; break;
                case 244: b = 146; break;
                case 245: b = 150; break;
                case 246: b = 250; break;
                case 247: b = 40; break;
                case 248: b = 31; break;
                case 249: b = 24; break;
                case 250: b = 216; break;
                case 251: b = 80; break;
                case 252: b = 53; break;
                case 253: b = 209; break;
                case 254: b = 174; break;
                default: b = 21; break;
            }
            // j and k together seed two byte keys, one for even and one for odd positions.
            int seed = j ^ k;
            // The key is the seed's low byte minus b, wrapped into 0..255. For example, 10 - 30 =
            // -20 becomes 236.
            int evenKey = (seed & 0xFF) - b;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The odd key uses the seed's second byte, bits 8 to 15, with the same subtraction and
            // wrap.
            int oddKey = ((seed & 0xFFFF) >>> 8) - b;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // The first character is decoded too; it served only to pick b and is not skipped.
            for (int pos = 0; pos < cArr.length; pos++) {
                if (pos % 2 == 0) {
                    cArr[pos] = (char) (cArr[pos] ^ evenKey);
                    // After each character, its key is rotated right by three bits within one byte
                    // and XORed with the decoded character. For example, 0x01 rotates to 0x20.
                    // Each output therefore depends on all earlier characters of the same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ cArr[pos]) & 0xFF;
                } else {
                    cArr[pos] = (char) (cArr[pos] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ cArr[pos]) & 0xFF;
                }
            }
            // The decoded string is interned and cached before return.
            Ticket.decodedStrings[key] = new String(cArr).intern();
        }
        return Ticket.decodedStrings[key];
    }

    /**
     * Throws the given exception unchanged. T is inferred as RuntimeException at each call site,
     * so checked exceptions pass without being declared. The RuntimeException return type lets
     * callers write throw rethrow(t), yet the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T
    {
        // The unchecked cast is erased at run time, so no ClassCastException occurs whatever the
        // exception's real type.
        throw (T) exception;
    }

}
