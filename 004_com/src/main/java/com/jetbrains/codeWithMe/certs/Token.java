package com.jetbrains.codeWithMe.certs;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

public class Token {
  private static final String EMPTY = "";
  private static final String[] decodedNames;
  private static final String[] decodedCache;
  private final String tokenString;
  private final Map<String, JsonElement> payload;
  private static final CertificateChecker keyHolder;
  private static final CertificateChecker secondKeyHolder;
  private static final Function<Map<String, JsonElement>, String> subjectGetter;
  private static final Function<Map<String, JsonElement>, String> hostGetter;
  private static final Function<Map<String, JsonElement>, String> sessionIdGetter;
  private static final Function<Map<String, JsonElement>, String> nameGetter;
  private static final Function<Map<String, JsonElement>, String> loginGetter;
  private static final Function<Map<String, JsonElement>, Boolean> trustedGetter;
  private static final Function<Map<String, JsonElement>, String> roleGetter;
  private static final Function<Map<String, JsonElement>, String> enabledGetter;
  private static final Function<Map<String, JsonElement>, Integer> lifetimeGetter;
  private static final Function<Map<String, JsonElement>, Boolean> adminGetter;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> scopesGetter;
  private static final Function<Map<String, JsonElement>, String> emailGetter;
  private static final Function<Map<String, JsonElement>, LocalDate> issuedGetter;
  private static final Function<Map<String, JsonElement>, LocalDate> expiryGetter;
  private static final Function<Map<String, JsonElement>, Boolean> flagGetter;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> claimsGetter;
  private static final Function<Map<String, JsonElement>, String> signatureGetter;
  private static final Function<Map<String, JsonElement>, String> versionGetter;
  private static final Function<Map<String, JsonElement>, String> sessionGetter;

  public Token(String tokenString) throws Exception {
    this(tokenString, false);
  }

  public Token(String tokenString, boolean enterprise) throws Exception {
    long key = 84330947623649L;
    this.tokenString = tokenString;
    String[] parts = tokenString.split("");
    if (parts.length != 4) {
      throw new CertPathException(decodeString(735302700 - (char) -344, -735302700 - -(char) -1685, (int) key));
    } else {
      JsonElement json = Json.Default.parseToJsonElement(decrypt(parts[1], parts[2], parts[3], enterprise));
      if (!(json instanceof JsonObject)) {
        throw new CertPathException(decodeString(735302700 - (char) -345, 735171630 + (char) -7149, (int) key));
      }

      this.payload = (JsonObject)json;
      boolean goodSignature = parts[0].equals(getSessionId());

      if (!goodSignature) {
        throw new CertPathException(decodeString(735302700 - (char) -346, -735302700 - -(char) -3866, (int) key));
      }
    }
  }

  public static Token findFirstMatch(String tokenSource, Iterable<String> scopes) {
    try {
      if (tokenSource != null) {
        HashSet<String> scopeSet = new HashSet<>();
        for (String scope : scopes) {
          scopeSet.add(scope);
        }

        if (!scopeSet.isEmpty()) {
          Token token = new Token(tokenSource);
          Iterator<String> iterator = token.getScopes().iterator();

          while(iterator.hasNext()) {
            String scope = iterator.next();
            if (scopeSet.contains(scope)) {
              return token;
            }
          }
        }
      }

      return null;
    } catch (Exception e) {
      return null;
    }
  }

  public String getToken() {
    return this.tokenString;
  }

  public @Nullable String getSubject() {
    return (String)subjectGetter.apply(this.payload);
  }

  public @Nullable String getSessionId() {
    return (String)sessionIdGetter.apply(this.payload);
  }

  public @Nullable String getHost() {
    return (String)hostGetter.apply(this.payload);
  }

  public @Nullable String getLogin() {
    return (String)loginGetter.apply(this.payload);
  }

  public @Nullable String getRole() {
    return (String)roleGetter.apply(this.payload);
  }

  public boolean isTrusted() {
    return Boolean.TRUE.equals(trustedGetter.apply(this.payload));
  }

  public boolean isEnabled() {
    return Boolean.TRUE.equals(adminGetter.apply(this.payload));
  }

  public @Nullable String getEmail() {
    return (String)emailGetter.apply(this.payload);
  }

  public @Nullable String getName() {
    return (String)nameGetter.apply(this.payload);
  }

  public int getLifetime() {
    Integer time = (Integer)lifetimeGetter.apply(this.payload);
    return time == null ? 0 : time;
  }

  public @NotNull Iterable<String> getScopes() {
    return StreamSupport.stream(scopesGetter.apply(this.payload).spliterator(), false).map(sessionGetter).filter(Objects::nonNull).collect(Collectors.toList());
  }

  public @Nullable LocalDate getDate(String name) {
    Function<Map<String, JsonElement>, LocalDate> dateGetter = issuedGetter;
    Map<String, JsonElement> map = this.findEntry(name);
    return (LocalDate)dateGetter.apply(map);
  }

  public @Nullable LocalDate getTimestamp(String name) {
    Function<Map<String, JsonElement>, LocalDate> dateGetter = expiryGetter;
    Map<String, JsonElement> map = this.findEntry(name);
    return (LocalDate)dateGetter.apply(map);
  }

  public boolean hasFlag(String name) {
    return Boolean.TRUE.equals(flagGetter.apply(this.findEntry(name)));
  }

  public boolean isExpired(String name) {
    Map<String, JsonElement> timestampEntry = this.findEntry(name);
    if (timestampEntry.isEmpty()) {
      return true;
    }

    LocalDate expirationDate = (LocalDate)issuedGetter.apply(timestampEntry);
    if (expirationDate == null) {
      return false;
    } else {
      LocalDate now = LocalDate.now();
      // Expired once the date plus the lifetime (in days) and one extra day lies in the past.
      return expirationDate.isBefore(now) && expirationDate.plusDays((long)(this.getLifetime() + 1)).isBefore(now);
    }
  }

  public int getIntField(String name) {
    long key = 79531485939245L;
    try {
      String field = this.getValueFor(name, decodeString(-1576509960 - 13485, -1576509960 - 11437, (int) key));
      return field == null ? -1 : Integer.parseInt(field);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public @Nullable Boolean getBooleanField(String name) {
    Map<String, JsonElement> entry = this.findEntry(name);
    Map<String, JsonElement> map = claimsGetter.apply(entry);
    String stringPrimitive = (String)versionGetter.apply(map);
    return stringPrimitive == null ? null : Boolean.parseBoolean(stringPrimitive);
  }

  public @Nullable String getStringField(String name) {
    Map<String, JsonElement> entry = this.findEntry(name);
    Map<String, JsonElement> map = claimsGetter.apply(entry);
    return (String)versionGetter.apply(map);
  }

  public @Nullable String getValueFor(String name, String scope) {
    long key = 31005962316224L;
    Function<Map<String, JsonElement>, String> getter = decodeString(-593353890 + -(char) -9027, -593353890 + -(char) -12822, (int) key).equals(scope) ? versionGetter : stringGetter(scope);
    Function<Map<String, JsonElement>, Map<String, JsonElement>> entryGetter = claimsGetter;
    Map<String, JsonElement> map = this.findEntry(name);
    return (String)getter.apply(entryGetter.apply(map));
  }

  @NotNull
  private Map<String, JsonElement> findEntry(String name) {
    Iterator<Map<String, JsonElement>> iterator = scopesGetter.apply(this.payload).iterator();

    Map<String, JsonElement> map;
    do {
      if (!iterator.hasNext()) {
        return Collections.emptyMap();
      }

      map = iterator.next();
    } while(!name.equals(signatureGetter.apply(map)));

    return map;
  }

  // Verifies the signature of the payload against the certificate and returns the payload text.
  private static String decrypt(String payload, String signature, String certificate, boolean enterprise) throws Exception {
    long key = 93091348910162L;
    ContentSignatureChecker contentSigner = new ContentSignatureChecker();
    CertificateChecker holder = enterprise ? secondKeyHolder : keyHolder;
    ValidatedCertPath validatedCertPath = holder.readKeyHolder(Base64.getDecoder().decode(certificate), Collections.emptySet(), false);
    contentSigner.initializeVerifier(validatedCertPath.getKeyHolder().getPublicKey());
    byte[] payloadData = Base64.getDecoder().decode(payload);
    contentSigner.update(payloadData, 0, payloadData.length);
    byte[] signatureData = Base64.getDecoder().decode(signature);
    if (contentSigner.verifySignature(signatureData)) {
      return new String(payloadData, StandardCharsets.UTF_8);
    } else {
      throw new CertPathException(decodeString(2067236040 - 1430, 2067236040 - 31714, (int) key));
    }
  }

  private static Function<Map<String, JsonElement>, Integer> intGetter(String name) {
    return mapGetter(name, (element) -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      } else {
        JsonPrimitive primitive = (JsonPrimitive)element;
        if (primitive.isString()) {
          return null;
        } else {
          try {
            return Integer.parseInt(primitive.getContent());
          } catch (NumberFormatException e) {
            return null;
          }
        }
      }
    });
  }

  private static Function<Map<String, JsonElement>, String> stringGetter(String name) {
    return mapGetter(name, (element) -> {
      return !(element instanceof JsonPrimitive) ? null : (!((JsonPrimitive)element).isString() ? null : ((JsonPrimitive)element).getContent());
    });
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanGetter(String name) {
    return mapGetter(name, (element) -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      } else {
        return ((JsonPrimitive)element).isString() ? null : Boolean.parseBoolean(((JsonPrimitive)element).getContent());
      }
    });
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateGetter(String name) {
    return mapGetter(name, (element) -> {
      return !(element instanceof JsonPrimitive) ? null : (!((JsonPrimitive)element).isString() ? null : parseDate(((JsonPrimitive)element).getContent()));
    });
  }

  public static @Nullable LocalDate parseDate(@NotNull String content) {
    try {
      return LocalDate.parse(content);
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listGetter(String name) {
    return mapGetter(name, (element) -> {
      if (!(element instanceof JsonArray)) {
        return Collections.emptyList();
      } else {
        List<Map<String, JsonElement>> list = (List)((JsonArray)element).stream().map(item -> item instanceof JsonObject ? (JsonObject)item : null).filter(Objects::nonNull).collect(Collectors.toList());
        return list;
      }
    });
  }

  private static <T> Function<Map<String, JsonElement>, T> mapGetter(String name, Function<JsonElement, T> mapper) {
    return (map) -> {
      return mapper.apply(map.get(name));
    };
  }

  static {
    long key = 120109526448461L;
    String[] names = new String[24];
    int count = 0;
    // Encoded string table: length-prefixed chunks, each XOR-masked with a segment key.
    String encoded = "";
    int encodedLength = encoded.length();
    char chunkLength = '\u0015';
    int position = -1;
    int chunkKey = 86;
    boolean lastSegment = false;
    while (true) {
      position++;
      char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
        case 0:
          mask = 14;
          break;
        case 1:
          mask = 80;
          break;
        case 2:
          mask = 40;
          break;
        case 3:
          mask = 83;
          break;
        case 4:
          mask = 108;
          break;
        case 5:
          mask = 11;
          break;
        default:
          mask = 19;
        }
        chars[index] = (char)(chars[index] ^ (chunkKey ^ mask));
        index++;
      } while (index < chars.length);
      names[count++] = new String(chars).intern();
      if ((position += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(position);
        continue;
      }
      if (lastSegment) {
        break;
      }
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = '\u000b';
      position = -1;
      chunkKey = 75;
      lastSegment = true;
    }
    decodedNames = names;
    decodedCache = new String[24];
    keyHolder = CertificateChecker.createPrimary();
    secondKeyHolder = CertificateChecker.createSecondary();
    subjectGetter = stringGetter(decodeString(-765973080 + -(char) -26758, -765973080 - 21365, (int) key));
    hostGetter = stringGetter(decodeString(-765973080 + -(char) -26759, 765973080 + 26650, (int) key));
    sessionIdGetter = stringGetter(decodeString(-765973080 + -(char) -26744, 765973080 + (char) -31893, (int) key));
    nameGetter = stringGetter(decodeString(-765973080 + -(char) -26745, 765973080 + 14337, (int) key));
    loginGetter = stringGetter(decodeString(-765973080 + -(char) -26746, 765973080 + 15538, (int) key));
    trustedGetter = booleanGetter(decodeString(-765973080 + -(char) -26747, -765973080 + -(char) -21125, (int) key));
    roleGetter = stringGetter(decodeString(-765973080 + -(char) -26748, -765973080 + -(char) -23099, (int) key));
    enabledGetter = stringGetter(decodeString(-765973080 + -(char) -26749, -765973080 - 20081, (int) key));
    lifetimeGetter = intGetter(decodeString(-765973080 + -(char) -26750, 765973080 + 25909, (int) key));
    adminGetter = booleanGetter(decodeString(-765973080 + -(char) -26751, -765973080 - 21042, (int) key));
    scopesGetter = listGetter(decodeString(-765973080 + -(char) -26768, -765973080 - 17609, (int) key));
    emailGetter = stringGetter(decodeString(-765973080 + -(char) -26769, -765973080 + -(char) -28721, (int) key));
    issuedGetter = dateGetter(decodeString(-765973080 + -(char) -26770, 765973080 + 22715, (int) key));
    expiryGetter = dateGetter(decodeString(-765973080 + -(char) -26771, -765973080 + -(char) -25753, (int) key));
    flagGetter = booleanGetter(decodeString(-765973080 + -(char) -26772, 765973080 + 30145, (int) key));
    claimsGetter = mapGetter(decodeString(-765973080 + -(char) -26773, -765973080 - 27560, (int) key), (element) -> {
      if (element instanceof JsonObject) {
        return (JsonObject)element;
      }
      return Collections.emptyMap();
    });
    signatureGetter = stringGetter(decodeString(-765973080 + -(char) -26756, -765973080 + -(char) -22609, (int) key));
    versionGetter = stringGetter(decodeString(-765973080 + -(char) -26774, 765973080 + (char) -25423, (int) key));
    sessionGetter = stringGetter(decodeString(-765973080 + -(char) -26775, 765973080 + 27460, (int) key));
  }

  // Lazily decodes and caches an entry of the encoded string table.
  private static String decodeString(int slot, int seed, int key) {
    int id = (slot ^ key ^ 0xffffef65) & 0xffff;
    if (decodedCache[id] == null) {
      char[] chars = decodedNames[id].toCharArray();
      int shift;
      switch(chars[0] & 0xff) {
      case 0:
      	shift = 116;
      	break;
      case 1:
      	shift = 62;
      	break;
      case 2:
      	shift = 57;
      	break;
      case 3:
      	shift = 156;
      	break;
      case 4:
      	shift = 2;
      	break;
      case 5:
      	shift = 204;
      	break;
      case 6:
      	shift = 135;
      	break;
      case 7:
      	shift = 163;
      	break;
      case 8:
      	shift = 228;
      	break;
      case 9:
      	shift = 221;
      	break;
      case 10:
      	shift = 107;
      	break;
      case 11:
      	shift = 252;
      	break;
      case 12:
      	shift = 178;
      	break;
      case 13:
      	shift = 144;
      	break;
      case 14:
      	shift = 81;
      	break;
      case 15:
      	shift = 165;
      	break;
      case 16:
      	shift = 152;
      	break;
      case 17:
      	shift = 0;
      	break;
      case 18:
      	shift = 73;
      	break;
      case 19:
      	shift = 4;
      	break;
      case 20:
      	shift = 55;
      	break;
      case 21:
      	shift = 79;
      	break;
      case 22:
      	shift = 11;
      	break;
      case 23:
      	shift = 174;
      	break;
      case 24:
      	shift = 139;
      	break;
      case 25:
      	shift = 210;
      	break;
      case 26:
      	shift = 198;
      	break;
      case 27:
      	shift = 207;
      	break;
      case 28:
      	shift = 141;
      	break;
      case 29:
      	shift = 230;
      	break;
      case 30:
      	shift = 77;
      	break;
      case 31:
      	shift = 89;
      	break;
      case 32:
      	shift = 102;
      	break;
      case 33:
      	shift = 127;
      	break;
      case 34:
      	shift = 223;
      	break;
      case 35:
      	shift = 126;
      	break;
      case 36:
      	shift = 36;
      	break;
      case 37:
      	shift = 189;
      	break;
      case 38:
      	shift = 145;
      	break;
      case 39:
      	shift = 168;
      	break;
      case 40:
      	shift = 56;
      	break;
      case 41:
      	shift = 30;
      	break;
      case 42:
      	shift = 176;
      	break;
      case 43:
      	shift = 74;
      	break;
      case 44:
      	shift = 67;
      	break;
      case 45:
      	shift = 171;
      	break;
      case 46:
      	shift = 115;
      	break;
      case 47:
      	shift = 130;
      	break;
      case 48:
      	shift = 251;
      	break;
      case 49:
      	shift = 138;
      	break;
      case 50:
      	shift = 190;
      	break;
      case 51:
      	shift = 133;
      	break;
      case 52:
      	shift = 3;
      	break;
      case 53:
      	shift = 50;
      	break;
      case 54:
      	shift = 21;
      	break;
      case 55:
      	shift = 249;
      	break;
      case 56:
      	shift = 123;
      	break;
      case 57:
      	shift = 41;
      	break;
      case 58:
      	shift = 226;
      	break;
      case 59:
      	shift = 78;
      	break;
      case 60:
      	shift = 93;
      	break;
      case 61:
      	shift = 96;
      	break;
      case 62:
      	shift = 199;
      	break;
      case 63:
      	shift = 197;
      	break;
      case 64:
      	shift = 177;
      	break;
      case 65:
      	shift = 167;
      	break;
      case 66:
      	shift = 49;
      	break;
      case 67:
      	shift = 51;
      	break;
      case 68:
      	shift = 241;
      	break;
      case 69:
      	shift = 175;
      	break;
      case 70:
      	shift = 58;
      	break;
      case 71:
      	shift = 60;
      	break;
      case 72:
      	shift = 217;
      	break;
      case 73:
      	shift = 84;
      	break;
      case 74:
      	shift = 47;
      	break;
      case 75:
      	shift = 202;
      	break;
      case 76:
      	shift = 182;
      	break;
      case 77:
      	shift = 98;
      	break;
      case 78:
      	shift = 112;
      	break;
      case 79:
      	shift = 88;
      	break;
      case 80:
      	shift = 48;
      	break;
      case 81:
      	shift = 227;
      	break;
      case 82:
      	shift = 136;
      	break;
      case 83:
      	shift = 104;
      	break;
      case 84:
      	shift = 180;
      	break;
      case 85:
      	shift = 159;
      	break;
      case 86:
      	shift = 5;
      	break;
      case 87:
      	shift = 76;
      	break;
      case 88:
      	shift = 137;
      	break;
      case 89:
      	shift = 215;
      	break;
      case 90:
      	shift = 233;
      	break;
      case 91:
      	shift = 254;
      	break;
      case 92:
      	shift = 220;
      	break;
      case 93:
      	shift = 9;
      	break;
      case 94:
      	shift = 236;
      	break;
      case 95:
      	shift = 46;
      	break;
      case 96:
      	shift = 24;
      	break;
      case 97:
      	shift = 35;
      	break;
      case 98:
      	shift = 160;
      	break;
      case 99:
      	shift = 209;
      	break;
      case 100:
      	shift = 22;
      	break;
      case 101:
      	shift = 90;
      	break;
      case 102:
      	shift = 200;
      	break;
      case 103:
      	shift = 103;
      	break;
      case 104:
      	shift = 143;
      	break;
      case 105:
      	shift = 39;
      	break;
      case 106:
      	shift = 196;
      	break;
      case 107:
      	shift = 13;
      	break;
      case 108:
      	shift = 108;
      	break;
      case 109:
      	shift = 1;
      	break;
      case 110:
      	shift = 32;
      	break;
      case 111:
      	shift = 91;
      	break;
      case 112:
      	shift = 25;
      	break;
      case 113:
      	shift = 155;
      	break;
      case 114:
      	shift = 28;
      	break;
      case 115:
      	shift = 33;
      	break;
      case 116:
      	shift = 232;
      	break;
      case 117:
      	shift = 162;
      	break;
      case 118:
      	shift = 64;
      	break;
      case 119:
      	shift = 99;
      	break;
      case 120:
      	shift = 54;
      	break;
      case 121:
      	shift = 119;
      	break;
      case 122:
      	shift = 234;
      	break;
      case 123:
      	shift = 246;
      	break;
      case 124:
      	shift = 29;
      	break;
      case 125:
      	shift = 206;
      	break;
      case 126:
      	shift = 169;
      	break;
      case 127:
      	shift = 181;
      	break;
      case 128:
      	shift = 72;
      	break;
      case 129:
      	shift = 195;
      	break;
      case 130:
      	shift = 203;
      	break;
      case 131:
      	shift = 154;
      	break;
      case 132:
      	shift = 193;
      	break;
      case 133:
      	shift = 45;
      	break;
      case 134:
      	shift = 192;
      	break;
      case 135:
      	shift = 229;
      	break;
      case 136:
      	shift = 86;
      	break;
      case 137:
      	shift = 68;
      	break;
      case 138:
      	shift = 106;
      	break;
      case 139:
      	shift = 92;
      	break;
      case 140:
      	shift = 109;
      	break;
      case 141:
      	shift = 12;
      	break;
      case 142:
      	shift = 134;
      	break;
      case 143:
      	shift = 82;
      	break;
      case 144:
      	shift = 65;
      	break;
      case 145:
      	shift = 19;
      	break;
      case 146:
      	shift = 52;
      	break;
      case 147:
      	shift = 170;
      	break;
      case 148:
      	shift = 173;
      	break;
      case 149:
      	shift = 213;
      	break;
      case 150:
      	shift = 172;
      	break;
      case 151:
      	shift = 85;
      	break;
      case 152:
      	shift = 111;
      	break;
      case 153:
      	shift = 14;
      	break;
      case 154:
      	shift = 15;
      	break;
      case 155:
      	shift = 69;
      	break;
      case 156:
      	shift = 140;
      	break;
      case 157:
      	shift = 186;
      	break;
      case 158:
      	shift = 122;
      	break;
      case 159:
      	shift = 7;
      	break;
      case 160:
      	shift = 218;
      	break;
      case 161:
      	shift = 187;
      	break;
      case 162:
      	shift = 114;
      	break;
      case 163:
      	shift = 147;
      	break;
      case 164:
      	shift = 253;
      	break;
      case 165:
      	shift = 242;
      	break;
      case 166:
      	shift = 244;
      	break;
      case 167:
      	shift = 38;
      	break;
      case 168:
      	shift = 237;
      	break;
      case 169:
      	shift = 222;
      	break;
      case 170:
      	shift = 20;
      	break;
      case 171:
      	shift = 117;
      	break;
      case 172:
      	shift = 214;
      	break;
      case 173:
      	shift = 66;
      	break;
      case 174:
      	shift = 87;
      	break;
      case 175:
      	shift = 53;
      	break;
      case 176:
      	shift = 37;
      	break;
      case 177:
      	shift = 201;
      	break;
      case 178:
      	shift = 70;
      	break;
      case 179:
      	shift = 245;
      	break;
      case 180:
      	shift = 31;
      	break;
      case 181:
      	shift = 75;
      	break;
      case 182:
      	shift = 120;
      	break;
      case 183:
      	shift = 101;
      	break;
      case 184:
      	shift = 80;
      	break;
      case 185:
      	shift = 158;
      	break;
      case 186:
      	shift = 17;
      	break;
      case 187:
      	shift = 83;
      	break;
      case 188:
      	shift = 97;
      	break;
      case 189:
      	shift = 161;
      	break;
      case 190:
      	shift = 44;
      	break;
      case 191:
      	shift = 128;
      	break;
      case 192:
      	shift = 146;
      	break;
      case 193:
      	shift = 238;
      	break;
      case 194:
      	shift = 243;
      	break;
      case 195:
      	shift = 255;
      	break;
      case 196:
      	shift = 18;
      	break;
      case 197:
      	shift = 150;
      	break;
      case 198:
      	shift = 151;
      	break;
      case 199:
      	shift = 121;
      	break;
      case 200:
      	shift = 40;
      	break;
      case 201:
      	shift = 153;
      	break;
      case 202:
      	shift = 94;
      	break;
      case 203:
      	shift = 16;
      	break;
      case 204:
      	shift = 132;
      	break;
      case 205:
      	shift = 142;
      	break;
      case 206:
      	shift = 23;
      	break;
      case 207:
      	shift = 63;
      	break;
      case 208:
      	shift = 248;
      	break;
      case 209:
      	shift = 129;
      	break;
      case 210:
      	shift = 42;
      	break;
      case 211:
      	shift = 10;
      	break;
      case 212:
      	shift = 95;
      	break;
      case 213:
      	shift = 212;
      	break;
      case 214:
      	shift = 100;
      	break;
      case 215:
      	shift = 184;
      	break;
      case 216:
      	shift = 225;
      	break;
      case 217:
      	shift = 149;
      	break;
      case 218:
      	shift = 208;
      	break;
      case 219:
      	shift = 6;
      	break;
      case 220:
      	shift = 148;
      	break;
      case 221:
      	shift = 157;
      	break;
      case 222:
      	shift = 235;
      	break;
      case 223:
      	shift = 250;
      	break;
      case 224:
      	shift = 124;
      	break;
      case 225:
      	shift = 71;
      	break;
      case 226:
      	shift = 8;
      	break;
      case 227:
      	shift = 125;
      	break;
      case 228:
      	shift = 191;
      	break;
      case 229:
      	shift = 219;
      	break;
      case 230:
      	shift = 247;
      	break;
      case 231:
      	shift = 118;
      	break;
      case 232:
      	shift = 194;
      	break;
      case 233:
      	shift = 34;
      	break;
      case 234:
      	shift = 43;
      	break;
      case 235:
      	shift = 205;
      	break;
      case 236:
      	shift = 231;
      	break;
      case 237:
      	shift = 26;
      	break;
      case 238:
      	shift = 164;
      	break;
      case 239:
      	shift = 188;
      	break;
      case 240:
      	shift = 61;
      	break;
      case 241:
      	shift = 240;
      	break;
      case 242:
      	shift = 59;
      	break;
      case 243:
      	shift = 224;
      	break;
      case 244:
      	shift = 239;
      	break;
      case 245:
      	shift = 113;
      	break;
      case 246:
      	shift = 211;
      	break;
      case 247:
      	shift = 105;
      	break;
      case 248:
      	shift = 131;
      	break;
      case 249:
      	shift = 27;
      	break;
      case 250:
      	shift = 166;
      	break;
      case 251:
      	shift = 216;
      	break;
      case 252:
      	shift = 183;
      	break;
      case 253:
      	shift = 110;
      	break;
      case 254:
      	shift = 185;
      	break;
      default:
      	shift = 179;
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

      for (int i = 0; i < chars.length; ++i) {
        if (i % 2 == 0) {
          chars[i] = (char)(chars[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        } else {
          chars[i] = (char)(chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }

      decodedCache[id] = new String(chars).intern();
    }

    return decodedCache[id];
  }
}
