package com.jetbrains.codeWithMe.cert;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import kotlin.collections.CollectionsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LicenseToken {

  private static final String EMPTY = "";
  private static final ByteChunks keyFactory;
  private static final ByteChunks defaultKey;
  private static final Function<Map<String, JsonElement>, String> ownerNameField;
  private static final Function<Map<String, JsonElement>, String> planField;
  private static final Function<Map<String, JsonElement>, String> keyField;
  private static final Function<Map<String, JsonElement>, String> buildField;
  private static final Function<Map<String, JsonElement>, String> versionField;
  private static final Function<Map<String, JsonElement>, Boolean> trialField;
  private static final Function<Map<String, JsonElement>, String> productCodeField;
  private static final Function<Map<String, JsonElement>, String> regionField;
  private static final Function<Map<String, JsonElement>, Integer> seatsField;
  private static final Function<Map<String, JsonElement>, Boolean> paidField;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> productsField;
  private static final Function<Map<String, JsonElement>, String> entryCodeField;
  private static final Function<Map<String, JsonElement>, LocalDate> dateField;
  private static final Function<Map<String, JsonElement>, LocalDate> expirationDateField;
  private static final Function<Map<String, JsonElement>, Boolean> flagField;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> propertiesField;
  private static final Function<Map<String, JsonElement>, String> booleanValueField;
  private static final Function<Map<String, JsonElement>, String> stringValueField;
  private static final Function<Map<String, JsonElement>, String> defaultValueField;

  private final String token;
  private final Map<String, JsonElement> root;

  private static final String[] encodedStrings;

  private static final String[] decodedCache;

  static {
    String[] strings = new String[24];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u0015';
    int position = -1;
    int key = 91;
    boolean lastBlock = false;
    // Unpacks two blocks of length-prefixed chunks, each chunk XOR-masked with the block key.
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0 -> mask = 44;
          case 1 -> mask = 59;
          case 2 -> mask = 34;
          case 3 -> mask = 112;
          case 4 -> mask = 116;
          case 5 -> mask = 124;
          default -> mask = 88;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      strings[count++] = new String(chars).intern();
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (lastBlock) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u000b';
      position = -1;
      key = 82;
      lastBlock = true;
    }
    encodedStrings = strings;
    decodedCache = new String[24];

    keyFactory = ByteChunks.createKeyFactory();
    defaultKey = ByteChunks.createDefaultKey();

    int stringKey = (int) 60329454357860L;
    ownerNameField = stringExtractor(decodeString(1951239090 + 1495, 1951239090 + 20751, stringKey));
    planField = stringExtractor(decodeString(1951239090 + 1494, 1951239090 + 3594, stringKey));
    keyField = stringExtractor(decodeString(1951239090 + 1493, 1951239090 + 5663, stringKey));
    buildField = stringExtractor(decodeString(1951239090 + 1492, 1951239090 + 16983, stringKey));
    versionField = stringExtractor(decodeString(1951239090 + 1491, 1951239090 + 4663, stringKey));
    trialField = booleanExtractor(decodeString(1951239090 + 1490, -1951239090 - 3513, stringKey));
    productCodeField = stringExtractor(decodeString(1951239090 + 1489, -1951239090 - 12850, stringKey));
    regionField = stringExtractor(decodeString(1951239090 + 1488, 1951239090 - 2176, stringKey));
    seatsField = intExtractor(decodeString(1951239090 + 1487, 1951239090 + 18227, stringKey));
    paidField = booleanExtractor(decodeString(1951239090 + 1486, -1951239090 - 9200, stringKey));
    productsField = listExtractor(decodeString(1951239090 + 1517, -1951239090 - 11236, stringKey));
    entryCodeField = stringExtractor(decodeString(1951239090 + 1516, -1951239090 - 28608, stringKey));
    dateField = dateExtractor(decodeString(1951239090 + 1515, -1951239090 - -1513, stringKey));
    expirationDateField = dateExtractor(decodeString(1951239090 + 1514, -1951239090 - 22158, stringKey));
    flagField = booleanExtractor(decodeString(1951239090 + 1513, -1951239090 - 1406, stringKey));
    propertiesField = fieldOf(decodeString(1951239090 + 1512, -1951239090 - 4656, stringKey), element -> {
      if (element instanceof JsonObject) {
        return (JsonObject) element;
      }
      return Collections.emptyMap();
    });
    booleanValueField = stringExtractor(decodeString(1951239090 + 1497, 1951239090 + 18564, stringKey));
    stringValueField = stringExtractor(decodeString(1951239090 + 1511, -1951239090 - 22705, stringKey));
    defaultValueField = stringExtractor(decodeString(1951239090 + 1510, -1951239090 - 20439, stringKey));
  }

  public LicenseToken(String token) throws Exception {
    this(token, false);
  }

  public LicenseToken(String token, boolean newFormat) throws Exception {
    this.token = token;
    String[] pieces = token.split(EMPTY);
    if (pieces.length != 4) {
      throw new CertPathException(decodeString(-1284092790 - 31910, -1284092790 - 28230, (int) 68557552096015L));
    }
    JsonElement parsed = Json.Default.parseToJsonElement(decryptPayload(pieces[1], pieces[2], pieces[3], newFormat));
    if (!(parsed instanceof JsonObject)) {
      throw new CertPathException(decodeString(-1284092790 - 31909, -1284092790 - 30825, (int) 68557552096015L));
    }
    root = (JsonObject) parsed;
    if (!pieces[0].equals(getKey())) {
      throw new CertPathException(decodeString(-1284092790 - 31908, -1284092790 + -(char) -25300, (int) 68557552096015L));
    }
  }

  public static LicenseToken findMatching(String licenseToken, Iterable<String> userTokens) {
    try {
      if (licenseToken == null) return null;
      HashSet<String> namespace = CollectionsKt.toCollection(userTokens, new HashSet<String>());
      if (namespace.isEmpty()) return null;
      LicenseToken license = new LicenseToken(licenseToken);
      for (String nt : license.getNonNullTokens()) {
        if (namespace.contains(nt)) {
          return license;
        }
      }

      return null;
    } catch (Exception e) {
      return null;
    }
  }

  public String getToken() {
    return token;
  }

  @Nullable
  public String getOwnerName() {
    return ownerNameField.apply(root);
  }

  @Nullable
  public String getPlan() {
    return planField.apply(root);
  }

  @Nullable
  public String getKey() {
    return keyField.apply(root);
  }

  @Nullable
  public String getBuild() {
    return buildField.apply(root);
  }

  @Nullable
  public String getVersion() {
    return versionField.apply(root);
  }

  public boolean isTrial() {
    return Boolean.TRUE.equals(trialField.apply(root));
  }

  public boolean isPaid() {
    return Boolean.TRUE.equals(paidField.apply(root));
  }

  @Nullable
  public String getProductCode() {
    return productCodeField.apply(root);
  }

  @Nullable
  public String getRegion() {
    return regionField.apply(root);
  }

  public int getSeats() {
    Integer n = seatsField.apply(root);
    return n == null ? 0 : (int) n;
  }

  @NotNull
  public Iterable<String> getNonNullTokens() {
    Iterable<Map<String, JsonElement>> entries = productsField.apply(root);
    return () -> StreamSupport.stream(entries.spliterator(), false)
        .map(entryCodeField)
        .filter(Objects::nonNull)
        .iterator();
  }

  @Nullable
  public LocalDate getDate(String name) {
    return dateField.apply(LicenseToken.this.findEntry(name));
  }

  @Nullable
  public LocalDate getExpirationDate(String name) {
    return expirationDateField.apply(LicenseToken.this.findEntry(name));
  }

  public boolean isFlagSet(String name) {
    return Boolean.TRUE.equals(flagField.apply(LicenseToken.this.findEntry(name)));
  }

  public boolean isExpired(String name) {
    Map<String, JsonElement> f = LicenseToken.this.findEntry(name);
    if (f.isEmpty()) return true;
    LocalDate d = expirationDateField.apply(f);
    if (d == null) return false;
    LocalDate today = LocalDate.now();
    return d.isBefore(today) && d.plusDays(1 + getSeats()).isBefore(today);
  }

  public int getIntField(String name) {
    try {
      String value = lookupValue(name, decodeString(816959310 + (char) -13987, 816959310 + (char) -4658, (int) 71037942056003L));
      if (value == null) {
        return -1;
      }
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  @Nullable
  public Boolean getBooleanField(String name) {
    Map<String, JsonElement> properties = propertiesField.apply(LicenseToken.this.findEntry(name));
    String value = booleanValueField.apply(properties);
    if (value == null) {
      return null;
    }
    return Boolean.parseBoolean(value);
  }

  @Nullable
  public String getStringField(String name) {
    Map<String, JsonElement> f = propertiesField.apply(LicenseToken.this.findEntry(name));
    return stringValueField.apply(f);
  }

  @Nullable
  public String lookupValue(String name, String nameInToken) {
    Function<Map<String, JsonElement>, String> f;
    if (decodeString(1770886770 + 28007, 1770886770 + (char) -20494, (int) 73931796111158L).equals(nameInToken)) {
      f = defaultValueField;
    } else {
      f = stringExtractor(nameInToken);
    }
    return f.apply(propertiesField.apply(LicenseToken.this.findEntry(name)));
  }

  @NotNull
  private Map<String, JsonElement> findEntry(String name) {
    for (Map<String, JsonElement> f : productsField.apply(LicenseToken.this.root)) {
      if (name.equals(entryCodeField.apply(f))) {
        return f;
      }
    }
    return Collections.emptyMap();
  }

  private static String decryptPayload(String salt, String iv, String encryptedData, boolean newFormat) throws Exception {
    ByteSink bs = new ByteSink();
    ByteChunks key = newFormat ? keyFactory : defaultKey;
    bs.initVerify(key.createDecryptor(Base64.getDecoder().decode(encryptedData), Collections.emptySet(), false)
        .decode()
        .getPublicKey());
    byte[] bytes = Base64.getDecoder().decode(salt);
    bs.update(bytes, 0, bytes.length);
    if (bs.verify(Base64.getDecoder().decode(iv))) {
      return new String(bytes, StandardCharsets.UTF_8);
    }
    throw new CertPathException(decodeString(590077140 + (char) -14729, -590077140 + -(char) -3802, (int) 38516676591525L));
  }

  private static Function<Map<String, JsonElement>, Integer> intExtractor(String label) {
    return fieldOf(label, element -> {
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

  private static Function<Map<String, JsonElement>, String> stringExtractor(String label) {
    return fieldOf(label, element -> {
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

  private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(String label) {
    return fieldOf(label, element -> {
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

  private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String label) {
    return fieldOf(label, element -> {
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
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listExtractor(String label) {
    return fieldOf(label, element -> {
      if (!(element instanceof JsonArray)) {
        return Collections.emptyList();
      }
      JsonArray array = (JsonArray) element;
      return () -> array.stream()
          .<Map<String, JsonElement>>map(e -> e instanceof JsonObject ? (JsonObject) e : null)
          .filter(Objects::nonNull)
          .iterator();
    });
  }

  private static <T> Function<Map<String, JsonElement>, T> fieldOf(String label, Function<JsonElement, T> extractor) {
    return fields -> extractor.apply(fields.get(label));
  }

  // Lazily decodes an entry of the string table; each character is XORed with a rolling key,
  // alternating between two keys for even and odd positions.
  private static String decodeString(int keyMixin,
                                     int n,
                                     int ord) {
    int index = (keyMixin ^ ord ^ 0xffffdceb) & 0xFFFF;
    if (LicenseToken.decodedCache[index] == null) {
      char[] src = LicenseToken.encodedStrings[index].toCharArray();
      int seed;
      switch (src[0] & 0xFF) {
        case 0 -> seed = 19;
        case 1 -> seed = 43;
        case 2 -> seed = 34;
        case 3 -> seed = 11;
        case 4 -> seed = 16;
        case 5 -> seed = 9;
        case 6 -> seed = 128;
        case 7 -> seed = 201;
        case 8 -> seed = 112;
        case 9 -> seed = 206;
        case 10 -> seed = 20;
        case 11 -> seed = 232;
        case 12 -> seed = 228;
        case 13 -> seed = 106;
        case 14 -> seed = 169;
        case 15 -> seed = 22;
        case 16 -> seed = 226;
        case 17 -> seed = 179;
        case 18 -> seed = 214;
        case 19 -> seed = 84;
        case 20 -> seed = 244;
        case 21 -> seed = 12;
        case 22 -> seed = 4;
        case 23 -> seed = 166;
        case 24 -> seed = 248;
        case 25 -> seed = 51;
        case 26 -> seed = 207;
        case 27 -> seed = 124;
        case 28 -> seed = 139;
        case 29 -> seed = 189;
        case 30 -> seed = 247;
        case 31 -> seed = 137;
        case 32 -> seed = 148;
        case 33 -> seed = 171;
        case 34 -> seed = 74;
        case 35 -> seed = 182;
        case 36 -> seed = 95;
        case 37 -> seed = 234;
        case 38 -> seed = 153;
        case 39 -> seed = 145;
        case 40 -> seed = 104;
        case 41 -> seed = 180;
        case 42 -> seed = 118;
        case 43 -> seed = 62;
        case 44 -> seed = 138;
        case 45 -> seed = 13;
        case 46 -> seed = 21;
        case 47 -> seed = 157;
        case 48 -> seed = 154;
        case 49 -> seed = 216;
        case 50 -> seed = 213;
        case 51 -> seed = 86;
        case 52 -> seed = 85;
        case 53 -> seed = 190;
        case 54 -> seed = 167;
        case 55 -> seed = 6;
        case 56 -> seed = 224;
        case 57 -> seed = 77;
        case 58 -> seed = 144;
        case 59 -> seed = 191;
        case 60 -> seed = 33;
        case 61 -> seed = 89;
        case 62 -> seed = 57;
        case 63 -> seed = 243;
        case 64 -> seed = 105;
        case 65 -> seed = 222;
        case 66 -> seed = 204;
        case 67 -> seed = 239;
        case 68 -> seed = 252;
        case 69 -> seed = 231;
        case 70 -> seed = 198;
        case 71 -> seed = 181;
        case 72 -> seed = 61;
        case 73 -> seed = 245;
        case 74 -> seed = 208;
        case 75 -> seed = 192;
        case 76 -> seed = 111;
        case 77 -> seed = 120;
        case 78 -> seed = 47;
        case 79 -> seed = 2;
        case 80 -> seed = 114;
        case 81 -> seed = 52;
        case 82 -> seed = 195;
        case 83 -> seed = 73;
        case 84 -> seed = 100;
        case 85 -> seed = 221;
        case 86 -> seed = 168;
        case 87 -> seed = 163;
        case 88 -> seed = 161;
        case 89 -> seed = 188;
        case 90 -> seed = 8;
        case 91 -> seed = 241;
        case 92 -> seed = 96;
        case 93 -> seed = 223;
        case 94 -> seed = 72;
        case 95 -> seed = 71;
        case 96 -> seed = 108;
        case 97 -> seed = 219;
        case 98 -> seed = 18;
        case 99 -> seed = 150;
        case 100 -> seed = 143;
        case 101 -> seed = 60;
        case 102 -> seed = 172;
        case 103 -> seed = 35;
        case 104 -> seed = 68;
        case 105 -> seed = 63;
        case 106 -> seed = 3;
        case 107 -> seed = 40;
        case 108 -> seed = 94;
        case 109 -> seed = 134;
        case 110 -> seed = 200;
        case 111 -> seed = 88;
        case 112 -> seed = 126;
        case 113 -> seed = 78;
        case 114 -> seed = 193;
        case 115 -> seed = 81;
        case 116 -> seed = 76;
        case 117 -> seed = 164;
        case 118 -> seed = 23;
        case 119 -> seed = 50;
        case 120 -> seed = 25;
        case 121 -> seed = 117;
        case 122 -> seed = 32;
        case 123 -> seed = 54;
        case 124 -> seed = 127;
        case 125 -> seed = 156;
        case 126 -> seed = 227;
        case 127 -> seed = 209;
        case 128 -> seed = 30;
        case 129 -> seed = 90;
        case 130 -> seed = 116;
        case 131 -> seed = 31;
        case 132 -> seed = 45;
        case 133 -> seed = 48;
        case 134 -> seed = 197;
        case 135 -> seed = 205;
        case 136 -> seed = 246;
        case 137 -> seed = 49;
        case 138 -> seed = 26;
        case 139 -> seed = 220;
        case 140 -> seed = 217;
        case 141 -> seed = 122;
        case 142 -> seed = 87;
        case 143 -> seed = 250;
        case 144 -> seed = 149;
        case 145 -> seed = 37;
        case 146 -> seed = 55;
        case 147 -> seed = 1;
        case 148 -> seed = 147;
        case 149 -> seed = 135;
        case 150 -> seed = 199;
        case 151 -> seed = 133;
        case 152 -> seed = 102;
        case 153 -> seed = 56;
        case 154 -> seed = 64;
        case 155 -> seed = 99;
        case 156 -> seed = 178;
        case 157 -> seed = 42;
        case 158 -> seed = 14;
        case 159 -> seed = 183;
        case 160 -> seed = 10;
        case 161 -> seed = 146;
        case 162 -> seed = 7;
        case 163 -> seed = 251;
        case 164 -> seed = 91;
        case 165 -> seed = 0;
        case 166 -> seed = 142;
        case 167 -> seed = 141;
        case 168 -> seed = 185;
        case 169 -> seed = 165;
        case 170 -> seed = 131;
        case 171 -> seed = 17;
        case 172 -> seed = 109;
        case 173 -> seed = 155;
        case 174 -> seed = 203;
        case 175 -> seed = 158;
        case 176 -> seed = 46;
        case 177 -> seed = 113;
        case 178 -> seed = 184;
        case 179 -> seed = 83;
        case 180 -> seed = 211;
        case 181 -> seed = 15;
        case 182 -> seed = 240;
        case 183 -> seed = 130;
        case 184 -> seed = 229;
        case 185 -> seed = 101;
        case 186 -> seed = 107;
        case 187 -> seed = 98;
        case 188 -> seed = 249;
        case 189 -> seed = 194;
        case 190 -> seed = 177;
        case 191 -> seed = 27;
        case 192 -> seed = 36;
        case 193 -> seed = 187;
        case 194 -> seed = 162;
        case 195 -> seed = 123;
        case 196 -> seed = 70;
        case 197 -> seed = 230;
        case 198 -> seed = 160;
        case 199 -> seed = 170;
        case 200 -> seed = 93;
        case 201 -> seed = 152;
        case 202 -> seed = 175;
        case 203 -> seed = 66;
        case 204 -> seed = 69;
        case 205 -> seed = 238;
        case 206 -> seed = 115;
        case 207 -> seed = 38;
        case 208 -> seed = 80;
        case 209 -> seed = 253;
        case 210 -> seed = 97;
        case 211 -> seed = 41;
        case 212 -> seed = 218;
        case 213 -> seed = 92;
        case 214 -> seed = 67;
        case 215 -> seed = 237;
        case 216 -> seed = 58;
        case 217 -> seed = 174;
        case 218 -> seed = 119;
        case 219 -> seed = 233;
        case 220 -> seed = 5;
        case 221 -> seed = 29;
        case 222 -> seed = 196;
        case 223 -> seed = 140;
        case 224 -> seed = 202;
        case 225 -> seed = 225;
        case 226 -> seed = 125;
        case 227 -> seed = 254;
        case 228 -> seed = 65;
        case 229 -> seed = 79;
        case 230 -> seed = 82;
        case 231 -> seed = 186;
        case 232 -> seed = 242;
        case 233 -> seed = 235;
        case 234 -> seed = 176;
        case 235 -> seed = 212;
        case 236 -> seed = 255;
        case 237 -> seed = 59;
        case 238 -> seed = 110;
        case 239 -> seed = 28;
        case 240 -> seed = 103;
        case 241 -> seed = 236;
        case 242 -> seed = 151;
        case 243 -> seed = 159;
        case 244 -> seed = 121;
        case 245 -> seed = 132;
        case 246 -> seed = 210;
        case 247 -> seed = 53;
        case 248 -> seed = 129;
        case 249 -> seed = 173;
        case 250 -> seed = 136;
        case 251 -> seed = 44;
        case 252 -> seed = 24;
        case 253 -> seed = 39;
        case 254 -> seed = 75;
        default -> seed = 215;
      }
      int mixed = n ^ ord;
      int evenKey = (mixed & 0xFF) - seed;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xFFFF) >>> 8) - seed;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int i = 0; i < src.length; i++) {
        if (i % 2 == 0) {
          src[i] = (char) (src[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ src[i]) & 0xFF;
        } else {
          src[i] = (char) (src[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ src[i]) & 0xFF;
        }
      }

      LicenseToken.decodedCache[index] = new String(src).intern();
    }
    return LicenseToken.decodedCache[index];
  }
}
