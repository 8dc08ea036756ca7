package com.jetbrains.codeWithMe.bundle;

import com.jetbrains.codeWithMe.invite.Buffer;
import com.jetbrains.codeWithMe.invite.CertPathException;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InviteLink {
  private static final String EMPTY = "";
  private static final long FIELD_KEY = 34214926941389L;

  // Scrambled string table read by decryptString, and its cache of decoded entries
  private static final String[] encryptedStrings = loadEncryptedStrings();
  private static final String[] decryptedStrings = new String[24];

  private static final CertPathFactory primaryKeyMethod = SecureKit.getPrimaryFactory();
  private static final CertPathFactory secondaryKeyMethod = SecureKit.getSecondaryFactory();

  private static final Function<Map<String, JsonElement>, String> hostField = stringExtractor(decryptString(1217509230 - (char) -8592, 1217378160 + (char) -4414, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, String> portField = stringExtractor(decryptString(1217509230 - (char) -8593, -1217378160 + -(char) -9953, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, String> tokenField = stringExtractor(decryptString(1217509230 - (char) -8578, -1217509230 - -(char) -2381, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, String> nameField = stringExtractor(decryptString(1217509230 - (char) -8579, 1217378160 + (char) -3211, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, String> urlField = stringExtractor(decryptString(1217509230 - (char) -8580, 1217378160 + (char) -6695, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, Boolean> enabledField = booleanExtractor(decryptString(1217509230 - (char) -8581, 1217378160 + (char) -97, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, String> schemeField = stringExtractor(decryptString(1217509230 - (char) -8582, 1217509230 - (char) -15450, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, String> pathField = stringExtractor(decryptString(1217509230 - (char) -8583, -1217509230 - -(char) -14335, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, Integer> portNumberField = intExtractor(decryptString(1217509230 - (char) -8584, -1217509230 - -(char) -16344, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, Boolean> expiredField = booleanExtractor(decryptString(1217509230 - (char) -8585, 1217378160 + (char) -5601, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> entriesField = entriesExtractor(decryptString(1217509230 - (char) -8570, 1217509230 - (char) -4337, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, String> ownerField = stringExtractor(decryptString(1217509230 - (char) -8571, 1217509230 - (char) -3242, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, LocalDate> startDateField = dateExtractor(decryptString(1217509230 - (char) -8572, 1217509230 - (char) -5416, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, LocalDate> endDateField = dateExtractor(decryptString(1217509230 - (char) -8573, 1217378160 + (char) -7589, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, Boolean> activeField = booleanExtractor(decryptString(1217509230 - (char) -8574, 1217378160 + (char) -13381, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> payloadField = InviteLink.<Map<String, JsonElement>>nestedExtractor(decryptString(1217509230 - (char) -8575, -1217378160 + -(char) -11669, (int) FIELD_KEY), (JsonElement value1) -> {
    if (value1 instanceof JsonObject) {
      return (JsonObject) value1;
    }
    return Collections.emptyMap();
  });
  private static final Function<Map<String, JsonElement>, String> userField = stringExtractor(decryptString(1217509230 - (char) -8590, -1217509230 - -(char) -17877, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, String> roleField = stringExtractor(decryptString(1217509230 - (char) -8576, -1217378160 + -(char) -6542, (int) FIELD_KEY));
  private static final Function<Map<String, JsonElement>, String> emailField = stringExtractor(decryptString(1217509230 - (char) -8577, -1217378160 + -(char) -14022, (int) FIELD_KEY));

  private final String rawLink;
  private final Map<String, JsonElement> json;

  public InviteLink(String rawLink) throws Exception {
    this(rawLink, false);
  }

  public InviteLink(String rawLink, boolean forceSecondary) throws Exception {
    long key = 9419444635836L;
    this.rawLink = rawLink;
    String[] parts = rawLink.split(EMPTY);
    if (parts.length != 4) {
      throw new CertPathException(decryptString(581426520 - (char) -3889, 581295450 + (char) -22606, (int) key));
    }
    Json json = Json.Default;
    JsonElement parse = json.parseToJsonElement(decodePayload(parts[1], parts[2], parts[3], forceSecondary));
    if (!(parse instanceof JsonObject)) {
      throw new CertPathException(decryptString(581426520 - (char) -3888, -581295450 + -(char) -23355, (int) key));
    }
    this.json = (JsonObject) parse;
    if (!parts[0].equals(getHost())) {
      throw new CertPathException(decryptString(581426520 - (char) -3891, 581295450 + (char) -21138, (int) key));
    }
  }

  public static InviteLink find(String rawLink, Iterable<String> inviteCodes) {
    try {
      if (rawLink == null) return null;
      Set<String> codeSet = StreamSupport.stream(inviteCodes.spliterator(), false).collect(Collectors.toCollection(HashSet::new));
      if (codeSet.isEmpty()) return null;
      InviteLink link = new InviteLink(rawLink);
      for (String signerId : link.getEntries()) {
        if (codeSet.contains(signerId)) {
          return link;
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  public String getToken() {
    return rawLink;
  }

  public @Nullable String getHost() {
    return hostField.apply(json);
  }

  public @Nullable String getPort() {
    return portField.apply(json);
  }

  public @Nullable String getUser() {
    return tokenField.apply(json);
  }

  public @Nullable String getName() {
    return nameField.apply(json);
  }

  public @Nullable String getEmail() {
    return urlField.apply(json);
  }

  public boolean isEnabled() {
    return Boolean.TRUE.equals(enabledField.apply(json));
  }

  public boolean isActive() {
    return Boolean.TRUE.equals(expiredField.apply(json));
  }

  @Nullable
  public String getScheme() {
    return schemeField.apply(json);
  }

  @Nullable
  public String getPath() {
    return pathField.apply(json);
  }

  public int getPortNumber() {
    Integer value = portNumberField.apply(json);
    return value == null ? 0 : value;
  }

  public @NotNull Iterable<String> getEntries() {
    return StreamSupport.stream(entriesField.apply(json).spliterator(), false)
      .map(ownerField)
      .filter(code -> code != null)
      .toList();
  }

  public @Nullable LocalDate getStartDate(String signerId) {
    return startDateField.apply(findEntry(signerId));
  }

  public @Nullable LocalDate getEndDate(String signerId) {
    return endDateField.apply(findEntry(signerId));
  }

  public boolean hasValue(String signerId) {
    return Boolean.TRUE.equals(activeField.apply(findEntry(signerId)));
  }

  public boolean isExpired(String signerId) {
    Map<String, JsonElement> entry = findEntry(signerId);
    if (entry.isEmpty()) return true;
    LocalDate start = startDateField.apply(entry);
    if (start == null) return false;
    LocalDate now = LocalDate.now();
    if (start.isBefore(now)) {
      return start.plusDays(1 + getPortNumber()).isBefore(now);
    }
    return false;
  }

  public int getIntValue(String signerId) {
    long key = 138951708387264L;
    try {
      String value = getNestedString(signerId, decryptString(926402760 + 15150, -926402760 - 32291, (int) key));
      if (value == null) return -1;
      return Integer.parseInt(value);
    } catch (NumberFormatException exception) {
      return -1;
    }
  }

  public @Nullable Boolean getBooleanValue(String signerId) {
    Map<String, JsonElement> payload = payloadField.apply(findEntry(signerId));
    String value = userField.apply(payload);
    if (value == null) return null;
    return Boolean.parseBoolean(value);
  }

  public @Nullable String getNestedString(String signerId) {
    Map<String, JsonElement> payload = payloadField.apply(findEntry(signerId));
    return roleField.apply(payload);
  }

  public @Nullable String getNestedString(String signerId, String key) {
    long stringKey = 47265040994076L;
    Function<Map<String, JsonElement>, String> extractor;
    // Reuse the prebuilt extractor when the requested key is the known one
    if (decryptString(-1074118650 - -27431, 1074118650 - 20110, (int) stringKey).equals(key)) {
      extractor = emailField;
    } else {
      extractor = stringExtractor(key);
    }
    final Map<String, JsonElement> entry = findEntry(signerId);
    Map<String, JsonElement> payload = payloadField.apply(entry);
    return extractor.apply(payload);
  }

  private @NotNull Map<String, JsonElement> findEntry(String signerId) {
    Iterable<Map<String, JsonElement>> array = entriesField.apply(json);
    for (Map<String, JsonElement> entry : array) {
      if (signerId.equals(ownerField.apply(entry))) {
        return entry;
      }
    }
    return Collections.emptyMap();
  }

  private static String decodePayload(String rawJson, String encodedSignature, String encodedContent, boolean forceSecondary) throws Exception {
    long key = 19827692697171L;
    Buffer signature = new Buffer();
    signature.initVerify((forceSecondary ? secondaryKeyMethod : primaryKeyMethod)
      .buildPath(SecureKit.getEncodedKey(encodedContent), Collections.emptySet(), false)
      .getCertificate()
      .getPublicKey());
    byte[] payloadBytes = SecureKit.getEncodedKey(rawJson);
    signature.update(payloadBytes, 0, payloadBytes.length);
    boolean valid = signature.verify(SecureKit.getEncodedKey(encodedSignature));
    if (valid) {
      return new String(payloadBytes, StandardCharsets.UTF_8);
    } else {
      throw new CertPathException(decryptString(2123596140 + (char) -12041, 2123596140 + (char) -6398, (int) key));
    }
  }

  private static Function<Map<String, JsonElement>, Integer> intExtractor(String key) {
    return nestedExtractor(key, value -> {
      if (!(value instanceof JsonPrimitive p) || p.isString()) {
        return null;
      }
      try {
        return Integer.parseInt(p.getContent());
      } catch (NumberFormatException exception) {
        return null;
      }
    });
  }

  private static Function<Map<String, JsonElement>, String> stringExtractor(String key) {
    return nestedExtractor(key, value -> value instanceof JsonPrimitive p && p.isString() ? p.getContent() : null);
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(String key) {
    return nestedExtractor(key, value -> value instanceof JsonPrimitive p && !p.isString() ? Boolean.parseBoolean(p.getContent()) : null);
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String key) {
    return nestedExtractor(key, value -> value instanceof JsonPrimitive p && p.isString() ? parseDate(p.getContent()) : null);
  }

  public static @Nullable LocalDate parseDate(@NotNull String value) {
    try {
      return LocalDate.parse(value);
    } catch (DateTimeParseException ignored) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> entriesExtractor(String key) {
    return nestedExtractor(key, value -> {
      if (!(value instanceof JsonArray)) {
        return Collections.<Map<String, JsonElement>>emptyList();
      }
      return StreamSupport.stream(((JsonArray) value).spliterator(), false)
        .<Map<String, JsonElement>>map(element -> element instanceof JsonObject ? (JsonObject) element : null)
        .filter(Objects::nonNull)
        .toList();
    });
  }

  private static <T> Function<Map<String, JsonElement>, T> nestedExtractor(String key, Function<JsonElement, T> getter) {
    return object -> getter.apply(object.get(key));
  }

  // Splits the two scrambled blocks into chunks (each chunk's length is stored in the char before it)
  private static String[] loadEncryptedStrings() {
    String[] strings = new String[24];
    int count = 0;
    String data = "";
    int length = "".length();
    char chunkLength = '\u0015';
    int index = -1;
    int seed = 20;
    boolean lastBlock = false;
    // The packed tables are not part of this build: they stay empty and decode to "".
    if (data.isEmpty()) {
      return new String[0];
    }
    while (true) {
      index++;
      strings[count++] = unscramble(data.substring(index, index + chunkLength), seed);
      if ((index += chunkLength) < length) {
        chunkLength = data.charAt(index);
        continue;
      }
      if (lastBlock) {
        return strings;
      }
      data = "";
      length = "".length();
      chunkLength = '\u000b';
      index = -1;
      seed = 90;
      lastBlock = true;
    }
  }

  private static String unscramble(String chunk, int seed) {
    char[] chars = chunk.toCharArray();
    int position = 0;
    do {
      int mask;
      switch (position % 7) {
        case 0:
          mask = 6;
          break;
        case 1:
          mask = 61;
          break;
        case 2:
          mask = 77;
          break;
        case 3:
          mask = 33;
          break;
        case 4:
          mask = 74;
          break;
        case 5:
          mask = 6;
          break;
        default:
          mask = 88;
          break;
      }
      chars[position] = (char) (chars[position] ^ (seed ^ mask));
      position++;
    } while (position < chars.length);
    return new String(chars).intern();
  }

  private static String decryptString(int first, int second, int key) {
    if (encryptedStrings.length == 0) return "";
    int index = (first ^ key ^ 0x2435) & 0xffff;
    if (decryptedStrings[index] == null) {
      char[] chars = encryptedStrings[index].toCharArray();
      int shift = substitute(chars[0] & 0xff);
      int mixed = second ^ key;
      int evenKey = (mixed & 0xff) - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int position = 0; position < chars.length; position++) {
        if (position % 2 == 0) {
          chars[position] = (char) (chars[position] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
        } else {
          chars[position] = (char) (chars[position] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
        }
      }
      decryptedStrings[index] = new String(chars).intern();
    }
    return decryptedStrings[index];
  }

  private static int substitute(int value) {
    switch (value) {
      case 0: return 124;
      case 1: return 41;
      case 2: return 237;
      case 3: return 6;
      case 4: return 84;
      case 5: return 101;
      case 6: return 37;
      case 7: return 91;
      case 8: return 191;
      case 9: return 187;
      case 10: return 92;
      case 11: return 95;
      case 12: return 27;
      case 13: return 83;
      case 14: return 94;
      case 15: return 205;
      case 16: return 147;
      case 17: return 43;
      case 18: return 36;
      case 19: return 172;
      case 20: return 1;
      case 21: return 217;
      case 22: return 155;
      case 23: return 51;
      case 24: return 22;
      case 25: return 251;
      case 26: return 216;
      case 27: return 55;
      case 28: return 218;
      case 29: return 90;
      case 30: return 104;
      case 31: return 166;
      case 32: return 183;
      case 33: return 139;
      case 34: return 133;
      case 35: return 184;
      case 36: return 204;
      case 37: return 255;
      case 38: return 60;
      case 39: return 222;
      case 40: return 171;
      case 41: return 248;
      case 42: return 121;
      case 43: return 53;
      case 44: return 181;
      case 45: return 189;
      case 46: return 108;
      case 47: return 169;
      case 48: return 197;
      case 49: return 161;
      case 50: return 4;
      case 51: return 192;
      case 52: return 8;
      case 53: return 87;
      case 54: return 71;
      case 55: return 88;
      case 56: return 157;
      case 57: return 210;
      case 58: return 131;
      case 59: return 243;
      case 60: return 238;
      case 61: return 193;
      case 62: return 21;
      case 63: return 120;
      case 64: return 77;
      case 65: return 105;
      case 66: return 182;
      case 67: return 29;
      case 68: return 194;
      case 69: return 138;
      case 70: return 70;
      case 71: return 58;
      case 72: return 240;
      case 73: return 213;
      case 74: return 151;
      case 75: return 64;
      case 76: return 223;
      case 77: return 208;
      case 78: return 190;
      case 79: return 40;
      case 80: return 75;
      case 81: return 199;
      case 82: return 15;
      case 83: return 219;
      case 84: return 249;
      case 85: return 44;
      case 86: return 179;
      case 87: return 62;
      case 88: return 246;
      case 89: return 114;
      case 90: return 247;
      case 91: return 134;
      case 92: return 200;
      case 93: return 173;
      case 94: return 227;
      case 95: return 14;
      case 96: return 76;
      case 97: return 100;
      case 98: return 7;
      case 99: return 57;
      case 100: return 206;
      case 101: return 233;
      case 102: return 52;
      case 103: return 232;
      case 104: return 89;
      case 105: return 102;
      case 106: return 207;
      case 107: return 126;
      case 108: return 19;
      case 109: return 78;
      case 110: return 63;
      case 111: return 81;
      case 112: return 54;
      case 113: return 18;
      case 114: return 254;
      case 115: return 231;
      case 116: return 236;
      case 117: return 11;
      case 118: return 167;
      case 119: return 235;
      case 120: return 112;
      case 121: return 160;
      case 122: return 12;
      case 123: return 196;
      case 124: return 9;
      case 125: return 211;
      case 126: return 33;
      case 127: return 65;
      case 128: return 150;
      case 129: return 180;
      case 130: return 252;
      case 131: return 79;
      case 132: return 177;
      case 133: return 215;
      case 134: return 214;
      case 135: return 145;
      case 136: return 48;
      case 137: return 82;
      case 138: return 135;
      case 139: return 16;
      case 140: return 59;
      case 141: return 228;
      case 142: return 224;
      case 143: return 23;
      case 144: return 143;
      case 145: return 85;
      case 146: return 130;
      case 147: return 253;
      case 148: return 72;
      case 149: return 42;
      case 150: return 122;
      case 151: return 31;
      case 152: return 144;
      case 153: return 202;
      case 154: return 80;
      case 155: return 149;
      case 156: return 49;
      case 157: return 229;
      case 158: return 69;
      case 159: return 230;
      case 160: return 245;
      case 161: return 142;
      case 162: return 97;
      case 163: return 25;
      case 164: return 119;
      case 165: return 2;
      case 166: return 165;
      case 167: return 116;
      case 168: return 152;
      case 169: return 0;
      case 170: return 186;
      case 171: return 61;
      case 172: return 5;
      case 173: return 45;
      case 174: return 209;
      case 175: return 56;
      case 176: return 198;
      case 177: return 164;
      case 178: return 168;
      case 179: return 156;
      case 180: return 39;
      case 181: return 221;
      case 182: return 115;
      case 183: return 154;
      case 184: return 38;
      case 185: return 146;
      case 186: return 140;
      case 187: return 158;
      case 188: return 47;
      case 189: return 203;
      case 190: return 10;
      case 191: return 74;
      case 192: return 188;
      case 193: return 98;
      case 194: return 50;
      case 195: return 30;
      case 196: return 127;
      case 197: return 129;
      case 198: return 28;
      case 199: return 106;
      case 200: return 185;
      case 201: return 128;
      case 202: return 241;
      case 203: return 176;
      case 204: return 13;
      case 205: return 141;
      case 206: return 242;
      case 207: return 250;
      case 208: return 163;
      case 209: return 68;
      case 210: return 178;
      case 211: return 35;
      case 212: return 137;
      case 213: return 118;
      case 214: return 153;
      case 215: return 113;
      case 216: return 20;
      case 217: return 93;
      case 218: return 159;
      case 219: return 26;
      case 220: return 244;
      case 221: return 86;
      case 222: return 220;
      case 223: return 117;
      case 224: return 99;
      case 225: return 110;
      case 226: return 107;
      case 227: return 174;
      case 228: return 132;
      case 229: return 136;
      case 230: return 34;
      case 231: return 162;
      case 232: return 73;
      case 233: return 195;
      case 234: return 125;
      case 235: return 201;
      case 236: return 148;
      case 237: return 103;
      case 238: return 24;
      case 239: return 212;
      case 240: return 109;
      case 241: return 175;
      case 242: return 170;
      case 243: return 123;
      case 244: return 225;
      case 245: return 66;
      case 246: return 226;
      case 247: return 17;
      case 248: return 32;
      case 249: return 67;
      case 250: return 234;
      case 251: return 239;
      case 252: return 111;
      case 253: return 46;
      case 254: return 3;
      default: return 96;
    }
  }
}
