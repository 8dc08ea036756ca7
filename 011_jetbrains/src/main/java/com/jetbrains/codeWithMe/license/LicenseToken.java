package com.jetbrains.codeWithMe.license;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Signed license token made of four parts: id, payload, signature and certificate.
 * <ul>
 * <li>The payload signature is checked with the public key of the certificate part.</li>
 * <li>The payload is read as JSON claims, and the id part has to match the claims.</li>
 * <li>Provides API for checking a product and reading token claims.</li>
 * </ul>
 */
public class LicenseToken {
  private static final String EMPTY = "";
  private static final CertificateChecker primaryFactory;
  private static final CertificateChecker secondaryFactory;
  private static final Function<Map<String, JsonElement>, String> licensee;
  private static final Function<Map<String, JsonElement>, String> productCode;
  private static final Function<Map<String, JsonElement>, String> organization;
  private static final Function<Map<String, JsonElement>, String> licenseId;
  private static final Function<Map<String, JsonElement>, String> plan;
  private static final Function<Map<String, JsonElement>, Boolean> trial;
  private static final Function<Map<String, JsonElement>, String> edition;
  private static final Function<Map<String, JsonElement>, String> tier;
  private static final Function<Map<String, JsonElement>, Integer> seats;
  private static final Function<Map<String, JsonElement>, Boolean> autoRenew;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> features;
  private static final Function<Map<String, JsonElement>, String> region;
  private static final Function<Map<String, JsonElement>, LocalDate> expiration;
  private static final Function<Map<String, JsonElement>, LocalDate> issueDate;
  private static final Function<Map<String, JsonElement>, Boolean> perpetual;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> metadata;
  private static final Function<Map<String, JsonElement>, String> contact;
  private static final Function<Map<String, JsonElement>, String> owner;
  private static final Function<Map<String, JsonElement>, String> note;
  private final String token;
  private final Map<String, JsonElement> claims;

  static {
    long stringKey = 49087380708061L;
    String[] strings = new String[24];
    int count = 0;
    String blob = "";
    int blobLength = "".length();
    char chunkLength = '\u0015';
    int position = -1;
    int blobKey = 80;
    boolean lastBlob = false;
    // each chunk is prefixed with its length and xored with the blob key
    while (true) {
      position++;
      char[] chars = blob.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mix;
        switch (index % 7) {
          case 0: {
            mix = 1;
            break;
          }
          case 1: {
            mix = 75;
            break;
          }
          case 2: {
            mix = 60;
            break;
          }
          case 3: {
            mix = 88;
            break;
          }
          case 4: {
            mix = 31;
            break;
          }
          case 5: {
            mix = 7;
            break;
          }
          default: {
            mix = 125;
          }
        }
        chars[index] = (char) (chars[index] ^ (blobKey ^ mix));
        index++;
      } while (index < chars.length);
      strings[count++] = new String(chars).intern();
      if ((position += chunkLength) < blobLength) {
        chunkLength = blob.charAt(position);
        continue;
      }
      if (lastBlob) {
        break;
      }
      // the second blob uses another key
      blob = "";
      blobLength = "".length();
      chunkLength = '\u000b';
      position = -1;
      blobKey = 113;
      lastBlob = true;
    }
    encodedStrings = strings;
    decodedStrings = new String[24];

    primaryFactory = CertificateChecker.createPrimary();
    secondaryFactory = CertificateChecker.createSecondary();
    licensee = LicenseToken.stringAccessor(decodeString(-199488540 - -22560, 199488540 - 19275, (int) stringKey));
    productCode = LicenseToken.stringAccessor(decodeString(-199488540 - -22561, -199488540 - -24708, (int) stringKey));
    organization = LicenseToken.stringAccessor(decodeString(-199488540 - -22566, -199488540 - -19067, (int) stringKey));
    licenseId = LicenseToken.stringAccessor(decodeString(-199488540 - -22567, -199488540 - 234, (int) stringKey));
    plan = LicenseToken.stringAccessor(decodeString(-199488540 - -22564, 199488540 - 25943, (int) stringKey));
    trial = LicenseToken.booleanAccessor(decodeString(-199488540 - -22565, -199488540 - -18967, (int) stringKey));
    edition = LicenseToken.stringAccessor(decodeString(-199488540 - -22570, -199488540 - -3062, (int) stringKey));
    tier = LicenseToken.stringAccessor(decodeString(-199488540 - -22571, -199488540 - -28294, (int) stringKey));
    seats = LicenseToken.integerAccessor(decodeString(-199488540 - -22568, -199488540 - 990, (int) stringKey));
    autoRenew = LicenseToken.booleanAccessor(decodeString(-199488540 - -22569, -199488540 - -12374, (int) stringKey));
    features = LicenseToken.entriesAccessor(decodeString(-199488540 - -22574, -199488540 - -22827, (int) stringKey));
    region = LicenseToken.stringAccessor(decodeString(-199488540 - -22575, 199488540 - 20950, (int) stringKey));
    expiration = LicenseToken.dateAccessor(decodeString(-199488540 - -22572, -199488540 - -15518, (int) stringKey));
    issueDate = LicenseToken.dateAccessor(decodeString(-199488540 - -22573, 199488540 - 12689, (int) stringKey));
    perpetual = LicenseToken.booleanAccessor(decodeString(-199488540 - -22578, -199488540 - -7106, (int) stringKey));
    metadata = LicenseToken.fieldAccessor(decodeString(-199488540 - -22579, 199488540 - 3045, (int) stringKey),
        element -> element instanceof JsonObject ? (JsonObject) element : Collections.<String, JsonElement>emptyMap());
    contact = LicenseToken.stringAccessor(decodeString(-199488540 - -22562, 199488540 - 15578, (int) stringKey));
    owner = LicenseToken.stringAccessor(decodeString(-199488540 - -22576, -199488540 - -10611, (int) stringKey));
    note = LicenseToken.stringAccessor(decodeString(-199488540 - -22577, -199488540 - 1765, (int) stringKey));
  }

  public LicenseToken(String rawToken) throws Exception {
    this(rawToken, false);
  }

  public LicenseToken(String rawToken, boolean debug) throws Exception {
    token = rawToken;
    String[] parts = rawToken.split("");
    if (parts.length != 4) {
      throw new CertPathException(decodeString(1431153330 - 12088, -1431153330 - -30382, (int) 99873738376613L));
    }

    Json json = Json.Default;
    String string = verifyAndDecode(parts[1], parts[2], parts[3], debug);
    JsonElement decoded1 = json.parseToJsonElement(string);
    if (!(decoded1 instanceof JsonObject)) {
      throw new CertPathException(decodeString(1431153330 - 12087, -1431153330 - -23730, (int) 99873738376613L));
    }
    this.claims = (JsonObject) decoded1;
    // the first part has to name the same license as the signed claims
    if (!parts[0].equals(this.getLicenseId())) {
      throw new CertPathException(decodeString(1431153330 - 12090, -1431153330 - -27236, (int) 99873738376613L));
    }
  }

  public static LicenseToken parseMatching(String token, Iterable<String> mine) {
    try {
      if (token != null) {
        HashSet<String> hashes = new HashSet<>();
        for (String code : mine) {
          hashes.add(code);
        }
        if (!hashes.isEmpty()) {
          LicenseToken licenseToken = new LicenseToken(token);
          Iterable<String> productCodes = licenseToken.getFeatures();
          Iterator<String> iterator = productCodes.iterator();
          while (iterator.hasNext()) {
            String string = iterator.next();
            if (hashes.contains(string)) {
              return licenseToken;
            }
          }
          return null;
        }
      }
      return null;
    } catch (Exception exception) {
      return null;
    }
  }

  public String getToken() {
    return this.token;
  }

  @Nullable
  public String getLicensee() {
    return this.licensee.apply(this.claims);
  }

  @Nullable
  public String getProductCode() {
    return this.productCode.apply(this.claims);
  }

  @Nullable
  public String getOrganization() {
    return this.organization.apply(this.claims);
  }

  @Nullable
  public String getLicenseId() {
    return this.licenseId.apply(this.claims);
  }

  @Nullable
  public String getPlan() {
    return this.plan.apply(this.claims);
  }

  public boolean isTrial() {
    return Boolean.TRUE.equals(this.trial.apply(this.claims));
  }

  public boolean isAutoRenew() {
    return Boolean.TRUE.equals(this.autoRenew.apply(this.claims));
  }

  @Nullable
  public String getContact() {
    return this.contact.apply(this.claims);
  }

  @Nullable
  public String getTier() {
    return this.tier.apply(this.claims);
  }

  public int getSeats() {
    Integer n = this.seats.apply(this.claims);
    return n == null ? 0 : n;
  }

  @NotNull
  public Iterable<String> getFeatures() {
    List<String> codes = new ArrayList<>();
    for (Map<String, JsonElement> entry : this.features.apply(this.claims)) {
      String code = this.productCode.apply(entry);
      if (code != null) {
        codes.add(code);
      }
    }
    return codes;
  }

  @Nullable
  public LocalDate readDate(String rawId) {
    return expiration.apply(this.findEntry(rawId));
  }

  @Nullable
  public LocalDate readOptionalDate(String rawId) {
    return issueDate.apply(this.findEntry(rawId));
  }

  public boolean readFlag(String rawId) {
    return Boolean.TRUE.equals(perpetual.apply(this.findEntry(rawId)));
  }

  public boolean isExpired(String rawId) {
    Map<String, JsonElement> productCode = this.findEntry(rawId);
    if (productCode.isEmpty()) {
      return true;
    }
    LocalDate date = expiration.apply(productCode);
    if (date == null) {
      return false;
    }
    LocalDate now = LocalDate.now();
    if (!date.isBefore(now)) {
      return false;
    }
    // the entry stays usable for the extra days given by getSeats()
    return date.plusDays(1 + this.getSeats()).isBefore(now);
  }

  public int readInt(String rawId) {
    try {
      String intString = this.lookupValue(rawId, decodeString(-320335080 + -(char) -1061, -320335080 + -(char) -18353, (int) 54774038309345L));
      return intString == null ? -1 : Integer.parseInt(intString);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  @Nullable
  public Boolean readBoolean(String rawId) {
    Map<String, JsonElement> productCode = this.findEntry(rawId);
    Map<String, JsonElement> map = metadata.apply(productCode);
    String stringValue = edition.apply(map);
    return stringValue == null ? null : Boolean.parseBoolean(stringValue);
  }

  @Nullable
  public String readNestedString(String rawId) {
    Map<String, JsonElement> productCode = this.findEntry(rawId);
    Map<String, JsonElement> map = metadata.apply(productCode);
    return region.apply(map);
  }

  @Nullable
  public String lookupValue(String rawId, String fallback) {
    Function<Map<String, JsonElement>, String> accessor;
    if (decodeString(-782618970 - 1836, 782618970 + 8932, (int) 134124021324193L).equals(fallback)) {
      accessor = note;
    } else {
      accessor = LicenseToken.stringAccessor(fallback);
    }
    return accessor.apply(metadata.apply(this.findEntry(rawId)));
  }

  @NotNull
  private Map<String, JsonElement> findEntry(String productCode) {
    Iterator<Map<String, JsonElement>> iterator = features.apply(this.claims).iterator();
    while (iterator.hasNext()) {
      Map<String, JsonElement> map = iterator.next();
      if (!(productCode.equals(LicenseToken.productCode.apply(map)))) continue;
      return map;
    }
    return Collections.emptyMap();
  }

  private static String verifyAndDecode(String payload, String signBase64, String certPem, boolean debug) throws Exception {
    SignatureVerifier verifier = new SignatureVerifier();
    CertificateChecker builder = debug ? secondaryFactory : primaryFactory;
    byte[] encoded = Base64.getDecoder().decode(certPem);
    Certificate2 certificate = builder.verifyCertificate(encoded, Collections.emptySet(), false);
    verifier.initVerify(certificate.getCertificate().getPublicKey());
    byte[] payloadBytes = Base64.getDecoder().decode(payload);
    verifier.update(payloadBytes, 0, payloadBytes.length);
    byte[] signatureBytes = Base64.getDecoder().decode(signBase64);
    boolean valid = verifier.verify(signatureBytes);
    if (valid) {
      return new String(payloadBytes, StandardCharsets.UTF_8);
    }
    throw new CertPathException(decodeString(2097251070 + 13121, -2097251070 - 6819, (int) 84303815772389L));
  }

  private static Function<Map<String, JsonElement>, Integer> integerAccessor(String key) {
    return LicenseToken.fieldAccessor(key, element -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      }
      JsonPrimitive pc = (JsonPrimitive)element;
      if (pc.isString()) {
        return null;
      }
      try {
        return Integer.parseInt(pc.getContent());
      }
      catch (NumberFormatException e) {
        return null;
      }
    });
  }

  private static Function<Map<String, JsonElement>, String> stringAccessor(String key) {
    return LicenseToken.fieldAccessor(key, element -> {
      JsonPrimitive pc;
      if (!(element instanceof JsonPrimitive)) {
        return null;
      }
      if (!(pc = (JsonPrimitive)element).isString()) {
        return null;
      }
      return pc.getContent();
    });
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanAccessor(String key) {
    return LicenseToken.fieldAccessor(key, element -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      }
      JsonPrimitive pc = (JsonPrimitive)element;
      if (pc.isString()) {
        return null;
      }
      return Boolean.parseBoolean(pc.getContent());
    });
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateAccessor(String key) {
    return LicenseToken.fieldAccessor(key, element -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      }
      JsonPrimitive pc = (JsonPrimitive)element;
      if (!pc.isString()) {
        return null;
      }
      return parseDate(pc.getContent());
    });
  }

  @Nullable
  public static LocalDate parseDate(@NotNull String value) {
    try {
      return LocalDate.parse(value);
    }
    catch (DateTimeParseException ex) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> entriesAccessor(String key) {
    return LicenseToken.fieldAccessor(key, element -> {
      if (!(element instanceof JsonArray)) {
        return Collections.emptyList();
      }
      JsonArray pc = (JsonArray)element;
      List<Map<String, JsonElement>> elements = new ArrayList<>();
      for (JsonElement m : pc) {
        JsonObject entry = m instanceof JsonObject ? (JsonObject)m : null;
        if (entry != null) {
          elements.add(entry);
        }
      }
      return elements;
    });
  }

  private static <T> Function<Map<String, JsonElement>, T> fieldAccessor(String key, Function<JsonElement, T> extractor) {
    return m -> extractor.apply(m.get(key));
  }

  private static String decodeString(int id, int mask, int seed) {
    int slot = (id ^ seed ^ 0xFFFFBEDF) & 0xFFFF;
    if (decodedStrings[slot] == null) {
      char[] chars = encodedStrings[slot].toCharArray();
      int tableValue = 0;
      switch (chars[0] & 0xFF) {
        case 0: {
          tableValue = 235;
          break;
        }
        case 1: {
          tableValue = 184;
          break;
        }
        case 2: {
          tableValue = 150;
          break;
        }
        case 3: {
          tableValue = 11;
          break;
        }
        case 4: {
          tableValue = 37;
          break;
        }
        case 5: {
          tableValue = 192;
          break;
        }
        case 6: {
          tableValue = 161;
          break;
        }
        case 7: {
          tableValue = 63;
          break;
        }
        case 8: {
          tableValue = 93;
          break;
        }
        case 9: {
          tableValue = 251;
          break;
        }
        case 10: {
          tableValue = 144;
          break;
        }
        case 11: {
          tableValue = 13;
          break;
        }
        case 12: {
          tableValue = 205;
          break;
        }
        case 13: {
          tableValue = 238;
          break;
        }
        case 14: {
          tableValue = 87;
          break;
        }
        case 15: {
          tableValue = 35;
          break;
        }
        case 16: {
          tableValue = 139;
          break;
        }
        case 17: {
          tableValue = 152;
          break;
        }
        case 18: {
          tableValue = 10;
          break;
        }
        case 19: {
          tableValue = 209;
          break;
        }
        case 20: {
          tableValue = 252;
          break;
        }
        case 21: {
          tableValue = 200;
          break;
        }
        case 22: {
          tableValue = 119;
          break;
        }
        case 23: {
          tableValue = 9;
          break;
        }
        case 24: {
          tableValue = 83;
          break;
        }
        case 25: {
          tableValue = 182;
          break;
        }
        case 26: {
          tableValue = 138;
          break;
        }
        case 27: {
          tableValue = 95;
          break;
        }
        case 28: {
          tableValue = 90;
          break;
        }
        case 29: {
          tableValue = 106;
          break;
        }
        case 30: {
          tableValue = 49;
          break;
        }
        case 31: {
          tableValue = 66;
          break;
        }
        case 32: {
          tableValue = 26;
          break;
        }
        case 33: {
          tableValue = 137;
          break;
        }
        case 34: {
          tableValue = 28;
          break;
        }
        case 35: {
          tableValue = 132;
          break;
        }
        case 36: {
          tableValue = 198;
          break;
        }
        case 37: {
          tableValue = 216;
          break;
        }
        case 38: {
          tableValue = 174;
          break;
        }
        case 39: {
          tableValue = 101;
          break;
        }
        case 40: {
          tableValue = 39;
          break;
        }
        case 41: {
          tableValue = 22;
          break;
        }
        case 42: {
          tableValue = 159;
          break;
        }
        case 43: {
          tableValue = 203;
          break;
        }
        case 44: {
          tableValue = 222;
          break;
        }
        case 45: {
          tableValue = 72;
          break;
        }
        case 46: {
          tableValue = 179;
          break;
        }
        case 47: {
          tableValue = 79;
          break;
        }
        case 48: {
          tableValue = 204;
          break;
        }
        case 49: {
          tableValue = 149;
          break;
        }
        case 50: {
          tableValue = 120;
          break;
        }
        case 51: {
          tableValue = 181;
          break;
        }
        case 52: {
          tableValue = 211;
          break;
        }
        case 53: {
          tableValue = 116;
          break;
        }
        case 54: {
          tableValue = 70;
          break;
        }
        case 55: {
          tableValue = 88;
          break;
        }
        case 56: {
          tableValue = 191;
          break;
        }
        case 57: {
          tableValue = 164;
          break;
        }
        case 58: {
          tableValue = 110;
          break;
        }
        case 59: {
          tableValue = 41;
          break;
        }
        case 60: {
          tableValue = 249;
          break;
        }
        case 61: {
          tableValue = 85;
          break;
        }
        case 62: {
          tableValue = 230;
          break;
        }
        case 63: {
          tableValue = 104;
          break;
        }
        case 64: {
          tableValue = 168;
          break;
        }
        case 65: {
          tableValue = 194;
          break;
        }
        case 66: {
          tableValue = 197;
          break;
        }
        case 67: {
          tableValue = 228;
          break;
        }
        case 68: {
          tableValue = 6;
          break;
        }
        case 69: {
          tableValue = 80;
          break;
        }
        case 70: {
          tableValue = 51;
          break;
        }
        case 71: {
          tableValue = 7;
          break;
        }
        case 72: {
          tableValue = 99;
          break;
        }
        case 73: {
          tableValue = 114;
          break;
        }
        case 74: {
          tableValue = 134;
          break;
        }
        case 75: {
          tableValue = 141;
          break;
        }
        case 76: {
          tableValue = 247;
          break;
        }
        case 77: {
          tableValue = 24;
          break;
        }
        case 78: {
          tableValue = 185;
          break;
        }
        case 79: {
          tableValue = 245;
          break;
        }
        case 80: {
          tableValue = 158;
          break;
        }
        case 81: {
          tableValue = 243;
          break;
        }
        case 82: {
          tableValue = 178;
          break;
        }
        case 83: {
          tableValue = 46;
          break;
        }
        case 84: {
          tableValue = 97;
          break;
        }
        case 85: {
          tableValue = 82;
          break;
        }
        case 86: {
          tableValue = 67;
          break;
        }
        case 87: {
          tableValue = 55;
          break;
        }
        case 88: {
          tableValue = 154;
          break;
        }
        case 89: {
          tableValue = 223;
          break;
        }
        case 90: {
          tableValue = 148;
          break;
        }
        case 91: {
          tableValue = 180;
          break;
        }
        case 92: {
          tableValue = 129;
          break;
        }
        case 93: {
          tableValue = 115;
          break;
        }
        case 94: {
          tableValue = 212;
          break;
        }
        case 95: {
          tableValue = 68;
          break;
        }
        case 96: {
          tableValue = 105;
          break;
        }
        case 97: {
          tableValue = 4;
          break;
        }
        case 98: {
          tableValue = 44;
          break;
        }
        case 99: {
          tableValue = 62;
          break;
        }
        case 100: {
          tableValue = 233;
          break;
        }
        case 101: {
          tableValue = 166;
          break;
        }
        case 102: {
          tableValue = 244;
          break;
        }
        case 103: {
          tableValue = 34;
          break;
        }
        case 104: {
          tableValue = 94;
          break;
        }
        case 105: {
          tableValue = 5;
          break;
        }
        case 106: {
          tableValue = 18;
          break;
        }
        case 107: {
          tableValue = 146;
          break;
        }
        case 108: {
          tableValue = 246;
          break;
        }
        case 109: {
          tableValue = 40;
          break;
        }
        case 110: {
          tableValue = 20;
          break;
        }
        case 111: {
          tableValue = 103;
          break;
        }
        case 112: {
          tableValue = 31;
          break;
        }
        case 113: {
          tableValue = 23;
          break;
        }
        case 114: {
          tableValue = 201;
          break;
        }
        case 115: {
          tableValue = 74;
          break;
        }
        case 116: {
          tableValue = 21;
          break;
        }
        case 117: {
          tableValue = 36;
          break;
        }
        case 118: {
          tableValue = 53;
          break;
        }
        case 119: {
          tableValue = 57;
          break;
        }
        case 120: {
          tableValue = 236;
          break;
        }
        case 121: {
          tableValue = 17;
          break;
        }
        case 122: {
          tableValue = 189;
          break;
        }
        case 123: {
          tableValue = 15;
          break;
        }
        case 124: {
          tableValue = 76;
          break;
        }
        case 125: {
          tableValue = 102;
          break;
        }
        case 126: {
          tableValue = 239;
          break;
        }
        case 127: {
          tableValue = 143;
          break;
        }
        case 128: {
          tableValue = 3;
          break;
        }
        case 129: {
          tableValue = 32;
          break;
        }
        case 130: {
          tableValue = 48;
          break;
        }
        case 131: {
          tableValue = 69;
          break;
        }
        case 132: {
          tableValue = 98;
          break;
        }
        case 133: {
          tableValue = 175;
          break;
        }
        case 134: {
          tableValue = 123;
          break;
        }
        case 135: {
          tableValue = 81;
          break;
        }
        case 136: {
          tableValue = 169;
          break;
        }
        case 137: {
          tableValue = 107;
          break;
        }
        case 138: {
          tableValue = 210;
          break;
        }
        case 139: {
          tableValue = 225;
          break;
        }
        case 140: {
          tableValue = 250;
          break;
        }
        case 141: {
          tableValue = 140;
          break;
        }
        case 142: {
          tableValue = 147;
          break;
        }
        case 143: {
          tableValue = 186;
          break;
        }
        case 144: {
          tableValue = 224;
          break;
        }
        case 145: {
          tableValue = 218;
          break;
        }
        case 146: {
          tableValue = 202;
          break;
        }
        case 147: {
          tableValue = 177;
          break;
        }
        case 148: {
          tableValue = 242;
          break;
        }
        case 149: {
          tableValue = 1;
          break;
        }
        case 150: {
          tableValue = 50;
          break;
        }
        case 151: {
          tableValue = 60;
          break;
        }
        case 152: {
          tableValue = 64;
          break;
        }
        case 153: {
          tableValue = 30;
          break;
        }
        case 154: {
          tableValue = 131;
          break;
        }
        case 155: {
          tableValue = 187;
          break;
        }
        case 156: {
          tableValue = 108;
          break;
        }
        case 157: {
          tableValue = 25;
          break;
        }
        case 158: {
          tableValue = 207;
          break;
        }
        case 159: {
          tableValue = 86;
          break;
        }
        case 160: {
          tableValue = 234;
          break;
        }
        case 161: {
          tableValue = 2;
          break;
        }
        case 162: {
          tableValue = 199;
          break;
        }
        case 163: {
          tableValue = 133;
          break;
        }
        case 164: {
          tableValue = 226;
          break;
        }
        case 165: {
          tableValue = 27;
          break;
        }
        case 166: {
          tableValue = 255;
          break;
        }
        case 167: {
          tableValue = 176;
          break;
        }
        case 168: {
          tableValue = 231;
          break;
        }
        case 169: {
          tableValue = 89;
          break;
        }
        case 170: {
          tableValue = 156;
          break;
        }
        case 171: {
          tableValue = 33;
          break;
        }
        case 172: {
          tableValue = 253;
          break;
        }
        case 173: {
          tableValue = 75;
          break;
        }
        case 174: {
          tableValue = 12;
          break;
        }
        case 175: {
          tableValue = 128;
          break;
        }
        case 176: {
          tableValue = 0;
          break;
        }
        case 177: {
          tableValue = 193;
          break;
        }
        case 178: {
          tableValue = 142;
          break;
        }
        case 179: {
          tableValue = 92;
          break;
        }
        case 180: {
          tableValue = 227;
          break;
        }
        case 181: {
          tableValue = 121;
          break;
        }
        case 182: {
          tableValue = 220;
          break;
        }
        case 183: {
          tableValue = 173;
          break;
        }
        case 184: {
          tableValue = 43;
          break;
        }
        case 185: {
          tableValue = 157;
          break;
        }
        case 186: {
          tableValue = 96;
          break;
        }
        case 187: {
          tableValue = 122;
          break;
        }
        case 188: {
          tableValue = 124;
          break;
        }
        case 189: {
          tableValue = 117;
          break;
        }
        case 190: {
          tableValue = 130;
          break;
        }
        case 191: {
          tableValue = 112;
          break;
        }
        case 192: {
          tableValue = 52;
          break;
        }
        case 193: {
          tableValue = 167;
          break;
        }
        case 194: {
          tableValue = 111;
          break;
        }
        case 195: {
          tableValue = 109;
          break;
        }
        case 196: {
          tableValue = 172;
          break;
        }
        case 197: {
          tableValue = 58;
          break;
        }
        case 198: {
          tableValue = 8;
          break;
        }
        case 199: {
          tableValue = 208;
          break;
        }
        case 200: {
          tableValue = 56;
          break;
        }
        case 201: {
          tableValue = 190;
          break;
        }
        case 202: {
          tableValue = 127;
          break;
        }
        case 203: {
          tableValue = 188;
          break;
        }
        case 204: {
          tableValue = 214;
          break;
        }
        case 205: {
          tableValue = 221;
          break;
        }
        case 206: {
          tableValue = 29;
          break;
        }
        case 207: {
          tableValue = 19;
          break;
        }
        case 208: {
          tableValue = 155;
          break;
        }
        case 209: {
          tableValue = 145;
          break;
        }
        case 210: {
          tableValue = 163;
          break;
        }
        case 211: {
          tableValue = 54;
          break;
        }
        case 212: {
          tableValue = 100;
          break;
        }
        case 213: {
          tableValue = 196;
          break;
        }
        case 214: {
          tableValue = 42;
          break;
        }
        case 215: {
          tableValue = 136;
          break;
        }
        case 216: {
          tableValue = 78;
          break;
        }
        case 217: {
          tableValue = 206;
          break;
        }
        case 218: {
          tableValue = 215;
          break;
        }
        case 219: {
          tableValue = 183;
          break;
        }
        case 220: {
          tableValue = 171;
          break;
        }
        case 221: {
          tableValue = 219;
          break;
        }
        case 222: {
          tableValue = 125;
          break;
        }
        case 223: {
          tableValue = 59;
          break;
        }
        case 224: {
          tableValue = 217;
          break;
        }
        case 225: {
          tableValue = 65;
          break;
        }
        case 226: {
          tableValue = 254;
          break;
        }
        case 227: {
          tableValue = 61;
          break;
        }
        case 228: {
          tableValue = 113;
          break;
        }
        case 229: {
          tableValue = 153;
          break;
        }
        case 230: {
          tableValue = 162;
          break;
        }
        case 231: {
          tableValue = 45;
          break;
        }
        case 232: {
          tableValue = 160;
          break;
        }
        case 233: {
          tableValue = 170;
          break;
        }
        case 234: {
          tableValue = 240;
          break;
        }
        case 235: {
          tableValue = 135;
          break;
        }
        case 236: {
          tableValue = 38;
          break;
        }
        case 237: {
          tableValue = 229;
          break;
        }
        case 238: {
          tableValue = 232;
          break;
        }
        case 239: {
          tableValue = 165;
          break;
        }
        case 240: {
          tableValue = 73;
          break;
        }
        case 241: {
          tableValue = 47;
          break;
        }
        case 242: {
          tableValue = 248;
          break;
        }
        case 243: {
          tableValue = 71;
          break;
        }
        case 244: {
          tableValue = 91;
          break;
        }
        case 245: {
          tableValue = 195;
          break;
        }
        case 246: {
          tableValue = 84;
          break;
        }
        case 247: {
          tableValue = 241;
          break;
        }
        case 248: {
          tableValue = 77;
          break;
        }
        case 249: {
          tableValue = 126;
          break;
        }
        case 250: {
          tableValue = 213;
          break;
        }
        case 251: {
          tableValue = 118;
          break;
        }
        case 252: {
          tableValue = 16;
          break;
        }
        case 253: {
          tableValue = 14;
          break;
        }
        case 254: {
          tableValue = 237;
          break;
        }
        default: {
          tableValue = 151;
        }
      }
      int shift = tableValue;
      int low = (seed ^ mask) & 0xFF;
      int evenKey = low - shift;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = (((seed ^ mask) & 0xFFFF) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }
      int index = 0;
      // the key for even and odd positions is rotated and mixed with the decoded char
      while (index < chars.length) {
        if (index % 2 == 0) {
          int evenPosition = index;
          chars[evenPosition] = (char)(chars[evenPosition] ^ evenKey);
          evenKey = (((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xFF);
        } else {
          int oddPosition = index;
          chars[oddPosition] = (char)(chars[oddPosition] ^ oddKey);
          oddKey = (((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xFF);
        }
        ++index;
      }
      decodedStrings[slot] = new String(chars).intern();
    }
    return decodedStrings[slot];
  }

  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

}
