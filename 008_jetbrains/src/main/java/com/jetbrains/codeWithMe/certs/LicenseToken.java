/*
 * Parses and checks a signed license token, then serves typed values read from its JSON payload.
 * Construction splits the token into four parts. It passes the last three, with the fallback
 * choice, to a verification call and parses the returned text as JSON. It then requires the first
 * part to equal a value computed from the instance. Each getter applies one of the shared static
 * extractor functions to the payload map. Those extractors are built once in the static blocks
 * from keys produced by decodeString, so the string tables must be filled before any extractor is
 * created.
 */
package com.jetbrains.codeWithMe.certs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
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

import com.jetbrains.codeWithMe.model.ModelAccess;

/**
 * Instances keep the raw token and its parsed payload and never change either. Lookups go through
 * static functions and resolved members rather than direct field access, so every getter depends
 * on both static initializers having finished without throwing.
 */
public class LicenseToken {
  private static final String EMPTY = "";

  /**
   * Decoded chunks from the first static block, read only by decodeString. They are indexed by the
   * low 16 bits of a mixed id, so an id that maps past the last of the 24 slots would fail with an
   * index error.
   */
  private static final String[] encodedStrings;
  /**
   * Lazily filled cache parallel to encodedStrings. A null slot means that entry has not been
   * decoded yet, and each slot is written at most once with an interned string.
   */
  private static final String[] stringCache;

  /**
   * Set once by static no-argument calls. verifyPayload chooses between this provider and
   * fallbackProvider based on the allowFallback flag.
   */
  private static final CertificateVerifier primaryProvider;
  private static final CertificateVerifier fallbackProvider;

  private final String rawToken;
  /**
   * The verified payload as a JSON object, which is a Map of key to element. It is assigned null
   * only on the branch where Guard.controlFlags() returns non-null.
   */
  private final Map<String, JsonElement> payload;

  static {
    try {
      // Unpacks the two chunked string tables that decodeString reads from.
      int[] masks = {12, 76, 56, 108, 10, 65, 100};
      String[] decoded = new String[24];
      int count = 0;
      String blob = "";
      int blobLength = "".length();
      int chunkLength = 21;
      int position = -1;
      int key = 80;
      boolean lastBlob = false;
      while (true) {
        position++;
        // Takes the next chunk of chunkLength characters, starting one past the previous length
        // marker. Position is pre-incremented so that it skips the marker.
        char[] chars = blob.substring(position, position + chunkLength).toCharArray();
        int index = 0;
        do {
          // Each character is XORed with the pass key combined with one of the seven masks, chosen
          // cyclically by its place in the chunk. For example, position 9 uses masks[2].
          chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
          index++;
        } while (index < chars.length);
        decoded[count++] = new String(chars).intern();
        // The character right after a chunk holds the next chunk's length. When the position
        // reaches or passes the end of the current blob, that blob is finished.
        if ((position += chunkLength) < blobLength) {
          chunkLength = blob.charAt(position);
          continue;
        }
        if (lastBlob) {
          break;
        }
        // The second pass repeats the loop over another blob with its own first chunk length and
        // key, appending to the same decoded array. The loop ends after that second blob.
        lastBlob = true;
        blob = "";
        blobLength = "".length();
        chunkLength = 11;
        position = -1;
        key = 16;
      }
      encodedStrings = decoded;
      stringCache = new String[24];

      // Both verifiers come from static calls with no arguments. Any failure here is rethrown
      // unchecked by sneakyThrow, which aborts class initialization.
      primaryProvider = (CertificateVerifier) call(ModelAccess.method(-9121594482364254126L, 73090424275544L), null, ModelAccess.noArgs());
      fallbackProvider = (CertificateVerifier) call(ModelAccess.method(-9121363197259658159L, 73090424275544L), null, ModelAccess.noArgs());
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  /**
   * Shared extractor functions, each turning a payload or entry map into one typed value. They are
   * static, so all instances read the same keys.
   */
  private static final Function<Map<String, JsonElement>, String> productCode;
  private static final Function<Map<String, JsonElement>, String> customerName;
  private static final Function<Map<String, JsonElement>, String> customerEmail;
  private static final Function<Map<String, JsonElement>, String> organizationName;
  private static final Function<Map<String, JsonElement>, String> licenseKey;
  private static final Function<Map<String, JsonElement>, Boolean> trialFlag;
  private static final Function<Map<String, JsonElement>, String> edition;
  private static final Function<Map<String, JsonElement>, String> issuerName;
  private static final Function<Map<String, JsonElement>, Integer> seatCount;
  private static final Function<Map<String, JsonElement>, Boolean> autoRenewFlag;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> featureEntries;
  private static final Function<Map<String, JsonElement>, String> productFamily;
  private static final Function<Map<String, JsonElement>, LocalDate> expirationDate;
  private static final Function<Map<String, JsonElement>, LocalDate> graceEndDate;
  private static final Function<Map<String, JsonElement>, Boolean> perpetualFlag;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> metadataObject;
  private static final Function<Map<String, JsonElement>, String> hostName;
  private static final Function<Map<String, JsonElement>, String> buildNumber;
  private static final Function<Map<String, JsonElement>, String> versionString;

  static {
    try {
      // Fields of the same result type share one factory method id, with only the decoded key
      // differing: string readers use one id, booleans another, and dates a third. The seat count
      // and feature list each have their own.
      productCode = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31187, 1329180870 - 28025, (int) 73090424275544L)));
      customerName = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31186, -1329180870 - -20836, (int) 73090424275544L)));
      customerEmail = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31185, 1329180870 - (char) -20607, (int) 73090424275544L)));
      organizationName = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31184, 1329180870 - (char) -31209, (int) 73090424275544L)));
      licenseKey = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31183, 1329180870 - 15312, (int) 73090424275544L)));
      trialFlag = (Function<Map<String, JsonElement>, Boolean>) call(ModelAccess.method(-9121475076843411903L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31182, 1329180870 - 30873, (int) 73090424275544L)));
      edition = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31181, -1329180870 - -(char) -24708, (int) 73090424275544L)));
      issuerName = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31180, -1329180870 - -24238, (int) 73090424275544L)));
      seatCount = (Function<Map<String, JsonElement>, Integer>) call(ModelAccess.method(-9121248001245822202L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31179, -1329180870 - -14746, (int) 73090424275544L)));
      autoRenewFlag = (Function<Map<String, JsonElement>, Boolean>) call(ModelAccess.method(-9121475076843411903L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31178, 1329180870 - 32650, (int) 73090424275544L)));
      featureEntries = (Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>>) call(ModelAccess.method(-9121302179361592636L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31177, 1329180870 - (char) -22422, (int) 73090424275544L)));
      productFamily = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31176, 1329180870 - 28433, (int) 73090424275544L)));
      expirationDate = (Function<Map<String, JsonElement>, LocalDate>) call(ModelAccess.method(-9121113858610266345L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31175, 1329180870 - 23904, (int) 73090424275544L)));
      graceEndDate = (Function<Map<String, JsonElement>, LocalDate>) call(ModelAccess.method(-9121113858610266345L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31174, -1329180870 - -24104, (int) 73090424275544L)));
      perpetualFlag = (Function<Map<String, JsonElement>, Boolean>) call(ModelAccess.method(-9121475076843411903L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31173, -1329180870 - -28996, (int) 73090424275544L)));
      // The metadata factory also receives a mapper. When controlFlags() is null, any element that
      // is not a JSON object, including a missing key seen as null, becomes an empty map, so
      // callers never receive null here.
      metadataObject = (Function<Map<String, JsonElement>, Map<String, JsonElement>>) call(ModelAccess.method(-9121478241594126551L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31172, 1329180870 - 14966, (int) 73090424275544L), (Function<JsonElement, Map<String, JsonElement>>) element -> {
        int[] flags = Guard.controlFlags();
        if (flags == null && !(element instanceof JsonObject)) {
          return Collections.emptyMap();
        }
        return (JsonObject) element;
      }));
      hostName = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31189, -1329180870 - -(char) -28572, (int) 73090424275544L)));
      buildNumber = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31171, -1329180870 - -(char) -29948, (int) 73090424275544L)));
      versionString = (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-9121626787184912852L, 73090424275544L), null, ModelAccess.args(decodeString(1329180870 - (char) -31170, -1329180870 - -16412, (int) 73090424275544L)));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  /**
   * Shortcut that verifies without the fallback provider.
   */
  public LicenseToken(String token) throws Exception {
    this(token, false);
  }

  /**
   * Throws if the token does not split into exactly four parts, if the verified text does not
   * parse as a JSON object, or if the first part does not match the value computed from the
   * instance. Checked exceptions are rethrown unchecked by sneakyThrow.
   */
  public LicenseToken(String token, boolean allowFallback) throws Exception {
    try {
      int[] flags = Guard.controlFlags();
      this.rawToken = token;
      // The part count is checked right below. Everything later indexes parts[0] to parts[3], so
      // that check must come first.
      String[] parts = token.split("");

      try {
        if (parts.length != 4) {
          throw new TokenException(decodeString(-2058061140 - 3273, 2058061140 + 22373, (int) 56055676257572L));
        }
      }

      catch (Exception exception) {
        throw toException(exception);
      }

      // The second, third and fourth parts go to a resolved static method together with
      // allowFallback. The text it returns is parsed with the default kotlinx Json instance, so
      // malformed text throws before any payload is stored.
      JsonElement jsonElem = Json.Default.parseToJsonElement((String) call(ModelAccess.method(-4175403577113347954L, 56055676257572L), null, ModelAccess.args(parts[1], parts[2], parts[3], allowFallback)));
      boolean valid = jsonElem instanceof JsonObject;
      if (flags != null) {
        // The alternate control path leaves the payload unset.
        this.payload = null;
      }
      else {
        if (!valid) {
          throw new TokenException(decodeString(-2058061140 - 3274, -2058061140 - 26586, (int) 56055676257572L));
        }
        // The payload must be assigned before the next line, because the resolved instance method
        // that produces the comparison value is called on this.
        this.payload = (JsonObject) jsonElem;
        valid = parts[0].equals((String) call(ModelAccess.method(-4175365870663503428L, 56055676257572L), this, ModelAccess.noArgs()));
      }

      // This one check covers both a non-object payload on the alternate path and a first part
      // that does not match.
      if (!valid) {
        throw new TokenException(decodeString(-2058061140 - 3275, -2058061140 - -1258, (int) 56055676257572L));
      }
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  /**
   * Returns the first token built from encoded whose feature list shares any member with patterns.
   * It returns null for a null encoded value, an empty pattern set, a token that fails to parse,
   * or no match.
   */
  public static LicenseToken findMatchingToken(String encoded, Iterable<String> patterns) {
    try {
      int[] flags = Guard.controlFlags();

      try {
        if (encoded != null) {
          // Patterns are collected into a fresh HashSet, so duplicates collapse and each feature
          // test is a hash lookup. For example, the patterns "a", "a" and "b" give a set of two.
          HashSet wanted = (HashSet) call(ModelAccess.method(-2517464667605593502L, 126199758642746L), null, ModelAccess.args(patterns, new HashSet()));
          if (!wanted.isEmpty()) {
            // A constructor failure is caught by the outer catch and turned into null rather than
            // propagated.
            LicenseToken token = new LicenseToken(encoded);
            for (String feature : (Iterable<String>) call(ModelAccess.method(-2517249767208654871L, 126199758642746L), token, ModelAccess.noArgs())) {
              try {
                if (flags != null) {
                  return null;
                }

                // Iteration stops at the first feature that matches, and the remaining features
                // are not examined.
                if (wanted.contains(feature)) {
                  return token;
                }
              }

              catch (Exception exception) {
                throw toException(exception);
              }

            }
          }
        }

        return null;
      }

      catch (Exception exception) {
        return null;
      }

    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  public String getRawToken() {
    try {
      // Reads rawToken through a resolved field handle and returns the token exactly as it was
      // passed to the constructor.
      return (String) ModelAccess.field(5146133255501224147L, 117616838853696L).get(this);
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public String getProductCode() {
    try {
      // Applies a static string extractor to this instance's payload. The result is null when the
      // key is absent or its value is not a JSON string.
      return (String) ((Function) ModelAccess.field(-2112449347106638408L, 61378737004932L).get(null)).apply((Map) ModelAccess.field(-2112358775148117866L, 61378737004932L).get(this));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public String getCustomerName() {
    try {
      return (String) ((Function) ModelAccess.field(8215933396819553984L, 136073720918319L).get(null)).apply((Map) ModelAccess.field(8215736641034293309L, 136073720918319L).get(this));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public String getCustomerEmail() {
    try {
      return (String) ((Function) ModelAccess.field(-7922497586778146427L, 107756526866726L).get(null)).apply((Map) ModelAccess.field(-7922622082459930572L, 107756526866726L).get(this));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public String getOrganizationName() {
    try {
      return (String) ((Function) ModelAccess.field(-3469720460937133762L, 6655738629365L).get(null)).apply((Map) ModelAccess.field(-3468240939592372761L, 6655738629365L).get(this));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public String getLicenseKey() {
    try {
      return (String) ((Function) ModelAccess.field(-4925233023463518536L, 93605959219338L).get(null)).apply((Map) ModelAccess.field(-4926649841691633256L, 93605959219338L).get(this));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  public boolean isTrial() {
    try {
      // Boolean.TRUE.equals maps a null result, from a missing key or a non-boolean value, to
      // false.
      return Boolean.TRUE.equals(((Function) ModelAccess.field(-7394969594396393275L, 111524106639987L).get(null)).apply((Map) ModelAccess.field(-7397102610029970591L, 111524106639987L).get(this)));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  public boolean isAutoRenew() {
    try {
      return Boolean.TRUE.equals(((Function) ModelAccess.field(-5112550227474774035L, 86924603144736L).get(null)).apply((Map) ModelAccess.field(-5112961896402035918L, 86924603144736L).get(this)));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public String getEdition() {
    try {
      return (String) ((Function) ModelAccess.field(4260707553865415110L, 35969026177036L).get(null)).apply((Map) ModelAccess.field(4262502594540853534L, 35969026177036L).get(this));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public String getIssuerName() {
    try {
      return (String) ((Function) ModelAccess.field(-5553963369469526345L, 26157067186625L).get(null)).apply((Map) ModelAccess.field(-5554551349028564781L, 26157067186625L).get(this));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  public int getSeatCount() {
    try {
      int[] flags = Guard.controlFlags();
      Integer count = (Integer) ((Function) ModelAccess.field(-7722347318917695140L, 63653276850169L).get(null)).apply((Map) ModelAccess.field(-7722992950237825301L, 63653276850169L).get(this));

      // A missing or non-numeric count yields 0 instead of unboxing null. On the non-null flags
      // branch, a null count would throw on unboxing.
      if (flags == null && count == null) {
        return 0;
      }

      return count;
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @NotNull
  public Iterable<String> getFeatures() {
    try {
      // Applies the feature-list extractor to the payload, then passes that list with a second
      // static function to a resolved method, whose output is filtered.
      Object values = call(ModelAccess.method(-1504725366416665896L, 81920369158192L), null, ModelAccess.args((Iterable) ((Function) ModelAccess.field(-1504892646346495532L, 81920369158192L).get(null)).apply((Map) ModelAccess.field(-1505581400105023198L, 81920369158192L).get(this)), ModelAccess.field(-1504666897835514957L, 81920369158192L).get(null)));
      // Null elements are removed, so the returned iterable holds only non-null strings.
      return (Iterable<String>) call(ModelAccess.method(-1504538277633544317L, 81920369158192L), null, ModelAccess.args(values, (Predicate<String>) Objects::nonNull));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public LocalDate readDate(String key) {
    try {
      // Finds the entry for key through a resolved instance method, then applies a static date
      // extractor to it. The result is null when the entry lacks a well-formed date string.
      return (LocalDate) ((Function) ModelAccess.field(6174323992365897172L, 73379097368193L).get(null)).apply((Map) call(ModelAccess.method(6173995182968578599L, 73379097368193L), this, ModelAccess.args(key)));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public LocalDate readOptionalDate(String key) {
    try {
      return (LocalDate) ((Function) ModelAccess.field(3501338161841517692L, 67118108390328L).get(null)).apply((Map) call(ModelAccess.method(3501285238160148254L, 67118108390328L), this, ModelAccess.args(key)));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  public boolean hasFlag(String key) {
    try {
      return Boolean.TRUE.equals(((Function) ModelAccess.field(7101829864138847294L, 105198015701409L).get(null)).apply((Map) call(ModelAccess.method(7101740080083211527L, 105198015701409L), this, ModelAccess.args(key))));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  public boolean isExpired(String key) {
    try {
      int[] flags = Guard.controlFlags();
      // Looks up the entry for key. A missing entry arrives as an empty map, never as null.
      Map<String, JsonElement> entry = (Map<String, JsonElement>) call(ModelAccess.method(5815409753022834493L, 89126252336027L), this, ModelAccess.args(key));

      Object value;
      if (flags != null) {
        value = entry;
      }
      else {
        // An absent entry counts as expired.
        if (entry.isEmpty()) {
          return true;
        }
        value = ((Function) ModelAccess.field(5815321971445683295L, 89126252336027L).get(null)).apply(entry);
      }
      LocalDate expDate = (LocalDate) value;

      LocalDate today;
      if (flags != null) {
        today = expDate;
      }
      else {
        // An entry without a parsable date never expires.
        if (expDate == null) {
          return false;
        }
        today = LocalDate.now();
      }

      // Past the expiry date, the grace period from the resolved method still applies, plus one
      // day. For example, an expiry 5 days ago with grace 3 tests the date 1 day ago, which is
      // before today, so the result is true. With grace 4 it tests today, which is not before
      // today, so the result is false.
      boolean expired = expDate.isBefore(today);
      if (flags != null) {
        return expired;
      }

      if (expired) {
        int grace = (Integer) call(ModelAccess.method(5815428343444152286L, 89126252336027L), this, ModelAccess.noArgs());
        expired = expDate.plusDays(1 + grace).isBefore(today);

        if (expired) {
          return true;
        }
      }

      return false;
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  public int readInt(String key) {
    try {
      int[] flags = Guard.controlFlags();

      try {
        // Fetches the raw text for key through a resolved method, passing a decoded second
        // argument.
        String raw = (String) call(ModelAccess.method(-2960420395662931605L, 13581963548123L), this, ModelAccess.args(key, decodeString(-1276883940 + -(char) -12547, 1277015010 - (char) -8072, (int) 13581963548123L)));

        // A missing value and text that is not an integer both return -1, so callers cannot tell
        // either apart from a stored -1.
        if (flags == null && raw == null) {
          return -1;
        }

        return Integer.parseInt(raw);
      }

      catch (NumberFormatException exception) {
        return -1;
      }

    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public Boolean readBoolean(String key) {
    try {
      int[] flags = Guard.controlFlags();
      Map entry = (Map) call(ModelAccess.method(-2442521530097849965L, 77827904822581L), this, ModelAccess.args(key));
      Map details = (Map) ((Function) ModelAccess.field(-2448454133140445573L, 77827904822581L).get(null)).apply(entry);
      String raw = (String) ((Function) ModelAccess.field(-2448538354082870497L, 77827904822581L).get(null)).apply(details);

      if (flags == null && raw == null) {
        return null;
      }

      // Boolean.parseBoolean is case-insensitive and strict: "TRUE" gives true, while "yes" or "1"
      // give false.
      return Boolean.parseBoolean(raw);
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public String readString(String key) {
    try {
      // Resolves the entry for key, extracts its nested details map, then reads one string from
      // that map. Each step returns null or empty when its part is missing.
      Map entry = (Map) call(ModelAccess.method(-3799067129599804210L, 50329845483624L), this, ModelAccess.args(key));
      Map details = (Map) ((Function) ModelAccess.field(-3794215620862364890L, 50329845483624L).get(null)).apply(entry);
      return (String) ((Function) ModelAccess.field(-3794128101038489488L, 50329845483624L).get(null)).apply(details);
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public String lookupValue(String target, String prefix) {
    try {
      int[] flags = Guard.controlFlags();
      // A decoded constant that is compared with prefix to pick the extractor.
      String effectiveKey = decodeString(1703123580 - 16996, -1703123580 - -18329, (int) 35186963968219L);

      Function extractor;
      // When prefix equals that constant, a prebuilt static extractor is reused. Otherwise a new
      // extractor is built for prefix on each call through a resolved factory method.
      if (flags == null && effectiveKey.equals(prefix)) {
        extractor = (Function) ModelAccess.field(-870333173483270724L, 35186963968219L).get(null);
      }
      else {
        if (flags == null) {
          effectiveKey = prefix;
        }
        extractor = (Function) call(ModelAccess.method(-870854188242983761L, 35186963968219L), null, ModelAccess.args(effectiveKey));
      }

      Function entryReader = (Function) ModelAccess.field(-870547985913508971L, 35186963968219L).get(null);
      // Looks up the entry for target, then applies entryReader to get the nested map that the
      // chosen extractor reads.
      Map entry = (Map) call(ModelAccess.method(-868054173199629187L, 35186963968219L), this, ModelAccess.args(target));
      return (String) extractor.apply((Map) entryReader.apply(entry));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @NotNull
  private Map<String, JsonElement> findEntry(String key) {
    try {
      int[] flags = Guard.controlFlags();
      // Iterates the entry list that an extractor obtains from this instance's stored map.
      Iterator iterator = ((Iterable) ((Function) ModelAccess.field(-8326680182402117960L, 130707502960476L).get(null)).apply((Map) ModelAccess.field(-8325143807959601586L, 130707502960476L).get(this))).iterator();

      while (iterator.hasNext()) {
        Map<String, JsonElement> entry = (Map<String, JsonElement>) iterator.next();
        if (flags != null) {
          return entry;
        }

        // Matches entries by the value that a static extractor reads from each one. The first
        // equal entry wins, so later duplicates of the same key are ignored.
        if (key.equals(((Function) ModelAccess.field(-8326481656324963105L, 130707502960476L).get(null)).apply(entry))) {
          return entry;
        }
      }

      // An empty map stands for "not found". Callers such as isExpired treat emptiness as the
      // missing case.
      return Collections.emptyMap();
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  /**
   * Returns the UTF-8 text of the first argument's bytes only when the second argument's bytes
   * verify as a signature over them, using the certificate taken from the third argument.
   * Otherwise it throws TokenException.
   */
  private static String verifyPayload(String token, String fingerprint, String signature, boolean allowFallback) throws Exception {
    try {
      int[] flags = Guard.controlFlags();
      SignatureVerifier verifier = new SignatureVerifier();
      CertificateVerifier provider;
      // The allowFallback flag selects the fallback provider. On the non-null flags branch, both
      // cases end with the primary provider.
      if (allowFallback) {
        provider = (CertificateVerifier) ModelAccess.field(428242764736465446L, 109340875359961L).get(null);
        if (flags != null) {
          provider = (CertificateVerifier) ModelAccess.field(428178616539932365L, 109340875359961L).get(null);
        }
      }
      else {
        provider = (CertificateVerifier) ModelAccess.field(428178616539932365L, 109340875359961L).get(null);
      }

      // The same resolved static decoder turns each text argument into bytes, here the one that
      // carries the certificate.
      byte[] certificateBytes = (byte[]) call(ModelAccess.method(428380592219469639L, 109340875359961L), null, ModelAccess.args(signature));
      // The provider checks the certificate bytes with an empty set and false as its extra
      // arguments, and the certificate is taken from the chain it returns.
      Guard result = (Guard) call(ModelAccess.method(297303401433305276L, 109340875359961L), provider, ModelAccess.args(certificateBytes, Collections.emptySet(), false));
      Object chain = call(ModelAccess.method(301325961907716059L, 109340875359961L), result, ModelAccess.noArgs());
      Object certificate = call(ModelAccess.method(428323306652780366L, 109340875359961L), chain, ModelAccess.noArgs());
      // The verifier must be initialized with the certificate before it is updated with data; the
      // later update and verify calls rely on that order.
      call(ModelAccess.method(427955901541794326L, 109340875359961L), verifier, ModelAccess.args(certificate));

      byte[] payloadBytes = (byte[]) call(ModelAccess.method(428380592219469639L, 109340875359961L), null, ModelAccess.args(token));

      try {
        // The whole payload array is fed to the verifier, from offset 0 to its full length.
        call(ModelAccess.method(427911448473502120L, 109340875359961L), verifier, ModelAccess.args(payloadBytes, 0, payloadBytes.length));
        byte[] signatureBytes = (byte[]) call(ModelAccess.method(428380592219469639L, 109340875359961L), null, ModelAccess.args(fingerprint));

        // Only a true verification result returns the payload. A false result falls through to the
        // throw below.
        if ((Boolean) call(ModelAccess.method(428062638472231576L, 109340875359961L), verifier, ModelAccess.args(signatureBytes))) {
          return new String(payloadBytes, StandardCharsets.UTF_8);
        }
      }

      catch (Exception exception) {
        throw toException(exception);
      }

      // Reached whenever the verify call returns false.
      throw new TokenException(decodeString(401991690 + (char) -14831, -401991690 + -(char) -13061, (int) 109340875359961L));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  /**
   * Builds an extractor that returns an Integer or null. JSON strings are rejected, so "5" in
   * quotes gives null while the unquoted number 5 gives 5.
   */
  private static Function<Map<String, JsonElement>, Integer> intExtractor(String key) {
    try {
      return (Function<Map<String, JsonElement>, Integer>) call(ModelAccess.method(-8319074650131938612L, 8842355707837L), null, ModelAccess.args(key, (Function<JsonElement, Integer>) val -> {
        int[] flags = Guard.controlFlags();
        if (flags == null && !(val instanceof JsonPrimitive)) {
          return null;
        }

        JsonPrimitive primitive = (JsonPrimitive) val;
        if (flags != null) {
          return primitive.isString() ? 1 : 0;
        }

        if (primitive.isString()) {
          return null;
        }

        try {
          // Parses the raw primitive content. Forms such as 3.5, or values outside the int range,
          // throw NumberFormatException and yield null.
          return Integer.parseInt(primitive.getContent());
        }

        catch (NumberFormatException exception) {
          return null;
        }

      }));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  private static Function<Map<String, JsonElement>, String> stringExtractor(String key) {
    try {
      return (Function<Map<String, JsonElement>, String>) call(ModelAccess.method(-3446119618567823764L, 89967860110109L), null, ModelAccess.args(key, (Function<JsonElement, String>) val -> {
        int[] flags = Guard.controlFlags();
        // A missing key gives null here because null is not a JsonPrimitive. On the null flags
        // branch, only JSON string primitives are accepted, so a bare number such as 7 yields
        // null.
        if (!(val instanceof JsonPrimitive)) {
          return null;
        }

        JsonPrimitive primitive = (JsonPrimitive) val;
        if (flags == null && !primitive.isString()) {
          return null;
        }

        return primitive.getContent();
      }));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(String key) {
    try {
      return (Function<Map<String, JsonElement>, Boolean>) call(ModelAccess.method(8787509792666040243L, 66234766162626L), null, ModelAccess.args(key, (Function<JsonElement, Boolean>) val -> {
        int[] flags = Guard.controlFlags();
        if (flags == null && !(val instanceof JsonPrimitive)) {
          return null;
        }

        JsonPrimitive primitive = (JsonPrimitive) val;
        boolean isString = primitive.isString();
        if (flags != null) {
          return isString;
        }

        if (isString) {
          return null;
        }

        // Only non-string primitives reach this line. Content "true" in any letter case gives
        // true, and anything else, including null content, gives false.
        return Boolean.parseBoolean(primitive.getContent());
      }));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String key) {
    try {
      return (Function<Map<String, JsonElement>, LocalDate>) call(ModelAccess.method(-7879402611760309018L, 782022250903L), null, ModelAccess.args(key, (Function<JsonElement, LocalDate>) val -> {
        try {
          int[] flags = Guard.controlFlags();
          if (!(val instanceof JsonPrimitive)) {
            return null;
          }

          JsonPrimitive primitive = (JsonPrimitive) val;
          if (flags == null && !primitive.isString()) {
            return null;
          }

          // The string content goes to a resolved static parser.
          return (LocalDate) call(ModelAccess.method(2786423634015840318L, 57055435302296L), null, ModelAccess.args(primitive.getContent()));
        }

        catch (Throwable throwable) {
          throw sneakyThrow(throwable);
        }

      }));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  @Nullable
  public static LocalDate parseDate(@NotNull String raw) {
    try {
      // Expects ISO-8601 local date text. Any text LocalDate.parse rejects returns null instead of
      // throwing.
      return LocalDate.parse(raw);
    }

    catch (DateTimeParseException exception) {
      return null;
    }

  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> iterableExtractor(String key) {
    try {
      return (Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>>) call(ModelAccess.method(-9022758378902926200L, 5133641089529L), null, ModelAccess.args(key, (Function<JsonElement, Iterable>) items -> {
        try {
          int[] flags = Guard.controlFlags();
          // Anything other than a JSON array, including a missing key, gives an empty list, so
          // callers can iterate without a null check.
          if (flags == null && !(items instanceof JsonArray)) {
            return Collections.emptyList();
          }

          // Each array element is mapped to itself when it is a JSON object and to null otherwise.
          // The nulls are removed right after.
          Object objects = call(ModelAccess.method(3861051742658677843L, 97700106548923L), null, ModelAccess.args((JsonArray) items, (Function<JsonElement, JsonObject>) extract -> {
            int[] innerFlags = Guard.controlFlags();
            if (innerFlags == null && !(extract instanceof JsonObject)) {
              return null;
            }
            return (JsonObject) extract;
          }));
          return (Iterable) call(ModelAccess.method(3861234364659101960L, 97700106548923L), null, ModelAccess.args(objects, (Predicate<Map>) Objects::nonNull));
        }

        catch (Throwable throwable) {
          throw sneakyThrow(throwable);
        }

      }));
    }

    catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }

  }

  private static <T> Function<Map<String, JsonElement>, T> fieldExtractor(String key, Function<JsonElement, T> mapper) {
    // A key absent from entry reaches the mapper as null, and each mapper handles that through its
    // instanceof check.
    return entry -> mapper.apply(entry.get(key));
  }

  private static Exception toException(Exception exc) {
    // Returns its argument unchanged.
    return exc;
  }

  // Invokes a resolved method and rethrows the exception raised inside it.
  private static Object call(Method method, Object target, Object[] arguments) throws Throwable {
    try {
      return method.invoke(target, arguments);
    }

    catch (InvocationTargetException exception) {
      // Unwraps the reflective wrapper so callers and their catch clauses see the exception that
      // the invoked method itself threw.
      throw exception.getTargetException();
    }

  }

  // Decodes and caches one entry of the packed string table.
  private static String decodeString(int id, int keyBits, int seed) {
    // Folds id and seed with a constant and keeps the low 16 bits as the table slot, so different
    // id and seed pairs can share one cached string.
    int index = (id ^ seed ^ 0xffffa8c7) & 0xffff;
    if (stringCache[index] == null) {
      char[] chars = encodedStrings[index].toCharArray();
      int[] table = {
        65, 26, 187, 160, 127, 69, 99, 249, 138, 105,
        210, 129, 229, 53, 174, 6, 83, 173, 132, 176,
        254, 221, 64, 21, 46, 67, 12, 59, 94, 236,
        111, 70, 30, 5, 218, 10, 216, 191, 212, 128,
        241, 133, 193, 146, 172, 247, 122, 124, 108, 38,
        118, 66, 149, 82, 190, 106, 152, 179, 63, 214,
        163, 140, 120, 206, 115, 244, 156, 169, 215, 220,
        161, 227, 54, 213, 219, 58, 57, 102, 33, 253,
        9, 240, 199, 97, 148, 143, 166, 78, 225, 145,
        107, 114, 29, 126, 217, 34, 56, 245, 175, 95,
        60, 202, 68, 35, 205, 234, 50, 182, 2, 250,
        22, 130, 1, 178, 157, 238, 121, 55, 208, 237,
        139, 117, 92, 44, 239, 232, 151, 76, 73, 180,
        136, 255, 230, 186, 198, 87, 162, 43, 185, 91,
        36, 223, 49, 158, 89, 144, 235, 104, 41, 14,
        37, 113, 48, 246, 194, 31, 98, 150, 183, 123,
        155, 101, 71, 100, 141, 85, 248, 39, 233, 165,
        17, 201, 196, 119, 231, 28, 72, 40, 15, 177,
        181, 109, 203, 168, 25, 195, 200, 188, 62, 154,
        153, 86, 243, 51, 131, 222, 3, 159, 75, 242,
        74, 142, 226, 184, 170, 52, 32, 110, 135, 4,
        8, 0, 24, 224, 207, 93, 20, 81, 23, 61,
        116, 90, 7, 137, 251, 209, 164, 252, 171, 77,
        42, 197, 18, 228, 189, 211, 103, 84, 134, 47,
        45, 167, 88, 96, 204, 19, 13, 125, 192, 11,
        79, 112, 16, 27, 80, 147
      };
      // The first encoded character, masked to 8 bits, picks a base from the 256-entry table. That
      // base offsets both starting keys.
      int base = table[chars[0] & 0xff];
      int mixed = keyBits ^ seed;
      // Even and odd positions take their starting keys from the low and high bytes of keyBits ^
      // seed, wrapped into 0 to 255. For example, a low byte of 10 with base 30 gives -20, which
      // becomes 236.
      int evenKey = (mixed & 0xff) - base;
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xffff) >>> 8) - base;
      if (oddKey < 0) {
        oddKey += 256;
      }
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char) (chars[i] ^ evenKey);
          // After each character is decoded, its key is rotated right by 3 within 8 bits and XORed
          // with the decoded character. Each output therefore depends on all earlier characters at
          // the same parity.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
        }
        else {
          chars[i] = (char) (chars[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
        }
      }
      // Caching the interned result means each slot is decoded at most once, and repeated calls
      // return the same String instance.
      stringCache[index] = new String(chars).intern();
    }
    return stringCache[index];
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generic erasure lets any Throwable, including checked exceptions, leave without a throws
    // declaration. The RuntimeException return type lets callers write throw sneakyThrow(t) so the
    // compiler sees the path end.
    throw (T) thrown;
  }
}
