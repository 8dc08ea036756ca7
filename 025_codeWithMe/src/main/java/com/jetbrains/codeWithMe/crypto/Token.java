package com.jetbrains.codeWithMe.crypto;

import com.jetbrains.codeWithMe.invite.Buffer;
import com.jetbrains.codeWithMe.invite.CertPathException;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.Boolean.TRUE;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.stream.Collectors.toCollection;
import static java.util.stream.Collectors.toList;

public class Token {
    private static final String separator = "";
    private static final CertificateChainValidator cipher1;
    private static final CertificateChainValidator cipher2;
    private static final Function<Map<String, JsonElement>, String> fullName;
    private static final Function<Map<String, JsonElement>, String> email;
    private static final Function<Map<String, JsonElement>, String> phone;
    private static final Function<Map<String, JsonElement>, String> address;
    private static final Function<Map<String, JsonElement>, String> country;
    private static final Function<Map<String, JsonElement>, Boolean> active;
    private static final Function<Map<String, JsonElement>, String> zip;
    private static final Function<Map<String, JsonElement>, String> status;
    private static final Function<Map<String, JsonElement>, Integer> count;
    private static final Function<Map<String, JsonElement>, Boolean> verified;
    private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> items;
    private static final Function<Map<String, JsonElement>, String> service;
    private static final Function<Map<String, JsonElement>, LocalDate> startDate;
    private static final Function<Map<String, JsonElement>, LocalDate> expirationDate;
    private static final Function<Map<String, JsonElement>, Boolean> paid;
    private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> amount;
    private static final Function<Map<String, JsonElement>, String> amountCurrency;
    private static final Function<Map<String, JsonElement>, String> amountValue;
    private static final Function<Map<String, JsonElement>, String> billingType;
    private final String str;
    private final Map<String, JsonElement> object;
    private static final String[] strings;
    private static final String[] decodedStrings;

    public Token(String str) throws Exception {
        this(str, false);
    }

    public Token(String str, boolean metadataOnly) throws Exception {
        this.str = str;
        String[] parts = str.split(separator);
        if (parts.length != 4) {
            throw new CertPathException(decode(1895796480 - 20264, 1895796480 - 8012, (int) 13256164856687L));
        }
        JsonElement jsonElement = Json.Default.parseToJsonElement(decrypt(parts[1], parts[2], parts[3], metadataOnly));
        if (!(jsonElement instanceof JsonObject)) {
            throw new CertPathException(decode(1895796480 - 20263, -1895796480 - -6520, (int) 13256164856687L));
        }
        object = (JsonObject) jsonElement;
        if (!parts[0].equals(getName())) {
            throw new CertPathException(decode(1895796480 - 20262, 1895796480 - 23526, (int) 13256164856687L));
        }
    }

    public static Token tryOpen(String token, Iterable<String> emails) {
        try {
            if (null != token) {
                Set<String> emailSet = StreamSupport.
                        stream(emails.spliterator(), false).
                        collect(toCollection(HashSet::new));
                if (!emailSet.isEmpty()) {
                    Token tryTok = new Token(token);
                    for (String tokEmail : tryTok.getItems()) {
                        if (emailSet.contains(tokEmail)) {
                            return tryTok;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public String getSource() {
        return str;
    }

    @Nullable
    public String getName() {
        return fullName.apply(object);
    }

    @Nullable
    public String getEmail() {
        return email.apply(object);
    }

    @Nullable
    public String getPhone() {
        return phone.apply(object);
    }

    @Nullable
    public String getAddress() {
        return address.apply(object);
    }

    @Nullable
    public String getLabel() {
        return country.apply(object);
    }

    public boolean isVerified() {
        return TRUE.equals(verified.apply(object));
    }

    public boolean isActive() {
        return TRUE.equals(active.apply(object));
    }

    @Nullable
    public String getStatus() {
        return status.apply(object);
    }

    @Nullable
    public String getType() {
        return zip.apply(object);
    }

    public int getCount() {
        Integer value = count.apply(object);
        return null == value ? 0 : value;
    }

    @NotNull
    public Iterable<String> getItems() {
        return StreamSupport.
                stream(items.apply(object).spliterator(), false).
                map(service).
                filter(Objects::nonNull).
                collect(toList());
    }

    @Nullable
    public LocalDate getStartDate(String item) {
        return startDate.apply(find(item));
    }

    @Nullable
    public LocalDate getEndDate(String item) {
        return expirationDate.apply(find(item));
    }

    public boolean isFlagSet(String item) {
        return TRUE.equals(paid.apply(find(item)));
    }

    public boolean isExpired(String item) {
        Map<String, JsonElement> entry = find(item);
        if (entry.isEmpty()) {
            return true;
        }

        LocalDate expiration = expirationDate.apply(entry);
        if (expiration == null) {
            return false;
        }

        LocalDate now = LocalDate.now();
        return expiration.isBefore(now) && expiration.plusDays(1 + getCount()).isBefore(now);
    }

    public int getInt(String code) {
        try {
            String s = lookupValue(code, decode(-1772328540 - 28364, -1772328540 + -(char) -6345, (int) 122696853329516L));
            return null == s ? -1 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Nullable
    public Boolean getBoolean(String code) {
        String s = amountCurrency.apply(amount.apply(find(code)));
        return null == s ? null : Boolean.parseBoolean(s);
    }

    @Nullable
    public String getString(String code) {
        return billingType.apply(amount.apply(find(code)));
    }

    @Nullable
    public String lookupValue(String code, String label) {
        Function<Map<String, JsonElement>, String> function =
                decode(-2053604760 - 5109, -2053604760 - 17398, (int) 87078408293056L).equals(label) ?
                amountValue : stringField(label);
        return function.apply(amount.apply(find(code)));
    }

    @NotNull
    private Map<String, JsonElement> find(String item) {
        return StreamSupport.
                stream(items.apply(object).spliterator(), false).
                filter(entry -> item.equals(service.apply(entry))).
                findFirst().orElse(emptyMap());
    }

    // Verifies the signature over the payload with the key taken from the chain and returns the payload text.
    private static String decrypt(String payload, String signature, String chain, boolean split) throws Exception {
        Buffer sink = new Buffer();
        CertificateChainValidator cipher = split ? cipher1 : cipher2;
        Guard guard = cipher.buildPath(Base64.getUrlDecoder().decode(chain), Collections.emptySet(), false);
        sink.initVerify(guard.getCertificate().getPublicKey());
        byte[] data = Base64.getUrlDecoder().decode(payload);
        sink.update(data, 0, data.length);
        if (sink.verify(Base64.getUrlDecoder().decode(signature))) {
            return new String(data, StandardCharsets.UTF_8);
        }
        throw new CertPathException(decode(-692573880 + -(char) -27663, 692573880 + 21397, (int) 69895605189093L));
    }

    private static Function<Map<String, JsonElement>, Integer> intField(String name) {
        return field(name, element -> {
            final JsonPrimitive jsonPrimitive;
            if (!(element instanceof JsonPrimitive) || (jsonPrimitive = (JsonPrimitive) element).isString()) {
                return null;
            }
            try {
                return Integer.parseInt(jsonPrimitive.getContent());
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }

    private static Function<Map<String, JsonElement>, String> stringField(String name) {
        return field(name, element -> !(element instanceof JsonPrimitive) ||
                !((JsonPrimitive)element).isString() ?
                null : ((JsonPrimitive)element).getContent());
    }

    private static Function<Map<String, JsonElement>, Boolean> booleanField(String name) {
        return field(name, element -> {
            if (!(element instanceof JsonPrimitive) || ((JsonPrimitive) element).isString()) {
                return null;
            }
            return Boolean.parseBoolean(((JsonPrimitive) element).getContent());
        });
    }

    private static Function<Map<String, JsonElement>, LocalDate> dateField(String name) {
        return field(name, element -> {
            final  JsonPrimitive string;

            if (!(element instanceof JsonPrimitive) || !(string = (JsonPrimitive) element).isString()) {
                return null;
            }
            return parseDate(string.getContent());
        });
    }

    @Nullable
    public static LocalDate parseDate(@NotNull String str) {
        try {
            return LocalDate.parse(str);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> itemsField(String name) {
        return field(name, element -> {
            if (!(element instanceof JsonArray)) {
                return emptyList();
            }
            return StreamSupport.
                    stream(((JsonArray)element).spliterator(), false).
                    map(element1 -> {
                        if (!(element1 instanceof JsonObject)) {
                            return null;
                        }
                        return (Map<String, JsonElement>) (JsonObject) element1;
                    }).
                    filter(Objects::nonNull).
                    collect(toList());
        });
    }

    private static <T> Function<Map<String, JsonElement>, T> field(String label, Function<JsonElement, T> field) {
        return object -> field.apply(object.get(label));
    }

    static {
        String[] table = new String[24];
        int unpacked = unpackStrings("", '\u0015', 67, table, 0);
        unpackStrings("", '\u000b', 54, table, unpacked);
        // With nothing unpacked the table stays empty and decodes to "".
        strings = unpacked == 0 ? new String[0] : table;
        decodedStrings = new String[24];
        long key = 13722174042400L;
        cipher1 = CertificateChainValidator.createPrimary();
        cipher2 = CertificateChainValidator.createSecondary();
        fullName = stringField(decode(-246411600 + -(char) -20193, -246411600 + -(char) -27468, (int) key));
        email = stringField(decode(-246411600 + -(char) -20192, -246411600 + -(char) -6747, (int) key));
        phone = stringField(decode(-246411600 + -(char) -20207, -246411600 + -(char) -27570, (int) key));
        address = stringField(decode(-246411600 + -(char) -20206, -246411600 + -(char) -7394, (int) key));
        country = stringField(decode(-246411600 + -(char) -20205, 246411600 + (char) -16559, (int) key));
        active = booleanField(decode(-246411600 + -(char) -20204, -246411600 + -(char) -10994, (int) key));
        zip = stringField(decode(-246411600 + -(char) -20203, -246542670 - -(char) -677, (int) key));
        status = stringField(decode(-246411600 + -(char) -20202, -246411600 + -(char) -7365, (int) key));
        count = intField(decode(-246411600 + -(char) -20201, -246411600 + -(char) -290, (int) key));
        verified = booleanField(decode(-246411600 + -(char) -20200, 246411600 + (char) -19729, (int) key));
        items = itemsField(decode(-246411600 + -(char) -20183, -246411600 + -(char) -26552, (int) key));
        service = stringField(decode(-246411600 + -(char) -20182, -246411600 + -(char) -16882, (int) key));
        startDate = dateField(decode(-246411600 + -(char) -20181, 246411600 + (char) -26978, (int) key));
        expirationDate = dateField(decode(-246411600 + -(char) -20180, 246411600 + (char) -6465, (int) key));
        paid = booleanField(decode(-246411600 + -(char) -20179, 246411600 + (char) -19874, (int) key));
        amount = field(decode(-246411600 + -(char) -20178, -246411600 + -(char) -28714, (int) key), element -> {
            if (!(element instanceof JsonObject)) {
                return emptyMap();
            }
            return (JsonObject) element;
        });
        amountCurrency = stringField(decode(-246411600 + -(char) -20195, -246542670 - -(char) -288, (int) key));
        amountValue = stringField(decode(-246411600 + -(char) -20177, 246411600 + (char) -2633, (int) key));
        billingType = stringField(decode(-246411600 + -(char) -20176, 246411600 + (char) -18890, (int) key));
    }

    // Splits a packed literal into length-prefixed pieces and unmasks each piece into the table.
    private static int unpackStrings(String packed, int length, int key, String[] table, int position) {
        int index = 0;
        // The packed tables are not part of this build: nothing is unpacked from them.
        if (packed.isEmpty()) {
            return position;
        }
        while (true) {
            char[] chars = packed.substring(index, index + length).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 39;
                        break;
                    case 1:
                        mask = 28;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 37;
                        break;
                    case 4:
                        mask = 89;
                        break;
                    case 5:
                        mask = 76;
                        break;
                    default:
                        mask = 100;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            table[position++] = new String(chars).intern();
            index += length;
            if (index >= packed.length()) {
                return position;
            }
            length = packed.charAt(index);
            index++;
        }
    }

    // Decodes a table entry once and caches the result.
    private static String decode(int index, int seed, int key) {
        if (strings.length == 0) return "";
        int slot = (index ^ key ^ 0x6cb7) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] chars = strings[slot].toCharArray();
            int shift;
            switch (chars[0] & 0xff) {
                case 0: shift = 104; break;
                case 1: shift = 219; break;
                case 2: shift = 119; break;
                case 3: shift = 225; break;
                case 4: shift = 144; break;
                case 5: shift = 116; break;
                case 6: shift = 121; break;
                case 7: shift = 153; break;
                case 8: shift = 149; break;
                case 9: shift = 67; break;
                case 10: shift = 47; break;
                case 11: shift = 41; break;
                case 12: shift = 206; break;
                case 13: shift = 191; break;
                case 14: shift = 55; break;
                case 15: shift = 112; break;
                case 16: shift = 22; break;
                case 17: shift = 154; break;
                case 18: shift = 40; break;
                case 19: shift = 12; break;
                case 20: shift = 14; break;
                case 21: shift = 215; break;
                case 22: shift = 87; break;
                case 23: shift = 228; break;
                case 24: shift = 106; break;
                case 25: shift = 202; break;
                case 26: shift = 11; break;
                case 27: shift = 184; break;
                case 28: shift = 247; break;
                case 29: shift = 102; break;
                case 30: shift = 51; break;
                case 31: shift = 90; break;
                case 32: shift = 72; break;
                case 33: shift = 187; break;
                case 34: shift = 190; break;
                case 35: shift = 244; break;
                case 36: shift = 188; break;
                case 37: shift = 5; break;
                case 38: shift = 123; break;
                case 39: shift = 68; break;
                case 40: shift = 194; break;
                case 41: shift = 113; break;
                case 42: shift = 208; break;
                case 43: shift = 7; break;
                case 44: shift = 210; break;
                case 45: shift = 157; break;
                case 46: shift = 1; break;
                case 47: shift = 43; break;
                case 48: shift = 8; break;
                case 49: shift = 143; break;
                case 50: shift = 81; break;
                case 51: shift = 24; break;
                case 52: shift = 108; break;
                case 53: shift = 110; break;
                case 54: shift = 122; break;
                case 55: shift = 38; break;
                case 56: shift = 240; break;
                case 57: shift = 71; break;
                case 58: shift = 134; break;
                case 59: shift = 94; break;
                case 60: shift = 53; break;
                case 61: shift = 239; break;
                case 62: shift = 159; break;
                case 63: shift = 29; break;
                case 64: shift = 185; break;
                case 65: shift = 182; break;
                case 66: shift = 13; break;
                case 67: shift = 221; break;
                case 68: shift = 50; break;
                case 69: shift = 46; break;
                case 70: shift = 213; break;
                case 71: shift = 100; break;
                case 72: shift = 88; break;
                case 73: shift = 83; break;
                case 74: shift = 252; break;
                case 75: shift = 148; break;
                case 76: shift = 164; break;
                case 77: shift = 138; break;
                case 78: shift = 200; break;
                case 79: shift = 197; break;
                case 80: shift = 26; break;
                case 81: shift = 20; break;
                case 82: shift = 27; break;
                case 83: shift = 118; break;
                case 84: shift = 2; break;
                case 85: shift = 243; break;
                case 86: shift = 56; break;
                case 87: shift = 156; break;
                case 88: shift = 85; break;
                case 89: shift = 58; break;
                case 90: shift = 220; break;
                case 91: shift = 74; break;
                case 92: shift = 62; break;
                case 93: shift = 59; break;
                case 94: shift = 250; break;
                case 95: shift = 37; break;
                case 96: shift = 163; break;
                case 97: shift = 167; break;
                case 98: shift = 223; break;
                case 99: shift = 174; break;
                case 100: shift = 23; break;
                case 101: shift = 218; break;
                case 102: shift = 155; break;
                case 103: shift = 147; break;
                case 104: shift = 48; break;
                case 105: shift = 192; break;
                case 106: shift = 160; break;
                case 107: shift = 171; break;
                case 108: shift = 44; break;
                case 109: shift = 234; break;
                case 110: shift = 109; break;
                case 111: shift = 205; break;
                case 112: shift = 98; break;
                case 113: shift = 54; break;
                case 114: shift = 42; break;
                case 115: shift = 232; break;
                case 116: shift = 3; break;
                case 117: shift = 166; break;
                case 118: shift = 224; break;
                case 119: shift = 63; break;
                case 120: shift = 97; break;
                case 121: shift = 80; break;
                case 122: shift = 70; break;
                case 123: shift = 115; break;
                case 124: shift = 6; break;
                case 125: shift = 9; break;
                case 126: shift = 105; break;
                case 127: shift = 60; break;
                case 128: shift = 235; break;
                case 129: shift = 49; break;
                case 130: shift = 120; break;
                case 131: shift = 175; break;
                case 132: shift = 82; break;
                case 133: shift = 165; break;
                case 134: shift = 35; break;
                case 135: shift = 151; break;
                case 136: shift = 0; break;
                case 137: shift = 101; break;
                case 138: shift = 226; break;
                case 139: shift = 52; break;
                case 140: shift = 196; break;
                case 141: shift = 139; break;
                case 142: shift = 193; break;
                case 143: shift = 249; break;
                case 144: shift = 251; break;
                case 145: shift = 229; break;
                case 146: shift = 131; break;
                case 147: shift = 32; break;
                case 148: shift = 93; break;
                case 149: shift = 127; break;
                case 150: shift = 177; break;
                case 151: shift = 146; break;
                case 152: shift = 132; break;
                case 153: shift = 161; break;
                case 154: shift = 245; break;
                case 155: shift = 103; break;
                case 156: shift = 99; break;
                case 157: shift = 73; break;
                case 158: shift = 76; break;
                case 159: shift = 126; break;
                case 160: shift = 33; break;
                case 161: shift = 236; break;
                case 162: shift = 242; break;
                case 163: shift = 84; break;
                case 164: shift = 230; break;
                case 165: shift = 111; break;
                case 166: shift = 135; break;
                case 167: shift = 125; break;
                case 168: shift = 183; break;
                case 169: shift = 186; break;
                case 170: shift = 86; break;
                case 171: shift = 137; break;
                case 172: shift = 145; break;
                case 173: shift = 222; break;
                case 174: shift = 117; break;
                case 175: shift = 212; break;
                case 176: shift = 128; break;
                case 177: shift = 130; break;
                case 178: shift = 204; break;
                case 179: shift = 75; break;
                case 180: shift = 198; break;
                case 181: shift = 77; break;
                case 182: shift = 207; break;
                case 183: shift = 34; break;
                case 184: shift = 172; break;
                case 185: shift = 241; break;
                case 186: shift = 64; break;
                case 187: shift = 4; break;
                case 188: shift = 17; break;
                case 189: shift = 16; break;
                case 190: shift = 199; break;
                case 191: shift = 78; break;
                case 192: shift = 152; break;
                case 193: shift = 140; break;
                case 194: shift = 39; break;
                case 195: shift = 142; break;
                case 196: shift = 214; break;
                case 197: shift = 217; break;
                case 198: shift = 169; break;
                case 199: shift = 89; break;
                case 200: shift = 158; break;
                case 201: shift = 79; break;
                case 202: shift = 129; break;
                case 203: shift = 180; break;
                case 204: shift = 203; break;
                case 205: shift = 181; break;
                case 206: shift = 176; break;
                case 207: shift = 233; break;
                case 208: shift = 45; break;
                case 209: shift = 95; break;
                case 210: shift = 141; break;
                case 211: shift = 30; break;
                case 212: shift = 21; break;
                case 213: shift = 209; break;
                case 214: shift = 10; break;
                case 215: shift = 57; break;
                case 216: shift = 201; break;
                case 217: shift = 107; break;
                case 218: shift = 25; break;
                case 219: shift = 216; break;
                case 220: shift = 28; break;
                case 221: shift = 31; break;
                case 222: shift = 150; break;
                case 223: shift = 133; break;
                case 224: shift = 178; break;
                case 225: shift = 211; break;
                case 226: shift = 66; break;
                case 227: shift = 15; break;
                case 228: shift = 114; break;
                case 229: shift = 162; break;
                case 230: shift = 255; break;
                case 231: shift = 19; break;
                case 232: shift = 61; break;
                case 233: shift = 65; break;
                case 234: shift = 195; break;
                case 235: shift = 238; break;
                case 236: shift = 170; break;
                case 237: shift = 92; break;
                case 238: shift = 237; break;
                case 239: shift = 18; break;
                case 240: shift = 179; break;
                case 241: shift = 136; break;
                case 242: shift = 227; break;
                case 243: shift = 246; break;
                case 244: shift = 69; break;
                case 245: shift = 96; break;
                case 246: shift = 91; break;
                case 247: shift = 189; break;
                case 248: shift = 168; break;
                case 249: shift = 231; break;
                case 250: shift = 253; break;
                case 251: shift = 254; break;
                case 252: shift = 36; break;
                case 253: shift = 173; break;
                case 254: shift = 124; break;
                default: shift = 248; break;
            }
            int mixed = seed ^ key;
            int evenKey = (mixed & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((mixed & 0xffff) >>> 8) - shift;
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
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }

}
