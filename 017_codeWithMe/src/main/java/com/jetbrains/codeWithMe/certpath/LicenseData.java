package com.jetbrains.codeWithMe.certpath;

import com.jetbrains.codeWithMe.model.ReflectionHelper;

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

public class LicenseData {
  private static final String EMPTY = "";
  private static final CertPathBuilder builder;
  private static final Function<Map<String, JsonElement>, String> firstStringExtractor;
  private static final Function<Map<String, JsonElement>, String> secondStringExtractor;
  private static final Function<Map<String, JsonElement>, String> thirdStringExtractor;
  private static final Function<Map<String, JsonElement>, String> fourthStringExtractor;
  private static final Function<Map<String, JsonElement>, String> fifthStringExtractor;
  private static final Function<Map<String, JsonElement>, Boolean> firstBooleanExtractor;
  private static final Function<Map<String, JsonElement>, String> sixthStringExtractor;
  private static final Function<Map<String, JsonElement>, String> seventhStringExtractor;
  private static final Function<Map<String, JsonElement>, Integer> integerExtractor;
  private static final Function<Map<String, JsonElement>, Boolean> secondBooleanExtractor;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> entriesExtractor;
  private static final Function<Map<String, JsonElement>, String> eighthStringExtractor;
  private static final Function<Map<String, JsonElement>, LocalDate> firstDateExtractor;
  private static final Function<Map<String, JsonElement>, LocalDate> secondDateExtractor;
  private static final Function<Map<String, JsonElement>, Boolean> thirdBooleanExtractor;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> objectExtractor;
  private static final Function<Map<String, JsonElement>, String> ninthStringExtractor;
  private static final Function<Map<String, JsonElement>, String> tenthStringExtractor;
  private static final Function<Map<String, JsonElement>, String> eleventhStringExtractor;
  private final String rawValue;
  private final Map<String, JsonElement> root;
  private static final String[] encodedStrings;
  private static final String[] decodedCache;

  static {
    try {
      long token = 13196425017747L;
      // unpacks the length-prefixed string table from two sources
      String[] strings = new String[24];
      int count = 0;
      String source = "";
      int sourceLength = "".length();
      char segmentLength = '\u0015';
      int position = -1;
      int mask = 109;
      boolean lastSource = false;
      while (true) {
        position++;
        char[] chars = source.substring(position, position + segmentLength).toCharArray();
        int index = 0;
        do {
          int salt;
          switch (index % 7) {
          case 0:
            salt = 63;
            break;
          case 1:
            salt = 117;
            break;
          case 2:
            salt = 39;
            break;
          case 3:
            salt = 62;
            break;
          case 4:
            salt = 121;
            break;
          case 5:
            salt = 23;
            break;
          default:
            salt = 5;
            break;
          }
          chars[index] = (char)(chars[index] ^ (mask ^ salt));
          index++;
        } while (index < chars.length);
        strings[count++] = new String(chars).intern();
        if ((position += segmentLength) < sourceLength) {
          segmentLength = source.charAt(position);
          continue;
        }
        if (lastSource) {
          break;
        }
        source = "";
        sourceLength = "".length();
        segmentLength = '\u000b';
        position = -1;
        mask = 16;
        lastSource = true;
      }
      encodedStrings = strings;
      decodedCache = new String[24];

      Object[] noArguments = ReflectionHelper.noArgs();
      Method method = ReflectionHelper.resolveMethod(-4977043772259048486L, token);
      CertPathBuilder created;
      try {
        created = (CertPathBuilder)method.invoke(null, noArguments);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      builder = created;
      firstStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3270, 2009434170 + (char) -2888, (int)token));
      secondStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3269, 2009434170 + (char) -31402, (int)token));
      thirdStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3264, -2009434170 + -(char) -12938, (int)token));
      fourthStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3263, 2009434170 + (char) -31313, (int)token));
      fifthStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3266, 2009434170 + (char) -30968, (int)token));
      firstBooleanExtractor = booleanExtractor(decryptString(2009434170 + (char) -3265, 2009434170 + (char) -27129, (int)token));
      sixthStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3260, 2009434170 + (char) -27759, (int)token));
      seventhStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3259, -2009434170 + -(char) -16928, (int)token));
      integerExtractor = intExtractor(decryptString(2009434170 + (char) -3262, -2009434170 + -(char) -3257, (int)token));
      secondBooleanExtractor = booleanExtractor(decryptString(2009434170 + (char) -3261, -2009434170 + -(char) -30755, (int)token));
      entriesExtractor = pagesExtractor(decryptString(2009434170 + (char) -3288, -2009434170 + -(char) -24584, (int)token));
      eighthStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3287, 2009434170 + (char) -27927, (int)token));
      firstDateExtractor = dateExtractor(decryptString(2009434170 + (char) -3290, 2009434170 + (char) -8237, (int)token));
      secondDateExtractor = dateExtractor(decryptString(2009434170 + (char) -3289, 2009434170 + 32320, (int)token));
      thirdBooleanExtractor = booleanExtractor(decryptString(2009434170 + (char) -3284, -2009434170 + -(char) -9273, (int)token));
      objectExtractor = field(decryptString(2009434170 + (char) -3283, -2009434170 + -(char) -30180, (int)token), (Function<JsonElement, Map<String, JsonElement>>)jsonElement -> {
        if (jsonElement instanceof JsonObject) {
          return (JsonObject)jsonElement;
        }
        return Collections.emptyMap();
      });
      ninthStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3268, 2009434170 + (char) -14173, (int)token));
      tenthStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3286, -2009434170 + -(char) -3551, (int)token));
      eleventhStringExtractor = stringExtractor(decryptString(2009434170 + (char) -3285, 2009434170 + (char) -12979, (int)token));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public LicenseData(String rawValue) throws Exception {
    try {
      long token = 4456052851540L;
      this.rawValue = rawValue;
      String[] chunks = rawValue.split("");
      if (chunks.length != 4) {
        throw new CertPathException(decryptString(2123202930 - 16317, -2123202930 - -31925, (int)token));
      }
      JsonElement json = Json.Default.parseToJsonElement(verifySignature(chunks[1], chunks[2], chunks[3]));
      if (json instanceof JsonObject) {
        this.root = (JsonObject)json;
        // the expected certificate id is provided by a member looked up at runtime
        Object[] noArguments = ReflectionHelper.noArgs();
        Method method = ReflectionHelper.resolveMethod(-9213482328679269846L, token);
        String certificateId;
        try {
          certificateId = (String)method.invoke(this, noArguments);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (!chunks[0].equals(certificateId)) {
          throw new CertPathException(decryptString(2123202930 - 16315, -2123202930 - -31958, (int)token));
        }
      } else {
        throw new CertPathException(decryptString(2123202930 - 16318, -2123202930 - -3088, (int)token));
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static LicenseData create(String rawData, Iterable<String> certificateIds) {
    try {
      long token = 66538924067411L;
      try {
        if (rawData != null) {
          Object[] arguments = ReflectionHelper.args(certificateIds, new HashSet());
          Method method = ReflectionHelper.resolveMethod(-3952917997937123247L, token);
          Object collected;
          try {
            collected = method.invoke(null, arguments);
          } catch (InvocationTargetException e) {
            throw e.getTargetException();
          }
          HashSet ids = (HashSet)collected;
          if (!ids.isEmpty()) {
            LicenseData data = new LicenseData(rawData);
            Iterator iterator = data.getPageIds().iterator();

            while(iterator.hasNext()) {
              String s = (String)iterator.next();
              if (ids.contains(s)) {
                return data;
              }
            }

            return null;
          }
        }
        return null;
      } catch (Exception e) {
        return null;
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public String getRawValue() {
    return this.rawValue;
  }

  @Nullable
  public String getId() {
    try {
      long token = 62508973634060L;
      return (String)((Function)ReflectionHelper.resolveField(3563484467209217303L, token).get(null)).apply(this.root);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public String getKey() {
    try {
      long token = 134940704525265L;
      return (String)((Function)ReflectionHelper.resolveField(5235932084639201364L, token).get(null)).apply(this.root);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public String getUrl() {
    try {
      long token = 118418676794318L;
      return (String)((Function)ReflectionHelper.resolveField(4663098125389867962L, token).get(null)).apply(this.root);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public String getName() {
    try {
      long token = 23079239071851L;
      return (String)((Function)ReflectionHelper.resolveField(-4966879929435458418L, token).get(null)).apply(this.root);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public String getType() {
    try {
      long token = 19090404533202L;
      return (String)((Function)ReflectionHelper.resolveField(-2257628808309967726L, token).get(null)).apply(this.root);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public boolean isHidden() {
    try {
      long token = 31715116450245L;
      return Boolean.TRUE.equals(((Function)ReflectionHelper.resolveField(197222080238975911L, token).get(null)).apply(this.root));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public boolean isEnabled() {
    try {
      long token = 127984523156201L;
      return Boolean.TRUE.equals(((Function)ReflectionHelper.resolveField(1842113254865128700L, token).get(null)).apply(this.root));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public String getValue() {
    try {
      long token = 89422657793090L;
      return (String)((Function)ReflectionHelper.resolveField(-5820793749339644809L, token).get(null)).apply(this.root);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public String getTitle() {
    try {
      long token = 14477243757803L;
      return (String)((Function)ReflectionHelper.resolveField(-5219269617961483135L, token).get(null)).apply(this.root);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public int getCount() {
    try {
      long token = 90669407436666L;
      Integer integer = (Integer)((Function)ReflectionHelper.resolveField(8935418626860925968L, token).get(null)).apply(this.root);
      return integer == null ? 0 : integer;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @NotNull
  public Iterable<String> getPageIds() {
    try {
      long token = 120427989280285L;
      Object[] arguments = ReflectionHelper.args((Iterable)((Function)ReflectionHelper.resolveField(-6528038598505713410L, token).get(null)).apply(this.root), ReflectionHelper.resolveField(-6528434787118859893L, token).get(null));
      Method method = ReflectionHelper.resolveMethod(-6528465800736623995L, token);
      Object mapped;
      try {
        mapped = method.invoke(null, arguments);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] filterArguments = ReflectionHelper.args(mapped, (Predicate<String>)Objects::nonNull);
      Method filterMethod = ReflectionHelper.resolveMethod(-6528273134784700863L, token);
      try {
        return (Iterable<String>)filterMethod.invoke(null, filterArguments);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public LocalDate getStartDate(String pageId) {
    try {
      long token = 80515823955252L;
      Function extractor = (Function)ReflectionHelper.resolveField(-1274627339545716357L, token).get(null);
      return (LocalDate)extractor.apply(this.findPage(pageId));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public LocalDate getEndDate(String pageId) {
    try {
      long token = 107518445803424L;
      Function extractor = (Function)ReflectionHelper.resolveField(-3108594241870051039L, token).get(null);
      return (LocalDate)extractor.apply(this.findPage(pageId));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public boolean hasFlag(String pageId) {
    try {
      long token = 55199821208515L;
      Boolean expected = Boolean.TRUE;
      Function extractor = (Function)ReflectionHelper.resolveField(1783325588127759229L, token).get(null);
      return expected.equals(extractor.apply(this.findPage(pageId)));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public boolean isExpired(String pageId) {
    try {
      long token = 4177491754897L;
      Map<String, JsonElement> page = this.findPage(pageId);
      if (page.isEmpty()) {
        return true;
      }
      LocalDate end = (LocalDate)((Function)ReflectionHelper.resolveField(9001969998875287824L, token).get(null)).apply(page);
      if (end == null) {
        return false;
      } else {
        LocalDate today = LocalDate.now();
        return end.isBefore(today) && end.plusDays(1 + this.getCount()).isBefore(today);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public int parseIntField(String field) {
    long token = 109363156205840L;
    try {
      String value = this.lookupValue(field, decryptString(-403957740 - 5154, 403957740 - 886, (int)token));
      return value == null ? -1 : Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  @Nullable
  public Boolean getBooleanField(String field) {
    try {
      long token = 53487231711492L;
      Map<String, JsonElement> page = this.findPage(field);
      Map item = (Map)((Function)ReflectionHelper.resolveField(4213400927596548967L, token).get(null)).apply(page);
      String value = (String)((Function)ReflectionHelper.resolveField(4213470319665834162L, token).get(null)).apply(item);
      return value == null ? null : Boolean.parseBoolean(value);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public String getStringField(String field) {
    try {
      long token = 128960601928631L;
      Map<String, JsonElement> page = this.findPage(field);
      Map item = (Map)((Function)ReflectionHelper.resolveField(3515697489982101972L, token).get(null)).apply(page);
      return (String)((Function)ReflectionHelper.resolveField(3515860586377178066L, token).get(null)).apply(item);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @Nullable
  public String lookupValue(String id, String key) {
    try {
      long token = 100919737819553L;
      Function cellData;
      String presetKey = decryptString(-891276000 - -11812, -891276000 - -5071, (int)token);
      if (presetKey.equals(key)) {
        cellData = (Function)ReflectionHelper.resolveField(-6711289164444366957L, token).get(null);
      } else {
        Object[] arguments = ReflectionHelper.args(key);
        Method method = ReflectionHelper.resolveMethod(-6710520134999892257L, token);
        try {
          cellData = (Function)method.invoke(null, arguments);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      }
      Function rowExtractor = (Function)ReflectionHelper.resolveField(-6711371981689975870L, token).get(null);
      Map<String, JsonElement> page = this.findPage(id);
      return (String)cellData.apply((Map)rowExtractor.apply(page));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  @NotNull
  private Map<String, JsonElement> findPage(String pageId) {
    try {
      long token = 114243584204643L;
      Iterator iterator = ((Iterable)((Function)ReflectionHelper.resolveField(2024848636856469888L, token).get(null)).apply(this.root)).iterator();

      while (iterator.hasNext()) {
        Map page = (Map)iterator.next();
        if (pageId.equals(((Function)ReflectionHelper.resolveField(2024470589036462325L, token).get(null)).apply(page))) {
          return page;
        }
      }

      return Collections.emptyMap();
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static String verifySignature(String data, String certificate, String rawValue) throws Exception {
    try {
      long token = 18963061807742L;
      Verifier parser = new Verifier();
      Object pathSource = ReflectionHelper.resolveField(1804698463713715907L, token).get(null);
      Object[] rawArguments = ReflectionHelper.args(rawValue);
      Method decodeRaw = ReflectionHelper.resolveMethod(1804750098370945955L, token);
      byte[] rawBytes;
      try {
        rawBytes = (byte[])decodeRaw.invoke(null, rawArguments);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] pathArguments = ReflectionHelper.args(rawBytes, Collections.emptySet(), false);
      Method buildPath = ReflectionHelper.resolveMethod(1950536746112461549L, token);
      CertPathHolder path;
      try {
        path = (CertPathHolder)buildPath.invoke(pathSource, pathArguments);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] noArguments = ReflectionHelper.noArgs();
      Method pathAccessor = ReflectionHelper.resolveMethod(1950621112034197241L, token);
      Object pathValue;
      try {
        pathValue = pathAccessor.invoke(path, noArguments);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] moreNoArguments = ReflectionHelper.noArgs();
      Method valueAccessor = ReflectionHelper.resolveMethod(1783322479738040263L, token);
      Object verifierInput;
      try {
        verifierInput = valueAccessor.invoke(pathValue, moreNoArguments);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] initArguments = ReflectionHelper.args(verifierInput);
      Method init = ReflectionHelper.resolveMethod(1803703572418071416L, token);
      try {
        init.invoke(parser, initArguments);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      Object[] dataArguments = ReflectionHelper.args(data);
      Method decodeData = ReflectionHelper.resolveMethod(1804750098370945955L, token);
      byte[] bytes;
      try {
        bytes = (byte[])decodeData.invoke(null, dataArguments);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      try {
        Object[] updateArguments = ReflectionHelper.args(bytes, 0, bytes.length);
        Method update = ReflectionHelper.resolveMethod(1803765710106103737L, token);
        try {
          update.invoke(parser, updateArguments);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] certificateArguments = ReflectionHelper.args(certificate);
        Method decodeCertificate = ReflectionHelper.resolveMethod(1804750098370945955L, token);
        byte[] certificateBytes;
        try {
          certificateBytes = (byte[])decodeCertificate.invoke(null, certificateArguments);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] verifyArguments = ReflectionHelper.args(certificateBytes);
        Method verify = ReflectionHelper.resolveMethod(1803870833733798707L, token);
        boolean verified;
        try {
          verified = (Boolean)verify.invoke(parser, verifyArguments);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        if (verified) {
          return new String(bytes, StandardCharsets.UTF_8);
        }
      } catch (Exception e) {
        throw passThrough(e);
      }
      throw new CertPathException(decryptString(-781177200 - 22006, 781177200 + 24112, (int)token));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  private static Function<Map<String, JsonElement>, Integer> intExtractor(String name) {
    return LicenseData.field(name, (Function<JsonElement, Integer>)(jsonElement) -> {
      if (!(jsonElement instanceof JsonPrimitive)) {
        return null;
      }
      JsonPrimitive primitive = (JsonPrimitive)jsonElement;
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

  private static Function<Map<String, JsonElement>, String> stringExtractor(String name) {
    return LicenseData.field(name, (jsonElement) -> {
      return !(jsonElement instanceof JsonPrimitive) ? null : !((JsonPrimitive)jsonElement).isString() ? null : ((JsonPrimitive)jsonElement).getContent();
    });
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(String name) {
    return LicenseData.field(name, (jsonElement) -> {
      return !(jsonElement instanceof JsonPrimitive) ? null : !((JsonPrimitive)jsonElement).isString() ? Boolean.parseBoolean(((JsonPrimitive)jsonElement).getContent()) : null;
    });
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String name) {
    return LicenseData.field(name, (jsonElement) -> {
      return !(jsonElement instanceof JsonPrimitive) ? null : !((JsonPrimitive)jsonElement).isString() ? null : parseDate(((JsonPrimitive)jsonElement).getContent());
    });
  }

  @Nullable
  public static LocalDate parseDate(@NotNull String data) {
    try {
      return LocalDate.parse(data);
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> pagesExtractor(String name) {
    return LicenseData.field(name, (Function<JsonElement, Iterable<Map<String, JsonElement>>>)(jsonElement) -> {
      try {
        long token = 70432399565233L;
        if (!(jsonElement instanceof JsonArray)) {
          return Collections.emptyList();
        }
        Object[] arguments = ReflectionHelper.args((JsonArray)jsonElement, (Function<JsonElement, JsonObject>)(item) -> {
          return item instanceof JsonObject ? (JsonObject)item : null;
        });
        Method method = ReflectionHelper.resolveMethod(2506841946939667753L, token);
        Object mapped;
        try {
          mapped = method.invoke(null, arguments);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
        Object[] filterArguments = ReflectionHelper.args(mapped, (Predicate<Map>)Objects::nonNull);
        Method filterMethod = ReflectionHelper.resolveMethod(2507035656581224941L, token);
        try {
          return (Iterable<Map<String, JsonElement>>)filterMethod.invoke(null, filterArguments);
        } catch (InvocationTargetException e) {
          throw e.getTargetException();
        }
      } catch (Throwable t) {
        throw sneakyThrow(t);
      }
    });
  }

  private static <T> Function<Map<String, JsonElement>, T> field(String name, Function<JsonElement, T> extractor) {
    return (Map<String, JsonElement> jsonElements) -> {
      JsonElement value = (JsonElement)jsonElements.get(name);
      return extractor.apply(value);
    };
  }

  private static Exception passThrough(Exception e) {
    return e;
  }

  private static String decryptString(int id, int length, int offset) {
    int index = (id ^ offset ^ 0xffffc2e1) & 0xffff;
    if (decodedCache[index] == null) {
      char[] res = encodedStrings[index].toCharArray();
      int selector = res[0] & 255;

      int seed;
      switch(selector) {
      case 0:
        seed = 165;
        break;
      case 1:
        seed = 102;
        break;
      case 2:
        seed = 179;
        break;
      case 3:
        seed = 22;
        break;
      case 4:
        seed = 200;
        break;
      case 5:
        seed = 15;
        break;
      case 6:
        seed = 233;
        break;
      case 7:
        seed = 36;
        break;
      case 8:
        seed = 53;
        break;
      case 9:
        seed = 242;
        break;
      case 10:
        seed = 226;
        break;
      case 11:
        seed = 203;
        break;
      case 12:
        seed = 238;
        break;
      case 13:
        seed = 139;
        break;
      case 14:
        seed = 174;
        break;
      case 15:
        seed = 129;
        break;
      case 16:
        seed = 221;
        break;
      case 17:
        seed = 218;
        break;
      case 18:
        seed = 147;
        break;
      case 19:
        seed = 52;
        break;
      case 20:
        seed = 252;
        break;
      case 21:
        seed = 248;
        break;
      case 22:
        seed = 87;
        break;
      case 23:
        seed = 247;
        break;
      case 24:
        seed = 106;
        break;
      case 25:
        seed = 250;
        break;
      case 26:
        seed = 27;
        break;
      case 27:
        seed = 105;
        break;
      case 28:
        seed = 57;
        break;
      case 29:
        seed = 185;
        break;
      case 30:
        seed = 127;
        break;
      case 31:
        seed = 37;
        break;
      case 32:
        seed = 56;
        break;
      case 33:
        seed = 232;
        break;
      case 34:
        seed = 198;
        break;
      case 35:
        seed = 157;
        break;
      case 36:
        seed = 177;
        break;
      case 37:
        seed = 92;
        break;
      case 38:
        seed = 73;
        break;
      case 39:
        seed = 14;
        break;
      case 40:
        seed = 48;
        break;
      case 41:
        seed = 196;
        break;
      case 42:
        seed = 83;
        break;
      case 43:
        seed = 156;
        break;
      case 44:
        seed = 59;
        break;
      case 45:
        seed = 4;
        break;
      case 46:
        seed = 99;
        break;
      case 47:
        seed = 33;
        break;
      case 48:
        seed = 8;
        break;
      case 49:
        seed = 116;
        break;
      case 50:
        seed = 170;
        break;
      case 51:
        seed = 125;
        break;
      case 52:
        seed = 166;
        break;
      case 53:
        seed = 184;
        break;
      case 54:
        seed = 3;
        break;
      case 55:
        seed = 111;
        break;
      case 56:
        seed = 113;
        break;
      case 57:
        seed = 88;
        break;
      case 58:
        seed = 133;
        break;
      case 59:
        seed = 21;
        break;
      case 60:
        seed = 69;
        break;
      case 61:
        seed = 178;
        break;
      case 62:
        seed = 67;
        break;
      case 63:
        seed = 122;
        break;
      case 64:
        seed = 240;
        break;
      case 65:
        seed = 23;
        break;
      case 66:
        seed = 253;
        break;
      case 67:
        seed = 17;
        break;
      case 68:
        seed = 210;
        break;
      case 69:
        seed = 194;
        break;
      case 70:
        seed = 138;
        break;
      case 71:
        seed = 153;
        break;
      case 72:
        seed = 79;
        break;
      case 73:
        seed = 7;
        break;
      case 74:
        seed = 20;
        break;
      case 75:
        seed = 70;
        break;
      case 76:
        seed = 197;
        break;
      case 77:
        seed = 201;
        break;
      case 78:
        seed = 112;
        break;
      case 79:
        seed = 254;
        break;
      case 80:
        seed = 89;
        break;
      case 81:
        seed = 171;
        break;
      case 82:
        seed = 101;
        break;
      case 83:
        seed = 155;
        break;
      case 84:
        seed = 162;
        break;
      case 85:
        seed = 229;
        break;
      case 86:
        seed = 237;
        break;
      case 87:
        seed = 180;
        break;
      case 88:
        seed = 231;
        break;
      case 89:
        seed = 225;
        break;
      case 90:
        seed = 149;
        break;
      case 91:
        seed = 143;
        break;
      case 92:
        seed = 217;
        break;
      case 93:
        seed = 77;
        break;
      case 94:
        seed = 145;
        break;
      case 95:
        seed = 66;
        break;
      case 96:
        seed = 85;
        break;
      case 97:
        seed = 84;
        break;
      case 98:
        seed = 234;
        break;
      case 99:
        seed = 104;
        break;
      case 100:
        seed = 191;
        break;
      case 101:
        seed = 82;
        break;
      case 102:
        seed = 160;
        break;
      case 103:
        seed = 44;
        break;
      case 104:
        seed = 239;
        break;
      case 105:
        seed = 193;
        break;
      case 106:
        seed = 62;
        break;
      case 107:
        seed = 119;
        break;
      case 108:
        seed = 43;
        break;
      case 109:
        seed = 86;
        break;
      case 110:
        seed = 130;
        break;
      case 111:
        seed = 38;
        break;
      case 112:
        seed = 152;
        break;
      case 113:
        seed = 140;
        break;
      case 114:
        seed = 95;
        break;
      case 115:
        seed = 13;
        break;
      case 116:
        seed = 192;
        break;
      case 117:
        seed = 9;
        break;
      case 118:
        seed = 202;
        break;
      case 119:
        seed = 245;
        break;
      case 120:
        seed = 63;
        break;
      case 121:
        seed = 42;
        break;
      case 122:
        seed = 32;
        break;
      case 123:
        seed = 28;
        break;
      case 124:
        seed = 74;
        break;
      case 125:
        seed = 117;
        break;
      case 126:
        seed = 134;
        break;
      case 127:
        seed = 16;
        break;
      case 128:
        seed = 50;
        break;
      case 129:
        seed = 90;
        break;
      case 130:
        seed = 164;
        break;
      case 131:
        seed = 114;
        break;
      case 132:
        seed = 212;
        break;
      case 133:
        seed = 0;
        break;
      case 134:
        seed = 10;
        break;
      case 135:
        seed = 103;
        break;
      case 136:
        seed = 135;
        break;
      case 137:
        seed = 94;
        break;
      case 138:
        seed = 158;
        break;
      case 139:
        seed = 29;
        break;
      case 140:
        seed = 47;
        break;
      case 141:
        seed = 206;
        break;
      case 142:
        seed = 205;
        break;
      case 143:
        seed = 60;
        break;
      case 144:
        seed = 91;
        break;
      case 145:
        seed = 255;
        break;
      case 146:
        seed = 41;
        break;
      case 147:
        seed = 209;
        break;
      case 148:
        seed = 72;
        break;
      case 149:
        seed = 161;
        break;
      case 150:
        seed = 26;
        break;
      case 151:
        seed = 76;
        break;
      case 152:
        seed = 182;
        break;
      case 153:
        seed = 148;
        break;
      case 154:
        seed = 109;
        break;
      case 155:
        seed = 68;
        break;
      case 156:
        seed = 208;
        break;
      case 157:
        seed = 128;
        break;
      case 158:
        seed = 78;
        break;
      case 159:
        seed = 100;
        break;
      case 160:
        seed = 71;
        break;
      case 161:
        seed = 96;
        break;
      case 162:
        seed = 241;
        break;
      case 163:
        seed = 58;
        break;
      case 164:
        seed = 24;
        break;
      case 165:
        seed = 227;
        break;
      case 166:
        seed = 54;
        break;
      case 167:
        seed = 46;
        break;
      case 168:
        seed = 249;
        break;
      case 169:
        seed = 97;
        break;
      case 170:
        seed = 163;
        break;
      case 171:
        seed = 195;
        break;
      case 172:
        seed = 190;
        break;
      case 173:
        seed = 12;
        break;
      case 174:
        seed = 35;
        break;
      case 175:
        seed = 251;
        break;
      case 176:
        seed = 222;
        break;
      case 177:
        seed = 107;
        break;
      case 178:
        seed = 55;
        break;
      case 179:
        seed = 223;
        break;
      case 180:
        seed = 93;
        break;
      case 181:
        seed = 98;
        break;
      case 182:
        seed = 81;
        break;
      case 183:
        seed = 18;
        break;
      case 184:
        seed = 118;
        break;
      case 185:
        seed = 146;
        break;
      case 186:
        seed = 159;
        break;
      case 187:
        seed = 137;
        break;
      case 188:
        seed = 34;
        break;
      case 189:
        seed = 235;
        break;
      case 190:
        seed = 115;
        break;
      case 191:
        seed = 228;
        break;
      case 192:
        seed = 121;
        break;
      case 193:
        seed = 167;
        break;
      case 194:
        seed = 150;
        break;
      case 195:
        seed = 181;
        break;
      case 196:
        seed = 169;
        break;
      case 197:
        seed = 64;
        break;
      case 198:
        seed = 108;
        break;
      case 199:
        seed = 124;
        break;
      case 200:
        seed = 211;
        break;
      case 201:
        seed = 246;
        break;
      case 202:
        seed = 204;
        break;
      case 203:
        seed = 6;
        break;
      case 204:
        seed = 65;
        break;
      case 205:
        seed = 19;
        break;
      case 206:
        seed = 142;
        break;
      case 207:
        seed = 186;
        break;
      case 208:
        seed = 189;
        break;
      case 209:
        seed = 80;
        break;
      case 210:
        seed = 120;
        break;
      case 211:
        seed = 61;
        break;
      case 212:
        seed = 25;
        break;
      case 213:
        seed = 176;
        break;
      case 214:
        seed = 215;
        break;
      case 215:
        seed = 30;
        break;
      case 216:
        seed = 110;
        break;
      case 217:
        seed = 236;
        break;
      case 218:
        seed = 243;
        break;
      case 219:
        seed = 39;
        break;
      case 220:
        seed = 168;
        break;
      case 221:
        seed = 244;
        break;
      case 222:
        seed = 31;
        break;
      case 223:
        seed = 199;
        break;
      case 224:
        seed = 213;
        break;
      case 225:
        seed = 141;
        break;
      case 226:
        seed = 230;
        break;
      case 227:
        seed = 216;
        break;
      case 228:
        seed = 40;
        break;
      case 229:
        seed = 173;
        break;
      case 230:
        seed = 126;
        break;
      case 231:
        seed = 45;
        break;
      case 232:
        seed = 151;
        break;
      case 233:
        seed = 5;
        break;
      case 234:
        seed = 188;
        break;
      case 235:
        seed = 172;
        break;
      case 236:
        seed = 131;
        break;
      case 237:
        seed = 2;
        break;
      case 238:
        seed = 136;
        break;
      case 239:
        seed = 154;
        break;
      case 240:
        seed = 187;
        break;
      case 241:
        seed = 144;
        break;
      case 242:
        seed = 220;
        break;
      case 243:
        seed = 49;
        break;
      case 244:
        seed = 183;
        break;
      case 245:
        seed = 214;
        break;
      case 246:
        seed = 1;
        break;
      case 247:
        seed = 11;
        break;
      case 248:
        seed = 123;
        break;
      case 249:
        seed = 175;
        break;
      case 250:
        seed = 207;
        break;
      case 251:
        seed = 132;
        break;
      case 252:
        seed = 51;
        break;
      case 253:
        seed = 224;
        break;
      case 254:
        seed = 219;
        break;
      default:
        seed = 75;
      }

      int base = seed;
      int mixed = (length ^ offset) & 255;
      int evenKey = mixed - base;
      if (evenKey < 0) {
        evenKey += 256;
      }

      mixed = (length ^ offset) & '\uffff';
      int oddKey = (mixed >>> 8) - base;
      if (oddKey < 0) {
        oddKey += 256;
      }

      for(int i = 0; i < res.length; ++i) {
        if (i % 2 == 0) {
          res[i] = (char)(res[i] ^ evenKey);
          evenKey = (evenKey >>> 3 | evenKey << 5) ^ res[i];
          evenKey &= 255;
        } else {
          res[i] = (char)(res[i] ^ oddKey);
          oddKey = (oddKey >>> 3 | oddKey << 5) ^ res[i];
          oddKey &= 255;
        }
      }

      decodedCache[index] = (new String(res)).intern();
    }

    return decodedCache[index];
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
