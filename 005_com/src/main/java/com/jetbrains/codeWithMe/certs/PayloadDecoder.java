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

/**
 * Verifies a four-part signed token and reads fields from its JSON payload.
 * Methods and fields are reached through {@link Members} lookups by numeric id.
 */
public class PayloadDecoder {
  private static final String EMPTY = "";
  private static final CertChainBuilder primaryCipher;
  private static final CertChainBuilder secondaryCipher;
  private static final Function<Map<String, JsonElement>, String> kindFn;
  private static final Function<Map<String, JsonElement>, String> idFn;
  private static final Function<Map<String, JsonElement>, String> secretFn;
  private static final Function<Map<String, JsonElement>, String> emailFn;
  private static final Function<Map<String, JsonElement>, String> tokenFn;
  private static final Function<Map<String, JsonElement>, Boolean> activeFn;
  private static final Function<Map<String, JsonElement>, String> nameFn;
  private static final Function<Map<String, JsonElement>, String> ownerFn;
  private static final Function<Map<String, JsonElement>, Integer> revisionFn;
  private static final Function<Map<String, JsonElement>, Boolean> verifiedFn;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> itemsFn;
  private static final Function<Map<String, JsonElement>, String> titleFn;
  private static final Function<Map<String, JsonElement>, LocalDate> issuedFn;
  private static final Function<Map<String, JsonElement>, LocalDate> expiryFn;
  private static final Function<Map<String, JsonElement>, Boolean> enabledFn;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> metaFn;
  private static final Function<Map<String, JsonElement>, String> typeFn;
  private static final Function<Map<String, JsonElement>, String> pathFn;
  private static final Function<Map<String, JsonElement>, String> labelFn;
  private final String source;
  private final Map<String, JsonElement> payload;
  private static final String[] strings;
  private static final String[] internedStrings;

  static {
    try {
      var key = 60501120390979L;
      var decoded = new String[24];
      var count = 0;
      // Two runs of encoded chunks; the char after each chunk gives the length of the next one
      for (var section = 0; section < 2; section++) {
        var data = "";
        var length = data.length();
        var chunk = section == 0 ? '\u0015' : '\u000b';
        var seed = section == 0 ? 66 : 97;
        var position = -1;
        while (true) {
          position++;
          var chars = data.substring(position, position + chunk).toCharArray();
          for (var index = 0; index < chars.length; index++) {
            var mask = switch (index % 7) {
              case 0 -> 2;
              case 1 -> 110;
              case 2 -> 72;
              case 3 -> 122;
              case 4 -> 107;
              case 5 -> 67;
              default -> 12;
            };
            chars[index] = (char) (chars[index] ^ (seed ^ mask));
          }
          decoded[count++] = new String(chars).intern();
          if ((position += chunk) >= length) {
            break;
          }
          chunk = data.charAt(position);
        }
      }
      strings = decoded;
      internedStrings = new String[24];

      primaryCipher = (CertChainBuilder) call(null, ArgPacker.packArgs(), ArgPacker.resolveMethod(1446521194288654289L, key));
      secondaryCipher = (CertChainBuilder) call(null, ArgPacker.packArgs(), ArgPacker.resolveMethod(1446572414696254098L, key));
      kindFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27544, 2083881930 + 1590, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      idFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27543, -2083881930 - 12251, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      secretFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27558, 2083881930 + 12835, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      emailFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27557, 2083881930 + 25013, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      tokenFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27556, 2083881930 + 1840, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      activeFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27555, -2083881930 - 314, (int) key)),
          ArgPacker.resolveMethod(1446660165548553705L, key));
      nameFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27554, 2083881930 + 28569, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      ownerFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27553, 2083881930 + 20702, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      revisionFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27552, -2083881930 - 30841, (int) key)),
          ArgPacker.resolveMethod(1446719857291840449L, key));
      verifiedFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27551, -2083881930 - 1340, (int) key)),
          ArgPacker.resolveMethod(1446660165548553705L, key));
      itemsFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27566, -2083881930 - -800, (int) key)),
          ArgPacker.resolveMethod(1446234075680904880L, key));
      titleFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27565, -2083881930 - 24432, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      issuedFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27564, -2083881930 - 194, (int) key)),
          ArgPacker.resolveMethod(1446319660264864619L, key));
      expiryFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27563, 2083881930 + 3781, (int) key)),
          ArgPacker.resolveMethod(1446319660264864619L, key));
      enabledFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27562, -2083881930 - 23641, (int) key)),
          ArgPacker.resolveMethod(1446660165548553705L, key));
      metaFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27561, 2083881930 + 3801, (int) key),
          (Function<JsonElement, Map<String, JsonElement>>) element ->
              element instanceof JsonObject object ? object : Collections.<String, JsonElement>emptyMap()),
          ArgPacker.resolveMethod(1444785258463784902L, key));
      typeFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27546, -2083881930 - 4678, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      pathFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27560, 2083881930 + 17557, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
      labelFn = (Function) call(null, ArgPacker.packArgs(decodeString(-2083881930 - 27559, 2083881930 + 3481, (int) key)),
          ArgPacker.resolveMethod(1444656397732634625L, key));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public PayloadDecoder(String token) throws Exception {
    this(token, false);
  }

  /**
   * Splits the token into four parts, verifies the signed payload and parses it as a JSON object.
   *
   * @param development selects the second certificate chain builder when {@code true}
   */
  public PayloadDecoder(String token, boolean development) throws Exception {
    try {
      var key = 89527493230815L;
      this.source = token;
      var pieces = token.split(EMPTY);

      if (pieces.length != 4) {
        throw new CertValidationException(decodeString(-1100070510 - -17778, -1100070510 - -(char) -25315, (int) key));
      }
      var decoded = (String) call(null, ArgPacker.packArgs(pieces[1], pieces[2], pieces[3], development),
          ArgPacker.resolveMethod(-8964617741418257175L, key));
      var json = Json.Default.parseToJsonElement(decoded);
      if (!(json instanceof JsonObject object)) {
        throw new CertValidationException(decodeString(-1100070510 - -17779, -1100070510 - -17658, (int) key));
      }
      this.payload = object;
      var expected = (String) call(this, ArgPacker.packArgs(), ArgPacker.resolveMethod(-8964674413654459454L, key));
      if (!pieces[0].equals(expected)) {
        throw new CertValidationException(decodeString(-1100070510 - -17780, -1100070510 - -19148, (int) key));
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Returns the decoded token if any of its tags is among the available ones, otherwise {@code null};
   * any failure while decoding also yields {@code null}.
   */
  public static PayloadDecoder firstMatching(String value, Iterable<String> available) {
    try {
      var key = 58613530329652L;
      try {
        if (value != null) {
          var supported = (HashSet<?>) call(null, ArgPacker.packArgs(available, new HashSet<>()),
              ArgPacker.resolveMethod(-9116247312430646626L, key));
          if (!supported.isEmpty()) {
            var ret = new PayloadDecoder(value);
            var tags = (Iterable<?>) call(ret, ArgPacker.packArgs(), ArgPacker.resolveMethod(-9116161726312815280L, key));
            for (var tag : tags) {
              if (supported.contains(tag)) {
                return ret;
              }
            }
            return null;
          }
        }
        return null;
      } catch (Exception ignored) {
        return null;
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public String getSource() {
    try {
      return (String) ArgPacker.resolveField(4402056472782042916L, 995240656478L).get(this);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getKind() {
    try {
      var key = 16007749668245L;
      return (String) ((Function) ArgPacker.resolveField(-8152507498124220471L, key).get(null))
          .apply((Map) ArgPacker.resolveField(-8152496211334022636L, key).get(this));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getId() {
    try {
      var key = 17249657084456L;
      return (String) ((Function) ArgPacker.resolveField(-2782697705097159779L, key).get(null))
          .apply((Map) ArgPacker.resolveField(-2782799210697527895L, key).get(this));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getName() {
    try {
      var key = 51457643658052L;
      return (String) ((Function) ArgPacker.resolveField(4039208523610216518L, key).get(null))
          .apply((Map) ArgPacker.resolveField(4039064349621226693L, key).get(this));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getOwner() {
    try {
      var key = 65966646541349L;
      return (String) ((Function) ArgPacker.resolveField(-4652375104337901869L, key).get(null))
          .apply((Map) ArgPacker.resolveField(-4653143569618138204L, key).get(this));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getTitle() {
    try {
      var key = 127448438224260L;
      return (String) ((Function) ArgPacker.resolveField(3949333566012289997L, key).get(null))
          .apply((Map) ArgPacker.resolveField(3949092296606024197L, key).get(this));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public boolean isActive() {
    try {
      var key = 10453438376132L;
      return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(3138668946912240937L, key).get(null))
          .apply((Map) ArgPacker.resolveField(3138310669929488197L, key).get(this)));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public boolean isVerified() {
    try {
      var key = 42042704352189L;
      return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(5833865454191148555L, key).get(null))
          .apply((Map) ArgPacker.resolveField(5833475779433423932L, key).get(this)));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getEmail() {
    try {
      var key = 112399644201825L;
      return (String) ((Function) ArgPacker.resolveField(-8058586860770431524L, key).get(null))
          .apply((Map) ArgPacker.resolveField(-8058932775520983840L, key).get(this));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getToken() {
    try {
      var key = 62313041568971L;
      return (String) ((Function) ArgPacker.resolveField(2846438294623326060L, key).get(null))
          .apply((Map) ArgPacker.resolveField(2847037753914889034L, key).get(this));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public int getRevision() {
    try {
      var key = 60507933851215L;
      var value = (Integer) ((Function) ArgPacker.resolveField(4396853574298120235L, key).get(null))
          .apply((Map) ArgPacker.resolveField(4397407027977718222L, key).get(this));
      return Objects.requireNonNullElse(value, 0);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @NotNull
  public Iterable<String> getTags() {
    try {
      var key = 10783559344760L;
      var base = call(null, ArgPacker.packArgs((Iterable) ((Function) ArgPacker.resolveField(7004257883303999197L, key).get(null))
              .apply((Map) ArgPacker.resolveField(7003524727339046393L, key).get(this)),
          ArgPacker.resolveField(7004360050301642570L, key).get(null)), ArgPacker.resolveMethod(7004401701290945027L, key));
      return (Iterable<String>) call(null, ArgPacker.packArgs(base, (Predicate<String>) Objects::nonNull),
          ArgPacker.resolveMethod(7004470198757772320L, key));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public LocalDate getIssuedDate(String segment) {
    try {
      var key = 43797664401339L;
      var function = (Function) ArgPacker.resolveField(-8865845473909320410L, key).get(null);
      var entry = (Map) call(this, ArgPacker.packArgs(segment), ArgPacker.resolveMethod(-8865811962118519706L, key));
      return (LocalDate) function.apply(entry);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public LocalDate getExpiryDate(String segment) {
    try {
      var key = 3902101906523L;
      var function = (Function) ArgPacker.resolveField(-1795076618731106538L, key).get(null);
      var entry = (Map) call(this, ArgPacker.packArgs(segment), ArgPacker.resolveMethod(-1795130133018105978L, key));
      return (LocalDate) function.apply(entry);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public boolean isFlagSet(String segment) {
    try {
      var key = 116009727351658L;
      var expected = Boolean.TRUE;
      var function = (Function) ArgPacker.resolveField(-2871148783024729958L, key).get(null);
      var entry = (Map) call(this, ArgPacker.packArgs(segment), ArgPacker.resolveMethod(-2871325508519847753L, key));
      return expected.equals(function.apply(entry));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * An absent entry counts as expired, an entry without a date does not; otherwise the date plus
   * one day and the extra days must both lie before today.
   */
  public boolean isExpired(String segment) {
    try {
      var key = 139728488796032L;
      var entry = (Map) call(this, ArgPacker.packArgs(segment), ArgPacker.resolveMethod(-8300954081651962787L, key));

      if (entry.isEmpty()) {
        return true;
      }
      var date = (LocalDate) ((Function) ArgPacker.resolveField(-8300723679537847091L, key).get(null)).apply(entry);
      if (date == null) {
        return false;
      }
      var now = LocalDate.now();
      if (!date.isBefore(now)) {
        return false;
      }
      int extraDays = (Integer) call(this, ArgPacker.packArgs(), ArgPacker.resolveMethod(-8300564835685218744L, key));
      return date.plusDays(1 + extraDays).isBefore(now);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Returns an integer field, or {@code -1} when it is missing or not a number.
   */
  public int getInt(String segment) {
    try {
      var key = 72422850282989L;
      try {
        var flag = (String) call(this, ArgPacker.packArgs(segment, decodeString(1111735740 + 1145, -1111735740 - 15186, (int) key)),
            ArgPacker.resolveMethod(-4133527558056449284L, key));
        if (flag == null) {
          return -1;
        }
        return Integer.parseInt(flag);
      } catch (NumberFormatException ignored) {
        return -1;
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public Boolean getBoolean(String segment) {
    try {
      var key = 70841663442471L;
      var entry = (Map) call(this, ArgPacker.packArgs(segment), ArgPacker.resolveMethod(5578316465663217146L, key));
      var nested = (Map) ((Function) ArgPacker.resolveField(5578040196771563735L, key).get(null)).apply(entry);
      var value = (String) ((Function) ArgPacker.resolveField(5578258760328269103L, key).get(null)).apply(nested);

      return value == null ? null : Boolean.parseBoolean(value);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public String getNested(String nestedEntry) {
    try {
      var key = 8451143386700L;
      var entry = (Map) call(this, ArgPacker.packArgs(nestedEntry), ArgPacker.resolveMethod(4972376979087590801L, key));
      var value = (Map) ((Function) ArgPacker.resolveField(4972653215752536252L, key).get(null)).apply(entry);

      return (String) ((Function) ArgPacker.resolveField(4972778503066371702L, key).get(null)).apply(value);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Reads a string from the entry selected by {@code target}; {@code lookup} selects the field reader,
   * one encoded name mapping to a prepared reader.
   */
  @Nullable
  public String lookup(String target, String lookup) {
    try {
      var key = 73568720550134L;
      Function function;

      if (decodeString(225702540 + (char) -29539, 225702540 + 5049, (int) key).equals(lookup)) {
        function = (Function) ArgPacker.resolveField(8915268265396190489L, key).get(null);
      } else {
        function = (Function) call(null, ArgPacker.packArgs(lookup), ArgPacker.resolveMethod(8915164331141173172L, key));
      }
      var section = (Function) ArgPacker.resolveField(8914924417594719750L, key).get(null);
      var entry = (Map) call(this, ArgPacker.packArgs(target), ArgPacker.resolveMethod(8915768000167721771L, key));
      return (String) function.apply((Map) section.apply(entry));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Finds the first listed payload entry whose name field equals {@code name}, or an empty map.
   */
  @NotNull
  private Map<String, JsonElement> findEntry(String name) {
    try {
      var key = 135686270332997L;
      var entries = (Iterable<?>) ((Function) ArgPacker.resolveField(-5545780768483531552L, key).get(null))
          .apply((Map) ArgPacker.resolveField(-5544786512861886524L, key).get(this));

      for (var item : entries) {
        var entry = (Map<String, JsonElement>) item;
        if (name.equals(((Function) ArgPacker.resolveField(-5545885026322582153L, key).get(null)).apply(entry))) {
          return entry;
        }
      }
      return Collections.emptyMap();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Checks the payload part against the signature part with the key taken from the certificate part
   * and returns the payload as UTF-8 text.
   *
   * @param development selects the second certificate chain builder when {@code true}
   */
  private static String decodePayload(String payloadPart, String signaturePart, String certificatePart, boolean development) throws Exception {
    try {
      var key = 45619550104609L;
      var data = new Base64Verifier();
      var mode = development
          ? (CertChainBuilder) ArgPacker.resolveField(3415849002105287723L, key).get(null)
          : (CertChainBuilder) ArgPacker.resolveField(3415956081950906651L, key).get(null);
      var certificate = (byte[]) call(null, ArgPacker.packArgs(certificatePart), ArgPacker.resolveMethod(3415463137580375710L, key));
      var chain = (CertChain) call(mode, ArgPacker.packArgs(certificate, Collections.emptySet(), false),
          ArgPacker.resolveMethod(3357358290155419402L, key));
      var publicKey = call(chain, ArgPacker.packArgs(), ArgPacker.resolveMethod(3357417095644539877L, key));
      var value = call(publicKey, ArgPacker.packArgs(), ArgPacker.resolveMethod(3375764112176737725L, key));

      call(data, ArgPacker.packArgs(value), ArgPacker.resolveMethod(3415538923416566980L, key));
      var ret = (byte[]) call(null, ArgPacker.packArgs(payloadPart), ArgPacker.resolveMethod(3415463137580375710L, key));

      call(data, ArgPacker.packArgs(ret, 0, ret.length), ArgPacker.resolveMethod(3415599152867982626L, key));
      var signature = (byte[]) call(null, ArgPacker.packArgs(signaturePart), ArgPacker.resolveMethod(3415463137580375710L, key));
      boolean verified = (Boolean) call(data, ArgPacker.packArgs(signature), ArgPacker.resolveMethod(3415682638218364515L, key));
      if (verified) {
        return new String(ret, StandardCharsets.UTF_8);
      }
      throw new CertValidationException(decodeString(-1592500500 - 13037, -1592500500 - -5632, (int) key));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Reads a non-string JSON primitive as an integer; anything else yields {@code null}.
   */
  private static Function<Map<String, JsonElement>, Integer> intField(String incremental) {
    try {
      var key = 87512726361846L;
      return (Function) call(null, ArgPacker.packArgs(incremental, (Function<JsonElement, Integer>) element -> {
        if (!(element instanceof JsonPrimitive json) || json.isString()) {
          return null;
        }
        try {
          return Integer.parseInt(json.getContent());
        } catch (NumberFormatException ignored) {
          return null;
        }
      }), ArgPacker.resolveMethod(-3046245237832176013L, key));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static Function<Map<String, JsonElement>, String> stringField(String name) {
    try {
      var key = 25641567615607L;
      return (Function) call(null, ArgPacker.packArgs(name, (Function<JsonElement, String>) element ->
          element instanceof JsonPrimitive json && json.isString() ? json.getContent() : null),
          ArgPacker.resolveMethod(8734952329003467506L, key));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Reads a non-string JSON primitive as a boolean; anything else yields {@code null}.
   */
  private static Function<Map<String, JsonElement>, Boolean> booleanField(String incremental) {
    try {
      var key = 5320275328822L;
      return (Function) call(null, ArgPacker.packArgs(incremental, (Function<JsonElement, Boolean>) element -> {
        if (!(element instanceof JsonPrimitive json) || json.isString()) {
          return null;
        }
        return Boolean.parseBoolean(json.getContent());
      }), ArgPacker.resolveMethod(-253930726227933261L, key));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateField(String record) {
    try {
      var key = 123694189001462L;
      return (Function) call(null, ArgPacker.packArgs(record, (Function<JsonElement, LocalDate>) element -> {
        try {
          var innerKey = 60094986018466L;
          if (!(element instanceof JsonPrimitive json) || !json.isString()) {
            return null;
          }
          return (LocalDate) call(null, ArgPacker.packArgs(json.getContent()), ArgPacker.resolveMethod(6769896690825594814L, innerKey));
        } catch (Throwable t) {
          throw rethrow(t);
        }
      }), ArgPacker.resolveMethod(4159549180014772851L, key));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  @Nullable
  public static LocalDate deduce(@NotNull String key) {
    try {
      return LocalDate.parse(key);
    } catch (DateTimeParseException ignored) {
      return null;
    }
  }

  /**
   * Reads a JSON array as the list of its object elements; anything else yields an empty list.
   */
  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listField(String domain) {
    try {
      var key = 106782980400481L;
      return (Function) call(null, ArgPacker.packArgs(domain, (Function<JsonElement, Iterable>) element -> {
        try {
          var innerKey = 140645290333728L;
          if (!(element instanceof JsonArray array)) {
            return Collections.emptyList();
          }
          var objects = call(null, ArgPacker.packArgs(array, (Function<JsonElement, JsonObject>) item ->
              item instanceof JsonObject value ? value : null), ArgPacker.resolveMethod(-3067844043594654117L, innerKey));
          return (Iterable) call(null, ArgPacker.packArgs(objects, (Predicate<Map>) Objects::nonNull),
              ArgPacker.resolveMethod(-3067911576868816776L, innerKey));
        } catch (Throwable t) {
          throw rethrow(t);
        }
      }), ArgPacker.resolveMethod(7363031972675001828L, key));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Applies {@code function} to the value stored under {@code key}.
   */
  private static <T> Function<Map<String, JsonElement>, T> field(String key, Function<JsonElement, T> function) {
    return payload -> function.apply(payload.get(key));
  }

  /**
   * Invokes {@code method} and rethrows what the invoked method threw.
   */
  private static Object call(Object target, Object[] arguments, Method method) throws Throwable {
    try {
      return method.invoke(target, arguments);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  private static String decodeString(int id, int salt, int key) {
    int index = (id ^ key) ^ 0x7DB;
    index = index & 0xffff;
    if (internedStrings[index] == null) {
      char[] chars = strings[index].toCharArray();

      int shift = 0;
      switch (chars[shift] & 0xff) {
        case 0 -> shift = 0x13;
        case 1 -> shift = 0x3F;
        case 2 -> shift = 0xE4;
        case 3 -> shift = 0xB7;
        case 4 -> shift = 0x5F;
        case 5 -> shift = 0xC;
        case 6 -> shift = 0x4F;
        case 7 -> shift = 0x83;
        case 8 -> shift = 0x93;
        case 9 -> shift = 0x2C;
        case 10 -> shift = 0x69;
        case 11 -> shift = 0x4C;
        case 12 -> shift = 0xE9;
        case 13 -> shift = 0x51;
        case 14 -> shift = 0x1F;
        case 15 -> shift = 0xEB;
        case 16 -> shift = 0xAF;
        case 17 -> shift = 0xF3;
        case 18 -> shift = 0x29;
        case 19 -> shift = 0x47;
        case 20 -> shift = 0x4D;
        case 21 -> shift = 0xC1;
        case 22 -> shift = 0x68;
        case 23 -> shift = 0xE3;
        case 24 -> shift = 0x9B;
        case 25 -> shift = 0x1;
        case 26 -> shift = 0x6;
        case 27 -> shift = 0x9;
        case 28 -> shift = 0xAA;
        case 29 -> shift = 0x45;
        case 30 -> shift = 0x5A;
        case 31 -> shift = 0xCB;
        case 32 -> shift = 0xDF;
        case 33 -> shift = 0x3C;
        case 34 -> shift = 0x7A;
        case 35 -> shift = 0xD7;
        case 36 -> shift = 0xEA;
        case 37 -> shift = 0xAE;
        case 38 -> shift = 0xE5;
        case 39 -> shift = 0x60;
        case 40 -> shift = 0xA2;
        case 41 -> shift = 0x44;
        case 42 -> shift = 0xD0;
        case 43 -> shift = 0x80;
        case 44 -> shift = 0x28;
        case 45 -> shift = 0x72;
        case 46 -> shift = 0xA4;
        case 47 -> shift = 0x32;
        case 48 -> shift = 0x6F;
        case 49 -> shift = 0xDA;
        case 50 -> shift = 0x89;
        case 51 -> shift = 0xCD;
        case 52 -> shift = 0x2F;
        case 53 -> shift = 0x2;
        case 54 -> shift = 0xCC;
        case 55 -> shift = 0xB2;
        case 56 -> shift = 0x97;
        case 57 -> shift = 0xB3;
        case 58 -> shift = 0x8E;
        case 59 -> shift = 0xD1;
        case 60 -> shift = 0x24;
        case 61 -> shift = 0x8;
        case 62 -> shift = 0xE7;
        case 63 -> shift = 0xCE;
        case 64 -> shift = 0xC5;
        case 65 -> shift = 0x79;
        case 66 -> shift = 0x67;
        case 67 -> shift = 0x66;
        case 68 -> shift = 0x14;
        case 69 -> shift = 0xDB;
        case 70 -> shift = 0xC8;
        case 71 -> shift = 0xD8;
        case 72 -> shift = 0xB0;
        case 73 -> shift = 0xB9;
        case 74 -> shift = 0x20;
        case 75 -> shift = 0x38;
        case 76 -> shift = 0xAB;
        case 77 -> shift = 0x64;
        case 78 -> shift = 0xF0;
        case 79 -> shift = 0xFE;
        case 80 -> shift = 0xBA;
        case 81 -> shift = 0x78;
        case 82 -> shift = 0x16;
        case 83 -> shift = 0x96;
        case 84 -> shift = 0x63;
        case 85 -> shift = 0xFF;
        case 86 -> shift = 0x6C;
        case 87 -> shift = 0x59;
        case 88 -> shift = 0x86;
        case 89 -> shift = 0x1E;
        case 90 -> shift = 0xA;
        case 91 -> shift = 0xE0;
        case 92 -> shift = 0xB4;
        case 93 -> shift = 0x4;
        case 94 -> shift = 0x48;
        case 95 -> shift = 0x76;
        case 96 -> shift = 0x9E;
        case 97 -> shift = 0x30;
        case 98 -> shift = 0x23;
        case 99 -> shift = 0xE;
        case 100 -> shift = 0x5C;
        case 101 -> shift = 0x3A;
        case 102 -> shift = 0xA3;
        case 103 -> shift = 0xBB;
        case 104 -> shift = 0x6B;
        case 105 -> shift = 0x88;
        case 106 -> shift = 0x74;
        case 107 -> shift = 0x41;
        case 108 -> shift = 0x4A;
        case 109 -> shift = 0xB6;
        case 110 -> shift = 0xBD;
        case 111 -> shift = 0xF6;
        case 112 -> shift = 0xDD;
        case 113 -> shift = 0x18;
        case 114 -> shift = 0x8C;
        case 115 -> shift = 0x7F;
        case 116 -> shift = 0x8B;
        case 117 -> shift = 0x73;
        case 118 -> shift = 0x8D;
        case 119 -> shift = 0x98;
        case 120 -> shift = 0xFC;
        case 121 -> shift = 0xAD;
        case 122 -> shift = 0x40;
        case 123 -> shift = 0xF8;
        case 124 -> shift = 0xF4;
        case 125 -> shift = 0xF2;
        case 126 -> shift = 0x26;
        case 127 -> shift = 0xA5;
        case 128 -> shift = 0x6A;
        case 129 -> shift = 0x70;
        case 130 -> shift = 0xB8;
        case 131 -> shift = 0x1A;
        case 132 -> shift = 0x94;
        case 133 -> shift = 0x81;
        case 134 -> shift = 0xFD;
        case 135 -> shift = 0x3D;
        case 136 -> shift = 0x95;
        case 137 -> shift = 0xC0;
        case 138 -> shift = 0x54;
        case 139 -> shift = 0xDC;
        case 140 -> shift = 0xD;
        case 141 -> shift = 0x75;
        case 142 -> shift = 0x1D;
        case 143 -> shift = 0x2A;
        case 144 -> shift = 0xDE;
        case 145 -> shift = 0xBF;
        case 146 -> shift = 0x10;
        case 147 -> shift = 0x6E;
        case 148 -> shift = 0x43;
        case 149 -> shift = 0xEF;
        case 150 -> shift = 0xD9;
        case 151 -> shift = 0xBE;
        case 152 -> shift = 0x11;
        case 153 -> shift = 0x92;
        case 154 -> shift = 0xA6;
        case 155 -> shift = 0x84;
        case 156 -> shift = 0x35;
        case 157 -> shift = 0x22;
        case 158 -> shift = 0xC7;
        case 159 -> shift = 0x87;
        case 160 -> shift = 0x21;
        case 161 -> shift = 0x2B;
        case 162 -> shift = 0x50;
        case 163 -> shift = 0xF5;
        case 164 -> shift = 0xB1;
        case 165 -> shift = 0x0;
        case 166 -> shift = 0x71;
        case 167 -> shift = 0x8F;
        case 168 -> shift = 0x3E;
        case 169 -> shift = 0xF1;
        case 170 -> shift = 0x82;
        case 171 -> shift = 0x9F;
        case 172 -> shift = 0x34;
        case 173 -> shift = 0xD6;
        case 174 -> shift = 0xEC;
        case 175 -> shift = 0xF9;
        case 176 -> shift = 0x9C;
        case 177 -> shift = 0x42;
        case 178 -> shift = 0xF;
        case 179 -> shift = 0xD4;
        case 180 -> shift = 0x39;
        case 181 -> shift = 0xBC;
        case 182 -> shift = 0xA8;
        case 183 -> shift = 0x85;
        case 184 -> shift = 0xC6;
        case 185 -> shift = 0xA9;
        case 186 -> shift = 0x33;
        case 187 -> shift = 0xFB;
        case 188 -> shift = 0xB5;
        case 189 -> shift = 0xC4;
        case 190 -> shift = 0x5;
        case 191 -> shift = 0xCF;
        case 192 -> shift = 0xFA;
        case 193 -> shift = 0x7B;
        case 194 -> shift = 0x58;
        case 195 -> shift = 0xA1;
        case 196 -> shift = 0x53;
        case 197 -> shift = 0x17;
        case 198 -> shift = 0x5D;
        case 199 -> shift = 0x65;
        case 200 -> shift = 0x56;
        case 201 -> shift = 0xC2;
        case 202 -> shift = 0x62;
        case 203 -> shift = 0x5B;
        case 204 -> shift = 0x37;
        case 205 -> shift = 0x2E;
        case 206 -> shift = 0xD5;
        case 207 -> shift = 0x77;
        case 208 -> shift = 0x3;
        case 209 -> shift = 0xE8;
        case 210 -> shift = 0x9D;
        case 211 -> shift = 0xEE;
        case 212 -> shift = 0x12;
        case 213 -> shift = 0x31;
        case 214 -> shift = 0xCA;
        case 215 -> shift = 0xA7;
        case 216 -> shift = 0xE2;
        case 217 -> shift = 0x4E;
        case 218 -> shift = 0x1B;
        case 219 -> shift = 0x4B;
        case 220 -> shift = 0x15;
        case 221 -> shift = 0x91;
        case 222 -> shift = 0x9A;
        case 223 -> shift = 0x7E;
        case 224 -> shift = 0xD2;
        case 225 -> shift = 0x25;
        case 226 -> shift = 0x99;
        case 227 -> shift = 0x57;
        case 228 -> shift = 0xD3;
        case 229 -> shift = 0xA0;
        case 230 -> shift = 0x27;
        case 231 -> shift = 0x61;
        case 232 -> shift = 0x55;
        case 233 -> shift = 0x90;
        case 234 -> shift = 0x8A;
        case 235 -> shift = 0xF7;
        case 236 -> shift = 0xC3;
        case 237 -> shift = 0x36;
        case 238 -> shift = 0x7;
        case 239 -> shift = 0xC9;
        case 240 -> shift = 0x49;
        case 241 -> shift = 0x52;
        case 242 -> shift = 0x3B;
        case 243 -> shift = 0x6D;
        case 244 -> shift = 0xED;
        case 245 -> shift = 0x5E;
        case 246 -> shift = 0x46;
        case 247 -> shift = 0x7D;
        case 248 -> shift = 0xB;
        case 249 -> shift = 0x7C;
        case 250 -> shift = 0xE6;
        case 251 -> shift = 0x19;
        case 252 -> shift = 0x1C;
        case 253 -> shift = 0xE1;
        case 254 -> shift = 0xAC;
        default -> shift = 0x2D;
      }
      int mixed = salt ^ key;
      int evenMask = ((mixed & 0xff) - shift);
      if (evenMask < 0) {
        evenMask += 256;
      }
      int oddMask = (((mixed & 0xffff) >>> 8) - shift);
      if (oddMask < 0) {
        oddMask += 256;
      }
      for (int position = 0; position < chars.length; position++) {
        if ((position % 2) == 0) {
          chars[position] = (char) (chars[position] ^ evenMask);
          evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[position]) & 0xff;
        } else {
          chars[position] = (char) (chars[position] ^ oddMask);
          oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[position]) & 0xff;
        }
      }
      internedStrings[index] = new String(chars).intern();
    }
    return internedStrings[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

}
