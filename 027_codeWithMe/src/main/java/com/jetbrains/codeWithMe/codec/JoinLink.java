package com.jetbrains.codeWithMe.codec;

import com.jetbrains.codeWithMe.invite.Buffer;
import com.jetbrains.codeWithMe.invite.CertPathException;
import com.jetbrains.codeWithMe.invite.Flags;
import com.jetbrains.codeWithMe.model.ArgPacker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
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

/**
 * A link made of four parts; the payload parts are verified before the JSON payload is read, and the first part
 * must match the origin stored in that payload.
 */
public class JoinLink {
  private static final String EMPTY = "";
  private static final CertPathFinder primaryProvider;

  private static final CertPathFinder fallbackProvider;
  private static final Function<Map<String, JsonElement>, String> sessionId;
  private static final Function<Map<String, JsonElement>, String> hostName;
  private static final Function<Map<String, JsonElement>, String> userName;

  private static final Function<Map<String, JsonElement>, String> displayName;

  private static final Function<Map<String, JsonElement>, String> email;

  private static final Function<Map<String, JsonElement>, Boolean> enabled;

  private static final Function<Map<String, JsonElement>, String> token;

  private static final Function<Map<String, JsonElement>, String> secret;

  private static final Function<Map<String, JsonElement>, Integer> port;

  private static final Function<Map<String, JsonElement>, Boolean> readOnly;
  private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> members;
  private static final Function<Map<String, JsonElement>, String> label;
  private static final Function<Map<String, JsonElement>, LocalDate> startDate;

  private static final Function<Map<String, JsonElement>, LocalDate> endDate;
  private static final Function<Map<String, JsonElement>, Boolean> guest;
  private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> meta;
  private static final Function<Map<String, JsonElement>, String> projectId;
  private static final Function<Map<String, JsonElement>, String> url;
  private static final Function<Map<String, JsonElement>, String> origin;

  private final String rawLink;
  private final Map<String, JsonElement> payload;

  public JoinLink(String link) throws Exception {
    this(link, false);
  }

  public JoinLink(String link, boolean isOldFormat) throws Exception {
    long seed = 3412218317488L;
    this.rawLink = link;
    String[] parts = link.split("");
    if (parts.length != 4) {
      throw new CertPathException(decodeString(2014283760 + 5770, 2014283760 + 1662, (int) seed));
    }

    JsonElement json = Json.Default.parseToJsonElement(decryptPayload(parts[1], parts[2], parts[3], isOldFormat));
    if (!(json instanceof JsonObject)) {
      throw new CertPathException(decodeString(2014283760 + 5771, 2014283760 + 26266, (int) seed));
    }
    this.payload = (JsonObject) json;
    if (!parts[0].equals(getOrigin())) {
      throw new CertPathException(decodeString(2014283760 + 5768, 2014283760 + 6483, (int) seed));
    }
  }

  public static JoinLink findMatching(String link, Iterable<String> validSessionIds) {
    try {
      if (link != null) {
        Set<String> sessionIds = StreamSupport.stream(validSessionIds.spliterator(), false).collect(Collectors.toSet());
        if (!sessionIds.isEmpty()) {
          JoinLink joinLink = new JoinLink(link);
          for (String id : joinLink.getMemberIds()) {
            if (sessionIds.contains(id)) {
              return joinLink;
            }
          }
        }
      }
    } catch (Exception ignored) {
    }

    return null;
  }

  public String getRawLink() {
    return this.rawLink;
  }

  public @Nullable String getSessionId() {
    return sessionId.apply(this.payload);
  }

  public @Nullable String getDisplayName() {
    return displayName.apply(this.payload);
  }

  public @Nullable String getProjectId() {
    return projectId.apply(this.payload);
  }

  public @Nullable String getSecret() {
    return secret.apply(this.payload);
  }

  public @Nullable String getUrl() {
    return url.apply(this.payload);
  }

  public boolean isGuest() {
    return Boolean.TRUE.equals(guest.apply(this.payload));
  }

  public boolean isActive() {
    return Boolean.TRUE.equals(enabled.apply(this.payload));
  }

  public @Nullable String getEmail() {
    return email.apply(this.payload);
  }

  public @Nullable String getOrigin() {
    return origin.apply(this.payload);
  }

  public int getPort() {
    Integer p = port.apply(this.payload);
    return p != null ? p : 0;
  }

  // members without a label are skipped
  public @NotNull Iterable<String> getMemberIds() {
    return StreamSupport.stream(members.apply(this.payload).spliterator(), false)
      .map((member) -> label.apply(member))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  public @Nullable LocalDate readDate(String fieldName) {
    return startDate.apply(findMemberByName(fieldName));
  }

  public @Nullable LocalDate readOptionalDate(String fieldName) {
    return endDate.apply(findMemberByName(fieldName));
  }

  public boolean hasFlag(String fieldName) {
    return Boolean.TRUE.equals(readOnly.apply(findMemberByName(fieldName)));
  }

  // an unknown member counts as expired, a member without an end date never expires
  public boolean isExpired(String fieldName) {
    Map<String, JsonElement> range = findMemberByName(fieldName);
    if (range.isEmpty()) {
      return true;
    } else {
      LocalDate endDate = JoinLink.endDate.apply(range);
      if (endDate == null) {
        return false;
      } else {
        LocalDate today = LocalDate.now();
        if (!endDate.isBefore(today)) {
          return false;
        } else {
          // past the end date, getPort() further days are still allowed
          return endDate.plusDays(1 + this.getPort()).isBefore(today);
        }
      }
    }
  }

  // returns -1 if it cannot read the field
  public int readInt(String fieldName) {
    try {
      String value = readStringOr(fieldName, decodeString(963495570 - (char) -7235, 963364500 + (char) -4295, (int) 32642714891804L));
      if (value == null) {
        return -1;
      }
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public @Nullable Boolean readBoolean(String fieldName) {
    String value = hostName.apply(meta.apply(findMemberByName(fieldName)));
    if (value == null) { // valid, e.g., if the flag is absent from the json object
      return null;
    } else {
      return Boolean.parseBoolean(value);
    }
  }

  public @Nullable String readString(String fieldName) {
    return userName.apply(meta.apply(findMemberByName(fieldName)));
  }

  public @Nullable String readStringOr(String fieldName, String old) {
    Function<Map<String, JsonElement>, String> read =
      decodeString(1091682030 + (char) -4127, -1091813100 - -(char) -8118, (int) 11911036058113L).equals(old) ?
      token : stringField(old);
    return read.apply(meta.apply(findMemberByName(fieldName)));
  }

  private @NotNull Map<String, JsonElement> findMemberByName(String name) {
    for (Map<String, JsonElement> member : members.apply(this.payload)) {
      if (name.equals(label.apply(member))) {
        return member;
      }
    }

    return Collections.emptyMap();
  }

  private static String decryptPayload(String rawEncryptionKey, String encodedNonce, String cipherText, boolean isOldFormat) throws Exception {
    try {
      long seed = 69494610632054L;
      Buffer verifier = new Buffer();
      CertPathFinder provider = isOldFormat ? fallbackProvider : primaryProvider;

      Object[] certificateArgs = ArgPacker.packArgs(cipherText);
      Method decodeCertificate = ArgPacker.resolveMethod(-7057231920447091895L, seed);
      byte[] certificateBytes;
      try {
        certificateBytes = (byte[]) decodeCertificate.invoke(null, certificateArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] findArgs = ArgPacker.packArgs(certificateBytes, Collections.emptySet(), false);
      Method find = ArgPacker.resolveMethod(-7198606564855987866L, seed);
      Flags certPath;
      try {
        certPath = (Flags) find.invoke(provider, findArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] headArgs = ArgPacker.packArgs();
      Method getHead = ArgPacker.resolveMethod(-7198540460540839331L, seed);
      Object pathHead;
      try {
        pathHead = getHead.invoke(certPath, headArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] keyArgs = ArgPacker.packArgs();
      Method getKey = ArgPacker.resolveMethod(-7053223781092643185L, seed);
      Object verificationKey;
      try {
        verificationKey = getKey.invoke(pathHead, keyArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] initArgs = ArgPacker.packArgs(verificationKey);
      Method init = ArgPacker.resolveMethod(-7057146205042935327L, seed);
      try {
        init.invoke(verifier, initArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] payloadArgs = ArgPacker.packArgs(rawEncryptionKey);
      Method decodePayloadBytes = ArgPacker.resolveMethod(-7057231920447091895L, seed);
      byte[] payloadBytes;
      try {
        payloadBytes = (byte[]) decodePayloadBytes.invoke(null, payloadArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] updateArgs = ArgPacker.packArgs(payloadBytes, 0, payloadBytes.length);
      Method update = ArgPacker.resolveMethod(-7058200044384682081L, seed);
      try {
        update.invoke(verifier, updateArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] signatureArgs = ArgPacker.packArgs(encodedNonce);
      Method decodeSignature = ArgPacker.resolveMethod(-7057231920447091895L, seed);
      byte[] signature;
      try {
        signature = (byte[]) decodeSignature.invoke(null, signatureArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      Object[] verifyArgs = ArgPacker.packArgs(signature);
      Method verify = ArgPacker.resolveMethod(-7058160389849527666L, seed);
      boolean verified;
      try {
        verified = (Boolean) verify.invoke(verifier, verifyArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }

      if (verified) {
        return new String(payloadBytes, StandardCharsets.UTF_8);
      } else {
        throw new CertPathException(decodeString(2039842410 - (char) -847, 2039842410 - (char) -5987, (int) seed));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  private static Function<Map<String, JsonElement>, Integer> intField(String name) {
    return extractField(name, element -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      }

      JsonPrimitive asString = ((JsonPrimitive) element);
      if (asString.isString()) {
        return null;
      }

      try {
        return Integer.parseInt(asString.getContent());
      } catch (NumberFormatException e) {
        return null;
      }
    });
  }

  private static Function<Map<String, JsonElement>, String> stringField(String name) {
    return extractField(name, element -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      } else {
        JsonPrimitive primitive = ((JsonPrimitive) element);
        return primitive.isString() ? primitive.getContent() : null;
      }
    });
  }

  private static Function<Map<String, JsonElement>, Boolean> booleanField(String name) {
    return extractField(name, element -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      } else {
        JsonPrimitive primitive = ((JsonPrimitive) element);
        return primitive.isString() ? null : Boolean.parseBoolean(primitive.getContent());
      }
    });
  }

  private static Function<Map<String, JsonElement>, LocalDate> dateField(String name) {
    return extractField(name, element -> {
      if (!(element instanceof JsonPrimitive)) {
        return null;
      } else {
        JsonPrimitive primitive = ((JsonPrimitive) element);
        return primitive.isString() ? parseIsoDate(primitive.getContent()) : null;
      }
    });
  }

  public static @Nullable LocalDate parseIsoDate(@NotNull String value) {
    try {
      return LocalDate.parse(value);
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> memberListField(String name) {
    return extractField(name, element -> {
      if (!(element instanceof JsonArray)) {
        return Collections.emptyList();
      } else {
        return ((JsonArray) element).stream().<Map<String, JsonElement>>map(member -> {
            if (!(member instanceof JsonObject)) {
              return null;
            } else {
              return (JsonObject) member;
            }
          })
          .filter(Objects::nonNull).collect(Collectors.toList());
      }
    });
  }

  private static <T> Function<Map<String, JsonElement>, T> extractField(String name, Function<JsonElement, T> tryCast) {
    return (parent) -> tryCast.apply(parent.get(name));
  }

  private static final String[] encodedStrings;

  private static final String[] decodedStrings;

  private static String decodeString(int constantIndex, int decodeKeyModifier1, int decodeKeyModifier2) {
    if (encodedStrings.length == 0) return "";
    int stringIndex = (constantIndex ^ decodeKeyModifier2 ^ 0x14CA) & 0xFFFF;
    if (decodedStrings[stringIndex] == null) {
      char[] decryptedCharArray = encodedStrings[stringIndex].toCharArray();
      int decodePass = 0xFF & decryptedCharArray[0];
      switch (decodePass) {
        case 0 : decodePass = 0xAE; break;
        case 1 : decodePass = 0x97; break;
        case 2 : decodePass = 0xF0; break;
        case 3 : decodePass = 0x35; break;
        case 4 : decodePass = 0x21; break;
        case 5 : decodePass = 0x61; break;
        case 6 : decodePass = 0x7B; break;
        case 7 : decodePass = 0xCF; break;
        case 8 : decodePass = 0x6; break;
        case 9 : decodePass = 0x20; break;
        case 10 : decodePass = 0x7A; break;
        case 11 : decodePass = 0x9B; break;
        case 12 : decodePass = 0xB9; break;
        case 13 : decodePass = 0x7E; break;
        case 14 : decodePass = 0x55; break;
        case 15 : decodePass = 0x1; break;
        case 16 : decodePass = 0xDA; break;
        case 17 : decodePass = 0x9E; break;
        case 18 : decodePass = 0xE; break;
        case 19 : decodePass = 0x29; break;
        case 20 : decodePass = 0x4F; break;
        case 21 : decodePass = 0x88; break;
        case 22 : decodePass = 0x68; break;
        case 23 : decodePass = 0xC3; break;
        case 24 : decodePass = 0x67; break;
        case 25 : decodePass = 0x7C; break;
        case 26 : decodePass = 0x1A; break;
        case 27 : decodePass = 0x93; break;
        case 28 : decodePass = 0xF6; break;
        case 29 : decodePass = 0x32; break;
        case 30 : decodePass = 0x8B; break;
        case 31 : decodePass = 0xA9; break;
        case 32 : decodePass = 0xD7; break;
        case 33 : decodePass = 0x49; break;
        case 34 : decodePass = 0xE7; break;
        case 35 : decodePass = 0x90; break;
        case 36 : decodePass = 0x27; break;
        case 37 : decodePass = 0xE0; break;
        case 38 : decodePass = 0xFC; break;
        case 39 : decodePass = 0xF9; break;
        case 40 : decodePass = 0x52; break;
        case 41 : decodePass = 0x14; break;
        case 42 : decodePass = 0x53; break;
        case 43 : decodePass = 0x60; break;
        case 44 : decodePass = 0x57; break;
        case 45 : decodePass = 0x3E; break;
        case 46 : decodePass = 0xA8; break;
        case 47 : decodePass = 0xD3; break;
        case 48 : decodePass = 0xBD; break;
        case 49 : decodePass = 0xC0; break;
        case 50 : decodePass = 0x2E; break;
        case 51 : decodePass = 0xAF; break;
        case 52 : decodePass = 0x22; break;
        case 53 : decodePass = 0xB1; break;
        case 54 : decodePass = 0x64; break;
        case 55 : decodePass = 0x4; break;
        case 56 : decodePass = 0x23; break;
        case 57 : decodePass = 0x98; break;
        case 58 : decodePass = 0x26; break;
        case 59 : decodePass = 0xA; break;
        case 60 : decodePass = 0x44; break;
        case 61 : decodePass = 0xAA; break;
        case 62 : decodePass = 0x5E; break;
        case 63 : decodePass = 0x82; break;
        case 64 : decodePass = 0x95; break;
        case 65 : decodePass = 0xED; break;
        case 66 : decodePass = 0xCD; break;
        case 67 : decodePass = 0x92; break;
        case 68 : decodePass = 0xC4; break;
        case 69 : decodePass = 0xE1; break;
        case 70 : decodePass = 0x39; break;
        case 71 : decodePass = 0xB8; break;
        case 72 : decodePass = 0x63; break;
        case 73 : decodePass = 0x28; break;
        case 74 : decodePass = 0xD1; break;
        case 75 : decodePass = 0xF1; break;
        case 76 : decodePass = 0xF8; break;
        case 77 : decodePass = 0x8; break;
        case 78 : decodePass = 0x56; break;
        case 79 : decodePass = 0xE3; break;
        case 80 : decodePass = 0xB0; break;
        case 81 : decodePass = 0x5D; break;
        case 82 : decodePass = 0xEB; break;
        case 83 : decodePass = 0xF5; break;
        case 84 : decodePass = 0xCC; break;
        case 85 : decodePass = 0xA3; break;
        case 86 : decodePass = 0xBF; break;
        case 87 : decodePass = 0xCB; break;
        case 88 : decodePass = 0x5B; break;
        case 89 : decodePass = 0xA0; break;
        case 90 : decodePass = 0x11; break;
        case 91 : decodePass = 0x74; break;
        case 92 : decodePass = 0x1B; break;
        case 93 : decodePass = 0xBB; break;
        case 94 : decodePass = 0x3B; break;
        case 95 : decodePass = 0xB4; break;
        case 96 : decodePass = 0xD0; break;
        case 97 : decodePass = 0x91; break;
        case 98 : decodePass = 0x2B; break;
        case 99 : decodePass = 0xD8; break;
        case 100 : decodePass = 0x9F; break;
        case 101 : decodePass = 0x3D; break;
        case 102 : decodePass = 0x5; break;
        case 103 : decodePass = 0x2A; break;
        case 104 : decodePass = 0x4C; break;
        case 105 : decodePass = 0xA2; break;
        case 106 : decodePass = 0x41; break;
        case 107 : decodePass = 0x6B; break;
        case 108 : decodePass = 0xFD; break;
        case 109 : decodePass = 0x76; break;
        case 110 : decodePass = 0x6E; break;
        case 111 : decodePass = 0x2D; break;
        case 112 : decodePass = 0x8E; break;
        case 113 : decodePass = 0x51; break;
        case 114 : decodePass = 0x72; break;
        case 115 : decodePass = 0x6F; break;
        case 116 : decodePass = 0xF4; break;
        case 117 : decodePass = 0xE8; break;
        case 118 : decodePass = 0x96; break;
        case 119 : decodePass = 0xE4; break;
        case 120 : decodePass = 0x24; break;
        case 121 : decodePass = 0xCE; break;
        case 122 : decodePass = 0x16; break;
        case 123 : decodePass = 0x87; break;
        case 124 : decodePass = 0xAD; break;
        case 125 : decodePass = 0xDF; break;
        case 126 : decodePass = 0xDD; break;
        case 127 : decodePass = 0xF; break;
        case 128 : decodePass = 0xF7; break;
        case 129 : decodePass = 0x38; break;
        case 130 : decodePass = 0xFE; break;
        case 131 : decodePass = 0x46; break;
        case 132 : decodePass = 0x8A; break;
        case 133 : decodePass = 0x84; break;
        case 134 : decodePass = 0xB; break;
        case 135 : decodePass = 0xBE; break;
        case 136 : decodePass = 0x1E; break;
        case 137 : decodePass = 0x2; break;
        case 138 : decodePass = 0x8F; break;
        case 139 : decodePass = 0x2F; break;
        case 140 : decodePass = 0xA6; break;
        case 141 : decodePass = 0x18; break;
        case 142 : decodePass = 0x99; break;
        case 143 : decodePass = 0x42; break;
        case 144 : decodePass = 0x48; break;
        case 145 : decodePass = 0xC5; break;
        case 146 : decodePass = 0x54; break;
        case 147 : decodePass = 0xB5; break;
        case 148 : decodePass = 0x62; break;
        case 149 : decodePass = 0xB3; break;
        case 150 : decodePass = 0x7D; break;
        case 151 : decodePass = 0x1F; break;
        case 152 : decodePass = 0x80; break;
        case 153 : decodePass = 0x7F; break;
        case 154 : decodePass = 0x33; break;
        case 155 : decodePass = 0xC9; break;
        case 156 : decodePass = 0x9; break;
        case 157 : decodePass = 0x9A; break;
        case 158 : decodePass = 0x0; break;
        case 159 : decodePass = 0x4B; break;
        case 160 : decodePass = 0xC2; break;
        case 161 : decodePass = 0x77; break;
        case 162 : decodePass = 0xDB; break;
        case 163 : decodePass = 0x4A; break;
        case 164 : decodePass = 0x71; break;
        case 165 : decodePass = 0x8D; break;
        case 166 : decodePass = 0x1C; break;
        case 167 : decodePass = 0xDC; break;
        case 168 : decodePass = 0x65; break;
        case 169 : decodePass = 0x5C; break;
        case 170 : decodePass = 0x4D; break;
        case 171 : decodePass = 0xF3; break;
        case 172 : decodePass = 0x59; break;
        case 173 : decodePass = 0x58; break;
        case 174 : decodePass = 0x30; break;
        case 175 : decodePass = 0xFA; break;
        case 176 : decodePass = 0xE9; break;
        case 177 : decodePass = 0xF2; break;
        case 178 : decodePass = 0xC6; break;
        case 179 : decodePass = 0x3; break;
        case 180 : decodePass = 0x7; break;
        case 181 : decodePass = 0x78; break;
        case 182 : decodePass = 0xD6; break;
        case 183 : decodePass = 0x50; break;
        case 184 : decodePass = 0xC7; break;
        case 185 : decodePass = 0x94; break;
        case 186 : decodePass = 0xC; break;
        case 187 : decodePass = 0xB2; break;
        case 188 : decodePass = 0x25; break;
        case 189 : decodePass = 0x3C; break;
        case 190 : decodePass = 0x43; break;
        case 191 : decodePass = 0x70; break;
        case 192 : decodePass = 0x79; break;
        case 193 : decodePass = 0x45; break;
        case 194 : decodePass = 0xBA; break;
        case 195 : decodePass = 0x4E; break;
        case 196 : decodePass = 0xAC; break;
        case 197 : decodePass = 0xD4; break;
        case 198 : decodePass = 0xC8; break;
        case 199 : decodePass = 0x19; break;
        case 200 : decodePass = 0x2C; break;
        case 201 : decodePass = 0xA5; break;
        case 202 : decodePass = 0xD; break;
        case 203 : decodePass = 0xB6; break;
        case 204 : decodePass = 0x86; break;
        case 205 : decodePass = 0xEA; break;
        case 206 : decodePass = 0xFB; break;
        case 207 : decodePass = 0xB7; break;
        case 208 : decodePass = 0x13; break;
        case 209 : decodePass = 0x5A; break;
        case 210 : decodePass = 0x75; break;
        case 211 : decodePass = 0x37; break;
        case 212 : decodePass = 0x17; break;
        case 213 : decodePass = 0x6A; break;
        case 214 : decodePass = 0xA4; break;
        case 215 : decodePass = 0xC1; break;
        case 216 : decodePass = 0x9C; break;
        case 217 : decodePass = 0x83; break;
        case 218 : decodePass = 0x10; break;
        case 219 : decodePass = 0xEC; break;
        case 220 : decodePass = 0xE5; break;
        case 221 : decodePass = 0xCA; break;
        case 222 : decodePass = 0x69; break;
        case 223 : decodePass = 0x47; break;
        case 224 : decodePass = 0x85; break;
        case 225 : decodePass = 0x5F; break;
        case 226 : decodePass = 0x12; break;
        case 227 : decodePass = 0xA1; break;
        case 228 : decodePass = 0xEE; break;
        case 229 : decodePass = 0xE6; break;
        case 230 : decodePass = 0x3A; break;
        case 231 : decodePass = 0xD5; break;
        case 232 : decodePass = 0x36; break;
        case 233 : decodePass = 0x34; break;
        case 234 : decodePass = 0x9D; break;
        case 235 : decodePass = 0x31; break;
        case 236 : decodePass = 0x1D; break;
        case 237 : decodePass = 0x89; break;
        case 238 : decodePass = 0xDE; break;
        case 239 : decodePass = 0xEF; break;
        case 240 : decodePass = 0x15; break;
        case 241 : decodePass = 0xD2; break;
        case 242 : decodePass = 0xA7; break;
        case 243 : decodePass = 0xBC; break;
        case 244 : decodePass = 0xD9; break;
        case 245 : decodePass = 0x6D; break;
        case 246 : decodePass = 0x81; break;
        case 247 : decodePass = 0xFF; break;
        case 248 : decodePass = 0x8C; break;
        case 249 : decodePass = 0xAB; break;
        case 250 : decodePass = 0x66; break;
        case 251 : decodePass = 0x73; break;
        case 252 : decodePass = 0xE2; break;
        case 253 : decodePass = 0x3F; break;
        case 254 : decodePass = 0x40; break;
        default : decodePass = 0x6C; break;
      }
      int keyBits = decodeKeyModifier1 ^ decodeKeyModifier2;
      int evenKey = (keyBits & 0xFF) - decodePass;
      if (evenKey < 0) {
        evenKey += 0x100;
      }
      int oddKey = ((keyBits & 0xFFFF) >>> 8) - decodePass;
      if (oddKey < 0) {
        oddKey += 0x100;
      }
      // even and odd positions each use their own rolling key, fed by the decoded character
      for (int i = 0; i < decryptedCharArray.length; i++) {
        if ((i % 2) == 0) {
          decryptedCharArray[i] ^= evenKey;
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ decryptedCharArray[i]) & 0xFF;
        } else {
          decryptedCharArray[i] ^= oddKey;
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ decryptedCharArray[i]) & 0xFF;
        }
      }
      decodedStrings[stringIndex] = new String(decryptedCharArray).intern();
    }
    return decodedStrings[stringIndex];
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  static {
    try {
      long seed = 126122522080215L;

      // the string table is packed in two strings of length-prefixed parts, each part masked with its own key
      String[] strings = new String[24];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      int partLength = '\u0015';
      int offset = -1;
      int mask = 74;
      boolean lastPart = false;
      while (packedLength > 0) {
        char[] chars = packed.substring(++offset, offset + partLength).toCharArray();
        int i = 0;
        do {
          int magic;
          switch (i % 7) {
            case 0 : magic = 0x3E; break;
            case 1 : magic = 0x8; break;
            case 2 : magic = 0x7A; break;
            case 3 : magic = 0x11; break;
            case 4 : magic = 0x70; break;
            case 5 : magic = 0x7A; break;
            default : magic = 0x25; break;
          }
          chars[i] ^= (mask ^ magic);
          i++;
        } while (i < chars.length);
        strings[count++] = new String(chars).intern();
        if ((offset += partLength) < packedLength) {
          partLength = packed.charAt(offset);
          continue;
        }
        if (lastPart) {
          break;
        }
        lastPart = true;
        packed = "";
        packedLength = packed.length();
        partLength = '\u000b';
        offset = -1;
        mask = 80;
      }
      encodedStrings = count == 0 ? new String[0] : strings;
      decodedStrings = new String[24];

      Object[] primaryArgs = ArgPacker.packArgs();
      Method primaryFactory = ArgPacker.resolveMethod(8094643855676214966L, seed);
      CertPathFinder primary;
      try {
        primary = (CertPathFinder) primaryFactory.invoke(null, primaryArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      primaryProvider = primary;

      Object[] fallbackArgs = ArgPacker.packArgs();
      Method fallbackFactory = ArgPacker.resolveMethod(8094521291129108334L, seed);
      CertPathFinder fallback;
      try {
        fallback = (CertPathFinder) fallbackFactory.invoke(null, fallbackArgs);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
      fallbackProvider = fallback;

      sessionId = stringField(decodeString(807391200 + (char) -26821, 807391200 + (char) -21307, (int) seed));
      hostName = stringField(decodeString(807391200 + (char) -26822, 807391200 + 29149, (int) seed));
      userName = stringField(decodeString(807391200 + (char) -26827, 807391200 + (char) -23505, (int) seed));
      displayName = stringField(decodeString(807391200 + (char) -26828, 807391200 + (char) -29293, (int) seed));
      email = stringField(decodeString(807391200 + (char) -26825, 807391200 + (char) -24638, (int) seed));
      enabled = booleanField(decodeString(807391200 + (char) -26826, 807391200 + (char) -24559, (int) seed));
      token = stringField(decodeString(807391200 + (char) -26831, -807391200 - 20211, (int) seed));
      secret = stringField(decodeString(807391200 + (char) -26832, -807391200 + -(char) -25023, (int) seed));
      port = intField(decodeString(807391200 + (char) -26829, 807391200 + (char) -29406, (int) seed));
      readOnly = booleanField(decodeString(807391200 + (char) -26830, -807391200 + -(char) -29960, (int) seed));
      members = memberListField(decodeString(807391200 + (char) -26835, 807391200 + (char) -22862, (int) seed));
      label = stringField(decodeString(807391200 + (char) -26836, 807391200 + (char) -23358, (int) seed));
      startDate = dateField(decodeString(807391200 + (char) -26833, -807391200 + -(char) -20893, (int) seed));
      endDate = dateField(decodeString(807391200 + (char) -26834, -807391200 + -(char) -23084, (int) seed));
      guest = booleanField(decodeString(807391200 + (char) -26839, 807391200 + 30684, (int) seed));
      meta = extractField(decodeString(807391200 + (char) -26840, 807391200 + 29248, (int) seed), json -> {
        if (json instanceof JsonObject) {
          return (JsonObject) json;
        }
        return Collections.emptyMap();
      });
      projectId = stringField(decodeString(807391200 + (char) -26823, -807391200 - 18328, (int) seed));
      url = stringField(decodeString(807391200 + (char) -26837, 807391200 + 25920, (int) seed));
      origin = stringField(decodeString(807391200 + (char) -26838, -807391200 - 31916, (int) seed));
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }
}
