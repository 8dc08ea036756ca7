package com.jetbrains.codeWithMe.certs;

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

import com.jetbrains.codeWithMe.model.ArgPacker;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignedToken {
  
  private static final String EMPTY = "";
  
  private static final CertificateChainValidator cipher;
  private static final CertificateChainValidator fallbackCipher;
  
  private static final Function<Map<String, JsonElement>, String> userId;
  private static final Function<Map<String, JsonElement>, String> userName;
  private static final Function<Map<String, JsonElement>, String> email;
  private static final Function<Map<String, JsonElement>, String> sessionId;
  private static final Function<Map<String, JsonElement>, String> role;
  private static final Function<Map<String, JsonElement>, Boolean> active;
  private static final Function<Map<String, JsonElement>, String> displayName;
  private static final Function<Map<String, JsonElement>, String> avatarUrl;
  private static final Function<Map<String, JsonElement>, Integer> level;
  private static final Function<Map<String, JsonElement>, Boolean> verified;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> items;
  private static final Function<Map<String, JsonElement>, String> title;
  private static final Function<Map<String, JsonElement>, LocalDate> createdDate;
  private static final Function<Map<String, JsonElement>, LocalDate> expiryDate;
  private static final Function<Map<String, JsonElement>, Boolean> enabled;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> metadata;
  
  private static final Function<Map<String, JsonElement>, String> region;
  private static final Function<Map<String, JsonElement>, String> locale;
  private static final Function<Map<String, JsonElement>, String> timezone;
  
  private final String rawToken;
  private final Map<String, JsonElement> payload;
  
  
  public SignedToken(String rawToken) throws Exception {
    this(rawToken, false);
  }

  public SignedToken(String token, boolean useFallbackKey) throws Exception {
    rawToken = token;

    var parts = token.split(EMPTY);
    if (parts.length != 4) {
      throw new TokenException(decodeString(1403235420 + 29775, 1403235420 + 29192, (int) 18830539909377L));
    }

    var decrypted = decrypt(parts[1], parts[2], parts[3], useFallbackKey);
    var jsonElement = Json.Default.parseToJsonElement(decrypted);
    if (!(jsonElement instanceof JsonObject jsonObject)) {
      throw new TokenException(decodeString(1403235420 + 29774, 1403235420 + (char) -27712, (int) 18830539909377L));
    }
    payload = jsonObject;

    String expected;
    try {
      expected = (String) invoke(ArgPacker.resolveMethod(7669613760856004964L, 18830539909377L), this, new Object[0]);
    } catch (Throwable e) {
      throw rethrow(e);
    }
    if (!parts[0].equals(expected)) {
      throw new TokenException(decodeString(1403235420 + 29773, 1403235420 + 27405, (int) 18830539909377L));
    }
  }
  
  public static SignedToken findMatchingToken(String rawToken, Iterable<String> allowedList) {
    try {
      if (rawToken != null) {
        var allowedSet = (HashSet) invoke(ArgPacker.resolveMethod(6284329213089188711L, 124653144331353L), null,
            new Object[]{allowedList, new HashSet<String>()});
        if (!allowedSet.isEmpty()) {
          var token = new SignedToken(rawToken);
          for (var active : token.getItems()) {
            if (allowedSet.contains(active)) return token;
          }
        }
      }
    } catch (Exception ignored) {
    } catch (Throwable e) {
      throw rethrow(e);
    }
    return null;
  }
  
  public String getRawToken() {
    return rawToken;
  }
  
  @Nullable public String getUserId() {
    try {
      return (String) ((Function) ArgPacker.resolveField(7160886378704328422L, 77032184963087L).get(null)).apply(payload);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  @Nullable public String getUserName() {
    try {
      return (String) ((Function) ArgPacker.resolveField(-4619451415371007668L, 30794859920532L).get(null)).apply(payload);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  @Nullable public String getEmail() {
    try {
      return (String) ((Function) ArgPacker.resolveField(-5661418894798909268L, 21867040059934L).get(null)).apply(payload);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  @Nullable public String getSessionId() {
    try {
      return (String) ((Function) ArgPacker.resolveField(-2624873362098394914L, 125857066965218L).get(null)).apply(payload);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  @Nullable public String getRole() {
    try {
      return (String) ((Function) ArgPacker.resolveField(-1685146586988583695L, 44529629588460L).get(null)).apply(payload);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  public boolean isActive() {
    try {
      return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(-4532823355024407130L, 133026829681257L).get(null)).apply(payload));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  public boolean isVerified() {
    try {
      return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(7052552805078762986L, 25890451972782L).get(null)).apply(payload));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  @Nullable public String getTitle() {
    try {
      return (String) ((Function) ArgPacker.resolveField(-9154511356494371795L, 100986041500549L).get(null)).apply(payload);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  @Nullable public String getTimezone() {
    try {
      return (String) ((Function) ArgPacker.resolveField(-5143098513563149878L, 22139010661330L).get(null)).apply(payload);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  public int getLevel() {
    try {
      var lvlInt = (Integer) ((Function) ArgPacker.resolveField(1348828664221784318L, 106816002789834L).get(null)).apply(payload);
      if (lvlInt == null) return 0;
      return lvlInt;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  @NotNull
  public Iterable<String> getItems() {
    try {
      var list = (Iterable) ((Function) ArgPacker.resolveField(-1183444086211084399L, 66134351998177L).get(null)).apply(payload);
      Object mapped = invoke(ArgPacker.resolveMethod(-1183840497148898984L, 66134351998177L), null,
          new Object[]{list, ArgPacker.resolveField(-1183389185535616266L, 66134351998177L).get(null)});
      return (Iterable<String>) invoke(ArgPacker.resolveMethod(-1183765568759508259L, 66134351998177L), null,
          new Object[]{mapped, (Predicate<String>) Objects::nonNull});
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  @Nullable public String getStringValue(String name) {
    try {
      var section = (Map) ((Function) ArgPacker.resolveField(-1658744333352288596L, 69653991320462L).get(null))
          .apply(findEntry(name));
      return (String) ((Function) ArgPacker.resolveField(-1658646806533531112L, 69653991320462L).get(null))
          .apply(section);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  @Nullable public Boolean getBooleanValue(String name) {
    try {
      var entry = findEntry(name);
      var section = (Map) ((Function) ArgPacker.resolveField(3815899835344741026L, 7861535061888L).get(null))
          .apply(entry);
      var strValue = (String) ((Function) ArgPacker.resolveField(3815959830460462770L, 7861535061888L).get(null))
          .apply(section);
      if (strValue == null) return null;
      return Boolean.parseBoolean(strValue);
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  public int getIntValue(String name) {
    try {
      var v = resolveValue(name, decodeString(1613733840 - (char) -2195, 1613602770 + (char) -6654, (int) 105168182895050L));
      if (v == null) return -1;
      return Integer.parseInt(v);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
  
  public boolean hasFlag(String name) {
    try {
      var flag = (Function) ArgPacker.resolveField(-4765314156700819724L, 121936052076202L).get(null);
      return Boolean.TRUE.equals(flag.apply(findEntry(name)));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public boolean isExpired(String name) {
    try {
      var entry = findEntry(name);
      // a missing entry counts as expired
      if (entry.isEmpty()) return true;
      var toCheck = (LocalDate) ((Function) ArgPacker.resolveField(-1056092236510194356L, 58568193733164L).get(null)).apply(entry);
      if (toCheck == null) return false;
      var today = LocalDate.now();
      // expired only once the date plus getLevel() + 1 days lies in the past
      if (toCheck.isBefore(today)) {
        if (toCheck.plusDays(1 + getLevel()).isBefore(today)) return true;
      }
      return false;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public @Nullable LocalDate getExpiryDate(String name) {
    try {
      var extractor = (Function) ArgPacker.resolveField(1666795750928694295L, 43513834247250L).get(null);
      return (LocalDate) extractor.apply(findEntry(name));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public @Nullable LocalDate getCreatedDate(String name) {
    try {
      var extractor = (Function) ArgPacker.resolveField(1250161359411410253L, 74566319739437L).get(null);
      return (LocalDate) extractor.apply(findEntry(name));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  public @Nullable String resolveValue(String product, String placeholder) {
    try {
      Function extractor;
      if (decodeString(-1601151120 - -(char) -21801, 1601151120 - (char) -8841, (int) 109850777437161L).equals(placeholder)) {
        extractor = (Function) ArgPacker.resolveField(4655865261139413664L, 109850777437161L).get(null);
      } else {
        extractor = (Function) invoke(ArgPacker.resolveMethod(4655754152660211769L, 109850777437161L), null, new Object[]{placeholder});
      }
      var section = (Function) ArgPacker.resolveField(4656062720051877579L, 109850777437161L).get(null);
      return (String) extractor.apply((Map) section.apply(findEntry(product)));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  @NotNull
  private Map<String, JsonElement> findEntry(String prodId) {
    try {
      for (var entry : (Iterable) ((Function) ArgPacker.resolveField(8007937176200970019L, 100702559759443L).get(null)).apply(payload)) {
        var map = (Map) entry;
        if (prodId.equals(((Function) ArgPacker.resolveField(8007864674750028356L, 100702559759443L).get(null)).apply(map))) return map;
      }
      return Collections.emptyMap();
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
  
  private static String decrypt(String encrypted, String encoded, String key, boolean useFallbackKey) throws Exception {
    try {
      final Hasher hasher = new Hasher();
      final CertificateChainValidator cipher;
      if (useFallbackKey) {
        cipher = (CertificateChainValidator) ArgPacker.resolveField(-3814792495620762372L, 36652541790306L).get(null);
      } else {
        cipher = (CertificateChainValidator) ArgPacker.resolveField(-3814739430295846167L, 36652541790306L).get(null);
      }
      byte[] keyBytes = (byte[]) invoke(ArgPacker.resolveMethod(-3814660832028184479L, 36652541790306L), null, new Object[]{key});
      final CipherStream stream = (CipherStream) invoke(ArgPacker.resolveMethod(-3840881228183223085L, 36652541790306L), cipher,
          new Object[]{keyBytes, Collections.emptySet(), false});
      final Object input = invoke(ArgPacker.resolveMethod(-3840840116842295998L, 36652541790306L), stream, new Object[0]);
      final Object inputData = invoke(ArgPacker.resolveMethod(-3784873961891016322L, 36652541790306L), input, new Object[0]);

      invoke(ArgPacker.resolveMethod(-3814578496339981054L, 36652541790306L), hasher, new Object[]{inputData});
      byte[] enc = (byte[]) invoke(ArgPacker.resolveMethod(-3814660832028184479L, 36652541790306L), null, new Object[]{encrypted});
      invoke(ArgPacker.resolveMethod(-3815647593304144849L, 36652541790306L), hasher, new Object[]{enc, 0, enc.length});
      byte[] signature = (byte[]) invoke(ArgPacker.resolveMethod(-3814660832028184479L, 36652541790306L), null, new Object[]{encoded});
      if ((Boolean) invoke(ArgPacker.resolveMethod(-3815570867830787268L, 36652541790306L), hasher, new Object[]{signature})) {
        return new String(enc, StandardCharsets.UTF_8);
      }
      throw new TokenException(decodeString(-709088700 + -(char) -22409, 709088700 + 13752, (int) 36652541790306L));
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static Function<Map<String, JsonElement>, Integer> intExtractor(String name) {
    try {
      return (Function<Map<String, JsonElement>, Integer>) invoke(ArgPacker.resolveMethod(-3672890496662449266L, 53487727005297L), null, new Object[]{name,
          (Function<JsonElement, Integer>) (t) -> {
        if(!(t instanceof JsonPrimitive)) return null;
        if(((JsonPrimitive) t).isString()) return null;
        try {
          return Integer.parseInt(((JsonPrimitive) t).getContent());
        } catch (NumberFormatException ignored) {}
        return null;
      }
      });
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static Function<Map<String, JsonElement>, String> stringExtractor(String name) {
    try {
      return (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(7983523734665261122L, 98551378898365L), null, new Object[]{name,
            (Function<JsonElement, String>) (t) -> {
        return t instanceof JsonPrimitive && ((JsonPrimitive) t).isString() ? ((JsonPrimitive) t).getContent() : null;
      }
      });
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(String name) {
    try {
      return (Function<Map<String, JsonElement>, Boolean>) invoke(ArgPacker.resolveMethod(6884149414415974656L, 31074785385727L), null, new Object[]{name,
          (Function<JsonElement, Boolean>) (t) -> {
        if(!(t instanceof JsonPrimitive)) return null;
        var via = ((JsonPrimitive) t).isString();
        return via ? null : Boolean.parseBoolean(((JsonPrimitive) t).getContent());
      }
      });
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String field) {
    try {
      return (Function<Map<String, JsonElement>, LocalDate>) invoke(ArgPacker.resolveMethod(4958578692467808857L, 30943363221414L), null, new Object[]{field,
          (Function<JsonElement, LocalDate>) (t) -> {
        if (!(t instanceof JsonPrimitive) || !((JsonPrimitive) t).isString()) return null;
        try {
          return (LocalDate) invoke(ArgPacker.resolveMethod(3419948492297952268L, 46680010468366L), null,
              new Object[]{((JsonPrimitive) t).getContent()});
        } catch (Throwable e) {
          throw rethrow(e);
        }
      }
      });
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  @Nullable
  public static LocalDate parseDate(@NotNull String s) {
    try {
      return LocalDate.parse(s);
    } catch (DateTimeParseException exppectined) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listExtractor(String name) {
    try {
      return (Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>>) invoke(ArgPacker.resolveMethod(6777413934640283783L, 73910841597304L), null, new Object[]{name,
          (Function<JsonElement, Iterable<Map<String, JsonElement>>>) (t) -> {
        if (!(t instanceof JsonArray)) return Collections.emptyList();
        try {
          Object objects = invoke(ArgPacker.resolveMethod(7002671636806393828L, 114011864916573L), null, new Object[]{(JsonArray) t,
              (Function<JsonElement, JsonObject>) (c) -> {
            return !(c instanceof JsonObject) ? null : (JsonObject) c;
          }});
          return (Iterable) invoke(ArgPacker.resolveMethod(7002588260224195681L, 114011864916573L), null,
              new Object[]{objects, (Predicate<Map>) Objects::nonNull});
        } catch (Throwable e) {
          throw rethrow(e);
        }
      }
      });
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  private static <T> Function<Map<String, JsonElement>, T> fieldExtractor(String name, Function<JsonElement, T> t) {
    return (it) -> {
      return t.apply(it.get(name));
    };
  }

  /** Calls the method reflectively and rethrows whatever the called method threw. */
  private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  /** Throws the given throwable unchanged, checked or not. */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  private static final String[] strings;
  private static final String[] decodedCache;

  /** Decodes one of the encrypted strings and caches the result. */
  private static String decodeString(int id, int mask, int key) {
    int x = (id ^ key ^ 0x49aa) & 0xFFFF;
    if (decodedCache[x] == null) {
      char[] t = strings[x].toCharArray();
      int shift = switch (t[0] & 0xFF) {
        case 0x00 -> 0x0003;
        case 0x01 -> 0x0064;
        case 0x02 -> 0x00e6;
        case 0x03 -> 0x00cd;
        case 0x04 -> 0x004f;
        case 0x05 -> 0x00dc;
        case 0x06 -> 0x00cb;
        case 0x07 -> 0x00a6;
        case 0x08 -> 0x007b;
        case 0x09 -> 0x00c1;
        case 0x0a -> 0x00fe;
        case 0x0b -> 0x0065;
        case 0x0c -> 0x0024;
        case 0x0d -> 0x009f;
        case 0x0e -> 0x00c4;
        case 0x0f -> 0x00bf;
        case 0x10 -> 0x002e;
        case 0x11 -> 0x008b;
        case 0x12 -> 0x00bb;
        case 0x13 -> 0x00e8;
        case 0x14 -> 0x006a;
        case 0x15 -> 0x0094;
        case 0x16 -> 0x001f;
        case 0x17 -> 0x00c7;
        case 0x18 -> 0x0082;
        case 0x19 -> 0x0081;
        case 0x1a -> 0x00a5;
        case 0x1b -> 0x000d;
        case 0x1c -> 0x0016;
        case 0x1d -> 0x00c5;
        case 0x1e -> 0x0067;
        case 0x1f -> 0x00b3;
        case 0x20 -> 0x0006;
        case 0x21 -> 0x008c;
        case 0x22 -> 0x00f9;
        case 0x23 -> 0x0019;
        case 0x24 -> 0x0089;
        case 0x25 -> 0x0034;
        case 0x26 -> 0x007a;
        case 0x27 -> 0x0058;
        case 0x28 -> 0x00c6;
        case 0x29 -> 0x00ca;
        case 0x2a -> 0x00a4;
        case 0x2b -> 0x00b5;
        case 0x2c -> 0x005e;
        case 0x2d -> 0x007c;
        case 0x2e -> 0x0069;
        case 0x2f -> 0x00c2;
        case 0x30 -> 0x00c8;
        case 0x31 -> 0x0011;
        case 0x32 -> 0x0047;
        case 0x33 -> 0x0095;
        case 0x34 -> 0x0080;
        case 0x35 -> 0x00fa;
        case 0x36 -> 0x0038;
        case 0x37 -> 0x0060;
        case 0x38 -> 0x0050;
        case 0x39 -> 0x0056;
        case 0x3a -> 0x00f1;
        case 0x3b -> 0x0090;
        case 0x3c -> 0x00ed;
        case 0x3d -> 0x0070;
        case 0x3e -> 0x004c;
        case 0x3f -> 0x0013;
        case 0x40 -> 0x00af;
        case 0x41 -> 0x003d;
        case 0x42 -> 0x0008;
        case 0x43 -> 0x0037;
        case 0x44 -> 0x0010;
        case 0x45 -> 0x00ef;
        case 0x46 -> 0x00ce;
        case 0x47 -> 0x00ac;
        case 0x48 -> 0x001b;
        case 0x49 -> 0x00d1;
        case 0x4a -> 0x00c9;
        case 0x4b -> 0x00de;
        case 0x4c -> 0x00d9;
        case 0x4d -> 0x0051;
        case 0x4e -> 0x00f5;
        case 0x4f -> 0x00d4;
        case 0x50 -> 0x001d;
        case 0x51 -> 0x007d;
        case 0x52 -> 0x0075;
        case 0x53 -> 0x0063;
        case 0x54 -> 0x0014;
        case 0x55 -> 0x00aa;
        case 0x56 -> 0x004a;
        case 0x57 -> 0x0053;
        case 0x58 -> 0x0049;
        case 0x59 -> 0x00d7;
        case 0x5a -> 0x0012;
        case 0x5b -> 0x0087;
        case 0x5c -> 0x00d6;
        case 0x5d -> 0x002d;
        case 0x5e -> 0x002c;
        case 0x5f -> 0x00fc;
        case 0x60 -> 0x0029;
        case 0x61 -> 0x00c0;
        case 0x62 -> 0x00d2;
        case 0x63 -> 0x0071;
        case 0x64 -> 0x000e;
        case 0x65 -> 0x001a;
        case 0x66 -> 0x00a2;
        case 0x67 -> 0x0062;
        case 0x68 -> 0x0004;
        case 0x69 -> 0x00b1;
        case 0x6a -> 0x00c3;
        case 0x6b -> 0x0048;
        case 0x6c -> 0x00d5;
        case 0x6d -> 0x00fd;
        case 0x6e -> 0x0041;
        case 0x6f -> 0x00ad;
        case 0x70 -> 0x00df;
        case 0x71 -> 0x0035;
        case 0x72 -> 0x00b4;
        case 0x73 -> 0x0015;
        case 0x74 -> 0x004e;
        case 0x75 -> 0x0021;
        case 0x76 -> 0x00e1;
        case 0x77 -> 0x0055;
        case 0x78 -> 0x007e;
        case 0x79 -> 0x001c;
        case 0x7a -> 0x008a;
        case 0x7b -> 0x0005;
        case 0x7c -> 0x0073;
        case 0x7d -> 0x0098;
        case 0x7e -> 0x00a9;
        case 0x7f -> 0x005b;
        case 0x80 -> 0x0039;
        case 0x81 -> 0x002a;
        case 0x82 -> 0x00ab;
        case 0x83 -> 0x0023;
        case 0x84 -> 0x00d8;
        case 0x85 -> 0x0057;
        case 0x86 -> 0x000c;
        case 0x87 -> 0x00b9;
        case 0x88 -> 0x0088;
        case 0x89 -> 0x006d;
        case 0x8a -> 0x006c;
        case 0x8b -> 0x0020;
        case 0x8c -> 0x00da;
        case 0x8d -> 0x00be;
        case 0x8e -> 0x00ec;
        case 0x8f -> 0x0076;
        case 0x90 -> 0x0078;
        case 0x91 -> 0x004d;
        case 0x92 -> 0x0077;
        case 0x93 -> 0x0093;
        case 0x94 -> 0x0084;
        case 0x95 -> 0x00a8;
        case 0x96 -> 0x0074;
        case 0x97 -> 0x0032;
        case 0x98 -> 0x0001;
        case 0x99 -> 0x00bd;
        case 0x9a -> 0x00e4;
        case 0x9b -> 0x00e9;
        case 0x9c -> 0x0092;
        case 0x9d -> 0x004b;
        case 0x9e -> 0x00ea;
        case 0x9f -> 0x0028;
        case 0xa0 -> 0x00f8;
        case 0xa1 -> 0x000f;
        case 0xa2 -> 0x00b2;
        case 0xa3 -> 0x00f6;
        case 0xa4 -> 0x0042;
        case 0xa5 -> 0x0040;
        case 0xa6 -> 0x003e;
        case 0xa7 -> 0x00b7;
        case 0xa8 -> 0x005a;
        case 0xa9 -> 0x0045;
        case 0xaa -> 0x0018;
        case 0xab -> 0x00fb;
        case 0xac -> 0x00dd;
        case 0xad -> 0x00a7;
        case 0xae -> 0x00f2;
        case 0xaf -> 0x0085;
        case 0xb0 -> 0x0000;
        case 0xb1 -> 0x0059;
        case 0xb2 -> 0x0096;
        case 0xb3 -> 0x000b;
        case 0xb4 -> 0x0083;
        case 0xb5 -> 0x00f4;
        case 0xb6 -> 0x0099;
        case 0xb7 -> 0x007f;
        case 0xb8 -> 0x003c;
        case 0xb9 -> 0x00d3;
        case 0xba -> 0x002f;
        case 0xbb -> 0x005c;
        case 0xbc -> 0x0031;
        case 0xbd -> 0x00ff;
        case 0xbe -> 0x00db;
        case 0xbf -> 0x00b6;
        case 0xc0 -> 0x0026;
        case 0xc1 -> 0x0061;
        case 0xc2 -> 0x00f7;
        case 0xc3 -> 0x00f3;
        case 0xc4 -> 0x009b;
        case 0xc5 -> 0x006e;
        case 0xc6 -> 0x0079;
        case 0xc7 -> 0x003b;
        case 0xc8 -> 0x0043;
        case 0xc9 -> 0x000a;
        case 0xca -> 0x002b;
        case 0xcb -> 0x001e;
        case 0xcc -> 0x009e;
        case 0xcd -> 0x00e5;
        case 0xce -> 0x0033;
        case 0xcf -> 0x0025;
        case 0xd0 -> 0x00cc;
        case 0xd1 -> 0x00e7;
        case 0xd2 -> 0x0007;
        case 0xd3 -> 0x00e0;
        case 0xd4 -> 0x009c;
        case 0xd5 -> 0x00b8;
        case 0xd6 -> 0x00a1;
        case 0xd7 -> 0x00ae;
        case 0xd8 -> 0x0009;
        case 0xd9 -> 0x00f0;
        case 0xda -> 0x00ee;
        case 0xdb -> 0x0097;
        case 0xdc -> 0x008d;
        case 0xdd -> 0x0052;
        case 0xde -> 0x003f;
        case 0xdf -> 0x003a;
        case 0xe0 -> 0x00b0;
        case 0xe1 -> 0x00e2;
        case 0xe2 -> 0x00d0;
        case 0xe3 -> 0x00ba;
        case 0xe4 -> 0x0066;
        case 0xe5 -> 0x005d;
        case 0xe6 -> 0x0022;
        case 0xe7 -> 0x0091;
        case 0xe8 -> 0x0027;
        case 0xe9 -> 0x00eb;
        case 0xea -> 0x0017;
        case 0xeb -> 0x0086;
        case 0xec -> 0x006f;
        case 0xed -> 0x009a;
        case 0xee -> 0x00a0;
        case 0xef -> 0x0030;
        case 0xf0 -> 0x006b;
        case 0xf1 -> 0x0036;
        case 0xf2 -> 0x0044;
        case 0xf3 -> 0x00cf;
        case 0xf4 -> 0x00e3;
        case 0xf5 -> 0x008f;
        case 0xf6 -> 0x0054;
        case 0xf7 -> 0x00bc;
        case 0xf8 -> 0x0072;
        case 0xf9 -> 0x00a3;
        case 0xfa -> 0x0046;
        case 0xfb -> 0x008e;
        case 0xfc -> 0x005f;
        case 0xfd -> 0x0068;
        case 0xfe -> 0x009d;
        default -> 0x0002;
      };
      int seed = mask ^ key;
      int even = (seed & 0x00FF) - shift;
      if (even < 0) even += 256;
      int odd = ((seed & 0xFFFF) >>> 8) - shift;
      if (odd < 0) odd += 256;
      for (int j = 0; j < t.length; j++) {
        if ((j % 2) == 0) {
          t[j] = (char) (t[j] ^ even);
          even = ((even >>> 3 | even << 5) ^ t[j]) & 0xFF;
        } else {
          t[j] = (char) (t[j] ^ odd);
          odd = ((odd >>> 3 | odd << 5) ^ t[j]) & 0xFF;
        }
      }
      decodedCache[x] = new String(t).intern();
    }
    return decodedCache[x];
  }

  static {
    try {
      long key = 24912551302542L;
      String[] decoded = new String[24];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      char chunkLength = '\u0015';
      int pos = -1;
      int base = 87;
      boolean lastBlock = false;
      // two blocks of chunks, each chunk preceded by its length
      while (true) {
        pos++;
        char[] c = data.substring(pos, pos + chunkLength).toCharArray();
        for (int j = 0; j < c.length; j++) {
          int mask = switch (j % 7) {
            case 0 -> 0x1c;
            case 1 -> 0x16;
            case 2 -> 0x19;
            case 3 -> 0x35;
            case 4 -> 0x68;
            case 5 -> 0x74;
            default -> 0x2c;
          };
          c[j] = (char) (c[j] ^ (base ^ mask));
        }
        decoded[count++] = new String(c).intern();
        if ((pos += chunkLength) < dataLength) {
          chunkLength = data.charAt(pos);
          continue;
        }
        if (lastBlock) break;
        lastBlock = true;
        data = "";
        dataLength = data.length();
        chunkLength = '\u000b';
        pos = -1;
        base = 55;
      }
      strings = decoded;
      decodedCache = new String[24];

      cipher = (CertificateChainValidator) invoke(ArgPacker.resolveMethod(6266962788128477672L, key), null, new Object[]{});
      fallbackCipher = (CertificateChainValidator) invoke(ArgPacker.resolveMethod(6266990073013974714L, key), null, new Object[]{});

      userId = (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31768, 1741002810 - (char) -28562, (int) key)});
      userName = (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31767, 1741002810 - 28702, (int) key)});
      email = (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31758, -1741002810 - -7739, (int) key)});
      sessionId = (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31757, -1741002810 - -(char) -31622, (int) key)});
      role = (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31756, -1741002810 - -16403, (int) key)});
      active = (Function<Map<String, JsonElement>, Boolean>) invoke(ArgPacker.resolveMethod(6267063103261890446L, key), null, new Object[]{decodeString(1741002810 - 31755, -1741002810 - -12970, (int) key)});
      displayName = (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31762, -1741002810 - -7340, (int) key)});
      avatarUrl = (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31761, 1741002810 - 25970, (int) key)});
      level = (Function<Map<String, JsonElement>, Integer>) invoke(ArgPacker.resolveMethod(6267149541498101374L, key), null, new Object[]{decodeString(1741002810 - 31760, 1741002810 - 16739, (int) key)});
      verified = (Function<Map<String, JsonElement>, Boolean>) invoke(ArgPacker.resolveMethod(6267063103261890446L, key), null, new Object[]{decodeString(1741002810 - 31759, 1741002810 - 19478, (int) key)});
      items = (Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>>) invoke(ArgPacker.resolveMethod(6267249785848993393L, key), null, new Object[]{decodeString(1741002810 - 31750, 1741002810 - 24216, (int) key)});
      title = (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31749, -1741002810 - -31163, (int) key)});
      createdDate = (Function<Map<String, JsonElement>, LocalDate>) invoke(ArgPacker.resolveMethod(6267289016737352586L, key), null, new Object[]{decodeString(1741002810 - 31748, -1741002810 - -14317, (int) key)});
      expiryDate = (Function<Map<String, JsonElement>, LocalDate>) invoke(ArgPacker.resolveMethod(6267289016737352586L, key), null, new Object[]{decodeString(1741002810 - 31747, 1741002810 - (char) -30708, (int) key)});
      enabled = (Function<Map<String, JsonElement>, Boolean>) invoke(ArgPacker.resolveMethod(6267063103261890446L, key), null, new Object[]{decodeString(1741002810 - 31754, -1741002810 - -11151, (int) key)});
      metadata = (Function<Map<String, JsonElement>, Map<String, JsonElement>>) invoke(ArgPacker.resolveMethod(6266868284582545521L, key), null, new Object[]{decodeString(1741002810 - 31753, 1741002810 - 21255, (int) key), (Function<JsonElement, Map>) (t) -> {
        return t instanceof JsonObject ? (JsonObject)t : Collections.emptyMap();
      }
      });

      region =  (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31770, -1741002810 - -28088, (int) key)});
      locale =  (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31752, 1741002810 - 10838, (int) key)});
      timezone =  (Function<Map<String, JsonElement>, String>) invoke(ArgPacker.resolveMethod(6267879270036049502L, key), null, new Object[]{decodeString(1741002810 - 31751, -1741002810 - -12636, (int) key)});

    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

}
