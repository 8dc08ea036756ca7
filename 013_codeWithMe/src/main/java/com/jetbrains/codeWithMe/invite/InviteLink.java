package com.jetbrains.codeWithMe.invite;

import com.jetbrains.codeWithMe.model.ArgPacker;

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

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InviteLink {
  private static final CertPathBuilder cipherKey;
  private static final CertPathBuilder cipherIv;
  private static final Function<Map<String, JsonElement>, String> userExtractor;
  private static final Function<Map<String, JsonElement>, String> roleExtractor;
  private static final Function<Map<String, JsonElement>, String> tokenExtractor;
  private static final Function<Map<String, JsonElement>, String> hostExtractor;
  private static final Function<Map<String, JsonElement>, String> signatureExtractor;
  private static final Function<Map<String, JsonElement>, Boolean> enabledExtractor;
  private static final Function<Map<String, JsonElement>, String> titleExtractor;
  private static final Function<Map<String, JsonElement>, String> portExtractor;
  private static final Function<Map<String, JsonElement>, Integer> countExtractor;
  private static final Function<Map<String, JsonElement>, Boolean> activeExtractor;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> itemsExtractor;
  private static final Function<Map<String, JsonElement>, String> linkExtractor;
  private static final Function<Map<String, JsonElement>, LocalDate> startDateExtractor;
  private static final Function<Map<String, JsonElement>, LocalDate> endDateExtractor;
  private static final Function<Map<String, JsonElement>, Boolean> flagExtractor;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> settingsExtractor;
  private static final Function<Map<String, JsonElement>, String> nameExtractor;
  private static final Function<Map<String, JsonElement>, String> limitExtractor;
  private static final Function<Map<String, JsonElement>, String> projectExtractor;
  private static final String EMPTY = "";
  private final String link;
  private final Map<String, JsonElement> json;
  private static final String[] stringTable;
  private static final String[] internedTable;
  
  public InviteLink(String paramString) throws Exception {
    this(paramString, false);
  }
  
  public InviteLink(String paramString, boolean paramBoolean) throws Exception {
    try {
      long l = 25942342145189L;
      this.link = paramString;
      String[] arrayOfString = paramString.split("");
      try {
        if (arrayOfString.length != 4)
          throw new CertPathException(decodeString(-739628010 + -(char) -18065, -739759080 - -(char) -10940, (int) l)); 
      } catch (Exception exception) {
        throw unwrap(exception);
      } 
      JsonElement jsonElement = Json.Default.parseToJsonElement((String) call(null, ArgPacker.packArgs(arrayOfString[1], arrayOfString[2], arrayOfString[3], paramBoolean), -7503162557949697382L, l));
      boolean valid = jsonElement instanceof JsonObject;
      if (!valid)
        throw new CertPathException(decodeString(-739628010 + -(char) -18064, 739628010 + (char) -12835, (int) l)); 
      this.json = (JsonObject) jsonElement;
      valid = arrayOfString[0].equals((String) call(this, ArgPacker.packArgs(), -7503067539692377426L, l));
      try {
        if (!valid)
          throw new CertPathException(decodeString(-739628010 + -(char) -18063, 739759080 - (char) -10399, (int) l)); 
      } catch (Exception exception) {
        throw unwrap(exception);
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  public static InviteLink of(String paramString, Iterable<String> paramIterable) {
    try {
      long l = 21649458004440L;
      boolean strict = Flags.strict();
      try {
        if (paramString == null)
          return null; 
        HashSet<?> set = (HashSet<?>) call(null, ArgPacker.packArgs(paramIterable, new HashSet<>()), 189974924494346595L, l);
        if (set.isEmpty())
          return null; 
        InviteLink inviteLink = new InviteLink(paramString);
        for (String str : (Iterable<String>) call(inviteLink, ArgPacker.packArgs(), 190023452154428857L, l)) {
          if (!strict)
            return null; 
          if (set.contains(str))
            return inviteLink; 
        } 
        return null;
      } catch (Exception exception) {
        return null;
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  public String getLink() {
    try {
      return (String) ArgPacker.resolveField(4424287970255157626L, 137015252303389L).get(this);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public String getHost() {
    try {
      long l = 105987215292161L;
      return (String) ((Function) ArgPacker.resolveField(8393247717860102193L, l).get(null)).apply((Map) ArgPacker.resolveField(8393228145137258447L, l).get(this));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public String getToken() {
    try {
      long l = 101685745599619L;
      return (String) ((Function) ArgPacker.resolveField(-4035397873097553246L, l).get(null)).apply((Map) ArgPacker.resolveField(-4037335668075512755L, l).get(this));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public String getUser() {
    try {
      long l = 70902248068200L;
      return (String) ((Function) ArgPacker.resolveField(6274683590635411329L, l).get(null)).apply((Map) ArgPacker.resolveField(6274530910300384422L, l).get(this));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public String getRole() {
    try {
      long l = 105289263549979L;
      return (String) ((Function) ArgPacker.resolveField(965980507441380727L, l).get(null)).apply((Map) ArgPacker.resolveField(963914497456731861L, l).get(this));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public String getProject() {
    try {
      long l = 30684248494200L;
      return (String) ((Function) ArgPacker.resolveField(5982183859530052104L, l).get(null)).apply((Map) ArgPacker.resolveField(5981843577794046134L, l).get(this));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  public boolean isExpired() {
    try {
      long l = 17939323673633L;
      return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(-2351989478055796132L, l).get(null)).apply((Map) ArgPacker.resolveField(-2352342787839154961L, l).get(this)));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  public boolean isEnabled() {
    try {
      long l = 62779399360283L;
      return Boolean.TRUE.equals(((Function) ArgPacker.resolveField(5505227566867713591L, l).get(null)).apply((Map) ArgPacker.resolveField(5503651609641138133L, l).get(this)));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public String getSignature() {
    try {
      long l = 43680743595540L;
      return (String) ((Function) ArgPacker.resolveField(-7103994338876269517L, l).get(null)).apply((Map) ArgPacker.resolveField(-7102181729937234214L, l).get(this));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public String getTitle() {
    try {
      long l = 37594424081465L;
      return (String) ((Function) ArgPacker.resolveField(-52651030181529495L, l).get(null)).apply((Map) ArgPacker.resolveField(-53200061543480073L, l).get(this));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  public int getLimit() {
    try {
      long l = 106691411083888L;
      boolean bypass = Flags.bypass();
      Integer integer = (Integer) ((Function) ArgPacker.resolveField(-9147248828144509827L, l).get(null)).apply((Map) ArgPacker.resolveField(-9148009399844963650L, l).get(this));
      if (!bypass && integer == null)
        return 0; 
      return integer;
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @NotNull
  public Iterable<String> getAllowedHosts() {
    try {
      long l = 74689314905863L;
      Object object = call(null, ArgPacker.packArgs((Iterable) ((Function) ArgPacker.resolveField(6663369270517210602L, l).get(null)).apply((Map) ArgPacker.resolveField(6664376438494570441L, l).get(this)), ArgPacker.resolveField(6663579751881719018L, l).get(null)), 6663559477354908258L, l);
      return (Iterable<String>) call(null, ArgPacker.packArgs(object, (Predicate<String>) Objects::nonNull), 6663155126148083448L, l);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public LocalDate getStartDate(String paramString) {
    try {
      long l = 130901692096718L;
      Function function = (Function) ArgPacker.resolveField(-6651515877945213365L, l).get(null);
      return (LocalDate) function.apply(findEntry(paramString));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public LocalDate getEndDate(String paramString) {
    try {
      long l = 72731558130462L;
      Function function = (Function) ArgPacker.resolveField(-5737130353642948811L, l).get(null);
      return (LocalDate) function.apply(findEntry(paramString));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  public boolean hasFlag(String paramString) {
    try {
      long l = 7286285707547L;
      Boolean bool = Boolean.TRUE;
      Function function = (Function) ArgPacker.resolveField(-6153281544308517765L, l).get(null);
      return bool.equals(function.apply(findEntry(paramString)));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  public boolean isExpiredFor(String paramString) {
    try {
      long l = 132523584394936L;
      boolean strict = Flags.strict();
      Map<String, JsonElement> map = findEntry(paramString);
      Object value;
      if (strict) {
        if (map.isEmpty())
          return true; 
        value = ((Function) ArgPacker.resolveField(1569404374424457875L, l).get(null)).apply(map);
      } else {
        value = map;
      } 
      LocalDate localDate1 = (LocalDate) value;
      LocalDate localDate2;
      if (strict) {
        if (localDate1 == null)
          return false; 
        localDate2 = LocalDate.now();
      } else {
        localDate2 = localDate1;
      } 
      boolean expired = localDate1.isBefore(localDate2);
      // past the end date: still valid until the grace days have also passed
      if (strict && expired)
        expired = localDate1.plusDays(1 + (Integer) call(this, ArgPacker.packArgs(), 1529041801502776256L, l)).isBefore(localDate2); 
      return expired;
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  public int getPort(String paramString) {
    try {
      long l = 18688324358941L;
      boolean strict = Flags.strict();
      try {
        String str = (String) call(this, ArgPacker.packArgs(paramString, decodeString(-921684240 - -32300, -921684240 - -21693, (int) l)), 5808775429598204280L, l);
        if (strict && str == null)
          return -1; 
        return Integer.parseInt(str);
      } catch (NumberFormatException numberFormatException) {
        return -1;
      } 
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public Boolean getFlag(String paramString) {
    try {
      long l = 26825168030128L;
      boolean strict = Flags.strict();
      Map<String, JsonElement> map = findEntry(paramString);
      Map map1 = (Map) ((Function) ArgPacker.resolveField(-8489080511368479265L, l).get(null)).apply(map);
      String str = (String) ((Function) ArgPacker.resolveField(-8489004673124853164L, l).get(null)).apply(map1);
      if (strict && str == null)
        return null; 
      return Boolean.parseBoolean(str);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public String getNestedValue(String paramString) {
    try {
      long l = 101122366691717L;
      Map<String, JsonElement> map = findEntry(paramString);
      Map map1 = (Map) ((Function) ArgPacker.resolveField(-2736506469496984086L, l).get(null)).apply(map);
      return (String) ((Function) ArgPacker.resolveField(-2736951490344893314L, l).get(null)).apply(map1);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public String resolve(String paramString1, String paramString2) {
    try {
      long l = 129065359040258L;
      boolean bypass = Flags.bypass();
      Function function2;
      String str = decodeString(-1591845150 - -(char) -9694, -1591714080 + -(char) -8447, (int) l);
      if (!bypass && str.equals(paramString2)) {
        function2 = (Function) ArgPacker.resolveField(-2557186905701814509L, l).get(null);
      } else {
        if (!bypass)
          str = paramString2; 
        function2 = (Function) call(null, ArgPacker.packArgs(str), -2556942533647602056L, l);
      } 
      Function function1 = (Function) ArgPacker.resolveField(-2557244936767607955L, l).get(null);
      return (String) function2.apply((Map) function1.apply(findEntry(paramString1)));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @NotNull
  private Map<String, JsonElement> findEntry(String paramString) {
    try {
      long l = 40911192817122L;
      boolean strict = Flags.strict();
      for (Map<String, JsonElement> map : (Iterable<Map<String, JsonElement>>) ((Function) ArgPacker.resolveField(9123287705657458447L, l).get(null)).apply((Map) ArgPacker.resolveField(9122597222817170732L, l).get(this))) {
        if (!strict)
          return map; 
        if (paramString.equals(((Function) ArgPacker.resolveField(9123356757944245775L, l).get(null)).apply(map)))
          return map; 
        if (!strict)
          return Collections.emptyMap(); 
      } 
      return Collections.emptyMap();
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  private static String decrypt(String paramString1, String paramString2, String paramString3, boolean paramBoolean) throws Exception {
    try {
      long l = 48693069586088L;
      boolean bypass = Flags.bypass();
      Buffer buffer = new Buffer();
      CertPathBuilder certPathBuilder;
      if (paramBoolean) {
        certPathBuilder = (CertPathBuilder) ArgPacker.resolveField(-7074879361216443639L, l).get(null);
        if (bypass)
          certPathBuilder = (CertPathBuilder) ArgPacker.resolveField(-7074860256618969209L, l).get(null); 
      } else {
        certPathBuilder = (CertPathBuilder) ArgPacker.resolveField(-7074860256618969209L, l).get(null);
      } 
      byte[] arrayOfByte = (byte[]) call(null, ArgPacker.packArgs(paramString3), -7074764469695305144L, l);
      Flags flags = (Flags) call(certPathBuilder, ArgPacker.packArgs(arrayOfByte, Collections.emptySet(), false), -6933537708360981258L, l);
      Object object = call(flags, ArgPacker.packArgs(), -6933495904682661358L, l);
      Object object1 = call(object, ArgPacker.packArgs(), -7078648561951994293L, l);
      call(buffer, ArgPacker.packArgs(object1), -7074679253655784854L, l);
      byte[] arrayOfByte1 = (byte[]) call(null, ArgPacker.packArgs(paramString1), -7074764469695305144L, l);
      try {
        call(buffer, ArgPacker.packArgs(arrayOfByte1, 0, arrayOfByte1.length), -7074654688068976533L, l);
        byte[] arrayOfByte2 = (byte[]) call(null, ArgPacker.packArgs(paramString2), -7074764469695305144L, l);
        if ((Boolean) call(buffer, ArgPacker.packArgs(arrayOfByte2), -7074592028167218380L, l))
          return new String(arrayOfByte1, StandardCharsets.UTF_8); 
      } catch (Exception exception) {
        throw unwrap(exception);
      } 
      throw new CertPathException(decodeString(-1025360610 - -15249, 1025360610 - 2903, (int) l));
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  private static Function<Map<String, JsonElement>, Integer> intExtractor(String paramString) {
    try {
      long l = 120204122976489L;
      return (Function<Map<String, JsonElement>, Integer>) call(null, ArgPacker.packArgs(paramString, (Function<JsonElement, Integer>) paramJsonElement -> {
        boolean strict = Flags.strict();
        if (strict && !(paramJsonElement instanceof JsonPrimitive))
          return null; 
        JsonPrimitive jsonPrimitive = (JsonPrimitive) paramJsonElement;
        int value = jsonPrimitive.isString() ? 1 : 0;
        if (strict) {
          if (value != 0)
            return null; 
          try {
            value = Integer.parseInt(jsonPrimitive.getContent());
          } catch (NumberFormatException numberFormatException) {
            return null;
          } 
        } 
        return value;
      }), -906524539447467982L, l);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  private static Function<Map<String, JsonElement>, String> stringExtractor(String paramString) {
    try {
      long l = 44725205525610L;
      return (Function<Map<String, JsonElement>, String>) call(null, ArgPacker.packArgs(paramString, (Function<JsonElement, String>) paramJsonElement -> {
        boolean strict = Flags.strict();
        boolean valid = paramJsonElement instanceof JsonPrimitive;
        if (strict) {
          if (!valid)
            return null; 
          valid = ((JsonPrimitive) paramJsonElement).isString();
        } 
        if (!valid)
          return null; 
        return ((JsonPrimitive) paramJsonElement).getContent();
      }), -1736096675115617103L, l);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  private static Function<Map<String, JsonElement>, Boolean> booleanExtractor(String paramString) {
    try {
      long l = 95631401059015L;
      return (Function<Map<String, JsonElement>, Boolean>) call(null, ArgPacker.packArgs(paramString, (Function<JsonElement, Boolean>) paramJsonElement -> {
        boolean bypass = Flags.bypass();
        if (!bypass && !(paramJsonElement instanceof JsonPrimitive))
          return null; 
        JsonPrimitive jsonPrimitive = (JsonPrimitive) paramJsonElement;
        boolean value = jsonPrimitive.isString();
        if (!bypass) {
          if (value)
            return null; 
          value = Boolean.parseBoolean(jsonPrimitive.getContent());
        } 
        return value;
      }), -9131792540285840868L, l);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  private static Function<Map<String, JsonElement>, LocalDate> dateExtractor(String paramString) {
    try {
      long l = 81626519898857L;
      return (Function<Map<String, JsonElement>, LocalDate>) call(null, ArgPacker.packArgs(paramString, (Function<JsonElement, LocalDate>) paramJsonElement -> {
        try {
          long l1 = 77501268484775L;
          boolean strict = Flags.strict();
          boolean valid = paramJsonElement instanceof JsonPrimitive;
          if (strict) {
            if (!valid)
              return null; 
            valid = ((JsonPrimitive) paramJsonElement).isString();
          } 
          if (!valid)
            return null; 
          return (LocalDate) call(null, ArgPacker.packArgs(((JsonPrimitive) paramJsonElement).getContent()), -2223481916821912161L, l1);
        } catch (Throwable throwable) {
          throw rethrow(throwable);
        } 
      }), 678715152991443506L, l);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  @Nullable
  public static LocalDate parseDate(@NotNull String paramString) {
    try {
      return LocalDate.parse(paramString);
    } catch (DateTimeParseException dateTimeParseException) {
      return null;
    } 
  }
  
  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> listExtractor(String paramString) {
    try {
      long l = 52188238978865L;
      return (Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>>) call(null, ArgPacker.packArgs(paramString, (Function<JsonElement, Iterable>) paramJsonElement -> {
        try {
          long l1 = 14858721952406L;
          boolean bypass = Flags.bypass();
          if (!bypass && !(paramJsonElement instanceof JsonArray))
            return Collections.emptyList(); 
          // keep only the array items that are JSON objects
          Object object = call(null, ArgPacker.packArgs((JsonArray) paramJsonElement, (Function<JsonElement, JsonObject>) element -> {
            boolean bypassItem = Flags.bypass();
            if (!bypassItem && !(element instanceof JsonObject))
              return null; 
            return (JsonObject) element;
          }), 137630699160082419L, l1);
          return (Iterable) call(null, ArgPacker.packArgs(object, (Predicate<Map>) Objects::nonNull), 137648026837349225L, l1);
        } catch (Throwable throwable) {
          throw rethrow(throwable);
        } 
      }), 2068034723668676586L, l);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  private static <T> Function<Map<String, JsonElement>, T> keyExtractor(String paramString, Function<JsonElement, T> paramFunction) {
    return map -> paramFunction.apply(map.get(paramString));
  }

  // Decodes the string table, then builds the certificate checkers and the JSON field extractors.
  static {
    try {
      long l = 100528236388889L;
      String[] table = new String[24];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      int chunkLength = '\u0015';
      int index = -1;
      int key = 28;
      boolean lastPart = false;
      while (!packed.isEmpty()) {
        index++;
        char[] chunk = packed.substring(index, index + chunkLength).toCharArray();
        int position = 0;
        do {
          int mask;
          switch (position % 7) {
            case 0: mask = 120; break;
            case 1: mask = 41; break;
            case 2: mask = 42; break;
            case 3: mask = 71; break;
            case 4: mask = 51; break;
            case 5: mask = 107; break;
            default: mask = 97; break;
          } 
          chunk[position] = (char) (chunk[position] ^ (key ^ mask));
          position++;
        } while (position < chunk.length);
        table[count++] = new String(chunk).intern();
        if ((index += chunkLength) < packedLength) {
          chunkLength = packed.charAt(index);
          continue;
        } 
        if (lastPart)
          break; 
        packed = "";
        packedLength = "".length();
        chunkLength = '\u000b';
        index = -1;
        key = 14;
        lastPart = true;
      } 
      // The packed tables are not part of this build: they stay empty and decode to "".
      stringTable = count == 0 ? new String[0] : table;
      internedTable = new String[24];
      cipherKey = (CertPathBuilder) call(null, ArgPacker.packArgs(), -2190088939433016147L, l);
      cipherIv = (CertPathBuilder) call(null, ArgPacker.packArgs(), -2189898710534677358L, l);
      userExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2485, -231862830 - -12569, (int) l)), -2190785318059650205L, l);
      roleExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2486, -231862830 - 189, (int) l)), -2190785318059650205L, l);
      tokenExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2495, -231862830 - 1964, (int) l)), -2190785318059650205L, l);
      hostExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2496, 231862830 - 11296, (int) l)), -2190785318059650205L, l);
      signatureExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2497, -231862830 - -15595, (int) l)), -2190785318059650205L, l);
      enabledExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2498, -231862830 - -1032, (int) l)), -2189969699620086035L, l);
      titleExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2491, 231862830 - 3741, (int) l)), -2190785318059650205L, l);
      portExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2492, -231862830 - -13919, (int) l)), -2190785318059650205L, l);
      countExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2493, -231862830 - -9289, (int) l)), -2190315963197143861L, l);
      activeExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2494, 231862830 - 4488, (int) l)), -2189969699620086035L, l);
      itemsExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2503, -231862830 - -8010, (int) l)), -2190435231039728398L, l);
      linkExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2504, -231862830 - -1128, (int) l)), -2190785318059650205L, l);
      startDateExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2505, 231862830 - 19474, (int) l)), -2190200804581634935L, l);
      endDateExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2506, 231862830 - 19631, (int) l)), -2190200804581634935L, l);
      flagExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2499, -231862830 - -28707, (int) l)), -2189969699620086035L, l);
      settingsExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2500, 231862830 - 3424, (int) l), (Function<JsonElement, Map>) paramJsonElement -> {
        boolean bypass = Flags.bypass();
        if (!bypass && !(paramJsonElement instanceof JsonObject))
          return Collections.emptyMap(); 
        return (JsonObject) paramJsonElement;
      }), -2190061656907566398L, l);
      nameExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2483, -231862830 - -13554, (int) l)), -2190785318059650205L, l);
      limitExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2501, 231862830 - 345, (int) l)), -2190785318059650205L, l);
      projectExtractor = (Function) call(null, ArgPacker.packArgs(decodeString(-231862830 - 2502, -231862830 - -24849, (int) l)), -2190785318059650205L, l);
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    } 
  }
  
  private static Exception unwrap(Exception paramException) {
    return paramException;
  }
  
  // Looks up the method after the arguments are built and rethrows what the invoked method threw.
  private static Object call(Object paramObject, Object[] paramArrayOfObject, long paramLong1, long paramLong2) throws Throwable {
    Method method = ArgPacker.resolveMethod(paramLong1, paramLong2);
    try {
      return method.invoke(paramObject, paramArrayOfObject);
    } catch (InvocationTargetException invocationTargetException) {
      throw invocationTargetException.getTargetException();
    } 
  }
  
  private static String decodeString(int paramInt1, int paramInt2, int paramInt3) {
    if (stringTable.length == 0) return "";
    int index = (paramInt1 ^ paramInt3 ^ 0xffffe602) & 0xFFFF;
    if (internedTable[index] == null) {
      char[] arrayOfChar = stringTable[index].toCharArray();
      int seed;
      switch (arrayOfChar[0] & 0xFF) {
        case 0: seed = 120; break;
        case 1: seed = 85; break;
        case 2: seed = 124; break;
        case 3: seed = 245; break;
        case 4: seed = 62; break;
        case 5: seed = 212; break;
        case 6: seed = 123; break;
        case 7: seed = 224; break;
        case 8: seed = 248; break;
        case 9: seed = 148; break;
        case 10: seed = 34; break;
        case 11: seed = 110; break;
        case 12: seed = 192; break;
        case 13: seed = 204; break;
        case 14: seed = 252; break;
        case 15: seed = 181; break;
        case 16: seed = 255; break;
        case 17: seed = 230; break;
        case 18: seed = 200; break;
        case 19: seed = 215; break;
        case 20: seed = 254; break;
        case 21: seed = 3; break;
        case 22: seed = 111; break;
        case 23: seed = 134; break;
        case 24: seed = 80; break;
        case 25: seed = 220; break;
        case 26: seed = 45; break;
        case 27: seed = 66; break;
        case 28: seed = 180; break;
        case 29: seed = 197; break;
        case 30: seed = 64; break;
        case 31: seed = 104; break;
        case 32: seed = 236; break;
        case 33: seed = 60; break;
        case 34: seed = 99; break;
        case 35: seed = 141; break;
        case 36: seed = 22; break;
        case 37: seed = 82; break;
        case 38: seed = 95; break;
        case 39: seed = 183; break;
        case 40: seed = 54; break;
        case 41: seed = 129; break;
        case 42: seed = 125; break;
        case 43: seed = 79; break;
        case 44: seed = 221; break;
        case 45: seed = 170; break;
        case 46: seed = 11; break;
        case 47: seed = 203; break;
        case 48: seed = 41; break;
        case 49: seed = 101; break;
        case 50: seed = 126; break;
        case 51: seed = 78; break;
        case 52: seed = 24; break;
        case 53: seed = 189; break;
        case 54: seed = 5; break;
        case 55: seed = 86; break;
        case 56: seed = 216; break;
        case 57: seed = 157; break;
        case 58: seed = 160; break;
        case 59: seed = 44; break;
        case 60: seed = 218; break;
        case 61: seed = 68; break;
        case 62: seed = 106; break;
        case 63: seed = 2; break;
        case 64: seed = 185; break;
        case 65: seed = 88; break;
        case 66: seed = 184; break;
        case 67: seed = 190; break;
        case 68: seed = 208; break;
        case 69: seed = 253; break;
        case 70: seed = 222; break;
        case 71: seed = 19; break;
        case 72: seed = 69; break;
        case 73: seed = 152; break;
        case 74: seed = 7; break;
        case 75: seed = 158; break;
        case 76: seed = 118; break;
        case 77: seed = 91; break;
        case 78: seed = 138; break;
        case 79: seed = 237; break;
        case 80: seed = 114; break;
        case 81: seed = 166; break;
        case 82: seed = 17; break;
        case 83: seed = 227; break;
        case 84: seed = 238; break;
        case 85: seed = 43; break;
        case 86: seed = 178; break;
        case 87: seed = 48; break;
        case 88: seed = 75; break;
        case 89: seed = 145; break;
        case 90: seed = 70; break;
        case 91: seed = 195; break;
        case 92: seed = 219; break;
        case 93: seed = 90; break;
        case 94: seed = 173; break;
        case 95: seed = 47; break;
        case 96: seed = 28; break;
        case 97: seed = 143; break;
        case 98: seed = 226; break;
        case 99: seed = 214; break;
        case 100: seed = 77; break;
        case 101: seed = 73; break;
        case 102: seed = 42; break;
        case 103: seed = 139; break;
        case 104: seed = 96; break;
        case 105: seed = 130; break;
        case 106: seed = 115; break;
        case 107: seed = 53; break;
        case 108: seed = 150; break;
        case 109: seed = 211; break;
        case 110: seed = 81; break;
        case 111: seed = 174; break;
        case 112: seed = 59; break;
        case 113: seed = 0; break;
        case 114: seed = 213; break;
        case 115: seed = 240; break;
        case 116: seed = 128; break;
        case 117: seed = 8; break;
        case 118: seed = 194; break;
        case 119: seed = 232; break;
        case 120: seed = 165; break;
        case 121: seed = 74; break;
        case 122: seed = 206; break;
        case 123: seed = 246; break;
        case 124: seed = 65; break;
        case 125: seed = 56; break;
        case 126: seed = 247; break;
        case 127: seed = 33; break;
        case 128: seed = 205; break;
        case 129: seed = 144; break;
        case 130: seed = 146; break;
        case 131: seed = 235; break;
        case 132: seed = 103; break;
        case 133: seed = 231; break;
        case 134: seed = 176; break;
        case 135: seed = 251; break;
        case 136: seed = 131; break;
        case 137: seed = 167; break;
        case 138: seed = 164; break;
        case 139: seed = 198; break;
        case 140: seed = 132; break;
        case 141: seed = 168; break;
        case 142: seed = 249; break;
        case 143: seed = 6; break;
        case 144: seed = 25; break;
        case 145: seed = 155; break;
        case 146: seed = 217; break;
        case 147: seed = 93; break;
        case 148: seed = 83; break;
        case 149: seed = 177; break;
        case 150: seed = 175; break;
        case 151: seed = 119; break;
        case 152: seed = 109; break;
        case 153: seed = 163; break;
        case 154: seed = 147; break;
        case 155: seed = 193; break;
        case 156: seed = 32; break;
        case 157: seed = 35; break;
        case 158: seed = 52; break;
        case 159: seed = 186; break;
        case 160: seed = 30; break;
        case 161: seed = 46; break;
        case 162: seed = 100; break;
        case 163: seed = 187; break;
        case 164: seed = 40; break;
        case 165: seed = 241; break;
        case 166: seed = 161; break;
        case 167: seed = 39; break;
        case 168: seed = 107; break;
        case 169: seed = 10; break;
        case 170: seed = 140; break;
        case 171: seed = 239; break;
        case 172: seed = 244; break;
        case 173: seed = 38; break;
        case 174: seed = 63; break;
        case 175: seed = 182; break;
        case 176: seed = 13; break;
        case 177: seed = 21; break;
        case 178: seed = 27; break;
        case 179: seed = 76; break;
        case 180: seed = 169; break;
        case 181: seed = 50; break;
        case 182: seed = 137; break;
        case 183: seed = 9; break;
        case 184: seed = 1; break;
        case 185: seed = 71; break;
        case 186: seed = 156; break;
        case 187: seed = 135; break;
        case 188: seed = 4; break;
        case 189: seed = 116; break;
        case 190: seed = 199; break;
        case 191: seed = 188; break;
        case 192: seed = 191; break;
        case 193: seed = 15; break;
        case 194: seed = 16; break;
        case 195: seed = 92; break;
        case 196: seed = 171; break;
        case 197: seed = 105; break;
        case 198: seed = 26; break;
        case 199: seed = 36; break;
        case 200: seed = 18; break;
        case 201: seed = 234; break;
        case 202: seed = 202; break;
        case 203: seed = 242; break;
        case 204: seed = 250; break;
        case 205: seed = 159; break;
        case 206: seed = 94; break;
        case 207: seed = 243; break;
        case 208: seed = 210; break;
        case 209: seed = 153; break;
        case 210: seed = 84; break;
        case 211: seed = 142; break;
        case 212: seed = 51; break;
        case 213: seed = 196; break;
        case 214: seed = 149; break;
        case 215: seed = 97; break;
        case 216: seed = 136; break;
        case 217: seed = 61; break;
        case 218: seed = 154; break;
        case 219: seed = 209; break;
        case 220: seed = 23; break;
        case 221: seed = 127; break;
        case 222: seed = 122; break;
        case 223: seed = 49; break;
        case 224: seed = 207; break;
        case 225: seed = 89; break;
        case 226: seed = 117; break;
        case 227: seed = 162; break;
        case 228: seed = 223; break;
        case 229: seed = 151; break;
        case 230: seed = 31; break;
        case 231: seed = 102; break;
        case 232: seed = 72; break;
        case 233: seed = 233; break;
        case 234: seed = 57; break;
        case 235: seed = 87; break;
        case 236: seed = 112; break;
        case 237: seed = 108; break;
        case 238: seed = 228; break;
        case 239: seed = 67; break;
        case 240: seed = 14; break;
        case 241: seed = 179; break;
        case 242: seed = 201; break;
        case 243: seed = 20; break;
        case 244: seed = 12; break;
        case 245: seed = 229; break;
        case 246: seed = 113; break;
        case 247: seed = 172; break;
        case 248: seed = 225; break;
        case 249: seed = 37; break;
        case 250: seed = 29; break;
        case 251: seed = 58; break;
        case 252: seed = 55; break;
        case 253: seed = 133; break;
        case 254: seed = 98; break;
        default: seed = 121; break;
      } 
      int mixed = paramInt2 ^ paramInt3;
      int evenKey = (mixed & 0xFF) - seed;
      if (evenKey < 0)
        evenKey += 256; 
      int oddKey = ((mixed & 0xFFFF) >>> 8) - seed;
      if (oddKey < 0)
        oddKey += 256; 
      for (int i = 0; i < arrayOfChar.length; i++) {
        if (i % 2 == 0) {
          arrayOfChar[i] = (char) (arrayOfChar[i] ^ evenKey);
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ arrayOfChar[i]) & 0xFF;
        } else {
          arrayOfChar[i] = (char) (arrayOfChar[i] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ arrayOfChar[i]) & 0xFF;
        } 
      } 
      internedTable[index] = new String(arrayOfChar).intern();
    } 
    return internedTable[index];
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
    throw (T) paramThrowable;
  }
}
