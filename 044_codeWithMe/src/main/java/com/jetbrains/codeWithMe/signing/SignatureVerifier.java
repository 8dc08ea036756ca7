/*
 * Checks a CMS signed message and, on success, returns a VerifiedData that pairs a byte array
 * taken from the signed content with a VerificationResult. verify parses the signature bytes with
 * Bouncy Castle, takes the first signer, finds its certificate in the message's store, gathers
 * further certificate bytes and builds a VerificationResult. It then checks the signer against the
 * X509 certificate that result exposes. When no chain value is returned, it also requires the
 * content to start with the client nonce. Nearly every library step runs through a private static
 * wrapper that links a java.lang.invoke CallSite on first use and caches it by slot in
 * CallSiteCell.cells. Failure messages come from decodeString, which unmasks strings prepared once
 * by the static initializer.
 */
package com.jetbrains.codeWithMe.signing;

import com.jetbrains.codeWithMe.session.ChainElement;
import com.jetbrains.rd.ide.model.q;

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
 * Instances hold only the two constructor values; everything else is static, so one table of
 * linked call sites and one string cache are shared by all instances and threads.
 */
public final class SignatureVerifier {
  /**
   * Stored as given; verify passes this instance, not the field, into the slot-30 call site, and
   * the SignerSource it yields becomes the first argument of the VerificationResult.
   */
  private final SignerSource context;
  /**
   * Stored as given; verify gets its boolean for this instance through the slot-32 call site
   * rather than by reading this field.
   */
  private final boolean strictMode;

  /**
   * Neither argument is checked, so a null context is stored as is.
   */
  public SignatureVerifier(SignerSource context, boolean strictMode) {
    this.context = context;
    this.strictMode = strictMode;
  }

  /**
   * Returns VerifiedData or throws VerificationException; CMS parsing, operator creation and I/O
   * failures are rewrapped with the failing exception as cause. The chain value fetched first
   * decides how strict the checks are: a null chain turns on the signer count, certificate count,
   * certificate collection and nonce prefix checks. clientNonce must not be null, because its
   * length is read before the final step on every path that gets there.
   */
  public VerifiedData verify(byte[] signature, byte[] clientNonce) throws VerificationException {
    // Passed as the last argument of every wrapper call below and, narrowed to int, as the third
    // argument of every decodeString call in this method, so all of those lookups are tied to this
    // one value.
    long siteKey = 115862838482731L;
    // Fetched before parsing so the branches below can test it; verify never reads its elements,
    // only whether it is null.
    ChainElement[] chain = chainElements(-7737216049958505913L, siteKey);
    VerifiedData verifiedData;
    try {
      // Parses the encoded CMS structure; malformed bytes raise CMSException, which the catch
      // below turns into VerificationException.
      var cmsSignature = new CMSSignedData(signature);
      // Store returned by slot 2 for the parsed message; it is searched twice, once for the
      // signer's certificate and once for the loop that collects further certificates.
      var certs = certificateStore(cmsSignature, -7717200556790493800L, siteKey);
      // Two chained call sites: slot 4 turns the message into a SignerInformationStore, and slot 3
      // turns that store into the Collection that is then tested for emptiness, measured and
      // iterated.
      var signers = signerCollection(signerStore(cmsSignature, -7717327617398390311L, siteKey), -7717640735074265067L, siteKey);

      // Computed on every path, but consulted only when chain is null.
      boolean noSigners = isEmpty(signers, -7717063160794770489L, siteKey);
      // With no chain the message must carry exactly one signer: zero signers and more than one
      // signer each fail with their own message, so a message with two signers is rejected rather
      // than checked through its first one.
      if (chain == null) {
        if (noSigners) {
          // The first argument is constant arithmetic that, together with the key, must land on a
          // slot from 0 to 5, or decodeString fails with an index error.
          throw new VerificationException(decodeString(-1800770730 - -(char) -4324, -1800639660 + -(char) -3748, (int) siteKey));
        } else if (sizeOf(signers, -7717177324721329667L, siteKey) > 1) {
          throw new VerificationException(decodeString(-1800770730 - -(char) -4323, 1800770730 - (char) -3418, (int) siteKey));
        }
      }

      // Takes the first element of a fresh iterator over the signer collection and casts it; when
      // chain is not null, the emptiness and size checks above do not run before this step.
      var signer = (SignerInformation) signerInfoOf(signerIterator(signers, -7716921892089701707L, siteKey), -7738113812910877808L, siteKey);
      // Collection that slot 13 matches from the store against the signer's SignerId from slot 14.
      var certHolders = matchingSigners(certs, signerIdOf(signer, -7717743613606407364L, siteKey), -7717502055213340874L, siteKey);
      Object holderElement = certHolders;
      // The signer must match exactly one certificate; zero or several matches fail here, and only
      // then is the single element taken out as the holder.
      if (chain == null) {
        if (countOf(certHolders, -7717177324721329667L, siteKey) != 1) {
          throw new VerificationException(decodeString(-1800770730 - -(char) -4326, 1800770730 - (char) -6372, (int) siteKey));
        }
        holderElement = certificateHolderOf(certificateIterator(certHolders, -7716921892089701707L, siteKey), -7738113812910877808L, siteKey);
      }
      // Narrowed once here so the rest of verify works with the holder; a wrong element type
      // surfaces at this cast as ClassCastException.
      var certHolder = (X509CertificateHolder) holderElement;

      // Encoded forms of further certificates, handed to the VerificationResult beside the
      // signer's certificate bytes.
      var otherCerts = new ArrayList<byte[]>();
      // Built from a second search of the same store, this time with a Selector made in slot 22
      // from the SignerId that slot 23 reads from the signer.
      var otherCertIterator = iteratorOf(matchingCollection(certs, selectorOf(informationSignerId(signer, -7717743613606407364L, siteKey), -7717560095916719037L, siteKey), -7717502055213340874L, siteKey), -7716921892089701707L, siteKey);
      // Both the test and the fetch go through call sites (slots 24 and 25), so the loop runs
      // exactly as long as those targets report more elements.
      while (hasNext(otherCertIterator, -7738091850807153491L, siteKey)) {
        var element = nextElement(otherCertIterator, -7738113812910877808L, siteKey);
        // Elements of any other type are skipped, so only X509CertificateHolder entries add bytes
        // to otherCerts.
        if (chain == null && element instanceof X509CertificateHolder) {
          addCertificate(otherCerts, certificateBytes((X509CertificateHolder) element, -7717967405745745658L, siteKey), -7718003536670283696L, siteKey);
        }
        // With a chain present the loop stops after one element, and otherCerts stays empty
        // because the add above runs only when chain is null.
        if (chain != null) {
          break;
        }
      }

      // Combines the signer source, the signer's certificate bytes, the other certificates and a
      // flag. The flag is inverted only when chain is null: if slot 32 yields true, a null chain
      // passes false and a non-null chain passes true.
      var verificationResult = newVerificationResult(verifierOf(this, -7717823583011308869L, siteKey),
          holderBytes(certHolder, -7717967405745745658L, siteKey), otherCerts,
          chain == null ? !isStrict(this, -7717894695822846649L, siteKey) : isStrict(this, -7717894695822846649L, siteKey),
          -7741383556797785697L, siteKey);

      // Builds a SignerInformationVerifier in slot 36 from the builder returned by slot 37 and the
      // X509Certificate the result exposes through slot 38; slot 35 then reports whether the
      // signer checks out against it. Creating the verifier may throw OperatorCreationException.
      boolean hashVerified = matchesSigner(signer, verifierFor(builderFor(-7711471272263784635L, siteKey), certificateOf(verificationResult, -7741179324708775907L, siteKey), -7711532642877574577L, siteKey), -7711327368060219711L, siteKey);
      // A false result ends verification before any signed content is read.
      if (!hashVerified) {
        throw new VerificationException(decodeString(-1800770730 - -(char) -4325, 1800639660 + (char) -3457, (int) siteKey));
      }

      // Collects the signed content in memory as one array, so the content size bounds the memory
      // this call uses.
      var bOut = new ByteArrayOutputStream();
      // Slot 41 yields the CMSTypedData carried in the message, and slot 40 writes it into bOut;
      // write failures surface as IOException and are rewrapped below.
      writeTo(signedContent(cmsSignature, -7711393343098149569L, siteKey), bOut, -7711714427810542650L, siteKey);
      var resultBytes = toBytes(bOut, -7711821696521427302L, siteKey);

      // The nonce prefix is checked only when chain is null; with a chain the content goes
      // straight to the final step.
      if (chain == null) {
        // Content shorter than the nonce cannot start with it, so this fails before the prefix is
        // taken.
        if (resultBytes.length < clientNonce.length) {
          throw new VerificationException(decodeString(-1800770730 - -(char) -4320, 1800770730 - (char) -983, (int) siteKey));
        }
        // Prefix as long as clientNonce, taken by slot 45; for 40 content bytes and a 16-byte
        // nonce this is meant to be bytes 0 to 15.
        var noncePart = truncate(resultBytes, clientNonce.length, -7711590875108537922L, siteKey);
        // The prefix and the nonce must match as judged by slot 46; a mismatch rejects the
        // content.
        if (!matchesBytes(noncePart, clientNonce, -7711707535117047674L, siteKey)) {
          throw new VerificationException(decodeString(-1800770730 - -(char) -4319, 1800770730 - (char) -17742, (int) siteKey));
        }
      }
      // Passes resultBytes with start clientNonce.length and end resultBytes.length; for 40
      // content bytes and a 16-byte nonce that is 16 to 40, the 24 bytes after the prefix. An
      // empty nonce gives 0 to the full length.
      var hash = digestOf(resultBytes, clientNonce.length, resultBytes.length, -7712034525922387349L, siteKey);
      // Pairs the bytes from slot 49 with the VerificationResult built above.
      verifiedData = new VerifiedData(hash, verificationResult);
    }
    catch (CMSException | IOException | OperatorCreationException e) {
      // The message comes from slot 50 applied to the caught exception, and the exception is kept
      // as cause.
      throw new VerificationException(messageOf(e, -7712122807095481337L, siteKey), e);
    }
    // Runs only after the try succeeded: when slot 51 yields a non-null string, a new two-element
    // ChainElement array goes to slot 52, whose target returns nothing.
    if (nullCheck(-7711899495644663418L, siteKey) != null) {
      touch(new ChainElement[2], -7711964191027124673L, siteKey);
    }
    // Definitely assigned here, because every path through the try either assigns it or throws.
    return verifiedData;
  }

  private static <T> Selector<T> wrapSelector(Selector<T> selector) {
    return new SelectorAdapter<>(selector);
  }

  private static CMSException requireException(CMSException cmsException) {
    return cmsException;
  }

  /**
   * Created once in the static initializer with a Bouncy Castle digest calculator provider and
   * then shared by all calls.
   */
  private static final JcaSignerInfoVerifierBuilder verifierBuilder;

  /**
   * Six strings unmasked once by the static initializer; decodeString applies a second,
   * key-dependent unmasking to them.
   */
  private static final String[] encodedStrings;
  /**
   * One slot for each entry of encodedStrings, filled lazily by decodeString; a null entry means
   * that slot has not been decoded yet.
   */
  private static final String[] decodedCache;

  // Unpacks two blocks of length-prefixed chunks, unmasking every chunk with the seed of its block.
  static {
    // Fixed at six entries, so the two blocks together can hold at most six chunks.
    String[] strings = new String[6];
    int count = 0;
    // Each block is a run of chunks. The first chunk has a fixed length, and every later chunk is
    // preceded by one char holding its length.
    String packed = "";
    int packedLength = packed.length();
    // Length of the first chunk of the first block, written as the char with code 10.
    int chunkLength = '\n';
    // Starts at -1 because the loop increments before reading; the same increment later steps over
    // each length char.
    int position = -1;
    // Per-block seed, combined with a salt that cycles every seven chars, so each char's mask
    // depends on its block and on its index mod 7.
    int seed = 117;
    // Tells the loop whether to switch to the second block when the current one runs out.
    boolean firstBlock = true;
    while (true) {
      position++;
      // Takes the next chunk starting at position; for a first chunk of length 10 that is chars 0
      // to 9.
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do {
        int salt;
        // For seed 117 and index 0 the mask is 117 ^ 122 = 15; for seed 80 and index 0 it is 80 ^
        // 122 = 42.
        switch (index % 7) {
          case 0:
            salt = 122;
            break;
          case 1:
            salt = 100;
            break;
          case 2:
            salt = 31;
            break;
          case 3:
            salt = 52;
            break;
          case 4:
            salt = 46;
            break;
          case 5:
            salt = 25;
            break;
          default:
            salt = 32;
            break;
        }
        // XOR is its own inverse, so applying the same seed-and-salt mask again would restore the
        // packed char.
        chars[index] = (char) (chars[index] ^ (seed ^ salt));
      } while (++index < chars.length);
      // Interned so that equal strings share one instance.
      strings[count++] = new String(chars).intern();
      // Moves to the char right after the chunk, which is the next length char; in the example,
      // position goes from 0 to 10, and char 10 gives the next length.
      position += chunkLength;
      if (position < packedLength) {
        // The continue skips the block switch, and the next increment moves past this length char,
        // for example to 11 when the length was read at 10.
        chunkLength = packed.charAt(position);
        continue;
      }
      // Running out of the second block ends the loop; running out of the first switches to the
      // second.
      if (!firstBlock) {
        break;
      }
      firstBlock = false;
      // The second block restarts with its own text, its first chunk length set to 36 (the char
      // '$') and its seed set to 80.
      packed = "";
      packedLength = packed.length();
      chunkLength = '$';
      position = -1;
      seed = 80;
    }
    // Assigned only after both blocks are unpacked, so the array is complete once class
    // initialization finishes.
    encodedStrings = strings;
    decodedCache = new String[6];
    // Built as the last step of class initialization, after both string tables.
    verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
  }

  // Decodes the string at the slot selected by the keys and caches the result.
  private static String decodeString(int index, int key1, int key2) {
    // Picks the slot by mixing the index with the key and a fixed pattern, keeping 16 bits; only
    // results 0 to 5 fit the six-entry arrays.
    int k = ((index ^ key2 ^ 0xffffcd59) & 0xFFFF);
    // Each slot is decoded once; later calls return the cached string, so key1 has no effect on a
    // slot that is already filled.
    if (decodedCache[k] == null) {
      // Works on a copy, so encodedStrings keeps its text for later decoding.
      char[] chars = encodedStrings[k].toCharArray();
      int mask;
      // The low byte of the first char selects one of 256 masks from this table; that first char
      // is then unmasked with the rest.
      switch (chars[0] & 0xff) {
        case 0:
          mask = 214;
          break;
        case 1:
          mask = 140;
          break;
        case 2:
          mask = 231;
          break;
        case 3:
          mask = 204;
          break;
        case 4:
          mask = 166;
          break;
        case 5:
          mask = 237;
          break;
        case 6:
          mask = 27;
          break;
        case 7:
          mask = 134;
          break;
        case 8:
          mask = 250;
          break;
        case 9:
          mask = 59;
          break;
        case 10:
          mask = 23;
          break;
        case 11:
          mask = 207;
          break;
        case 12:
          mask = 186;
          break;
        case 13:
          mask = 69;
          break;
        case 14:
          mask = 156;
          break;
        case 15:
          mask = 8;
          break;
        case 16:
          mask = 242;
          break;
        case 17:
          mask = 97;
          break;
        case 18:
          mask = 84;
          break;
        case 19:
          mask = 255;
          break;
        case 20:
          mask = 254;
          break;
        case 21:
          mask = 220;
          break;
        case 22:
          mask = 212;
          break;
        case 23:
          mask = 162;
          break;
        case 24:
          mask = 147;
          break;
        case 25:
          mask = 252;
          break;
        case 26:
          mask = 12;
          break;
        case 27:
          mask = 95;
          break;
        case 28:
          mask = 215;
          break;
        case 29:
          mask = 182;
          break;
        case 30:
          mask = 217;
          break;
        case 31:
          mask = 56;
          break;
        case 32:
          mask = 253;
          break;
        case 33:
          mask = 179;
          break;
        case 34:
          mask = 233;
          break;
        case 35:
          mask = 121;
          break;
        case 36:
          mask = 42;
          break;
        case 37:
          mask = 49;
          break;
        case 38:
          mask = 52;
          break;
        case 39:
          mask = 28;
          break;
        case 40:
          mask = 131;
          break;
        case 41:
          mask = 115;
          break;
        case 42:
          mask = 142;
          break;
        case 43:
          mask = 141;
          break;
        case 44:
          mask = 245;
          break;
        case 45:
          mask = 173;
          break;
        case 46:
          mask = 152;
          break;
        case 47:
          mask = 102;
          break;
        case 48:
          mask = 4;
          break;
        case 49:
          mask = 91;
          break;
        case 50:
          mask = 79;
          break;
        case 51:
          mask = 195;
          break;
        case 52:
          mask = 153;
          break;
        case 53:
          mask = 31;
          break;
        case 54:
          mask = 85;
          break;
        case 55:
          mask = 67;
          break;
        case 56:
          mask = 76;
          break;
        case 57:
          mask = 225;
          break;
        case 58:
          mask = 143;
          break;
        case 59:
          mask = 158;
          break;
        case 60:
          mask = 14;
          break;
        case 61:
          mask = 5;
          break;
        case 62:
          mask = 138;
          break;
        case 63:
          mask = 189;
          break;
        case 64:
          mask = 58;
          break;
        case 65:
          mask = 120;
          break;
        case 66:
          mask = 205;
          break;
        case 67:
          mask = 20;
          break;
        case 68:
          mask = 133;
          break;
        case 69:
          mask = 223;
          break;
        case 70:
          mask = 13;
          break;
        case 71:
          mask = 151;
          break;
        case 72:
          mask = 111;
          break;
        case 73:
          mask = 6;
          break;
        case 74:
          mask = 240;
          break;
        case 75:
          mask = 25;
          break;
        case 76:
          mask = 40;
          break;
        case 77:
          mask = 96;
          break;
        case 78:
          mask = 51;
          break;
        case 79:
          mask = 99;
          break;
        case 80:
          mask = 83;
          break;
        case 81:
          mask = 60;
          break;
        case 82:
          mask = 89;
          break;
        case 83:
          mask = 93;
          break;
        case 84:
          mask = 104;
          break;
        case 85:
          mask = 213;
          break;
        case 86:
          mask = 72;
          break;
        case 87:
          mask = 232;
          break;
        case 88:
          mask = 146;
          break;
        case 89:
          mask = 251;
          break;
        case 90:
          mask = 53;
          break;
        case 91:
          mask = 64;
          break;
        case 92:
          mask = 201;
          break;
        case 93:
          mask = 130;
          break;
        case 94:
          mask = 185;
          break;
        case 95:
          mask = 50;
          break;
        case 96:
          mask = 74;
          break;
        case 97:
          mask = 122;
          break;
        case 98:
          mask = 135;
          break;
        case 99:
          mask = 222;
          break;
        case 100:
          mask = 103;
          break;
        case 101:
          mask = 235;
          break;
        case 102:
          mask = 203;
          break;
        case 103:
          mask = 55;
          break;
        case 104:
          mask = 176;
          break;
        case 105:
          mask = 32;
          break;
        case 106:
          mask = 247;
          break;
        case 107:
          mask = 216;
          break;
        case 108:
          mask = 70;
          break;
        case 109:
          mask = 78;
          break;
        case 110:
          mask = 128;
          break;
        case 111:
          mask = 219;
          break;
        case 112:
          mask = 44;
          break;
        case 113:
          mask = 114;
          break;
        case 114:
          mask = 86;
          break;
        case 115:
          mask = 81;
          break;
        case 116:
          mask = 155;
          break;
        case 117:
          mask = 148;
          break;
        case 118:
          mask = 88;
          break;
        case 119:
          mask = 26;
          break;
        case 120:
          mask = 229;
          break;
        case 121:
          mask = 19;
          break;
        case 122:
          mask = 224;
          break;
        case 123:
          mask = 187;
          break;
        case 124:
          mask = 17;
          break;
        case 125:
          mask = 33;
          break;
        case 126:
          mask = 0;
          break;
        case 127:
          mask = 174;
          break;
        case 128:
          mask = 75;
          break;
        case 129:
          mask = 241;
          break;
        case 130:
          mask = 82;
          break;
        case 131:
          mask = 194;
          break;
        case 132:
          mask = 180;
          break;
        case 133:
          mask = 139;
          break;
        case 134:
          mask = 169;
          break;
        case 135:
          mask = 164;
          break;
        case 136:
          mask = 226;
          break;
        case 137:
          mask = 197;
          break;
        case 138:
          mask = 236;
          break;
        case 139:
          mask = 94;
          break;
        case 140:
          mask = 210;
          break;
        case 141:
          mask = 11;
          break;
        case 142:
          mask = 167;
          break;
        case 143:
          mask = 107;
          break;
        case 144:
          mask = 227;
          break;
        case 145:
          mask = 38;
          break;
        case 146:
          mask = 168;
          break;
        case 147:
          mask = 116;
          break;
        case 148:
          mask = 246;
          break;
        case 149:
          mask = 154;
          break;
        case 150:
          mask = 37;
          break;
        case 151:
          mask = 66;
          break;
        case 152:
          mask = 248;
          break;
        case 153:
          mask = 199;
          break;
        case 154:
          mask = 125;
          break;
        case 155:
          mask = 249;
          break;
        case 156:
          mask = 18;
          break;
        case 157:
          mask = 127;
          break;
        case 158:
          mask = 98;
          break;
        case 159:
          mask = 190;
          break;
        case 160:
          mask = 61;
          break;
        case 161:
          mask = 65;
          break;
        case 162:
          mask = 73;
          break;
        case 163:
          mask = 80;
          break;
        case 164:
          mask = 161;
          break;
        case 165:
          mask = 106;
          break;
        case 166:
          mask = 47;
          break;
        case 167:
          mask = 193;
          break;
        case 168:
          mask = 62;
          break;
        case 169:
          mask = 105;
          break;
        case 170:
          mask = 171;
          break;
        case 171:
          mask = 144;
          break;
        case 172:
          mask = 196;
          break;
        case 173:
          mask = 119;
          break;
        case 174:
          mask = 230;
          break;
        case 175:
          mask = 175;
          break;
        case 176:
          mask = 145;
          break;
        case 177:
          mask = 113;
          break;
        case 178:
          mask = 200;
          break;
        case 179:
          mask = 183;
          break;
        case 180:
          mask = 159;
          break;
        case 181:
          mask = 3;
          break;
        case 182:
          mask = 117;
          break;
        case 183:
          mask = 24;
          break;
        case 184:
          mask = 221;
          break;
        case 185:
          mask = 15;
          break;
        case 186:
          mask = 184;
          break;
        case 187:
          mask = 238;
          break;
        case 188:
          mask = 228;
          break;
        case 189:
          mask = 124;
          break;
        case 190:
          mask = 170;
          break;
        case 191:
          mask = 118;
          break;
        case 192:
          mask = 172;
          break;
        case 193:
          mask = 34;
          break;
        case 194:
          mask = 41;
          break;
        case 195:
          mask = 7;
          break;
        case 196:
          mask = 136;
          break;
        case 197:
          mask = 101;
          break;
        case 198:
          mask = 132;
          break;
        case 199:
          mask = 191;
          break;
        case 200:
          mask = 110;
          break;
        case 201:
          mask = 181;
          break;
        case 202:
          mask = 165;
          break;
        case 203:
          mask = 16;
          break;
        case 204:
          mask = 68;
          break;
        case 205:
          mask = 198;
          break;
        case 206:
          mask = 163;
          break;
        case 207:
          mask = 2;
          break;
        case 208:
          mask = 202;
          break;
        case 209:
          mask = 209;
          break;
        case 210:
          mask = 112;
          break;
        case 211:
          mask = 36;
          break;
        case 212:
          mask = 160;
          break;
        case 213:
          mask = 39;
          break;
        case 214:
          mask = 29;
          break;
        case 215:
          mask = 87;
          break;
        case 216:
          mask = 129;
          break;
        case 217:
          mask = 9;
          break;
        case 218:
          mask = 109;
          break;
        case 219:
          mask = 208;
          break;
        case 220:
          mask = 43;
          break;
        case 221:
          mask = 206;
          break;
        case 222:
          mask = 243;
          break;
        case 223:
          mask = 177;
          break;
        case 224:
          mask = 30;
          break;
        case 225:
          mask = 126;
          break;
        case 226:
          mask = 108;
          break;
        case 227:
          mask = 100;
          break;
        case 228:
          mask = 63;
          break;
        case 229:
          mask = 244;
          break;
        case 230:
          mask = 77;
          break;
        case 231:
          mask = 149;
          break;
        case 232:
          mask = 211;
          break;
        case 233:
          mask = 71;
          break;
        case 234:
          mask = 239;
          break;
        case 235:
          mask = 21;
          break;
        case 236:
          mask = 35;
          break;
        case 237:
          mask = 178;
          break;
        case 238:
          mask = 1;
          break;
        case 239:
          mask = 48;
          break;
        case 240:
          mask = 22;
          break;
        case 241:
          mask = 123;
          break;
        case 242:
          mask = 92;
          break;
        case 243:
          mask = 188;
          break;
        case 244:
          mask = 218;
          break;
        case 245:
          mask = 54;
          break;
        case 246:
          mask = 57;
          break;
        case 247:
          mask = 45;
          break;
        case 248:
          mask = 192;
          break;
        case 249:
          mask = 137;
          break;
        case 250:
          mask = 46;
          break;
        case 251:
          mask = 234;
          break;
        case 252:
          mask = 90;
          break;
        case 253:
          mask = 10;
          break;
        case 254:
          mask = 157;
          break;
        default:
          mask = 150;
          break;
      }
      // Even positions start from the low byte of key1 ^ key2 minus the mask, modulo 256; with low
      // 16 bits 0x1234 and mask 0x40 this is 0x34 - 0x40 = -12, corrected to 244.
      int evenKey = (key1 ^ key2) & 0xFF;
      evenKey = evenKey - mask;
      // Adding 256 once suffices, because both operands lie between 0 and 255.
      if (evenKey < 0) {
        evenKey += 256;
      }
      // Odd positions start from the second byte of key1 ^ key2, reduced the same way; with 0x1234
      // and mask 0x40 this is 0x12 - 0x40 = -46, corrected to 210.
      int oddKey = ((key1 ^ key2) & 0xFFFF) >>> 8;
      oddKey = oddKey - mask;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Each char is unmasked with the key for its parity, and that key then advances using the
      // char just produced, so a change in any char alters every later char of the same parity.
      for (int i = 0; i < chars.length; i++) {
        if (i % 2 == 0) {
          chars[i] = (char)(chars[i] ^ evenKey);
          // Rotates the 8-bit key right by 3; bits shifted above bit 7 are dropped by the mask two
          // lines down. For 244 (11110100) the low byte becomes 158 (10011110).
          int rotated = (evenKey >>> 3) | (evenKey << (8 - 3));
          // Mixes in the char just produced; with 158 and the char 65 this gives 158 ^ 65 = 223,
          // which unmasks the next even char.
          evenKey = rotated ^ chars[i];
          evenKey &= 0xFF;
        }
        else {
          chars[i] = (char)(chars[i] ^ oddKey);
          int rotated = (oddKey >>> 3) | (oddKey << (8 - 3));
          // Same step for odd positions with their own key, so the two parities never share state.
          oddKey = rotated ^ chars[i];
          oddKey &= 0xFF;
        }
      }
      // Interned and cached under the slot; two threads that reach an empty slot at once each
      // decode and store, and the later store wins.
      decodedCache[k] = new String(chars).intern();
    }
    // Returns the cached entry, which may have been stored by an earlier call.
    return decodedCache[k];
  }

  // Each call below goes through a call site that is bootstrapped on first use and cached in CallSiteCell.cells.
  private static ChainElement[] chainElements(long arg0, long arg1) {
    // Slot 0; a null cell means no call site has been linked and no failure has been recorded yet.
    CallSiteCell linked = CallSiteCell.cells.get(0);
    if (linked == null) {
      try {
        // Bootstraps through the shared handle with this class's lookup, an empty name and the
        // exact type (long, long) to ChainElement[].
        linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", chainElementsType()), null);
      }
      catch (LinkageError e) {
        // A LinkageError from linking is cached, so every later call rethrows it without
        // relinking; a failed bootstrapHandle lookup lands here too. Errors that are not
        // LinkageErrors propagate and leave the slot empty.
        linked = CallSiteCell.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs the static types here to match the call site type exactly: two long
      // arguments and a ChainElement[] cast. Changing either throws WrongMethodTypeException at
      // run time.
      return (ChainElement[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    }
    catch (Throwable t) {
      // Rethrows whatever was thrown, checked or not, without wrapping, including a cached
      // LinkageError from get.
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Shared by the linking step of every other slot; once its cell is stored, no further lookups
   * run.
   */
  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the MethodHandle itself rather than a CallSite.
    CallSiteCell linked = CallSiteCell.cells.get(1);
    if (linked == null) {
      try {
        // Finds a static method on q by the given name and the bootstrap type.
        linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(q.class, "", bootstrapType()), null);
      }
      catch (ReflectiveOperationException e) {
        // Reflective lookup failures are mapped to a matching LinkageError by failure and cached
        // like any other link error.
        linked = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(1, null, e);
      }
    }
    // Throws the cached LinkageError when the lookup failed; the calling wrapper's catch then
    // records that error in its own slot too.
    return (MethodHandle) linked.get();
  }

  /**
   * Standard bootstrap shape: lookup, name and type in, CallSite out; site passes exactly these
   * three arguments in this order.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  /**
   * Must match the arguments and cast in chainElements exactly, since invokeExact compares types
   * without conversion.
   */
  private static MethodType chainElementsType() {
    return MethodType.methodType(ChainElement[].class, new Class<?>[]{long.class, long.class});
  }

  /**
   * Slot 2, type (Object, long, long) to Store; verify passes the parsed CMSSignedData.
   */
  private static Store certificateStore(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", storeType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(2, null, e);
      }
    }
    try {
      return (Store) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by certificateStore.
   */
  private static MethodType storeType() {
    return MethodType.methodType(Store.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 3, type (Object, long, long) to Collection; verify feeds it the SignerInformationStore
   * from slot 4.
   */
  private static Collection signerCollection(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(3, null, e);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by signerCollection; the two store searches use matchesType, which has an extra
   * Object parameter.
   */
  private static MethodType collectionType() {
    return MethodType.methodType(Collection.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 4, type (Object, long, long) to SignerInformationStore; its result goes straight into
   * slot 3.
   */
  private static SignerInformationStore signerStore(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", signerStoreType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(4, null, e);
      }
    }
    try {
      return (SignerInformationStore) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by signerStore.
   */
  private static MethodType signerStoreType() {
    return MethodType.methodType(SignerInformationStore.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 5, boolean result, stored by verify as noSigners for the null-chain check.
   */
  private static boolean isEmpty(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(5, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Shared by isEmpty, hasNext and isStrict, which each take one object and the two keys and
   * return boolean.
   */
  private static MethodType booleanType() {
    return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  private static CMSException toCms(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(6, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static MethodType exceptionType() {
    return MethodType.methodType(CMSException.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  private static CMSException throwCms(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(7, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 8, int result; verify rejects a signer collection for which it exceeds 1.
   */
  private static int sizeOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(8, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Shared by sizeOf and countOf.
   */
  private static MethodType intType() {
    return MethodType.methodType(int.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  private static CMSException failCms(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(9, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static CMSException raiseCms(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(10, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 11, Object result; verify applies it to the signer iterator and casts afterwards to
   * SignerInformation, so the call site type stays Object.
   */
  private static Object signerInfoOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(11, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Shared by signerInfoOf, certificateHolderOf and nextElement; since the site returns Object,
   * the cast to a concrete type happens in verify.
   */
  private static MethodType objectType() {
    return MethodType.methodType(Object.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 12; verify takes the first element of the Iterator it returns as the signer.
   */
  private static Iterator signerIterator(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(12, null, e);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Shared by signerIterator, certificateIterator and iteratorOf.
   */
  private static MethodType iteratorType() {
    return MethodType.methodType(Iterator.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 13, two Object arguments before the keys; verify passes the store and the signer's
   * SignerId.
   */
  private static Collection matchingSigners(Object arg0, Object arg1, long arg2, long arg3) {
    CallSiteCell linked = CallSiteCell.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", matchesType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(13, null, e);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Shared by matchingSigners and matchingCollection.
   */
  private static MethodType matchesType() {
    return MethodType.methodType(Collection.class, new Class<?>[]{Object.class, Object.class, long.class, long.class});
  }

  /**
   * Slot 14, SignerId read from the signer and used for the first store search.
   */
  private static SignerId signerIdOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(14, null, e);
      }
    }
    try {
      return (SignerId) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Shared by signerIdOf and informationSignerId.
   */
  private static MethodType signerIdType() {
    return MethodType.methodType(SignerId.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 15, the same int type as sizeOf but its own slot; when chain is null, verify requires the
   * value for the matching collection to equal 1.
   */
  private static int countOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(15, null, e);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static CMSException catchCms(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(16);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(16, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static CMSException throwCmsAgain(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(17);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(17, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 18; verify calls it on an iterator over the matching collection and casts the result to
   * X509CertificateHolder.
   */
  private static Object certificateHolderOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(18);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(18, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 19, iterator over the matching collection, read for one element only.
   */
  private static Iterator certificateIterator(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(19);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(19, null, e);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 20, iterator over the collection from slot 21, read by verify's loop until it ends or
   * breaks.
   */
  private static Iterator iteratorOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(20);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(20, null, e);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 21, the same type as slot 13, but here the second argument is a Selector rather than a
   * SignerId.
   */
  private static Collection matchingCollection(Object arg0, Object arg1, long arg2, long arg3) {
    CallSiteCell linked = CallSiteCell.cells.get(21);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", matchesType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(21, null, e);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 22, builds a Selector from the SignerId given by slot 23.
   */
  private static Selector selectorOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(22);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", selectorType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(22, null, e);
      }
    }
    try {
      return (Selector) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by selectorOf.
   */
  private static MethodType selectorType() {
    return MethodType.methodType(Selector.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 23, a second SignerId read from the signer, in a slot separate from slot 14.
   */
  private static SignerId informationSignerId(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(23);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(23, null, e);
      }
    }
    try {
      return (SignerId) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 24, the loop test for the iterator from slot 20.
   */
  private static boolean hasNext(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(24);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(24, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 25, the loop fetch; verify checks the element with instanceof before using it as a
   * certificate holder.
   */
  private static Object nextElement(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(25);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(25, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static CMSException wrapCms(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(26);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(26, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 27, type (Object, Object, long, long) to boolean; verify passes otherCerts and one
   * certificate's bytes and ignores the boolean returned.
   */
  private static boolean addCertificate(Object arg0, Object arg1, long arg2, long arg3) {
    CallSiteCell linked = CallSiteCell.cells.get(27);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(27, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Shared by addCertificate, matchesSigner and matchesBytes.
   */
  private static MethodType binaryBooleanType() {
    return MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class, long.class, long.class});
  }

  /**
   * Slot 28, byte array from an X509CertificateHolder, one for each entry added to otherCerts.
   */
  private static byte[] certificateBytes(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(28);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(28, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Shared by certificateBytes, holderBytes and toBytes.
   */
  private static MethodType bytesType() {
    return MethodType.methodType(byte[].class, new Class<?>[]{Object.class, long.class, long.class});
  }

  private static CMSException failCmsAgain(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(29);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(29, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(29, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 30, applied to the verifier itself; its SignerSource result is the first argument of the
   * VerificationResult.
   */
  private static SignerSource verifierOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(30);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(30, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", sourceType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(30, null, e);
      }
    }
    try {
      return (SignerSource) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by verifierOf.
   */
  private static MethodType sourceType() {
    return MethodType.methodType(SignerSource.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 31, byte array from the signer's certificate holder, passed beside otherCerts.
   */
  private static byte[] holderBytes(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(31);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(31, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(31, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 32, boolean read for the verifier instance; verify calls it once per run, on whichever
   * side of its conditional applies.
   */
  private static boolean isStrict(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(32);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(32, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(32, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static CMSException throwCmsStrict(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(33);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(33, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(33, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 34, six arguments (three objects, the flag and the two keys), returning the
   * VerificationResult.
   */
  private static VerificationResult newVerificationResult(Object arg0, Object arg1, Object arg2, boolean arg3, long arg4, long arg5) {
    CallSiteCell linked = CallSiteCell.cells.get(34);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(34, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", resultType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(34, null, e);
      }
    }
    try {
      return (VerificationResult) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4, arg5);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * The flag stays a primitive boolean here; boxing it in the wrapper would break invokeExact.
   */
  private static MethodType resultType() {
    return MethodType.methodType(VerificationResult.class, new Class<?>[]{Object.class, Object.class, Object.class, boolean.class, long.class, long.class});
  }

  /**
   * Slot 35, reports whether the signer checks out against the verifier from slot 36; false makes
   * verify throw.
   */
  private static boolean matchesSigner(Object arg0, Object arg1, long arg2, long arg3) {
    CallSiteCell linked = CallSiteCell.cells.get(35);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(35, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(35, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 36; declaring OperatorCreationException makes verify's catch of that checked type legal,
   * and the exception itself arrives through CallSiteCell.pass.
   */
  private static SignerInformationVerifier verifierFor(Object arg0, Object arg1, long arg2, long arg3) throws OperatorCreationException {
    CallSiteCell linked = CallSiteCell.cells.get(36);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(36, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", verifierType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(36, null, e);
      }
    }
    try {
      return (SignerInformationVerifier) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by verifierFor.
   */
  private static MethodType verifierType() {
    return MethodType.methodType(SignerInformationVerifier.class, new Class<?>[]{Object.class, Object.class, long.class, long.class});
  }

  /**
   * Slot 37, takes only the two keys; its result is the builder that slot 36 turns into a
   * verifier.
   */
  private static JcaSignerInfoVerifierBuilder builderFor(long arg0, long arg1) {
    CallSiteCell linked = CallSiteCell.cells.get(37);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(37, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(37, null, e);
      }
    }
    try {
      return (JcaSignerInfoVerifierBuilder) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by builderFor.
   */
  private static MethodType builderType() {
    return MethodType.methodType(JcaSignerInfoVerifierBuilder.class, new Class<?>[]{long.class, long.class});
  }

  /**
   * Slot 38, X509Certificate read from the VerificationResult and handed to slot 36.
   */
  private static X509Certificate certificateOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(38);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(38, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", certificateType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(38, null, e);
      }
    }
    try {
      return (X509Certificate) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by certificateOf.
   */
  private static MethodType certificateType() {
    return MethodType.methodType(X509Certificate.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  private static CMSException throwCmsSigner(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(39);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(39, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(39, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 40, void target, so the invokeExact below has no cast; it declares IOException so verify
   * can catch it.
   */
  private static void writeTo(Object arg0, Object arg1, long arg2, long arg3) throws IOException {
    CallSiteCell linked = CallSiteCell.cells.get(40);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(40, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryVoidType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(40, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by writeTo.
   */
  private static MethodType binaryVoidType() {
    return MethodType.methodType(void.class, new Class<?>[]{Object.class, Object.class, long.class, long.class});
  }

  /**
   * Slot 41, CMSTypedData read from the parsed message and then written into the byte stream.
   */
  private static CMSTypedData signedContent(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(41);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(41, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", typedDataType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(41, null, e);
      }
    }
    try {
      return (CMSTypedData) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by signedContent.
   */
  private static MethodType typedDataType() {
    return MethodType.methodType(CMSTypedData.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 42, byte array read from the ByteArrayOutputStream; verify uses its length for the nonce
   * checks and the final range.
   */
  private static byte[] toBytes(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(42);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(42, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(42, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static CMSException throwCmsContent(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(43);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(43, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(43, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static CMSException throwCmsLength(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(44);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(44, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(44, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 45, takes an int length; verify passes clientNonce.length, and the returned array is
   * compared next.
   */
  private static byte[] truncate(Object arg0, int arg1, long arg2, long arg3) {
    CallSiteCell linked = CallSiteCell.cells.get(45);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(45, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", truncatedBytesType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(45, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by truncate.
   */
  private static MethodType truncatedBytesType() {
    return MethodType.methodType(byte[].class, new Class<?>[]{Object.class, int.class, long.class, long.class});
  }

  /**
   * Slot 46, compares the prefix with clientNonce; false makes verify throw.
   */
  private static boolean matchesBytes(Object arg0, Object arg1, long arg2, long arg3) {
    CallSiteCell linked = CallSiteCell.cells.get(46);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(46, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", binaryBooleanType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(46, null, e);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static CMSException throwCmsDigest(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(47);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(47, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(47, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static CMSException throwCmsSignature(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(48);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(48, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", exceptionType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(48, null, e);
      }
    }
    try {
      return (CMSException) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 49, a byte array plus start and end ints; verify passes the nonce length and the content
   * length.
   */
  private static byte[] digestOf(Object arg0, int arg1, int arg2, long arg3, long arg4) {
    CallSiteCell linked = CallSiteCell.cells.get(49);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(49, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", rangeBytesType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(49, null, e);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by digestOf.
   */
  private static MethodType rangeBytesType() {
    return MethodType.methodType(byte[].class, new Class<?>[]{Object.class, int.class, int.class, long.class, long.class});
  }

  /**
   * Slot 50, String from the caught exception, used as the VerificationException message.
   */
  private static String messageOf(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(50);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(50, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(50, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by messageOf.
   */
  private static MethodType stringType() {
    return MethodType.methodType(String.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  /**
   * Slot 51, takes only the keys; verify compares its result with null.
   */
  private static String nullCheck(long arg0, long arg1) {
    CallSiteCell linked = CallSiteCell.cells.get(51);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(51, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", staticStringType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(51, null, e);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by nullCheck.
   */
  private static MethodType staticStringType() {
    return MethodType.methodType(String.class, new Class<?>[]{long.class, long.class});
  }

  /**
   * Slot 52, void target taking one object; verify passes it a new ChainElement array of length 2.
   */
  private static void touch(Object arg0, long arg1, long arg2) {
    CallSiteCell linked = CallSiteCell.cells.get(52);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(52, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null);
      }
      catch (LinkageError e) {
        linked = CallSiteCell.keep(52, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
    }
    catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Used only by touch.
   */
  private static MethodType voidType() {
    return MethodType.methodType(void.class, new Class<?>[]{Object.class, long.class, long.class});
  }

  // Holds a linked call site or bootstrap handle, or the linkage error raised while linking it.
  private static final class CallSiteCell {
    /**
     * One cell per slot, 53 in all and indexed 0 to 52; slot 1 holds the bootstrap handle, and
     * each other slot belongs to exactly one wrapper.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(53);
    /**
     * The CallSite or MethodHandle when linking worked; null when error is set.
     */
    final Object value;
    /**
     * Non-null when linking failed; get rethrows it.
     */
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * First writer wins: compareAndSet stores only into an empty slot, and the method returns
     * whatever the slot then holds, so threads linking at once continue with the same cell, and a
     * later success never replaces a stored failure.
     */
    static CallSiteCell keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new CallSiteCell(value, error));
      return cells.get(i);
    }

    /**
     * Returns value, or throws the stored error on every call, so a failed link stays failed while
     * the class is loaded.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Calls the bootstrap with the lookup, name and expected type, in that order; arguments[2] is
     * the expected MethodType.
     */
    static Object site(MethodHandle boot, Object... arguments) {
      try {
        Object callSite = boot.invokeWithArguments(arguments);
        // A result that is not a CallSite is rejected; the ClassCastException becomes a
        // BootstrapMethodError in the catch below.
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target type must equal the expected type exactly, because each wrapper calls
        // invokeExact with that type; a mismatch also becomes a BootstrapMethodError.
        if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return callSite;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        // Anything else is wrapped in BootstrapMethodError, a LinkageError, so the wrappers' catch
        // blocks cache it.
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle boot, Object... arguments) {
      try {
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(boot.invokeWithArguments(arguments));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError linkageError;
      // Reuses a LinkageError cause as is; otherwise it picks a LinkageError subtype by the
      // exception's class.
      if (e.getCause() instanceof LinkageError) {
        linkageError = (LinkageError) e.getCause();
      } else {
        // Default for other reflective failures; a ClassNotFoundException, for example, keeps this
        // type.
        linkageError = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException)
          linkageError = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException)
          linkageError = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException)
          linkageError = new NoSuchFieldError(e.getMessage());
        // Chains the original cause when there is one, otherwise the reflective exception itself,
        // so the stack of the failed lookup is kept.
        linkageError.initCause(e.getCause() == null ? e : e.getCause());
      }
      return linkageError;
    }

    /**
     * The type parameter is inferred as RuntimeException at the call sites, so checked exceptions
     * are rethrown without being declared; the RuntimeException return type lets callers write
     * throw pass(t), so the compiler sees that path end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast is unchecked and erased, so it never fails at run time, and t is thrown as it is.
      throw (T) t;
    }
  }
}
