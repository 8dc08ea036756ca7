package com.jetbrains.codeWithMe.invite;

import com.intellij.ide.C.K.oy;

import java.lang.reflect.InvocationTargetException;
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

@SuppressWarnings({"all"})
public class InviteLink {
    private static final String emptyString = "";
    private static final CertChainBuilder primaryCodec;
    private static final CertChainBuilder secondaryCodec;
    private static final Function<Map<String, JsonElement>, String> nameField;
    private static final Function<Map<String, JsonElement>, String> hostField;
    private static final Function<Map<String, JsonElement>, String> titleField;
    private static final Function<Map<String, JsonElement>, String> descriptionField;
    private static final Function<Map<String, JsonElement>, String> ownerField;
    private static final Function<Map<String, JsonElement>, Boolean> activeFlag;
    private static final Function<Map<String, JsonElement>, String> emailField;
    private static final Function<Map<String, JsonElement>, String> codeField;
    private static final Function<Map<String, JsonElement>, Integer> countField;
    private static final Function<Map<String, JsonElement>, Boolean> verifiedFlag;
    private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> nestedListField;
    private static final Function<Map<String, JsonElement>, String> versionField;
    private static final Function<Map<String, JsonElement>, LocalDate> expiryField;
    private static final Function<Map<String, JsonElement>, LocalDate> createdField;
    private static final Function<Map<String, JsonElement>, Boolean> enabledFlag;
    private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> nestedMapField;
    private static final Function<Map<String, JsonElement>, String> typeField;
    private static final Function<Map<String, JsonElement>, String> idField;
    private static final Function<Map<String, JsonElement>, String> labelField;
    private final String rawValue;
    private final Map<String, JsonElement> dataMap;
    private static final String[] stringTable;
    private static final String[] decodedCache;

    static {
        try {
            long seed = 44326573696427L;
            // Builds the encoded string table from two length-prefixed blobs
            String[] table = new String[24];
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            int chunkLength = '\u0015';
            int position = -1;
            int chunkKey = 28;
            boolean secondBlob = false;
            while (true) {
                position++;
                char[] chars = blob.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 101;
                            break;
                        case 1:
                            mask = 88;
                            break;
                        case 2:
                            mask = 126;
                            break;
                        case 3:
                            mask = 54;
                            break;
                        case 4:
                            mask = 64;
                            break;
                        case 5:
                            mask = 30;
                            break;
                        default:
                            mask = 20;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (chunkKey ^ mask));
                    index++;
                } while (index < chars.length);
                table[count++] = new String(chars).intern();
                if ((position += chunkLength) < blobLength) {
                    chunkLength = blob.charAt(position);
                    continue;
                }
                if (secondBlob) {
                    break;
                }
                blob = "";
                blobLength = "".length();
                chunkLength = '\u000b';
                position = -1;
                chunkKey = 18;
                secondBlob = true;
            }
            stringTable = table;
            decodedCache = new String[24];

            // Both codecs come from factory methods resolved at runtime
            try {
                primaryCodec = (CertChainBuilder) oy.d(-1861761909105420478L, seed).invoke(null, oy.d());
            } catch (InvocationTargetException e) {
                throw sneakyThrow(e.getTargetException());
            }
            try {
                secondaryCodec = (CertChainBuilder) oy.d(-1861681532676810230L, seed).invoke(null, oy.d());
            } catch (InvocationTargetException e) {
                throw sneakyThrow(e.getTargetException());
            }
            nameField = stringExtractor(decodeString(1783731630 + (char) -14573, 1783731630 + 27383, (int) seed));
            hostField = stringExtractor(decodeString(1783731630 + (char) -14574, -1783731630 + -(char) -6744, (int) seed));
            titleField = stringExtractor(decodeString(1783731630 + (char) -14559, 1783731630 + 28808, (int) seed));
            descriptionField = stringExtractor(decodeString(1783731630 + (char) -14560, 1783731630 + 32316, (int) seed));
            ownerField = stringExtractor(decodeString(1783731630 + (char) -14561, -1783731630 + -(char) -32131, (int) seed));
            activeFlag = boolExtractor(decodeString(1783731630 + (char) -14562, -1783731630 + -(char) -23277, (int) seed));
            emailField = stringExtractor(decodeString(1783731630 + (char) -14563, 1783731630 + (char) -28008, (int) seed));
            codeField = stringExtractor(decodeString(1783731630 + (char) -14564, 1783731630 + (char) -8542, (int) seed));
            countField = intExtractor(decodeString(1783731630 + (char) -14565, -1783731630 + -(char) -17098, (int) seed));
            verifiedFlag = boolExtractor(decodeString(1783731630 + (char) -14566, -1783731630 + -(char) -24597, (int) seed));
            nestedListField = listExtractor(decodeString(1783731630 + (char) -14551, -1783731630 + -(char) -22652, (int) seed));
            versionField = stringExtractor(decodeString(1783731630 + (char) -14552, 1783731630 + 31410, (int) seed));
            expiryField = dateExtractor(decodeString(1783731630 + (char) -14553, -1783731630 + -(char) -6736, (int) seed));
            createdField = dateExtractor(decodeString(1783731630 + (char) -14554, -1783731630 + -(char) -26766, (int) seed));
            enabledFlag = boolExtractor(decodeString(1783731630 + (char) -14555, 1783731630 + (char) -17564, (int) seed));
            nestedMapField = extractor(decodeString(1783731630 + (char) -14556, 1783731630 + (char) -7654, (int) seed),
                    element -> {
                        if (element instanceof JsonObject) {
                            return (JsonObject) element;
                        }
                        return Collections.emptyMap();
                    });
            typeField = stringExtractor(decodeString(1783731630 + (char) -14571, 1783731630 + (char) -31972, (int) seed));
            idField = stringExtractor(decodeString(1783731630 + (char) -14557, 1783731630 + (char) -8387, (int) seed));
            labelField = stringExtractor(decodeString(1783731630 + (char) -14558, -1783731630 + -(char) -25981, (int) seed));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public InviteLink(String encodedCode) throws Exception {
        this(encodedCode, false);
    }

    public InviteLink(String encodedCode, boolean b) throws Exception {
        long seed = 71731964913400L;
        this.rawValue = encodedCode;
        String[] parts = encodedCode.split("");
        if (parts.length != 4) {
            throw new CertChainException(decodeString(-1716099510 - 18102, 1716099510 + 11655, (int) seed));
        }
        Json.Default json = Json.Default;
        String jsonText = decrypt(parts[1], parts[2], parts[3], b);
        JsonElement element = json.parseToJsonElement(jsonText);
        if (!(element instanceof JsonObject)) {
            throw new CertChainException(decodeString(-1716099510 - 18101, -1716099510 - -3884, (int) seed));
        }
        this.dataMap = (JsonObject) element;
        if (!parts[0].equals(this.getCode())) {
            throw new CertChainException(decodeString(-1716099510 - 18100, -1716099510 - -5819, (int) seed));
        }
    }

    public static InviteLink findMatching(String encoded, Iterable<String> roles) {
        long seed = 88697498298320L;
        try {
            if (encoded != null) {
                HashSet<?> permitted;
                try {
                    permitted = (HashSet<?>) oy.d(-1969352321439316561L, seed).invoke(null, oy.a(roles, new HashSet<String>()));
                } catch (InvocationTargetException e) {
                    throw sneakyThrow(e.getTargetException());
                }
                if (!permitted.isEmpty()) {
                    InviteLink link = new InviteLink(encoded);
                    for (String provided : link.getNames()) {
                        if (permitted.contains(provided)) {
                            return link;
                        }
                    }
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public String getRawValue() {
        return this.rawValue;
    }

    @Nullable
    public String getName() {
        return nameField.apply(this.dataMap);
    }

    @Nullable
    public String getTitle() {
        return titleField.apply(this.dataMap);
    }

    @Nullable
    public String getHost() {
        return hostField.apply(this.dataMap);
    }

    @Nullable
    public String getDescription() {
        return descriptionField.apply(this.dataMap);
    }

    @Nullable
    public String getOwner() {
        return ownerField.apply(this.dataMap);
    }

    public boolean isActive() {
        return Boolean.TRUE.equals(activeFlag.apply(this.dataMap));
    }

    public boolean isEnabled() {
        return Boolean.TRUE.equals(enabledFlag.apply(this.dataMap));
    }

    @Nullable
    public String getEmail() {
        return emailField.apply(this.dataMap);
    }

    @Nullable
    public String getCode() {
        return codeField.apply(this.dataMap);
    }

    public int getCount() {
        Integer count = countField.apply(this.dataMap);
        if (count == null) {
            return 0;
        }
        return count;
    }

    @NotNull
    public Iterable<String> getNames() {
        try {
            long seed = 75808116325251L;
            Object names;
            try {
                names = oy.d(4106256717804965004L, seed).invoke(null, oy.a(nestedListField.apply(this.dataMap), idField));
            } catch (InvocationTargetException e) {
                throw sneakyThrow(e.getTargetException());
            }
            try {
                return (Iterable<String>) oy.d(4106184128072516051L, seed)
                        .invoke(null, oy.a(names, (Predicate<String>) Objects::nonNull));
            } catch (InvocationTargetException e) {
                throw sneakyThrow(e.getTargetException());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Nullable
    public LocalDate getDate(String key) {
        return createdField.apply(this.findEntry(key));
    }

    @Nullable
    public LocalDate getExpiry(String key) {
        return expiryField.apply(this.findEntry(key));
    }

    public boolean hasFlag(String key) {
        return Boolean.TRUE.equals(verifiedFlag.apply(this.findEntry(key)));
    }

    public boolean isExpired(String key) {
        Map<String, JsonElement> entry = this.findEntry(key);
        if (entry.isEmpty()) {
            return true;
        }
        LocalDate expiry = expiryField.apply(entry);
        if (expiry == null) {
            return false;
        }
        LocalDate now = LocalDate.now();
        // Expired only once the grace period of getCount() days has also passed
        return expiry.isBefore(now) && expiry.plusDays(1 + this.getCount()).isBefore(now);
    }

    public int getIntValue(String key) {
        long seed = 74011850881427L;
        try {
            String value = this.getNestedValue(key, decodeString(-974505450 - -(char) -14618, 974374380 + (char) -3813, (int) seed));
            if (value == null) {
                return -1;
            }
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Nullable
    public Boolean getBoolean(String key) {
        Map<String, JsonElement> map = nestedMapField.apply(this.findEntry(key));
        String value = versionField.apply(map);
        if (value == null) {
            return null;
        }
        return Boolean.parseBoolean(value);
    }

    @Nullable
    public String getNestedString(String key) {
        Map<String, JsonElement> map = nestedMapField.apply(this.findEntry(key));
        return typeField.apply(map);
    }

    @Nullable
    public String getNestedValue(String outerKey, String itemName) {
        long seed = 89429916566238L;
        Function<Map<String, JsonElement>, String> itemGetter;
        if (decodeString(-107477400 + -(char) -30030, -107477400 + -(char) -14679, (int) seed).equals(itemName)) {
            itemGetter = labelField;
        } else {
            itemGetter = stringExtractor(itemName);
        }
        Function<Map<String, JsonElement>, Map<String, JsonElement>> toNestedMap = nestedMapField;
        Map<String, JsonElement> nestedMap = toNestedMap.apply(this.findEntry(outerKey));
        return itemGetter.apply(nestedMap);
    }

    @NotNull
    private Map<String, JsonElement> findEntry(String key) {
        for (Map<String, JsonElement> entry : nestedListField.apply(this.dataMap)) {
            if (key.equals(idField.apply(entry))) {
                return entry;
            }
        }
        return Collections.emptyMap();
    }

    private static String decrypt(String payload, String signature, String certificates, boolean isPrimary) throws Exception {
        long seed = 22413249994498L;
        SignatureVerifier verifier = new SignatureVerifier();
        CertChainBuilder certChain = isPrimary ? primaryCodec : secondaryCodec;
        byte[] certificateBytes;
        try {
            certificateBytes = (byte[]) oy.d(-2559274351785405348L, seed).invoke(null, oy.a(certificates));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        }
        CertificateChain chain;
        try {
            chain = (CertificateChain) oy.d(-2419146962218352599L, seed)
                    .invoke(certChain, oy.a(certificateBytes, Collections.emptySet(), false));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        }
        Object certificate;
        try {
            certificate = oy.d(-2419076787913123456L, seed).invoke(chain, oy.d());
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        }
        Object publicKey;
        try {
            publicKey = oy.d(-2564246556182155981L, seed).invoke(certificate, oy.d());
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        }
        try {
            oy.d(-2559226200605965400L, seed).invoke(verifier, oy.a(publicKey));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        }
        byte[] payloadBytes;
        try {
            payloadBytes = (byte[]) oy.d(-2559274351785405348L, seed).invoke(null, oy.a(payload));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        }
        try {
            oy.d(-2560280748055909781L, seed).invoke(verifier, oy.a(payloadBytes, 0, payloadBytes.length));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        }
        byte[] signatureBytes;
        try {
            signatureBytes = (byte[]) oy.d(-2559274351785405348L, seed).invoke(null, oy.a(signature));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        }
        boolean verified;
        try {
            verified = (Boolean) oy.d(-2560209924005454220L, seed).invoke(verifier, oy.a(signatureBytes));
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getTargetException());
        }
        if (verified) {
            return new String(payloadBytes, StandardCharsets.UTF_8);
        }
        throw new CertChainException(decodeString(-2110620210 - 5987, -2110620210 - 26428, (int) seed));
    }

    private static Function<Map<String, JsonElement>, Integer> intExtractor(String key) {
        return extractor(key, element -> {
            if (!(element instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (primitive.isString()) {
                return null;
            }
            try {
                return Integer.parseInt(primitive.getContent());
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }

    private static Function<Map<String, JsonElement>, String> stringExtractor(String key) {
        return extractor(key, element -> {
            if (!(element instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (!primitive.isString()) {
                return null;
            }
            return primitive.getContent();
        });
    }

    private static Function<Map<String, JsonElement>, Boolean> boolExtractor(String key) {
        return extractor(key, element -> {
            if (!(element instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (primitive.isString()) {
                return null;
            }
            return Boolean.parseBoolean(primitive.getContent());
        });
    }

    private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String key) {
        return extractor(key, element -> {
            if (!(element instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (!primitive.isString()) {
                return null;
            }
            return parseDate(primitive.getContent());
        });
    }

    @Nullable
    public static LocalDate parseDate(@NotNull String value) {
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException dateTimeParseException) {
            return null;
        }
    }

    private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listExtractor(String key) {
        return extractor(key, element -> {
            try {
                long seed = 106224227306237L;
                if (!(element instanceof JsonArray)) {
                    return Collections.emptyList();
                }
                Object objects;
                try {
                    objects = oy.d(-3926436473164890638L, seed).invoke(null, oy.a((JsonArray) element,
                            (Function<JsonElement, JsonObject>) item -> {
                                if (!(item instanceof JsonObject)) {
                                    return null;
                                }
                                return (JsonObject) item;
                            }));
                } catch (InvocationTargetException e) {
                    throw sneakyThrow(e.getTargetException());
                }
                try {
                    return (Iterable<Map<String, JsonElement>>) oy.d(-3926509010822238035L, seed)
                            .invoke(null, oy.a(objects, (Predicate<Map<String, JsonElement>>) Objects::nonNull));
                } catch (InvocationTargetException e) {
                    throw sneakyThrow(e.getTargetException());
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        });
    }

    private static <T> Function<Map<String, JsonElement>, T> extractor(String fieldName, Function<JsonElement, T> converter) {
        return record -> converter.apply(record.get(fieldName));
    }

    // Decodes and caches an entry of the string table
    private static String decodeString(int code, int upper, int lower) {
        int index = (code ^ lower ^ 0xffffb96c) & 0xffff;
        if (decodedCache[index] == null) {
            char[] chars = stringTable[index].toCharArray();
            int offset;
            switch (chars[0] & 0xff) {
                case 0: offset = 202; break;
                case 1: offset = 5; break;
                case 2: offset = 199; break;
                case 3: offset = 59; break;
                case 4: offset = 67; break;
                case 5: offset = 12; break;
                case 6: offset = 160; break;
                case 7: offset = 189; break;
                case 8: offset = 139; break;
                case 9: offset = 36; break;
                case 10: offset = 23; break;
                case 11: offset = 53; break;
                case 12: offset = 54; break;
                case 13: offset = 19; break;
                case 14: offset = 78; break;
                case 15: offset = 113; break;
                case 16: offset = 85; break;
                case 17: offset = 103; break;
                case 18: offset = 62; break;
                case 19: offset = 243; break;
                case 20: offset = 224; break;
                case 21: offset = 81; break;
                case 22: offset = 72; break;
                case 23: offset = 107; break;
                case 24: offset = 14; break;
                case 25: offset = 66; break;
                case 26: offset = 84; break;
                case 27: offset = 201; break;
                case 28: offset = 215; break;
                case 29: offset = 245; break;
                case 30: offset = 211; break;
                case 31: offset = 161; break;
                case 32: offset = 34; break;
                case 33: offset = 38; break;
                case 34: offset = 219; break;
                case 35: offset = 30; break;
                case 36: offset = 1; break;
                case 37: offset = 218; break;
                case 38: offset = 52; break;
                case 39: offset = 183; break;
                case 40: offset = 187; break;
                case 41: offset = 186; break;
                case 42: offset = 126; break;
                case 43: offset = 228; break;
                case 44: offset = 163; break;
                case 45: offset = 123; break;
                case 46: offset = 101; break;
                case 47: offset = 217; break;
                case 48: offset = 196; break;
                case 49: offset = 74; break;
                case 50: offset = 198; break;
                case 51: offset = 208; break;
                case 52: offset = 133; break;
                case 53: offset = 118; break;
                case 54: offset = 117; break;
                case 55: offset = 16; break;
                case 56: offset = 172; break;
                case 57: offset = 26; break;
                case 58: offset = 157; break;
                case 59: offset = 190; break;
                case 60: offset = 181; break;
                case 61: offset = 110; break;
                case 62: offset = 87; break;
                case 63: offset = 234; break;
                case 64: offset = 216; break;
                case 65: offset = 193; break;
                case 66: offset = 244; break;
                case 67: offset = 248; break;
                case 68: offset = 28; break;
                case 69: offset = 251; break;
                case 70: offset = 119; break;
                case 71: offset = 200; break;
                case 72: offset = 194; break;
                case 73: offset = 204; break;
                case 74: offset = 25; break;
                case 75: offset = 44; break;
                case 76: offset = 247; break;
                case 77: offset = 227; break;
                case 78: offset = 170; break;
                case 79: offset = 18; break;
                case 80: offset = 109; break;
                case 81: offset = 150; break;
                case 82: offset = 134; break;
                case 83: offset = 102; break;
                case 84: offset = 13; break;
                case 85: offset = 147; break;
                case 86: offset = 111; break;
                case 87: offset = 82; break;
                case 88: offset = 22; break;
                case 89: offset = 206; break;
                case 90: offset = 222; break;
                case 91: offset = 176; break;
                case 92: offset = 31; break;
                case 93: offset = 40; break;
                case 94: offset = 2; break;
                case 95: offset = 92; break;
                case 96: offset = 175; break;
                case 97: offset = 240; break;
                case 98: offset = 112; break;
                case 99: offset = 241; break;
                case 100: offset = 120; break;
                case 101: offset = 86; break;
                case 102: offset = 246; break;
                case 103: offset = 153; break;
                case 104: offset = 250; break;
                case 105: offset = 0; break;
                case 106: offset = 100; break;
                case 107: offset = 9; break;
                case 108: offset = 165; break;
                case 109: offset = 50; break;
                case 110: offset = 162; break;
                case 111: offset = 104; break;
                case 112: offset = 114; break;
                case 113: offset = 173; break;
                case 114: offset = 231; break;
                case 115: offset = 223; break;
                case 116: offset = 83; break;
                case 117: offset = 91; break;
                case 118: offset = 152; break;
                case 119: offset = 167; break;
                case 120: offset = 252; break;
                case 121: offset = 149; break;
                case 122: offset = 210; break;
                case 123: offset = 20; break;
                case 124: offset = 68; break;
                case 125: offset = 155; break;
                case 126: offset = 17; break;
                case 127: offset = 73; break;
                case 128: offset = 108; break;
                case 129: offset = 60; break;
                case 130: offset = 96; break;
                case 131: offset = 166; break;
                case 132: offset = 137; break;
                case 133: offset = 61; break;
                case 134: offset = 135; break;
                case 135: offset = 42; break;
                case 136: offset = 232; break;
                case 137: offset = 156; break;
                case 138: offset = 10; break;
                case 139: offset = 98; break;
                case 140: offset = 77; break;
                case 141: offset = 21; break;
                case 142: offset = 158; break;
                case 143: offset = 148; break;
                case 144: offset = 164; break;
                case 145: offset = 51; break;
                case 146: offset = 141; break;
                case 147: offset = 130; break;
                case 148: offset = 182; break;
                case 149: offset = 242; break;
                case 150: offset = 255; break;
                case 151: offset = 229; break;
                case 152: offset = 195; break;
                case 153: offset = 213; break;
                case 154: offset = 75; break;
                case 155: offset = 37; break;
                case 156: offset = 47; break;
                case 157: offset = 237; break;
                case 158: offset = 169; break;
                case 159: offset = 128; break;
                case 160: offset = 188; break;
                case 161: offset = 253; break;
                case 162: offset = 6; break;
                case 163: offset = 125; break;
                case 164: offset = 45; break;
                case 165: offset = 24; break;
                case 166: offset = 39; break;
                case 167: offset = 65; break;
                case 168: offset = 127; break;
                case 169: offset = 88; break;
                case 170: offset = 4; break;
                case 171: offset = 212; break;
                case 172: offset = 197; break;
                case 173: offset = 159; break;
                case 174: offset = 93; break;
                case 175: offset = 140; break;
                case 176: offset = 131; break;
                case 177: offset = 179; break;
                case 178: offset = 29; break;
                case 179: offset = 69; break;
                case 180: offset = 191; break;
                case 181: offset = 49; break;
                case 182: offset = 76; break;
                case 183: offset = 154; break;
                case 184: offset = 55; break;
                case 185: offset = 122; break;
                case 186: offset = 106; break;
                case 187: offset = 145; break;
                case 188: offset = 151; break;
                case 189: offset = 48; break;
                case 190: offset = 144; break;
                case 191: offset = 94; break;
                case 192: offset = 71; break;
                case 193: offset = 79; break;
                case 194: offset = 192; break;
                case 195: offset = 178; break;
                case 196: offset = 89; break;
                case 197: offset = 207; break;
                case 198: offset = 177; break;
                case 199: offset = 233; break;
                case 200: offset = 32; break;
                case 201: offset = 63; break;
                case 202: offset = 136; break;
                case 203: offset = 146; break;
                case 204: offset = 97; break;
                case 205: offset = 174; break;
                case 206: offset = 56; break;
                case 207: offset = 235; break;
                case 208: offset = 239; break;
                case 209: offset = 168; break;
                case 210: offset = 46; break;
                case 211: offset = 15; break;
                case 212: offset = 129; break;
                case 213: offset = 254; break;
                case 214: offset = 209; break;
                case 215: offset = 116; break;
                case 216: offset = 90; break;
                case 217: offset = 132; break;
                case 218: offset = 184; break;
                case 219: offset = 41; break;
                case 220: offset = 64; break;
                case 221: offset = 143; break;
                case 222: offset = 225; break;
                case 223: offset = 105; break;
                case 224: offset = 226; break;
                case 225: offset = 70; break;
                case 226: offset = 33; break;
                case 227: offset = 185; break;
                case 228: offset = 220; break;
                case 229: offset = 27; break;
                case 230: offset = 205; break;
                case 231: offset = 95; break;
                case 232: offset = 203; break;
                case 233: offset = 124; break;
                case 234: offset = 249; break;
                case 235: offset = 35; break;
                case 236: offset = 142; break;
                case 237: offset = 221; break;
                case 238: offset = 8; break;
                case 239: offset = 236; break;
                case 240: offset = 115; break;
                case 241: offset = 121; break;
                case 242: offset = 7; break;
                case 243: offset = 138; break;
                case 244: offset = 171; break;
                case 245: offset = 238; break;
                case 246: offset = 43; break;
                case 247: offset = 3; break;
                case 248: offset = 57; break;
                case 249: offset = 180; break;
                case 250: offset = 214; break;
                case 251: offset = 80; break;
                case 252: offset = 58; break;
                case 253: offset = 230; break;
                case 254: offset = 99; break;
                default: offset = 11; break;
            }
            int mix = upper ^ lower;
            int evenKey = (mix & 0xff) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((mix & 0xffff) >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            decodedCache[index] = new String(chars).intern();
        }
        return decodedCache[index];
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
