/*
 * Checks a CMS signed-data blob against an expected content array and returns a SignedResult built
 * from the signed bytes and a VerificationContext. Every library step in verify goes through a
 * small static helper that links a CallSite once, keeps it in a shared CallSiteLinkage slot, and
 * then calls the slot's target with invokeExact, passing the fixed key pair along. The int from
 * resolveFlag decides, at several points in verify, which branch runs. Error messages come from
 * decodeString, which decodes entries of a string table built in the static initializer and caches
 * the results. Any CMSException, IOException or OperatorCreationException raised along the way
 * reaches the caller as a VerificationException that keeps the cause.
 */
package com.jetbrains.codeWithMe.signing;

import com.jetbrains.rd.ide.model.j;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.Store;

/**
 * Checks CMS signed data with a single signer and returns its signed content
 * together with the verification context built for the signer certificate.
 */
public final class CmsSignatureVerifier {
  /**
   * Assigned once, at the end of the static initializer, and shared by every instance and thread.
   */
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;
  /**
   * Set only by the constructor; verify reaches this state by handing the instance itself to
   * configOf and isNegated, not by reading the fields directly.
   */
  private final VerifierConfig source;
  private final boolean negated;

  private static <T> Selector<T> wrapSelector(Selector<T> selector) {
    return new SelectorWrapper(selector);
  }

  private static CMSException passThrough(CMSException error) {
    return error;
  }

  public CmsSignatureVerifier(VerifierConfig source, boolean negated) {
    this.source = source;
    this.negated = negated;
  }


  /**
   * Parses signedData, requires at most one signer, and finds that signer's certificate in the
   * embedded store. It then builds a context, checks the signature with a verifier made for the
   * context's certificate, and compares the signed content with content before returning. Each
   * helper call takes two longs: a per-call constant and key. A failing check throws
   * VerificationException with a decoded message, and library exceptions are wrapped in the catch
   * at the end, so no partial result is ever returned.
   */
  public SignedResult verify(byte[] signedData, byte[] content) throws VerificationException {
    // The low 32 bits of key are the salt in every decodeString call, so changing key shifts the
    // table index each message lookup derives; it is also the second long passed to every
    // call-site helper.
    long key = 131994226646864L;
    // Read once and reused for every branch below; the same local is incremented and handed to
    // recordCount at the end.
    int flag = resolveFlag(-2484512953340286269L, key);
    SignedResult result;
    try {
      // Malformed input makes the library constructor throw CMSException, which the catch below
      // turns into VerificationException.
      var cmsSignedData = new CMSSignedData(signedData);
      Store certStore = parseStore(cmsSignedData, -2477209232365972713L, key);
      // The store from signerStore is handed straight to signerCollection; that collection then
      // feeds the emptiness test, the size check and the iterator that yields the signer.
      Collection signerInfos = signerCollection(signerStore(cmsSignedData, -2477010563268102181L, key), -2477078947830991561L, key);
      // Starts as 0 or 1 from hasAny, so with flag equal to zero the count stays at most 1 and the
      // check for more than one signer below cannot fire.
      int signerCount = hasAny(signerInfos, -2485915293945015475L, key) ? 1 : 0;
      // On the nonzero-flag path a positive hasAny result throws at once; otherwise the 0/1 value
      // is replaced by the full count from sizeOf, so a count of 3, for example, reaches the check
      // below and is rejected.
      if (flag != 0) {
        if (signerCount != 0) {
          throw new VerificationException(decodeString(-1291694850 - -483, 1291694850 + 13889, (int) key));
        }
        signerCount = sizeOf(signerInfos, -2485942604741952266L, key);
      }
      // Only a single signer is accepted; the rest of the method uses just the first element of
      // the signer collection.
      if (signerCount > 1) {
        throw new VerificationException(decodeString(-1291694850 - -482, -1291694850 - -2903, (int) key));
      }
      // The element is cast directly; anything other than SignerInformation raises
      // ClassCastException, which the catch clause below does not cover.
      SignerInformation signerInfo = (SignerInformation) firstElement(iteratorOf(signerInfos, -2485753754973514556L, key), -2477183931834152455L, key);
      // The signer id of that SignerInformation is used as the selector for a lookup in the
      // certificate store taken from the same CMS structure.
      Collection candidates = selectSigners(certStore, signerIdOf(signerInfo, -2485787266270989431L, key), -2485574945168170296L, key);
      // Holds the candidate collection until the nonzero-flag path replaces it with the
      // collection's single element; the cast below needs an X509CertificateHolder.
      Object selected = candidates;
      if (flag != 0) {
        // Zero matches and two or more matches are rejected alike; only exactly one certificate
        // for the signer id is accepted.
        if (countOf(candidates, -2485942604741952266L, key) != 1) {
          throw new VerificationException(decodeString(-1291694850 - -485, 1291694850 + 3034, (int) key));
        }
        selected = firstHolder(iteratorOfHolders(candidates, -2485753754973514556L, key), -2477183931834152455L, key);
      }
      var selectedCert = (X509CertificateHolder) selected;
      // Collects the encoded form of every certificate that the second store lookup yields; it
      // goes into the context together with the selected certificate.
      var allCerts = new ArrayList<byte[]>();
      // A second lookup over the same store, this time with a Selector derived from the signer id
      // by selectorFor instead of the raw id.
      Iterator matches = iteratorOfMatches(selectMatches(certStore, selectorFor(signerIdFromInfo(signerInfo, -2485787266270989431L, key), -2485682916323317004L, key), -2485574945168170296L, key), -2485753754973514556L, key);
      // On the nonzero-flag path the loop drains the iterator. With flag equal to zero it leaves
      // after the first element without adding anything, so allCerts stays empty.
      while (hasNext(matches, -2477352690047757217L, key)) {
        Object encoded = nextElement(matches, -2477183931834152455L, key);
        // Elements that are not X509CertificateHolder are skipped, so allCerts holds only encoded
        // certificate holders, in iteration order.
        if (flag != 0 && encoded instanceof X509CertificateHolder holder) {
          addHolder(allCerts, encodedCertOf(holder, -2485475770454149008L, key), -2477330769226213163L, key);
        }
        if (flag == 0) {
          break;
        }
      }
      VerifierConfig config = configOf(this, -2485536921805380785L, key);
      byte[] encodedCert = encodedHolder(selectedCert, -2485475770454149008L, key);
      // The stored flag is read back through a call site and inverted on the nonzero-flag path
      // before it reaches newContext.
      boolean negatedFlag = isNegated(this, -2485343456435022822L, key);
      if (flag != 0) {
        negatedFlag = !negatedFlag;
      }
      // The context receives the configuration, the encoded signer certificate and the list of
      // encoded matches; the certificate used for the signature check below is then read back out
      // of this context.
      var context = newContext(config, encodedCert, allCerts, negatedFlag, -2485370453123206520L, key);
      // The verifier comes from the shared builder and the context's X509Certificate; a false
      // result throws, and a verifier that cannot be built surfaces as OperatorCreationException
      // and is wrapped by the catch.
      if (!verifiesWith(signerInfo, verifierFor(verifierBuilderOf(-2485187800495499090L, key), certificateOf(context, -2485219319017328667L, key), -2485052362953647741L, key), -2485120408846909881L, key)) {
        throw new VerificationException(decodeString(-1291694850 - -484, 1291694850 + 57, (int) key));
      }
      // The signed content is written into an in-memory buffer so it can be handled as one byte
      // array for the length and equality checks.
      var digestedData = new ByteArrayOutputStream();
      writeContent(signedContent(cmsSignedData, -2484883873461289749L, key), digestedData, -2484933958966773366L, key);
      var digestedContentData = toBytes(digestedData, -2484725955194821625L, key);
      byte[] projectedPayload = digestedContentData;
      if (flag != 0) {
        // The signed bytes must be at least as long as content: 40 signed bytes with 32 expected
        // pass, while 40 with 48 expected throws here.
        if (digestedContentData.length < content.length) {
          throw new VerificationException(decodeString(-1291694850 - -487, -1291694850 - 4250, (int) key));
        }
        // Keeps the first content.length bytes; with the 40/32 example the 32-byte prefix goes on
        // to the comparison.
        projectedPayload = truncateTo(digestedContentData, content.length, -2484832907258787888L, key);
      }
      byte[] payloadSource = projectedPayload;
      if (flag != 0) {
        // A mismatch of the prefix throws; on success payloadSource switches back to the full
        // signed bytes, not the compared prefix.
        if (!matchesContent(projectedPayload, content, -2484640464946311670L, key)) {
          throw new VerificationException(decodeString(-1291694850 - -486, 1291694850 - 12396, (int) key));
        }
        payloadSource = digestedContentData;
      }
      // combine receives the chosen source and both lengths, 32 and 40 in the example above; its
      // output is what SignedResult carries.
      var allocatedPayload = combine(payloadSource, content.length, digestedContentData.length, -2484701052650117705L, key);
      result = new SignedResult(allocatedPayload, context);
    } catch (CMSException | IOException | OperatorCreationException e) {
      // The message is produced through the messageOf call site from the caught exception instead
      // of calling getMessage directly.
      throw new VerificationException(messageOf(e, -2484454160509678269L, key), e);
    }
    // Runs only after the whole check succeeded; when flagCheck returns false the flag is bumped
    // by one and passed to recordCount, and the result is returned in either case.
    if (!flagCheck(-2484309279972807538L, key)) {
      flag++;
      recordCount(flag, -2484438702704060235L, key);
    }
    return result;
  }

  // Decodes the packed string table used by decodeString.
  static {
    // Six slots, matching the size of decodedStrings; a seventh segment would overflow this array.
    String[] values = new String[6];
    int count = 0;
    String value = "";
    int valueLength = "".length();
    // Holds the length of the segment being read; the first table starts with '\n' (10) and the
    // second with '$' (36), and later lengths are read from the char after each segment.
    char state = '\n';
    // Starts at -1 because the loop increments it before slicing, so the first segment begins at
    // position 0.
    int index = -1;
    // Combined with the per-position salt below; the first table uses 47 and the second 48.
    int mask = 47;
    boolean secondTable = false;
    while (true) {
      index++;
      // Takes the chars from index to index + state; the source must hold at least that many chars
      // or substring throws.
      char[] data = value.substring(index, index + state).toCharArray();
      int position = 0;
      // A do-while, so every segment must be non-empty; a zero length would still touch data[0].
      do {
        int salt;
        // The salt repeats with period 7 over positions within the segment, and each char is XORed
        // with mask ^ salt. At position 9 of the first table, 9 % 7 = 2 gives salt 91, and 47 ^ 91
        // = 116 is the XOR key.
        switch (position % 7) {
          case 0:
            salt = 66;
            break;
          case 1:
            salt = 67;
            break;
          case 2:
            salt = 91;
            break;
          case 3:
            salt = 29;
            break;
          case 4:
            salt = 104;
            break;
          case 5:
            salt = 120;
            break;
          default:
            salt = 114;
            break;
        }
        data[position] = (char) (data[position] ^ (mask ^ salt));
        position++;
      } while (position < data.length);
      // Interned, so equal entries share one instance.
      values[count++] = new String(data).intern();
      // Skips past the segment; if chars remain, the char at the new index is the next segment's
      // length and the loop continues from the char after it.
      index += state;
      if (index < valueLength) {
        state = value.charAt(index);
        continue;
      }
      // The second source ends the loop; reaching the end of the first switches to the second
      // source, resetting the length, position and mask.
      if (secondTable) {
        break;
      }
      value = "";
      valueLength = "".length();
      state = '$';
      index = -1;
      mask = 48;
      secondTable = true;
    }
    // The tables are assigned only after both sources are fully read, so decodeString never sees a
    // partly filled table once the class is initialized.
    encodedStrings = values;
    decodedStrings = new String[6];
    // Uses the Bouncy Castle digest calculator provider; the builder is created once for the
    // class.
    verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
  }

  private static final String[] encodedStrings;
  private static final String[] decodedStrings;


  /**
   * Returns the decoded form of one encodedStrings entry, decoding it on first use and caching it
   * in decodedStrings. cellIndex and salt together choose the slot, while mask and salt together
   * form the 16-bit key. Concurrent first calls may both decode, but they decode the same data the
   * same way and store equal interned strings.
   */
  private static String decodeString(int cellIndex, int mask, int salt) {
    // XOR of the two ints with a constant, cut to 16 bits; the result must land in 0 to 5, or the
    // table access throws ArrayIndexOutOfBoundsException.
    int index = ((cellIndex ^ salt ^ 0xffff91b1) & 0x00ffff);
    if (decodedStrings[index] == null) {
      char[] data = encodedStrings[index].toCharArray();
      int base;
      // Only the low byte of the first char is used, so this table covers every value: 0 to 254
      // have their own case and 255 falls to the default.
      switch (data[0] & 255) {
        case 0:
          base = 168;
          break;
        case 1:
          base = 34;
          break;
        case 2:
          base = 175;
          break;
        case 3:
          base = 70;
          break;
        case 4:
          base = 154;
          break;
        case 5:
          base = 126;
          break;
        case 6:
          base = 120;
          break;
        case 7:
          base = 50;
          break;
        case 8:
          base = 7;
          break;
        case 9:
          base = 165;
          break;
        case 10:
          base = 207;
          break;
        case 11:
          base = 180;
          break;
        case 12:
          base = 55;
          break;
        case 13:
          base = 210;
          break;
        case 14:
          base = 19;
          break;
        case 15:
          base = 53;
          break;
        case 16:
          base = 247;
          break;
        case 17:
          base = 232;
          break;
        case 18:
          base = 161;
          break;
        case 19:
          base = 143;
          break;
        case 20:
          base = 45;
          break;
        case 21:
          base = 36;
          break;
        case 22:
          base = 178;
          break;
        case 23:
          base = 124;
          break;
        case 24:
          base = 27;
          break;
        case 25:
          base = 107;
          break;
        case 26:
          base = 134;
          break;
        case 27:
          base = 92;
          break;
        case 28:
          base = 229;
          break;
        case 29:
          base = 93;
          break;
        case 30:
          base = 43;
          break;
        case 31:
          base = 81;
          break;
        case 32:
          base = 9;
          break;
        case 33:
          base = 139;
          break;
        case 34:
          base = 3;
          break;
        case 35:
          base = 98;
          break;
        case 36:
          base = 11;
          break;
        case 37:
          base = 190;
          break;
        case 38:
          base = 218;
          break;
        case 39:
          base = 140;
          break;
        case 40:
          base = 174;
          break;
        case 41:
          base = 146;
          break;
        case 42:
          base = 49;
          break;
        case 43:
          base = 83;
          break;
        case 44:
          base = 32;
          break;
        case 45:
          base = 10;
          break;
        case 46:
          base = 97;
          break;
        case 47:
          base = 141;
          break;
        case 48:
          base = 182;
          break;
        case 49:
          base = 198;
          break;
        case 50:
          base = 26;
          break;
        case 51:
          base = 96;
          break;
        case 52:
          base = 159;
          break;
        case 53:
          base = 54;
          break;
        case 54:
          base = 37;
          break;
        case 55:
          base = 23;
          break;
        case 56:
          base = 230;
          break;
        case 57:
          base = 162;
          break;
        case 58:
          base = 132;
          break;
        case 59:
          base = 2;
          break;
        case 60:
          base = 48;
          break;
        case 61:
          base = 117;
          break;
        case 62:
          base = 189;
          break;
        case 63:
          base = 6;
          break;
        case 64:
          base = 183;
          break;
        case 65:
          base = 33;
          break;
        case 66:
          base = 244;
          break;
        case 67:
          base = 209;
          break;
        case 68:
          base = 91;
          break;
        case 69:
          base = 57;
          break;
        case 70:
          base = 206;
          break;
        case 71:
          base = 224;
          break;
        case 72:
          base = 185;
          break;
        case 73:
          base = 133;
          break;
        case 74:
          base = 250;
          break;
        case 75:
          base = 60;
          break;
        case 76:
          base = 82;
          break;
        case 77:
          base = 135;
          break;
        case 78:
          base = 66;
          break;
        case 79:
          base = 14;
          break;
        case 80:
          base = 0;
          break;
        case 81:
          base = 47;
          break;
        case 82:
          base = 119;
          break;
        case 83:
          base = 166;
          break;
        case 84:
          base = 177;
          break;
        case 85:
          base = 76;
          break;
        case 86:
          base = 67;
          break;
        case 87:
          base = 216;
          break;
        case 88:
          base = 61;
          break;
        case 89:
          base = 241;
          break;
        case 90:
          base = 41;
          break;
        case 91:
          base = 8;
          break;
        case 92:
          base = 201;
          break;
        case 93:
          base = 121;
          break;
        case 94:
          base = 89;
          break;
        case 95:
          base = 113;
          break;
        case 96:
          base = 105;
          break;
        case 97:
          base = 106;
          break;
        case 98:
          base = 13;
          break;
        case 99:
          base = 78;
          break;
        case 100:
          base = 171;
          break;
        case 101:
          base = 227;
          break;
        case 102:
          base = 231;
          break;
        case 103:
          base = 217;
          break;
        case 104:
          base = 219;
          break;
        case 105:
          base = 90;
          break;
        case 106:
          base = 239;
          break;
        case 107:
          base = 63;
          break;
        case 108:
          base = 197;
          break;
        case 109:
          base = 100;
          break;
        case 110:
          base = 184;
          break;
        case 111:
          base = 138;
          break;
        case 112:
          base = 144;
          break;
        case 113:
          base = 156;
          break;
        case 114:
          base = 164;
          break;
        case 115:
          base = 52;
          break;
        case 116:
          base = 56;
          break;
        case 117:
          base = 69;
          break;
        case 118:
          base = 74;
          break;
        case 119:
          base = 40;
          break;
        case 120:
          base = 246;
          break;
        case 121:
          base = 114;
          break;
        case 122:
          base = 240;
          break;
        case 123:
          base = 170;
          break;
        case 124:
          base = 251;
          break;
        case 125:
          base = 252;
          break;
        case 126:
          base = 128;
          break;
        case 127:
          base = 29;
          break;
        case 128:
          base = 103;
          break;
        case 129:
          base = 4;
          break;
        case 130:
          base = 86;
          break;
        case 131:
          base = 71;
          break;
        case 132:
          base = 111;
          break;
        case 133:
          base = 158;
          break;
        case 134:
          base = 16;
          break;
        case 135:
          base = 39;
          break;
        case 136:
          base = 116;
          break;
        case 137:
          base = 193;
          break;
        case 138:
          base = 129;
          break;
        case 139:
          base = 68;
          break;
        case 140:
          base = 17;
          break;
        case 141:
          base = 235;
          break;
        case 142:
          base = 196;
          break;
        case 143:
          base = 137;
          break;
        case 144:
          base = 142;
          break;
        case 145:
          base = 79;
          break;
        case 146:
          base = 199;
          break;
        case 147:
          base = 148;
          break;
        case 148:
          base = 125;
          break;
        case 149:
          base = 122;
          break;
        case 150:
          base = 136;
          break;
        case 151:
          base = 123;
          break;
        case 152:
          base = 172;
          break;
        case 153:
          base = 191;
          break;
        case 154:
          base = 94;
          break;
        case 155:
          base = 101;
          break;
        case 156:
          base = 238;
          break;
        case 157:
          base = 208;
          break;
        case 158:
          base = 204;
          break;
        case 159:
          base = 131;
          break;
        case 160:
          base = 205;
          break;
        case 161:
          base = 245;
          break;
        case 162:
          base = 59;
          break;
        case 163:
          base = 186;
          break;
        case 164:
          base = 42;
          break;
        case 165:
          base = 102;
          break;
        case 166:
          base = 28;
          break;
        case 167:
          base = 87;
          break;
        case 168:
          base = 151;
          break;
        case 169:
          base = 109;
          break;
        case 170:
          base = 220;
          break;
        case 171:
          base = 155;
          break;
        case 172:
          base = 248;
          break;
        case 173:
          base = 181;
          break;
        case 174:
          base = 234;
          break;
        case 175:
          base = 176;
          break;
        case 176:
          base = 153;
          break;
        case 177:
          base = 99;
          break;
        case 178:
          base = 73;
          break;
        case 179:
          base = 228;
          break;
        case 180:
          base = 1;
          break;
        case 181:
          base = 46;
          break;
        case 182:
          base = 194;
          break;
        case 183:
          base = 211;
          break;
        case 184:
          base = 237;
          break;
        case 185:
          base = 179;
          break;
        case 186:
          base = 112;
          break;
        case 187:
          base = 213;
          break;
        case 188:
          base = 75;
          break;
        case 189:
          base = 212;
          break;
        case 190:
          base = 249;
          break;
        case 191:
          base = 30;
          break;
        case 192:
          base = 95;
          break;
        case 193:
          base = 221;
          break;
        case 194:
          base = 22;
          break;
        case 195:
          base = 31;
          break;
        case 196:
          base = 24;
          break;
        case 197:
          base = 77;
          break;
        case 198:
          base = 85;
          break;
        case 199:
          base = 243;
          break;
        case 200:
          base = 236;
          break;
        case 201:
          base = 38;
          break;
        case 202:
          base = 152;
          break;
        case 203:
          base = 12;
          break;
        case 204:
          base = 242;
          break;
        case 205:
          base = 223;
          break;
        case 206:
          base = 255;
          break;
        case 207:
          base = 18;
          break;
        case 208:
          base = 65;
          break;
        case 209:
          base = 20;
          break;
        case 210:
          base = 145;
          break;
        case 211:
          base = 203;
          break;
        case 212:
          base = 80;
          break;
        case 213:
          base = 200;
          break;
        case 214:
          base = 130;
          break;
        case 215:
          base = 88;
          break;
        case 216:
          base = 72;
          break;
        case 217:
          base = 195;
          break;
        case 218:
          base = 187;
          break;
        case 219:
          base = 214;
          break;
        case 220:
          base = 62;
          break;
        case 221:
          base = 21;
          break;
        case 222:
          base = 253;
          break;
        case 223:
          base = 118;
          break;
        case 224:
          base = 147;
          break;
        case 225:
          base = 15;
          break;
        case 226:
          base = 149;
          break;
        case 227:
          base = 202;
          break;
        case 228:
          base = 44;
          break;
        case 229:
          base = 110;
          break;
        case 230:
          base = 108;
          break;
        case 231:
          base = 58;
          break;
        case 232:
          base = 215;
          break;
        case 233:
          base = 192;
          break;
        case 234:
          base = 25;
          break;
        case 235:
          base = 127;
          break;
        case 236:
          base = 51;
          break;
        case 237:
          base = 254;
          break;
        case 238:
          base = 104;
          break;
        case 239:
          base = 173;
          break;
        case 240:
          base = 35;
          break;
        case 241:
          base = 150;
          break;
        case 242:
          base = 188;
          break;
        case 243:
          base = 84;
          break;
        case 244:
          base = 64;
          break;
        case 245:
          base = 160;
          break;
        case 246:
          base = 167;
          break;
        case 247:
          base = 163;
          break;
        case 248:
          base = 233;
          break;
        case 249:
          base = 5;
          break;
        case 250:
          base = 225;
          break;
        case 251:
          base = 157;
          break;
        case 252:
          base = 222;
          break;
        case 253:
          base = 226;
          break;
        case 254:
          base = 115;
          break;
        default:
          base = 169;
          break;
      }
      // Its low byte and second byte each become a starting seed after subtracting base modulo
      // 256. For example, pass 0x1234 with base 0x50 gives seed1 = 0x34 - 0x50 + 256 = 228 and
      // seed2 = 0x12 - 0x50 + 256 = 194.
      int pass = (mask ^ salt);
      int seed1 = (pass & 0x000000ff) - base;
      if (seed1 < 0) {
        seed1 += 256;
      }
      int seed2 = ((pass & 0x0000ffff) >>> 8) - base;
      if (seed2 < 0) {
        seed2 += 256;
      }
      // Even and odd positions use separate seeds. After each char a seed is rotated right by 3
      // within eight bits and XORed with the char just decoded, so each char depends on the
      // decoded chars before it of the same parity. For example, 228 (0xE4) rotates to 0x1C | 0x80
      // = 156.
      for (int i = 0; i < data.length; i++) {
        if (i % 2 == 0) {
          data[i] = (char) (data[i] ^ seed1);
          seed1 = ((seed1 >>> 3) | (seed1 << 5)) & 0x000000ff;
          seed1 = (seed1 ^ data[i]) & 0x000000ff;
        } else {
          data[i] = (char) (data[i] ^ seed2);
          seed2 = ((seed2 >>> 3) | (seed2 << 5)) & 0x000000ff;
          seed2 = (seed2 ^ data[i]) & 0x000000ff;
        }
      }
      // Caching means each slot is decoded at most once per thread race; later calls skip straight
      // to the return.
      decodedStrings[index] = new String(data).intern();
    }
    return decodedStrings[index];
  }


  /**
   * Yields the int that steers verify's branches. Cell 0 holds the linked CallSite; the first call
   * links it through the shared bootstrap handle with an empty name and type (long, long) -> int,
   * and later calls reuse it. A LinkageError during linking is kept in the cell, so every later
   * call rethrows that same error instead of trying to link again.
   */
  private static int resolveFlag(long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType1()), null);
      } catch (LinkageError error) {
        cell = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's static type to be exactly (long, long) int, which is why the
      // result is cast to int right at the call; a different cast would throw
      // WrongMethodTypeException.
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(k1, k2);
    }
    catch (Throwable thrown) {
      // pass rethrows whatever the target threw, checked or not, unchanged; its RuntimeException
      // return type only lets the compiler see that this branch ends.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Looks up a static method with an empty name on j that has the bootstrap shape, once, and keeps
   * it in cell 1. Every other helper links its own site through this handle, so a failure here
   * shows up at each helper's first use.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(j.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException e) {
        // Reflective failures are turned into the matching LinkageError by failure so they fit the
        // slot's error field and are rethrown on every later lookup.
        cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        cell = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * The usual bootstrap shape: a Lookup, a name and the site's MethodType in, a CallSite out; site
   * checks the linked target against that third argument.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType siteType1() {
    return MethodType.methodType(int.class, new Class[] {long.class, long.class});
  }

  /**
   * Links cell 2 with type (Object, long, long) -> Store; the CMSSignedData is passed as Object so
   * the call matches that type exactly.
   */
  private static Store parseStore(Object cms, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType2()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (Store) ((CallSite) cell.get()).getTarget().invokeExact(cms, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType2() {
    return MethodType.methodType(Store.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 3, type (Object, long, long) -> Collection; verify passes it the store from signerStore.
   */
  private static Collection signerCollection(Object info, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType3()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (Collection) ((CallSite) cell.get()).getTarget().invokeExact(info, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType3() {
    return MethodType.methodType(Collection.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 4 with its own return type, SignerInformationStore; the cast at the call must name that
   * class for invokeExact to match.
   */
  private static SignerInformationStore signerStore(Object cms, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType4()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (SignerInformationStore) ((CallSite) cell.get()).getTarget().invokeExact(cms, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType4() {
    return MethodType.methodType(SignerInformationStore.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 5 with a boolean result; hasNext and isNegated link their own cells, 24 and 32, with the
   * same type.
   */
  private static boolean hasAny(Object collection, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType5()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(collection, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType5() {
    return MethodType.methodType(boolean.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Uses cell 8 with type (Object, long, long) -> int; countOf shares that type but keeps its own
   * cell 15, so the two sites are linked and cached separately.
   */
  private static int sizeOf(Object collection, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(8, null, error);
      }
    }
    try {
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(collection, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * One shape for sizeOf and countOf; a helper with a different parameter list needs its own
   * MethodType.
   */
  private static MethodType siteType7() {
    return MethodType.methodType(int.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 11, with an Object result and no cast, since invokeExact already expects Object; verify
   * casts the element to SignerInformation itself.
   */
  private static Object firstElement(Object iterator, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(11, null, error);
      }
    }
    try {
      return ((CallSite) cell.get()).getTarget().invokeExact(iterator, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType8() {
    return MethodType.methodType(Object.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 12; iteratorOfHolders and iteratorOfMatches reuse this shape in cells 19 and 20.
   */
  private static Iterator iteratorOf(Object collection, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(12);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType9()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(12, null, error);
      }
    }
    try {
      return (Iterator) ((CallSite) cell.get()).getTarget().invokeExact(collection, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType9() {
    return MethodType.methodType(Iterator.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 13 takes two reference arguments, the store and a selector, before the key pair;
   * selectMatches reuses this shape in cell 21.
   */
  private static Collection selectSigners(Object store, Object selector, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(13);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType10()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(13, null, error);
      }
    }
    try {
      return (Collection) ((CallSite) cell.get()).getTarget().invokeExact(store, selector, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType10() {
    return MethodType.methodType(Collection.class, new Class[] {Object.class, Object.class, long.class, long.class});
  }

  /**
   * Cell 14; signerIdFromInfo has the same type but a separate cell, 23, and verify calls each
   * once with the same SignerInformation.
   */
  private static SignerId signerIdOf(Object info, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(14);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType11()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(14, null, error);
      }
    }
    try {
      return (SignerId) ((CallSite) cell.get()).getTarget().invokeExact(info, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType11() {
    return MethodType.methodType(SignerId.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 15; verify compares its result with 1 to require a single candidate certificate.
   */
  private static int countOf(Object collection, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(15);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType7()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(15, null, error);
      }
    }
    try {
      return (int) ((CallSite) cell.get()).getTarget().invokeExact(collection, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 18, same type as firstElement but linked separately; verify casts what it returns to
   * X509CertificateHolder after the single-candidate check.
   */
  private static Object firstHolder(Object iterator, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(18);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(18, null, error);
      }
    }
    try {
      return ((CallSite) cell.get()).getTarget().invokeExact(iterator, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 19 serves the candidate collection; cell 20 below serves the second lookup.
   */
  private static Iterator iteratorOfHolders(Object collection, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(19);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType9()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(19, null, error);
      }
    }
    try {
      return (Iterator) ((CallSite) cell.get()).getTarget().invokeExact(collection, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 20; the iterator it returns is consumed through hasNext and nextElement.
   */
  private static Iterator iteratorOfMatches(Object collection, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(20);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType9()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(20, null, error);
      }
    }
    try {
      return (Iterator) ((CallSite) cell.get()).getTarget().invokeExact(collection, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 21; verify passes the Selector from selectorFor rather than the raw signer id used with
   * cell 13.
   */
  private static Collection selectMatches(Object store, Object selector, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(21);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType10()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(21, null, error);
      }
    }
    try {
      return (Collection) ((CallSite) cell.get()).getTarget().invokeExact(store, selector, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 22 with a Selector result; verify feeds its output straight into selectMatches.
   */
  private static Selector selectorFor(Object signerId, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(22);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType12()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(22, null, error);
      }
    }
    try {
      return (Selector) ((CallSite) cell.get()).getTarget().invokeExact(signerId, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType12() {
    return MethodType.methodType(Selector.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 23, distinct from cell 14 even though both take the SignerInformation and return a
   * SignerId.
   */
  private static SignerId signerIdFromInfo(Object info, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(23);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType11()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(23, null, error);
      }
    }
    try {
      return (SignerId) ((CallSite) cell.get()).getTarget().invokeExact(info, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 24; drives the loop condition for the matching certificates.
   */
  private static boolean hasNext(Object iterator, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(24);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType5()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(24, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(iterator, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 25; returns the element as Object and verify filters it with an instanceof test.
   */
  private static Object nextElement(Object iterator, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(25);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType8()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(25, null, error);
      }
    }
    try {
      return ((CallSite) cell.get()).getTarget().invokeExact(iterator, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 27 with the list and the encoded bytes as two Object arguments; verify ignores the
   * boolean result.
   */
  private static boolean addHolder(Object values, Object value, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(27);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType13()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(27, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(values, value, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Two references then the key pair, returning boolean; verifiesWith and matchesContent use this
   * shape as well.
   */
  private static MethodType siteType13() {
    return MethodType.methodType(boolean.class, new Class[] {Object.class, Object.class, long.class, long.class});
  }

  /**
   * Cell 28 with a byte[] result; verify applies it to each matching holder, while encodedHolder
   * in cell 31 handles the selected one.
   */
  private static byte[] encodedCertOf(Object holder, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(28);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType14()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(28, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(holder, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType14() {
    return MethodType.methodType(byte[].class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 30; verify passes the verifier instance itself as the first argument.
   */
  private static VerifierConfig configOf(Object verifier, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(30);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType15()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(30, null, error);
      }
    }
    try {
      return (VerifierConfig) ((CallSite) cell.get()).getTarget().invokeExact(verifier, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType15() {
    return MethodType.methodType(VerifierConfig.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 31, same type as encodedCertOf but linked separately; its output becomes the second
   * argument of newContext.
   */
  private static byte[] encodedHolder(Object holder, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(31);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType14()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(31, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(holder, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 32; like configOf it receives this, and verify inverts the answer on the nonzero-flag
   * path.
   */
  private static boolean isNegated(Object verifier, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(32);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType5()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(32, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(verifier, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 34 has the longest type here: three references, a boolean and the key pair; the boolean
   * must stay a primitive in the call for invokeExact to match.
   */
  private static VerificationContext newContext(Object config, Object holderEncoded, Object holders, boolean negated, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(34);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType16()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(34, null, error);
      }
    }
    try {
      return (VerificationContext) ((CallSite) cell.get()).getTarget().invokeExact(config, holderEncoded, holders, negated, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType16() {
    return MethodType.methodType(VerificationContext.class, new Class[] {Object.class, Object.class, Object.class, boolean.class, long.class, long.class});
  }

  /**
   * Cell 35; the SignerInformation and the SignerInformationVerifier go in as Object, and a false
   * result makes verify throw.
   */
  private static boolean verifiesWith(Object signerInfo, Object verifier, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(35);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType13()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(35, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(signerInfo, verifier, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Declares OperatorCreationException even though the body has no direct throwing call, because
   * pass can rethrow it unchecked; the declaration is what lets verify list it in its catch
   * clause.
   */
  private static SignerInformationVerifier verifierFor(Object builder, Object certificate, long k1, long k2) throws OperatorCreationException {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(36);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType17()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(36, null, error);
      }
    }
    try {
      return (SignerInformationVerifier) ((CallSite) cell.get()).getTarget().invokeExact(builder, certificate, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType17() {
    return MethodType.methodType(SignerInformationVerifier.class, new Class[] {Object.class, Object.class, long.class, long.class});
  }

  /**
   * Cell 37 takes only the key pair and returns the builder type; verify uses its result as the
   * first argument of verifierFor.
   */
  private static JcaSignerInfoVerifierBuilder verifierBuilderOf(long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(37);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType18()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(37, null, error);
      }
    }
    try {
      return (JcaSignerInfoVerifierBuilder) ((CallSite) cell.get()).getTarget().invokeExact(k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType18() {
    return MethodType.methodType(JcaSignerInfoVerifierBuilder.class, new Class[] {long.class, long.class});
  }

  /**
   * Cell 38; verify reads the certificate used for the signature check from the context built just
   * before.
   */
  private static X509Certificate certificateOf(Object context, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(38);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType19()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(38, null, error);
      }
    }
    try {
      return (X509Certificate) ((CallSite) cell.get()).getTarget().invokeExact(context, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType19() {
    return MethodType.methodType(X509Certificate.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 40 returns void, so the call stands as a statement with no cast; declaring IOException
   * lets verify catch a failing write.
   */
  private static void writeContent(Object content, Object output, long k1, long k2) throws IOException {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(40);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType20()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(40, null, error);
      }
    }
    try {
      ((CallSite) cell.get()).getTarget().invokeExact(content, output, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType20() {
    return MethodType.methodType(void.class, new Class[] {Object.class, Object.class, long.class, long.class});
  }

  /**
   * Cell 41; the CMSTypedData it returns is what writeContent copies into the buffer.
   */
  private static CMSTypedData signedContent(Object cms, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(41);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType21()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(41, null, error);
      }
    }
    try {
      return (CMSTypedData) ((CallSite) cell.get()).getTarget().invokeExact(cms, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType21() {
    return MethodType.methodType(CMSTypedData.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 42 shares the byte[] shape of siteType14 and turns the filled buffer into the array used
   * for the length and content checks.
   */
  private static byte[] toBytes(Object stream, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(42);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType14()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(42, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(stream, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 45 carries an int between the reference and the key pair; verify only reaches it after
   * confirming the signed bytes are at least length long.
   */
  private static byte[] truncateTo(Object data, int length, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(45);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType22()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(45, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(data, length, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType22() {
    return MethodType.methodType(byte[].class, new Class[] {Object.class, int.class, long.class, long.class});
  }

  /**
   * Cell 46; a false result makes verify throw with a decoded message.
   */
  private static boolean matchesContent(Object actual, Object expected, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(46);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType13()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(46, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(actual, expected, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 49 takes the chosen payload and two ints; verify passes content.length first and the full
   * signed length second.
   */
  private static byte[] combine(Object projectedPayload, int contentLength, int decodedLength, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(49);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType23()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(49, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) cell.get()).getTarget().invokeExact(projectedPayload, contentLength, decodedLength, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType23() {
    return MethodType.methodType(byte[].class, new Class[] {Object.class, int.class, int.class, long.class, long.class});
  }

  /**
   * Cell 50 turns the caught exception into the message for the wrapping VerificationException.
   */
  private static String messageOf(Object throwable, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(50);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType24()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(50, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(throwable, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType24() {
    return MethodType.methodType(String.class, new Class[] {Object.class, long.class, long.class});
  }

  /**
   * Cell 51 with only the key pair; verify calls it after a successful check to decide whether
   * recordCount runs.
   */
  private static boolean flagCheck(long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(51);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType25()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(51, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType25() {
    return MethodType.methodType(boolean.class, new Class[] {long.class, long.class});
  }

  /**
   * Cell 52 is the highest index and the last slot in the 53-entry cells array; the call returns
   * void and stands alone.
   */
  private static void recordCount(int count, long k1, long k2) {
    CallSiteLinkage cell = CallSiteLinkage.cells.get(52);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType26()), null);
      }
      catch (LinkageError error) {
        cell = CallSiteLinkage.keep(52, null, error);
      }
    }
    try {
      ((CallSite) cell.get()).getTarget().invokeExact(count, k1, k2);
    }
    catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType siteType26() {
    return MethodType.methodType(void.class, new Class[] {int.class, long.class, long.class});
  }


  /**
   * One slot per call-site index, holding either a linked value or the LinkageError that linking
   * raised, so the outcome of linking is decided once and then repeated for every caller.
   */
  private static final class CallSiteLinkage {
    /**
     * Indexed by the fixed number each helper uses; a helper index must stay below 53, and two
     * helpers sharing an index would reuse one site whose type may not match.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(53);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets the first thread that finishes linking win; a thread that loses the race
     * drops its own result and returns the value already stored, so all callers use one instance.
     */
    static CallSiteLinkage keep(int cellIndex, Object value, LinkageError error) {
      cells.compareAndSet(cellIndex, null, new CallSiteLinkage(value, error));
      return (CallSiteLinkage) cells.get(cellIndex);
    }

    /**
     * A slot that recorded a failure throws the same LinkageError on each call, so a broken link
     * never silently yields null.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      else {
        return this.value;
      }
    }

    /**
     * Calls the bootstrap with (lookup, name, type) and checks the result: it must be a CallSite
     * whose target type equals args[2], the type the helper will use with invokeExact. Errors pass
     * through unchanged and any other throwable is wrapped in BootstrapMethodError, so callers
     * only need to catch LinkageError.
     */
    static Object site(MethodHandle factory, Object... args) {

      try {
        Object result = factory.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return result;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    static Object constant(MethodHandle factory, Object... args) {

      try {
        if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class) args[2]).invoke(factory.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * Maps a reflective failure to the closest LinkageError. A LinkageError cause is returned as
     * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
     * their matching error and anything else becomes IncompatibleClassChangeError. The new error's
     * cause is the exception's own cause if it has one, else the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
        if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
        if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
        error.initCause(exception.getCause() == null ? exception : exception.getCause());
        return error;

      }
    }

    /**
     * The unchecked cast to T is erased at run time, so any Throwable, checked or not, leaves here
     * unchanged without being wrapped; callers write throw pass(t) so the compiler treats the
     * branch as ending.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
