package com.jetbrains.codeWithMe.buffer;

import com.jetbrains.codeWithMe.invite.Buffer;
import com.jetbrains.codeWithMe.invite.CertPathException;
import com.jetbrains.codeWithMe.model.ArgPacker;
import com.jetbrains.codeWithMe.lobby.HideableString;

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

public class InviteLink {
  private static final String EMPTY = "";
  private static final CertificatePathBuilder primaryCipher;
  private static final CertificatePathBuilder secondaryCipher;
  private static final Function<Map<String, JsonElement>, String> hostFunction;
  private static final Function<Map<String, JsonElement>, String> tokenFunction;
  private static final Function<Map<String, JsonElement>, String> portFunction;
  private static final Function<Map<String, JsonElement>, String> userFunction;
  private static final Function<Map<String, JsonElement>, String> nameFunction;
  private static final Function<Map<String, JsonElement>, Boolean> enabledFunction;
  private static final Function<Map<String, JsonElement>, String> textFunction;
  private static final Function<Map<String, JsonElement>, String> typeFunction;
  private static final Function<Map<String, JsonElement>, Integer> countFunction;
  private static final Function<Map<String, JsonElement>, Boolean> activeFunction;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> itemsFunction;
  private static final Function<Map<String, JsonElement>, String> idFunction;
  private static final Function<Map<String, JsonElement>, LocalDate> createdFunction;
  private static final Function<Map<String, JsonElement>, LocalDate> expiryFunction;
  private static final Function<Map<String, JsonElement>, Boolean> validFunction;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> objectFunction;
  private static final Function<Map<String, JsonElement>, String> descriptionFunction;
  private static final Function<Map<String, JsonElement>, String> labelFunction;
  private static final Function<Map<String, JsonElement>, String> pathFunction;

  private final String source;
  private Map<String, JsonElement> fields;

  private static final String[] encodedStrings;
  private static final String[] decodedStrings;

  static {
    try {
      long key = 76598844475685L;
      String[] decoded = new String[24];
      int count = 0;
      String encoded = "";
      int encodedLength = ""
          .length();
      char chunkLength = '\u0015';
      int index = -1;
      int chunkKey = 54;
      boolean secondTable = false;
      // Unpacks the two chunked string tables; each chunk's length is stored just before it
      while (!encoded.isEmpty()) {
        index++;
        char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
        int pos = 0;
        do {
          int mask;
          switch (pos % 7) {
            case 0:
              mask = 9;
              break;
            case 1:
              mask = 47;
              break;
            case 2:
              mask = 9;
              break;
            case 3:
              mask = 92;
              break;
            case 4:
              mask = 68;
              break;
            case 5:
              mask = 40;
              break;
            default:
              mask = 29;
              break;
          }
          chars[pos] = (char) (chars[pos] ^ (chunkKey ^ mask));
          pos++;
        } while (pos < chars.length);
        decoded[count++] = new String(chars).intern();
        if ((index += chunkLength) < encodedLength) {
          chunkLength = encoded.charAt(index);
          continue;
        }
        if (secondTable) {
          break;
        }
        encoded = "";
        encodedLength = ""
            .length();
        chunkLength = '\u000b';
        index = -1;
        chunkKey = 17;
        secondTable = true;
      }
      // The packed tables are not part of this build: they stay empty and decode to "".
      encodedStrings = count == 0 ? new String[0] : decoded;
      decodedStrings = new String[24];

      Object[] args = ArgPacker.packArgs();
      Method method = ArgPacker.resolveMethod(5379486559047284153L, key);
      CertificatePathBuilder cipher;
      try {
        cipher = (CertificatePathBuilder) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      primaryCipher = cipher;

      args = ArgPacker.packArgs();
      method = ArgPacker.resolveMethod(5379422134893973762L, key);
      try {
        cipher = (CertificatePathBuilder) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      secondaryCipher = cipher;

      Function function;
      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13240, 1897238250 - 3355, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      hostFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13239, -1897238250 - 15394, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      tokenFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13254, 1897238250 + 9391, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      portFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13253, 1897238250 + 22406, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      userFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13252, 1897238250 + 19023, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      nameFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13251, 1897238250 + 22851, (int) key));
      method = ArgPacker.resolveMethod(5379075387951648096L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      enabledFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13250, 1897238250 + 356, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      textFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13249, -1897238250 - 23978, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      typeFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13248, 1897238250 + 12698, (int) key));
      method = ArgPacker.resolveMethod(5379003435484723275L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      countFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13247, 1897238250 + 1008, (int) key));
      method = ArgPacker.resolveMethod(5379075387951648096L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      activeFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13262, 1897238250 + 18260, (int) key));
      method = ArgPacker.resolveMethod(5379215004252785718L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      itemsFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13261, -1897238250 - 10377, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      idFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13260, -1897238250 - 6566, (int) key));
      method = ArgPacker.resolveMethod(5379136762512563372L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      createdFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13259, -1897238250 - 10835, (int) key));
      method = ArgPacker.resolveMethod(5379136762512563372L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      expiryFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13258, -1897238250 - 16988, (int) key));
      method = ArgPacker.resolveMethod(5379075387951648096L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      validFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13257, 1897238250 + 11413, (int) key),
          (Function<JsonElement, Map>) element -> {
            HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
            if (strings == null) {
              if (!(element instanceof JsonObject)) {
                return Collections.emptyMap();
              }
            }
            return (JsonObject) element;
          });
      method = ArgPacker.resolveMethod(5379298502001277475L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      objectFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13242, 1897238250 + 7330, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      descriptionFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13256, -1897238250 - 8268, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      labelFunction = function;

      args = ArgPacker.packArgs(InviteLink.decodeString(-1897238250 - 13255, -1897238250 - 26598, (int) key));
      method = ArgPacker.resolveMethod(5378605764191001532L, key);
      try {
        function = (Function) method.invoke(null, args);
      } catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      pathFunction = function;
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  public InviteLink(String link) throws Exception {
    this(link, false);
  }

  public InviteLink(String link, boolean chosen) throws Exception {
    try {
      long key = 10283534366783L;
      HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
      source = link;
      String[] stringArray = link.split("");
      if (stringArray.length != 4) {
        throw new CertPathException(InviteLink.decodeString(1382657430 + 7852, 1382657430 + 16717, (int) key));
      }
      Json json = Json.Default;
      Object[] args = ArgPacker.packArgs(stringArray[1], stringArray[2], stringArray[3], chosen);
      Method method = ArgPacker.resolveMethod(-4952345209687293162L, key);
      String payload;
      try {
        payload = (String) method.invoke(null, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      JsonElement jsonElement = json.parseToJsonElement(payload);

      boolean matches;
      if (strings != null) {
        matches = jsonElement instanceof JsonObject;
      }
      else {
        if (!(jsonElement instanceof JsonObject)) {
          throw new CertPathException(InviteLink.decodeString(1382657430 + 7853, -1382657430 - 9572, (int) key));
        }
        this.fields = (JsonObject) jsonElement;
        String string = stringArray[0];
        Object[] noArgs = ArgPacker.packArgs();
        Method method2 = ArgPacker.resolveMethod(-4952272775720937610L, key);
        String expected;
        try {
          expected = (String) method2.invoke(this, noArgs);
        }
        catch (InvocationTargetException invocationTargetException) {
          throw invocationTargetException.getTargetException();
        }
        matches = string.equals(expected);
      }

      if (!matches) {
        throw new CertPathException(InviteLink.decodeString(1382657430 + 7850, 1382657430 + 18932, (int) key));
      }
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  public static InviteLink parseIfAllowed(String link, Iterable<String> allowed) {
    try {
      long key = 52021588179859L;
      HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
      try {
        if (link != null) {
          Object[] args = ArgPacker.packArgs(allowed, new HashSet());
          Method method = ArgPacker.resolveMethod(-5122774999269399473L, key);
          Object result;
          try {
            result = method.invoke(null, args);
          }
          catch (InvocationTargetException invocationTargetException) {
            throw invocationTargetException.getTargetException();
          }
          HashSet set = (HashSet) result;
          if (!set.isEmpty()) {
            InviteLink invite = new InviteLink(link);
            Object[] noArgs = ArgPacker.packArgs();
            Method valuesMethod = ArgPacker.resolveMethod(-5122749945315681345L, key);
            Iterable values;
            try {
              values = (Iterable) valuesMethod.invoke(invite, noArgs);
            }
            catch (InvocationTargetException invocationTargetException) {
              throw invocationTargetException.getTargetException();
            }
            Iterator iterator = values.iterator();
            do {
              if (!iterator.hasNext()) {
                return null;
              }
              String string = (String) iterator.next();
              if (strings != null) {
                return null;
              }
              if (set.contains(string)) {
                return invite;
              }
            } while (strings == null);
            return null;
          }
        }
        return null;
      }
      catch (Exception exception) {
        return null;
      }
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  public String getSource() {
    try {
      return (String) ArgPacker.resolveField(-5136477660203644527L, 9917221944268L).get(this);
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public String getHost() {
    try {
      return (String) ((Function) ArgPacker.resolveField(2331050445303404262L, 89179994530594L).get(null)).apply((Map) ArgPacker.resolveField(2332402598431420798L, 89179994530594L).get(this));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public String getSecret() {
    try {
      return (String) ((Function) ArgPacker.resolveField(4706920543409597050L, 33683721372206L).get(null)).apply((Map) ArgPacker.resolveField(4706847062147829874L, 33683721372206L).get(this));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public String getUser() {
    try {
      return (String) ((Function) ArgPacker.resolveField(2811813258458332378L, 41940681892985L).get(null)).apply((Map) ArgPacker.resolveField(2811702953917085221L, 41940681892985L).get(this));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public String getName() {
    try {
      return (String) ((Function) ArgPacker.resolveField(5618456575162591269L, 20773680795268L).get(null)).apply((Map) ArgPacker.resolveField(5618267134590950616L, 20773680795268L).get(this));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public String getToken() {
    try {
      return (String) ((Function) ArgPacker.resolveField(8509337894960986920L, 29917878056298L).get(null)).apply((Map) ArgPacker.resolveField(8509008201229313846L, 29917878056298L).get(this));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  public boolean isEnabled() {
    try {
      return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(-6554877046040770717L, 17568295659125L).get(null)).apply((Map) ArgPacker.resolveField(-6554702079391992791L, 17568295659125L).get(this)));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  public boolean isActive() {
    try {
      return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(-2900617718716551557L, 110763558425795L).get(null)).apply((Map) ArgPacker.resolveField(-2900478239030180193L, 110763558425795L).get(this)));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public String getPath() {
    try {
      return (String) ((Function) ArgPacker.resolveField(-8026826236272794303L, 33456951104487L).get(null)).apply((Map) ArgPacker.resolveField(-8026799128858508869L, 33456951104487L).get(this));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public String getUrl() {
    try {
      return (String) ((Function) ArgPacker.resolveField(2243360718773868016L, 34035569204316L).get(null)).apply((Map) ArgPacker.resolveField(2242814746721373696L, 34035569204316L).get(this));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  public int getCount() {
    try {
      HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
      Integer n = (Integer) ((Function) ArgPacker.resolveField(1799217806432655477L, 88962613255046L).get(null)).apply((Map) ArgPacker.resolveField(1799850217745467866L, 88962613255046L).get(this));
      if (strings == null && n == null) {
        return 0;
      }
      return n;
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @NotNull
  public Iterable<String> getItems() {
    try {
      long key = 91235640567929L;
      Object[] args = ArgPacker.packArgs((Iterable) ((Function) ArgPacker.resolveField(7712390567303737137L, key).get(null)).apply((Map) ArgPacker.resolveField(7711666899698104869L, key).get(this)), ArgPacker.resolveField(7712294807505916683L, key).get(null));
      Method method = ArgPacker.resolveMethod(7711940780958962424L, key);
      Object mapped;
      try {
        mapped = method.invoke(null, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      Object[] filterArgs = ArgPacker.packArgs(mapped, (Predicate<String>) Objects::nonNull);
      Method filter = ArgPacker.resolveMethod(7711876881044281630L, key);
      try {
        return (Iterable) filter.invoke(null, filterArgs);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public LocalDate getCreated(String path) {
    try {
      long key = 61338411838127L;
      Function function = (Function) ArgPacker.resolveField(-6210299389679139110L, key).get(null);
      Object[] args = ArgPacker.packArgs(path);
      Method method = ArgPacker.resolveMethod(-6210209374027456237L, key);
      Map map;
      try {
        map = (Map) method.invoke(this, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      return (LocalDate) function.apply(map);
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public LocalDate getExpiry(String path) {
    try {
      long key = 83773326995516L;
      Function function = (Function) ArgPacker.resolveField(-5495422466300028043L, key).get(null);
      Object[] args = ArgPacker.packArgs(path);
      Method method = ArgPacker.resolveMethod(-5529403828055508096L, key);
      Map map;
      try {
        map = (Map) method.invoke(this, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      return (LocalDate) function.apply(map);
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  public boolean isFlagged(String path) {
    try {
      long key = 938944434429L;
      Boolean expected = Boolean.TRUE;
      Function function = (Function) ArgPacker.resolveField(1404410153622789357L, key).get(null);
      Object[] args = ArgPacker.packArgs(path);
      Method method = ArgPacker.resolveMethod(1405915186623568705L, key);
      Map map;
      try {
        map = (Map) method.invoke(this, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      return expected.equals(function.apply(map));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  public boolean isValid(String path) {
    try {
      long key = 98684877391025L;
      HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
      Object[] args = ArgPacker.packArgs(path);
      Method method = ArgPacker.resolveMethod(-4049147885470970099L, key);
      Map map;
      try {
        map = (Map) method.invoke(this, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      Object object;
      if (strings != null) {
        object = map;
      }
      else {
        if (map.isEmpty()) {
          return true;
        }
        object = ((Function) ArgPacker.resolveField(-4093416291303018504L, key).get(null)).apply(map);
      }
      LocalDate d = (LocalDate) object;
      LocalDate date;
      if (strings != null) {
        date = d;
      }
      else {
        if (d == null) {
          return false;
        }
        date = LocalDate.now();
      }
      boolean bl = d.isBefore(date);
      if (strings != null) {
        return bl;
      }
      if (bl) {
        // The date only counts as passed once the extra days returned by the reflective call are over too
        Object[] noArgs = ArgPacker.packArgs();
        Method graceMethod = ArgPacker.resolveMethod(-4093268880837192767L, key);
        int grace;
        try {
          grace = (Integer) graceMethod.invoke(this, noArgs);
        }
        catch (InvocationTargetException invocationTargetException) {
          throw invocationTargetException.getTargetException();
        }
        bl = d.plusDays(1 + grace).isBefore(date);
        if (bl) {
          return true;
        }
      }
      return false;
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  public int getInt(String path) {
    try {
      long key = 30512084239697L;
      HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
      try {
        Object[] args = ArgPacker.packArgs(path, InviteLink.decodeString(636606990 - (char) -22305, 636606990 - 25899, (int) key));
        Method method = ArgPacker.resolveMethod(5103429476776247184L, key);
        String string;
        try {
          string = (String) method.invoke(this, args);
        }
        catch (InvocationTargetException invocationTargetException) {
          throw invocationTargetException.getTargetException();
        }
        if (strings == null && string == null) {
          return -1;
        }
        return Integer.parseInt(string);
      }
      catch (NumberFormatException numberFormatException) {
        return -1;
      }
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public Boolean getBoolean(String path) {
    try {
      long key = 763898101833L;
      HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
      Object[] args = ArgPacker.packArgs(path);
      Method method = ArgPacker.resolveMethod(231601140374260725L, key);
      Map map;
      try {
        map = (Map) method.invoke(this, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      Map object = (Map) ((Function) ArgPacker.resolveField(273003789795718985L, key).get(null)).apply(map);
      String string = (String) ((Function) ArgPacker.resolveField(272497139968318882L, key).get(null)).apply(object);
      if (strings == null && string == null) {
        return null;
      }
      return Boolean.parseBoolean(string);
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public String getString(String path) {
    try {
      long key = 19477155744777L;
      Object[] args = ArgPacker.packArgs(path);
      Method method = ArgPacker.resolveMethod(1114290187967809461L, key);
      Map map;
      try {
        map = (Map) method.invoke(this, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      Map object = (Map) ((Function) ArgPacker.resolveField(1119697042630310665L, key).get(null)).apply(map);
      return (String) ((Function) ArgPacker.resolveField(1119276210768218951L, key).get(null)).apply(object);
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public String getNested(String path, String attribute) {
    try {
      long key = 16937130222208L;
      HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
      Function function;
      String string2 = InviteLink.decodeString(2074182750 - 28005, -2074182750 - -1159, (int) key);
      if (strings == null && string2.equals(attribute)) {
        function = (Function) ArgPacker.resolveField(6990029048914741959L, key).get(null);
      }
      else {
        if (strings == null) {
          string2 = attribute;
        }
        Object[] args = ArgPacker.packArgs(string2);
        Method method = ArgPacker.resolveMethod(6990131704504659993L, key);
        try {
          function = (Function) method.invoke(null, args);
        }
        catch (InvocationTargetException invocationTargetException) {
          throw invocationTargetException.getTargetException();
        }
      }
      Function objectFunction = (Function) ArgPacker.resolveField(6989842080853562752L, key).get(null);
      Object[] args = ArgPacker.packArgs(path);
      Method method = ArgPacker.resolveMethod(7061608843269384508L, key);
      Map map;
      try {
        map = (Map) method.invoke(this, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      return (String) function.apply((Map) objectFunction.apply(map));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @NotNull
  private Map<String, JsonElement> findItem(String path) {
    try {
      long key = 81436599740871L;
      HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
      Iterator iterator = ((Iterable) ((Function) ArgPacker.resolveField(7690444682771132047L, key).get(null))
          .apply((Map) ArgPacker.resolveField(7690812005578423195L, key).get(this))).iterator();
      Map item;
      while (iterator.hasNext()) {
        item = (Map) iterator.next();
        if (strings != null) {
          return item;
        }
        if (path.equals(((Function) ArgPacker.resolveField(7690331420435272373L, key).get(null)).apply(item))) {
          return item;
        }
        if (strings != null) {
          break;
        }
      }
      item = Collections.emptyMap();
      return item;
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  private static String decrypt(String payload, String signature, String certificates, boolean chosen) throws Exception {
    try {
      long key = 18763119910593L;
      HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
      Buffer signatureVerifier = new Buffer();
      CertificatePathBuilder object;
      if (chosen) {
        object = (CertificatePathBuilder) ArgPacker.resolveField(-2470197695671239696L, key).get(null);
        if (strings != null) {
          object = (CertificatePathBuilder) ArgPacker.resolveField(-2470150278872149872L, key).get(null);
        }
      }
      else {
        object = (CertificatePathBuilder) ArgPacker.resolveField(-2470150278872149872L, key).get(null);
      }
      CertificatePathBuilder cpb = object;
      Object[] args = ArgPacker.packArgs(certificates);
      Method decode = ArgPacker.resolveMethod(-2470040737332969467L, key);
      byte[] certificateBytes;
      try {
        certificateBytes = (byte[]) decode.invoke(null, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      args = ArgPacker.packArgs(certificateBytes, Collections.emptySet(), false);
      Method build = ArgPacker.resolveMethod(-2328786162979337660L, key);
      ValidatedCertificatePath vph;
      try {
        vph = (ValidatedCertificatePath) build.invoke(cpb, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      args = ArgPacker.packArgs();
      Method first = ArgPacker.resolveMethod(-2328772973875268828L, key);
      Object certificate;
      try {
        certificate = first.invoke(vph, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      args = ArgPacker.packArgs();
      Method second = ArgPacker.resolveMethod(-2473945182447368878L, key);
      Object publicKey;
      try {
        publicKey = second.invoke(certificate, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      args = ArgPacker.packArgs(publicKey);
      Method init = ArgPacker.resolveMethod(-2469979891344128039L, key);
      try {
        init.invoke(signatureVerifier, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      args = ArgPacker.packArgs(payload);
      decode = ArgPacker.resolveMethod(-2470040737332969467L, key);
      byte[] object3;
      try {
        object3 = (byte[]) decode.invoke(null, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
      try {
        args = ArgPacker.packArgs(object3, 0, object3.length);
        Method update = ArgPacker.resolveMethod(-2469368347052990343L, key);
        try {
          update.invoke(signatureVerifier, args);
        }
        catch (InvocationTargetException invocationTargetException) {
          throw invocationTargetException.getTargetException();
        }
        args = ArgPacker.packArgs(signature);
        decode = ArgPacker.resolveMethod(-2470040737332969467L, key);
        byte[] signatureBytes;
        try {
          signatureBytes = (byte[]) decode.invoke(null, args);
        }
        catch (InvocationTargetException invocationTargetException) {
          throw invocationTargetException.getTargetException();
        }
        args = ArgPacker.packArgs(signatureBytes);
        Method verify = ArgPacker.resolveMethod(-2469288197563331724L, key);
        boolean verified;
        try {
          verified = (Boolean) verify.invoke(signatureVerifier, args);
        }
        catch (InvocationTargetException invocationTargetException) {
          throw invocationTargetException.getTargetException();
        }
        if (verified) {
          return new String(object3, StandardCharsets.UTF_8);
        }
      }
      catch (Exception exception) {
        throw InviteLink.wrapError(exception);
      }
      throw new CertPathException(InviteLink.decodeString(-1592238360 - -19409, -1592238360 - -11576, (int) key));
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  private static Function<Map<String, JsonElement>, Integer> intFunction(String path) {
    try {
      Object[] args = ArgPacker.packArgs(path, (Function<JsonElement, Integer>) e -> {
        HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
        if (strings == null) {
          if (!(e instanceof JsonPrimitive)) {
            return null;
          }
        }
        final JsonPrimitive jsonPrimitive = (JsonPrimitive) e;
        int number = jsonPrimitive.isString() ? 1 : 0;
        if (strings == null) {
          if (number != 0) {
            return null;
          }
          try {
            number = Integer.parseInt(jsonPrimitive.getContent());
          }
          catch (NumberFormatException ignored) {
            return null;
          }
        }
        return number;
      });
      Method method = ArgPacker.resolveMethod(5721082637794197473L, 613544447207L);
      try {
        return (Function<Map<String, JsonElement>, Integer>) method.invoke(null, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  private static Function<Map<String, JsonElement>, String> stringFunction(String s) {
    try {
      Object[] args = ArgPacker.packArgs(s, (Function<JsonElement, String>) e -> {
        HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
        boolean matches = e instanceof JsonPrimitive;
        if (strings == null) {
          if (!matches) {
            return null;
          }
          matches = ((JsonPrimitive) e).isString();
        }
        if (!matches) {
          return null;
        }
        return ((JsonPrimitive) e).getContent();
      });
      Method method = ArgPacker.resolveMethod(-6402852642065459296L, 36988509856934L);
      try {
        return (Function<Map<String, JsonElement>, String>) method.invoke(null, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanFunction(String inclusive) {
    try {
      Object[] args = ArgPacker.packArgs(inclusive, (Function<JsonElement, Boolean>) e -> {
        HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
        if (strings == null) {
          if (!(e instanceof JsonPrimitive)) {
            return null;
          }
        }
        JsonPrimitive jsonPrimitive = (JsonPrimitive) e;
        boolean value = jsonPrimitive.isString();
        if (strings == null) {
          if (value) {
            return null;
          }
          value = Boolean.parseBoolean(jsonPrimitive.getContent());
        }
        return value;
      });
      Method method = ArgPacker.resolveMethod(5665914607924657701L, 1679926906147L);
      try {
        return (Function<Map<String, JsonElement>, Boolean>) method.invoke(null, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateFunction(String s) {
    try {
      Object[] args = ArgPacker.packArgs(s, (Function<JsonElement, LocalDate>) e -> {
        try {
          HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
          boolean matches = e instanceof JsonPrimitive;
          if (strings == null) {
            if (!matches) {
              return null;
            }
            matches = ((JsonPrimitive) e).isString();
          }
          if (!matches) {
            return null;
          }
          Object[] parseArgs = ArgPacker.packArgs(((JsonPrimitive) e).getContent());
          Method parseMethod = ArgPacker.resolveMethod(-2601555857344110941L, 112097507399777L);
          try {
            return (LocalDate) parseMethod.invoke(null, parseArgs);
          }
          catch (InvocationTargetException invocationTargetException) {
            throw invocationTargetException.getTargetException();
          }
        }
        catch (Throwable throwable) {
          throw InviteLink.rethrow(throwable);
        }
      });
      Method method = ArgPacker.resolveMethod(-4045004977130817703L, 34848175015007L);
      try {
        return (Function<Map<String, JsonElement>, LocalDate>) method.invoke(null, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  @Nullable
  public static LocalDate parseDate(@NotNull String string) {
    try {
      return LocalDate.parse(string);
    }
    catch (DateTimeParseException exception) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listFunction(String s) {
    try {
      Object[] args = ArgPacker.packArgs(s, (Function<JsonElement, Iterable>) e -> {
        try {
          HideableString[] strings = ValidatedCertificatePath.getHideableStrings();
          if (strings == null) {
            if (!(e instanceof JsonArray)) {
              return Collections.emptyList();
            }
          }
          Object[] mapArgs = ArgPacker.packArgs((JsonArray) e, (Function<JsonElement, JsonObject>) e2 -> {
            HideableString[] itemStrings = ValidatedCertificatePath.getHideableStrings();
            if (itemStrings == null) {
              if (!(e2 instanceof JsonObject)) {
                return null;
              }
            }
            return (JsonObject) e2;
          });
          Method mapMethod = ArgPacker.resolveMethod(8047750856193496657L, 98399753366736L);
          Object mapped;
          try {
            mapped = mapMethod.invoke(null, mapArgs);
          }
          catch (InvocationTargetException invocationTargetException) {
            throw invocationTargetException.getTargetException();
          }
          Object[] filterArgs = ArgPacker.packArgs(mapped, (Predicate<Map>) Objects::nonNull);
          Method filter = ArgPacker.resolveMethod(8047682592643423671L, 98399753366736L);
          try {
            return (Iterable) filter.invoke(null, filterArgs);
          }
          catch (InvocationTargetException invocationTargetException) {
            throw invocationTargetException.getTargetException();
          }
        }
        catch (Throwable throwable) {
          throw InviteLink.rethrow(throwable);
        }
      });
      Method method = ArgPacker.resolveMethod(3434414094216912685L, 39282024459307L);
      try {
        return (Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>>) method.invoke(null, args);
      }
      catch (InvocationTargetException invocationTargetException) {
        throw invocationTargetException.getTargetException();
      }
    }
    catch (Throwable throwable) {
      throw InviteLink.rethrow(throwable);
    }
  }

  private static <T> Function<Map<String, JsonElement>, T> mapFunction(String string, Function<JsonElement, T> function) {
    return map -> function.apply(map.get(string));
  }

  private static Exception wrapError(Exception exception) {
    return exception;
  }

  private static String decodeString(int start, int shift, int offset) {
    if (encodedStrings.length == 0) return "";
    int index = (start ^ offset ^ 0x747d) & 0xffff;
    if (decodedStrings[index] == null) {
      final char[] array = encodedStrings[index].toCharArray();
      int n;
      switch (array[0] & 0xff) {
        case 0: {
          n = 187;
          break;
        }
        case 1: {
          n = 96;
          break;
        }
        case 2: {
          n = 159;
          break;
        }
        case 3: {
          n = 49;
          break;
        }
        case 4: {
          n = 124;
          break;
        }
        case 5: {
          n = 216;
          break;
        }
        case 6: {
          n = 118;
          break;
        }
        case 7: {
          n = 59;
          break;
        }
        case 8: {
          n = 120;
          break;
        }
        case 9: {
          n = 1;
          break;
        }
        case 10: {
          n = 90;
          break;
        }
        case 11: {
          n = 170;
          break;
        }
        case 12: {
          n = 103;
          break;
        }
        case 13: {
          n = 155;
          break;
        }
        case 14: {
          n = 73;
          break;
        }
        case 15: {
          n = 2;
          break;
        }
        case 16: {
          n = 206;
          break;
        }
        case 17: {
          n = 198;
          break;
        }
        case 18: {
          n = 25;
          break;
        }
        case 19: {
          n = 221;
          break;
        }
        case 20: {
          n = 53;
          break;
        }
        case 21: {
          n = 105;
          break;
        }
        case 22: {
          n = 234;
          break;
        }
        case 23: {
          n = 208;
          break;
        }
        case 24: {
          n = 190;
          break;
        }
        case 25: {
          n = 64;
          break;
        }
        case 26: {
          n = 211;
          break;
        }
        case 27: {
          n = 35;
          break;
        }
        case 28: {
          n = 110;
          break;
        }
        case 29: {
          n = 215;
          break;
        }
        case 30: {
          n = 8;
          break;
        }
        case 31: {
          n = 140;
          break;
        }
        case 32: {
          n = 253;
          break;
        }
        case 33: {
          n = 201;
          break;
        }
        case 34: {
          n = 12;
          break;
        }
        case 35: {
          n = 65;
          break;
        }
        case 36: {
          n = 184;
          break;
        }
        case 37: {
          n = 194;
          break;
        }
        case 38: {
          n = 70;
          break;
        }
        case 39: {
          n = 169;
          break;
        }
        case 40: {
          n = 122;
          break;
        }
        case 41: {
          n = 119;
          break;
        }
        case 42: {
          n = 205;
          break;
        }
        case 43: {
          n = 237;
          break;
        }
        case 44: {
          n = 31;
          break;
        }
        case 45: {
          n = 143;
          break;
        }
        case 46: {
          n = 68;
          break;
        }
        case 47: {
          n = 11;
          break;
        }
        case 48: {
          n = 116;
          break;
        }
        case 49: {
          n = 50;
          break;
        }
        case 50: {
          n = 38;
          break;
        }
        case 51: {
          n = 44;
          break;
        }
        case 52: {
          n = 147;
          break;
        }
        case 53: {
          n = 138;
          break;
        }
        case 54: {
          n = 148;
          break;
        }
        case 55: {
          n = 229;
          break;
        }
        case 56: {
          n = 28;
          break;
        }
        case 57: {
          n = 102;
          break;
        }
        case 58: {
          n = 164;
          break;
        }
        case 59: {
          n = 98;
          break;
        }
        case 60: {
          n = 55;
          break;
        }
        case 61: {
          n = 227;
          break;
        }
        case 62: {
          n = 95;
          break;
        }
        case 63: {
          n = 19;
          break;
        }
        case 64: {
          n = 67;
          break;
        }
        case 65: {
          n = 123;
          break;
        }
        case 66: {
          n = 85;
          break;
        }
        case 67: {
          n = 222;
          break;
        }
        case 68: {
          n = 75;
          break;
        }
        case 69: {
          n = 150;
          break;
        }
        case 70: {
          n = 83;
          break;
        }
        case 71: {
          n = 175;
          break;
        }
        case 72: {
          n = 74;
          break;
        }
        case 73: {
          n = 224;
          break;
        }
        case 74: {
          n = 243;
          break;
        }
        case 75: {
          n = 91;
          break;
        }
        case 76: {
          n = 144;
          break;
        }
        case 77: {
          n = 33;
          break;
        }
        case 78: {
          n = 177;
          break;
        }
        case 79: {
          n = 128;
          break;
        }
        case 80: {
          n = 132;
          break;
        }
        case 81: {
          n = 173;
          break;
        }
        case 82: {
          n = 135;
          break;
        }
        case 83: {
          n = 238;
          break;
        }
        case 84: {
          n = 54;
          break;
        }
        case 85: {
          n = 58;
          break;
        }
        case 86: {
          n = 92;
          break;
        }
        case 87: {
          n = 195;
          break;
        }
        case 88: {
          n = 97;
          break;
        }
        case 89: {
          n = 158;
          break;
        }
        case 90: {
          n = 160;
          break;
        }
        case 91: {
          n = 112;
          break;
        }
        case 92: {
          n = 180;
          break;
        }
        case 93: {
          n = 23;
          break;
        }
        case 94: {
          n = 104;
          break;
        }
        case 95: {
          n = 136;
          break;
        }
        case 96: {
          n = 114;
          break;
        }
        case 97: {
          n = 156;
          break;
        }
        case 98: {
          n = 82;
          break;
        }
        case 99: {
          n = 166;
          break;
        }
        case 100: {
          n = 5;
          break;
        }
        case 101: {
          n = 239;
          break;
        }
        case 102: {
          n = 134;
          break;
        }
        case 103: {
          n = 149;
          break;
        }
        case 104: {
          n = 152;
          break;
        }
        case 105: {
          n = 79;
          break;
        }
        case 106: {
          n = 176;
          break;
        }
        case 107: {
          n = 107;
          break;
        }
        case 108: {
          n = 161;
          break;
        }
        case 109: {
          n = 94;
          break;
        }
        case 110: {
          n = 14;
          break;
        }
        case 111: {
          n = 226;
          break;
        }
        case 112: {
          n = 168;
          break;
        }
        case 113: {
          n = 48;
          break;
        }
        case 114: {
          n = 163;
          break;
        }
        case 115: {
          n = 88;
          break;
        }
        case 116: {
          n = 56;
          break;
        }
        case 117: {
          n = 3;
          break;
        }
        case 118: {
          n = 213;
          break;
        }
        case 119: {
          n = 220;
          break;
        }
        case 120: {
          n = 80;
          break;
        }
        case 121: {
          n = 212;
          break;
        }
        case 122: {
          n = 167;
          break;
        }
        case 123: {
          n = 37;
          break;
        }
        case 124: {
          n = 218;
          break;
        }
        case 125: {
          n = 146;
          break;
        }
        case 126: {
          n = 236;
          break;
        }
        case 127: {
          n = 27;
          break;
        }
        case 128: {
          n = 40;
          break;
        }
        case 129: {
          n = 10;
          break;
        }
        case 130: {
          n = 51;
          break;
        }
        case 131: {
          n = 69;
          break;
        }
        case 132: {
          n = 255;
          break;
        }
        case 133: {
          n = 142;
          break;
        }
        case 134: {
          n = 7;
          break;
        }
        case 135: {
          n = 225;
          break;
        }
        case 136: {
          n = 15;
          break;
        }
        case 137: {
          n = 125;
          break;
        }
        case 138: {
          n = 165;
          break;
        }
        case 139: {
          n = 99;
          break;
        }
        case 140: {
          n = 61;
          break;
        }
        case 141: {
          n = 57;
          break;
        }
        case 142: {
          n = 171;
          break;
        }
        case 143: {
          n = 108;
          break;
        }
        case 144: {
          n = 139;
          break;
        }
        case 145: {
          n = 247;
          break;
        }
        case 146: {
          n = 197;
          break;
        }
        case 147: {
          n = 24;
          break;
        }
        case 148: {
          n = 157;
          break;
        }
        case 149: {
          n = 219;
          break;
        }
        case 150: {
          n = 231;
          break;
        }
        case 151: {
          n = 34;
          break;
        }
        case 152: {
          n = 210;
          break;
        }
        case 153: {
          n = 252;
          break;
        }
        case 154: {
          n = 0;
          break;
        }
        case 155: {
          n = 174;
          break;
        }
        case 156: {
          n = 76;
          break;
        }
        case 157: {
          n = 202;
          break;
        }
        case 158: {
          n = 60;
          break;
        }
        case 159: {
          n = 66;
          break;
        }
        case 160: {
          n = 196;
          break;
        }
        case 161: {
          n = 111;
          break;
        }
        case 162: {
          n = 230;
          break;
        }
        case 163: {
          n = 189;
          break;
        }
        case 164: {
          n = 235;
          break;
        }
        case 165: {
          n = 199;
          break;
        }
        case 166: {
          n = 20;
          break;
        }
        case 167: {
          n = 13;
          break;
        }
        case 168: {
          n = 17;
          break;
        }
        case 169: {
          n = 39;
          break;
        }
        case 170: {
          n = 16;
          break;
        }
        case 171: {
          n = 126;
          break;
        }
        case 172: {
          n = 45;
          break;
        }
        case 173: {
          n = 62;
          break;
        }
        case 174: {
          n = 182;
          break;
        }
        case 175: {
          n = 223;
          break;
        }
        case 176: {
          n = 81;
          break;
        }
        case 177: {
          n = 52;
          break;
        }
        case 178: {
          n = 29;
          break;
        }
        case 179: {
          n = 9;
          break;
        }
        case 180: {
          n = 233;
          break;
        }
        case 181: {
          n = 46;
          break;
        }
        case 182: {
          n = 240;
          break;
        }
        case 183: {
          n = 41;
          break;
        }
        case 184: {
          n = 18;
          break;
        }
        case 185: {
          n = 84;
          break;
        }
        case 186: {
          n = 192;
          break;
        }
        case 187: {
          n = 117;
          break;
        }
        case 188: {
          n = 232;
          break;
        }
        case 189: {
          n = 214;
          break;
        }
        case 190: {
          n = 26;
          break;
        }
        case 191: {
          n = 154;
          break;
        }
        case 192: {
          n = 246;
          break;
        }
        case 193: {
          n = 22;
          break;
        }
        case 194: {
          n = 6;
          break;
        }
        case 195: {
          n = 203;
          break;
        }
        case 196: {
          n = 72;
          break;
        }
        case 197: {
          n = 121;
          break;
        }
        case 198: {
          n = 113;
          break;
        }
        case 199: {
          n = 86;
          break;
        }
        case 200: {
          n = 127;
          break;
        }
        case 201: {
          n = 36;
          break;
        }
        case 202: {
          n = 71;
          break;
        }
        case 203: {
          n = 217;
          break;
        }
        case 204: {
          n = 78;
          break;
        }
        case 205: {
          n = 131;
          break;
        }
        case 206: {
          n = 77;
          break;
        }
        case 207: {
          n = 254;
          break;
        }
        case 208: {
          n = 193;
          break;
        }
        case 209: {
          n = 89;
          break;
        }
        case 210: {
          n = 162;
          break;
        }
        case 211: {
          n = 191;
          break;
        }
        case 212: {
          n = 244;
          break;
        }
        case 213: {
          n = 30;
          break;
        }
        case 214: {
          n = 42;
          break;
        }
        case 215: {
          n = 151;
          break;
        }
        case 216: {
          n = 241;
          break;
        }
        case 217: {
          n = 186;
          break;
        }
        case 218: {
          n = 204;
          break;
        }
        case 219: {
          n = 209;
          break;
        }
        case 220: {
          n = 109;
          break;
        }
        case 221: {
          n = 153;
          break;
        }
        case 222: {
          n = 249;
          break;
        }
        case 223: {
          n = 172;
          break;
        }
        case 224: {
          n = 115;
          break;
        }
        case 225: {
          n = 178;
          break;
        }
        case 226: {
          n = 4;
          break;
        }
        case 227: {
          n = 129;
          break;
        }
        case 228: {
          n = 181;
          break;
        }
        case 229: {
          n = 43;
          break;
        }
        case 230: {
          n = 87;
          break;
        }
        case 231: {
          n = 188;
          break;
        }
        case 232: {
          n = 250;
          break;
        }
        case 233: {
          n = 32;
          break;
        }
        case 234: {
          n = 93;
          break;
        }
        case 235: {
          n = 137;
          break;
        }
        case 236: {
          n = 133;
          break;
        }
        case 237: {
          n = 100;
          break;
        }
        case 238: {
          n = 242;
          break;
        }
        case 239: {
          n = 130;
          break;
        }
        case 240: {
          n = 251;
          break;
        }
        case 241: {
          n = 207;
          break;
        }
        case 242: {
          n = 228;
          break;
        }
        case 243: {
          n = 106;
          break;
        }
        case 244: {
          n = 245;
          break;
        }
        case 245: {
          n = 21;
          break;
        }
        case 246: {
          n = 47;
          break;
        }
        case 247: {
          n = 200;
          break;
        }
        case 248: {
          n = 183;
          break;
        }
        case 249: {
          n = 141;
          break;
        }
        case 250: {
          n = 145;
          break;
        }
        case 251: {
          n = 101;
          break;
        }
        case 252: {
          n = 185;
          break;
        }
        case 253: {
          n = 179;
          break;
        }
        case 254: {
          n = 63;
          break;
        }
        default: {
          n = 248;
          break;
        }
      }
      final int n2 = n;
      int n5 = shift ^ offset;
      int n4 = (n5 & 0xFF) - n2;
      if (n4 < 0) {
        n4 += 256;
      }
      int n3 = ((n5 & 0xFFFF) >>> 8) - n2;
      if (n3 < 0) {
        n3 += 256;
      }
      // Even and odd positions use separate rolling keys fed by the decoded characters
      for (int j = 0; j < array.length; j++) {
        if (j % 2 == 0) {
          array[j] = (char) (array[j] ^ n4);
          n4 = ((n4 >>> 3 | n4 << 5) ^ array[j]) & 0xFF;
        }
        else {
          array[j] = (char) (array[j] ^ n3);
          n3 = ((n3 >>> 3 | n3 << 5) ^ array[j]) & 0xFF;
        }
      }
      decodedStrings[index] = new String(array).intern();
    }
    return decodedStrings[index];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
