/*
 * Checks a CMS signed message with the BouncyCastle CMS classes and returns a VerificationResult
 * built from trailing bytes of the signed content and a ValidationContext. verify parses the
 * message itself, then routes the rest of its work through small static helpers. Each helper links
 * a call site on first use, through a bootstrap method on BootstrapHost, and invokes its target
 * with the call's arguments plus two long keys. Linked sites and linkage failures are cached per
 * index in a shared array inside CallSiteLinkage, so only the first stored linkage for an index is
 * ever used. Error messages come from decode, which lazily unpacks entries of a six-slot table
 * filled by the static initializer.
 */
package com.jetbrains.codeWithMe.signature;

import com.jetbrains.codeWithMe.model.CertificateChain;
import com.jetbrains.rd.ide.model.BootstrapHost;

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
 * Verifies CMS signed data against the certificate of its signer.
 */
public final class CmsSignatureVerifier {

  /**
   * Built once in the static initializer from a BcDigestCalculatorProvider and shared by all
   * instances of the class.
   */
  private static final JcaSignerInfoVerifierBuilder VERIFIER_BUILDER;
  private final VerifierSettings settings;
  /**
   * Fixed at construction; verify passes this instance to isStrict rather than reading the field
   * itself.
   */
  private final boolean strict;
  /**
   * Six first-stage strings produced by the static initializer; decode turns an entry into its
   * final message on demand.
   */
  private static final String[] ENCODED_STRINGS;
  /**
   * Lazily filled cache parallel to ENCODED_STRINGS; a slot stays null until decode first asks for
   * it, after which the cached string is returned whatever key arguments later calls pass.
   */
  private static final String[] DECODED_STRINGS;

  // Unpacks the encoded message table from its two length-prefixed parts.
  static {
    // Six slots; the two parts together must yield at most six segments, or the store through
    // count++ runs past the array.
    final String[] decoded = new String[6];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    // Length of the first segment only; each later segment's length is read from the char just
    // before that segment.
    char segmentLength = '\n';
    int position = -1;
    // Per-part key; the first part uses 120, the second part switches to 9 below.
    int key = 120;
    boolean secondPart = false;
    // Seven masks cycle with the position inside a segment, so chars 0 and 7 of a segment share a
    // mask; the index restarts at 0 for each segment.
    final int[] masks = {6, 116, 92, 93, 100, 16, 26};
    while (true) {
      // Moves past the length char to the segment start; on the first pass it moves from -1 to 0.
      position++;
      final char[] chars = packed.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      // A do-while runs its body before testing, so every segment must hold at least one char.
      do {
        // Worked mask: with key 120 and masks[0] equal to 6, char 0 of a segment is XORed with 120
        // ^ 6 = 126.
        chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
      } while (++index < chars.length);
      decoded[count++] = new String(chars).intern();
      // After a segment, position lands on the next length char; while that is still inside the
      // part, the length is read and the loop continues.
      if ((position += segmentLength) < packedLength) {
        segmentLength = packed.charAt(position);
        continue;
      }
      // Finishing the second part ends the loop; finishing the first part instead resets position,
      // length and key for the second part.
      if (secondPart) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      segmentLength = '$';
      position = -1;
      key = 9;
      secondPart = true;
    }
    ENCODED_STRINGS = decoded;
    DECODED_STRINGS = new String[6];
    // Assigned last, after both message tables are in place.
    VERIFIER_BUILDER = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
  }

  /**
   * Only stores the two values; verify later hands this instance to settingsOf and isStrict.
   */
  public CmsSignatureVerifier(VerifierSettings settings, boolean strict) {
    this.settings = settings;
    this.strict = strict;
  }

  /**
   * Returns only when every check on the active path passes; otherwise it throws
   * VerificationException, either directly or wrapping a CMS, IO or operator error.
   * externalSignature must be non-null on every path, because its length sets the bounds of the
   * returned bytes.
   */
  public VerificationResult verify(final byte[] signedMessage, final byte[] externalSignature) throws VerificationException {
    // Passed unchanged as the last argument of every helper call and, cast to int, as decode's
    // salt; the preceding per-site key is sometimes shared, for example by the three iterator
    // helpers.
    final long methodKey = 4043919030792L;
    // A non-null value skips the structural checks below.
    final CertificateChain[] chains = loadChains(8732404035235606542L, methodKey);
    final VerificationResult result;
    try {
      // Parsing happens here; malformed input makes BouncyCastle throw CMSException, which the
      // catch at the end rewraps.
      final var cms = new CMSSignedData(signedMessage);

      final var certificatesStore = certificateStore(cms, 8730696118434092269L, methodKey);
      final var signerStore = signerStoreOf(cms, 8730753833285639186L, methodKey);
      final var additionalSigners = signerCollection(signerStore, 8730829242869532558L, methodKey);

      // Computed on both paths but only consulted when chains is null.
      final boolean noSigners = isEmpty(additionalSigners, 8730888554558999934L, methodKey);
      if (chains == null) {
        if (noSigners) {
          // Each throw site passes its own id and key pair; decode picks the message slot from the
          // id and the int value of methodKey.
          throw new VerificationException(decode(1940229210 - (char) -9293, -1940229210 - -(char) -23189, (int) methodKey));
        }
        // Together with the empty check above, this leaves exactly one element when chains is
        // null.
        if (sizeOf(additionalSigners, 8730947730120781592L, methodKey) > 1) {
          throw new VerificationException(decode(1940229210 - (char) -9292, 1940098140 + (char) -146, (int) methodKey));
        }
      }

      // Takes the first element of a fresh iterator over additionalSigners and casts it to
      // SignerInformation; with chains null, the checks above make it the only element.
      final SignerInformation signer = (SignerInformation) signerOf(
          iteratorOf(additionalSigners, 8731030895911906291L, methodKey), 8730623543217246303L, methodKey);
      // Queries the certificate store with the signer's id; with chains null the result must then
      // hold exactly one match.
      final Collection foundCertificates = matchingSigners(certificatesStore,
          signerIdOf(signer, 8731086514095748619L, methodKey), 8731181406817852728L, methodKey);

      final Object certificateObject;
      if (chains == null) {
        // Uses the same per-site key as sizeOf, but is linked through its own cell.
        if (matchCount(foundCertificates, 8730947730120781592L, methodKey) != 1) {
          throw new VerificationException(decode(1940229210 - (char) -9291, 1940229210 - (char) -26961, (int) methodKey));
        }
        // Reads the single match through a new iterator; the cast below requires it to be an
        // X509CertificateHolder.
        certificateObject = certificateHolderOf(
            signerIterator(foundCertificates, 8731030895911906291L, methodKey), 8730623543217246303L, methodKey);
      } else {
        certificateObject = foundCertificates;
      }
      final X509CertificateHolder certificateHolder = (X509CertificateHolder) certificateObject;

      // Encoded certificates in iterator order; it stays empty when chains is non-null, because
      // the add is guarded by chains == null.
      final var validationPath = new ArrayList<byte[]>();
      // A second store query, this time with a selector built from the signer id, which feeds the
      // loop below.
      final Iterator certificates = certificateIterator(matchingCertificates(certificatesStore,
          selectorFor(signerIdOfInfo(signer, 8731086514095748619L, methodKey), 8731281295349543826L, methodKey),
          8731181406817852728L, methodKey), 8731030895911906291L, methodKey);
      while (hasNext(certificates, 8730560451657605053L, methodKey)) {
        final Object certObj = nextElement(certificates, 8730623543217246303L, methodKey);
        // Only X509CertificateHolder elements are encoded; elements of other types are skipped.
        if (chains == null && certObj instanceof X509CertificateHolder) {
          addEncoded(validationPath,
              encodedCertificate((X509CertificateHolder) certObj, 8731336770132124344L, methodKey),
              8730448325978311850L, methodKey);
        }
        // With chains loaded, the loop stops after consuming one element.
        if (chains != null) {
          break;
        }
      }

      // Flag example: chains null with strict false gives true ^ false = true, and with strict
      // true gives false; when chains is loaded the flag equals the isStrict result.
      final ValidationContext vc = newValidationContext(settingsOf(this, 8731409373576828972L, methodKey),
          encodedHolder(certificateHolder, 8731336770132124344L, methodKey), validationPath,
          chains == null ^ isStrict(this, 8731484499780139532L, methodKey), 8731512019485888796L, methodKey);

      // The verifier is built from builderOf's builder and the certificate read back from the new
      // context, so the context must exist before this check runs.
      if (!signatureMatches(signer,
          signerVerifier(builderOf(8731631380844439071L, methodKey), certificateOf(vc, 8731696608498708435L, methodKey),
              8731743472738112099L, methodKey), 8731813427062558951L, methodKey)) {
        throw new VerificationException(decode(1940229210 - (char) -9290, -1940229210 - -(char) -24654, (int) methodKey));
      }

      // Receives the signed content written out of the parsed message; its bytes are then split
      // into a prefix and a tail.
      final ByteArrayOutputStream signedContent = new ByteArrayOutputStream();
      writeContent(signedContent(cms, 8731868267162609653L, methodKey), signedContent, 8731972487074951380L, methodKey);
      final byte[] signedContentBytes = toBytes(signedContent, 8732006927318360459L, methodKey);
      if (chains == null) {
        // Content must be at least as long as externalSignature before its prefix can be compared.
        if (signedContentBytes.length < externalSignature.length) {
          throw new VerificationException(decode(1940229210 - (char) -9289, 1940229210 - (char) -19332, (int) methodKey));
        }
        // Example: with 10 content bytes and a 4-byte externalSignature, 4 is passed here, and
        // bounds 4 and 10 are passed to slice below.
        final byte[] prefix = truncate(signedContentBytes, externalSignature.length, 8732074284126324354L, methodKey);
        if (!contentEquals(prefix, externalSignature, 8732148975557905129L, methodKey)) {
          throw new VerificationException(decode(1940229210 - (char) -9288, -1940229210 - -(char) -27449, (int) methodKey));
        }
      }
      // Runs on both paths; the bounds start after the externalSignature-length prefix and end at
      // the content length.
      final byte[] cmsSignature = slice(signedContentBytes, externalSignature.length, signedContentBytes.length,
          8732210457411485518L, methodKey);
      result = new VerificationResult(cmsSignature, vc);
    } catch (CMSException | IOException | OperatorCreationException e) {
      throw new VerificationException(messageOf(e, 8732306030544431565L, methodKey), e);
    }
    // Runs after the result is built and before it is returned; a nonzero flag passes a new
    // three-element CertificateChain array to consume.
    if (checkFlag(8732475502676963218L, methodKey) != 0) {
      consume(new CertificateChain[3], 8728030965283370578L, methodKey);
    }
    return result;
  }

  /**
   * Wraps the given selector in a {@link SelectorWrapper}.
   *
   * @param selector the selector to wrap
   * @param <T>      the type of the selected objects
   * @return the wrapped selector
   */
  private static <T> Selector<T> wrapSelector(final Selector<T> selector) {
    return new SelectorWrapper<>(selector);
  }

  /**
   * Returns the same exception object it is given, with no cause extracted.
   */
  private static CMSException unwrap(final CMSException e) {
    return e;
  }

  /**
   * Returns the message for one table slot, decoding it on the first request and serving the
   * cached copy afterwards. The slot must come out in 0..5, the length of both tables, or the
   * array access throws.
   */
  private static String decode(final int id, final int key, final int salt) {
    // Only the low 16 bits of id ^ salt ^ the fixed constant select the slot.
    final int slot = (id ^ salt ^ 0xffffcaaf) & 0xffff;
    if (DECODED_STRINGS[slot] == null) {
      final char[] chars = ENCODED_STRINGS[slot].toCharArray();
      final int[] table = {
          23, 140, 10, 103, 133, 190, 56, 107, 196, 37, 236, 15, 200, 224, 75, 183,
          212, 13, 33, 211, 182, 51, 186, 199, 29, 191, 168, 249, 194, 93, 242, 32,
          254, 121, 47, 128, 101, 42, 76, 241, 98, 21, 4, 149, 49, 185, 164, 188,
          52, 127, 192, 41, 238, 180, 105, 59, 193, 7, 252, 96, 244, 233, 79, 5,
          11, 30, 43, 228, 222, 223, 206, 117, 118, 63, 55, 226, 169, 245, 24, 48,
          178, 248, 167, 1, 156, 88, 3, 102, 154, 2, 189, 136, 177, 61, 255, 12,
          219, 134, 179, 28, 239, 201, 31, 253, 225, 132, 150, 207, 34, 218, 172, 144,
          20, 123, 175, 197, 162, 184, 99, 124, 143, 77, 73, 85, 217, 0, 126, 174,
          27, 54, 116, 95, 247, 163, 57, 69, 232, 153, 18, 113, 130, 131, 152, 65,
          187, 159, 129, 70, 91, 138, 146, 100, 92, 6, 208, 80, 72, 246, 176, 173,
          147, 229, 202, 120, 114, 112, 45, 122, 209, 67, 16, 8, 139, 60, 142, 235,
          160, 198, 231, 90, 108, 165, 216, 250, 111, 109, 119, 17, 36, 14, 148, 234,
          135, 237, 145, 38, 40, 243, 19, 39, 230, 53, 221, 155, 213, 84, 214, 35,
          82, 106, 141, 170, 203, 151, 81, 166, 240, 46, 157, 181, 137, 62, 25, 22,
          83, 86, 89, 78, 87, 205, 195, 58, 9, 104, 158, 227, 110, 94, 204, 125,
          220, 68, 115, 74, 97, 64, 50, 26, 171, 66, 210, 44, 161, 71, 251, 215
      };
      // The first char's low byte indexes the 256-entry table, so any char gives a valid index;
      // the value found lowers both running keys.
      final int shift = table[chars[0] & 0xff];
      // The low byte of key ^ salt seeds the key for even positions, and the next byte seeds the
      // key for odd positions.
      final int mixed = key ^ salt;
      int evenKey = (mixed & 0xff) - shift;
      // Wraps a negative difference back into 0..255; for example 10 - 30 = -20 becomes 236.
      if (evenKey < 0) {
        evenKey += 256;
      }
      int oddKey = ((mixed & 0xffff) >>> 8) - shift;
      if (oddKey < 0) {
        oddKey += 256;
      }
      // Even and odd positions keep separate running keys, each updated from the char just decoded
      // at its own parity.
      for (int index = 0; index < chars.length; index++) {
        if (index % 2 == 0) {
          chars[index] = (char) (chars[index] ^ evenKey);
          // The shift pair is an 8-bit right rotation by three, so 1 becomes 32; the key then
          // mixes in the decoded char, so the assignment above must come first.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xff;
        } else {
          chars[index] = (char) (chars[index] ^ oddKey);
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xff;
        }
      }
      // Stored without locking; concurrent first calls may both decode, and the later write
      // replaces the earlier one.
      DECODED_STRINGS[slot] = new String(chars).intern();
    }
    return DECODED_STRINGS[slot];
  }

  /**
   * Links cell 0 on first use to a (long, long) target returning CertificateChain[] and invokes it
   * with the two keys. Every helper below follows the same lazy link-then-invoke pattern, each
   * with its own cell index and call-site type.
   */
  private static CertificateChain[] loadChains(final long siteKey, final long methodKey) {
    // A null cell means no linkage, successful or failed, has been stored yet.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        // Links through the shared bootstrap handle, this class's lookup and chainsType; keep
        // stores the result only if the cell is still empty.
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", chainsType()), null);
      } catch (LinkageError error) {
        // A failed link is cached too, so every later call rethrows the same error from get
        // instead of linking again.
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact requires the static types here to match chainsType exactly: two longs in,
      // CertificateChain[] out; changing the cast or argument types raises
      // WrongMethodTypeException.
      return (CertificateChain[]) ((CallSite) linked.get()).getTarget().invokeExact(siteKey, methodKey);
    } catch (Throwable thrown) {
      // pass rethrows the Throwable as it is, checked or not; the throw keyword only tells the
      // compiler that the path ends.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Resolves the static bootstrap method on BootstrapHost with bootstrapType's signature and
   * caches it in cell 1; every helper calls this while linking its own cell.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflection failures become the matching LinkageError, so they can be cached and rethrown
        // like any other linkage failure.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    // get rethrows a cached error, so a failed lookup makes every later link attempt fail the same
    // way.
    return (MethodHandle) linked.get();
  }

  /**
   * Standard bootstrap shape: a Lookup, a name and a MethodType in, a CallSite out.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Call-site type for loadChains; site rejects any target whose type differs from it.
   */
  private static MethodType chainsType() {
    Class<?>[] parameters = {long.class, long.class};
    return MethodType.methodType(CertificateChain[].class, parameters);
  }

  /**
   * Cell 2; receives the parsed message as Object and casts the target's result to Store.
   */
  private static Store certificateStore(final Object signedData, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", storeType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (Store) ((CallSite) linked.get()).getTarget().invokeExact(signedData, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Object parameters let one type serve any receiver; invokeExact then relies on each helper
   * declaring its arguments as Object.
   */
  private static MethodType storeType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(Store.class, parameters);
  }

  /**
   * Cell 3; turns the signer store into a raw Collection that verify counts and iterates.
   */
  private static Collection signerCollection(final Object signerStore, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(signerStore, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType collectionType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(Collection.class, parameters);
  }

  /**
   * Cell 4; casts its result to SignerInformationStore, which verify passes straight to
   * signerCollection.
   */
  private static SignerInformationStore signerStoreOf(final Object signedData, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signerStoreType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (SignerInformationStore) ((CallSite) linked.get()).getTarget().invokeExact(signedData, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType signerStoreType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(SignerInformationStore.class, parameters);
  }

  /**
   * Cell 5; the boolean result decides the first empty-input error when chains is null.
   */
  private static boolean isEmpty(final Object collection, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(collection, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Shared by isEmpty, hasNext and isStrict, which each still link their own cell.
   */
  private static MethodType booleanType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Cell 8; an int result above 1 rejects the message when chains is null.
   */
  private static int sizeOf(final Object collection, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(8, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(collection, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Shared by sizeOf and matchCount.
   */
  private static MethodType intType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(int.class, parameters);
  }

  /**
   * Cell 11; returns the element read from the given iterator, cast by verify to
   * SignerInformation.
   */
  private static Object signerOf(final Object iterator, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(11, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(iterator, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Shared by signerOf, certificateHolderOf and nextElement.
   */
  private static MethodType objectType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Cell 12; iterator over the signer collection, consumed once by signerOf.
   */
  private static Iterator iteratorOf(final Object collection, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(12, null, error);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(collection, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Shared by iteratorOf, signerIterator and certificateIterator.
   */
  private static MethodType iteratorType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(Iterator.class, parameters);
  }

  /**
   * Cell 13; two Object arguments, the store and the signer id, with the call's two keys after
   * them.
   */
  private static Collection matchingSigners(final Object store, final Object selector, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionWithTwoType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(13, null, error);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(store, selector, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Shared by matchingSigners and matchingCertificates.
   */
  private static MethodType collectionWithTwoType() {
    Class<?>[] parameters = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(Collection.class, parameters);
  }

  /**
   * Cell 14; the id result is passed to matchingSigners as its query argument.
   */
  private static SignerId signerIdOf(final Object signer, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(14, null, error);
      }
    }
    try {
      return (SignerId) ((CallSite) linked.get()).getTarget().invokeExact(signer, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Shared by signerIdOf and signerIdOfInfo.
   */
  private static MethodType signerIdType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(SignerId.class, parameters);
  }

  /**
   * Cell 15; with chains null, any result other than 1 ends verification.
   */
  private static int matchCount(final Object collection, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(15, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(collection, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 18; the result is cast to X509CertificateHolder in verify.
   */
  private static Object certificateHolderOf(final Object iterator, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(18, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(iterator, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 19; iterates the matches found through matchingSigners.
   */
  private static Iterator signerIterator(final Object collection, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(19, null, error);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(collection, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 20; the iterator consumed by verify's hasNext and nextElement loop.
   */
  private static Iterator certificateIterator(final Object collection, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(20, null, error);
      }
    }
    try {
      return (Iterator) ((CallSite) linked.get()).getTarget().invokeExact(collection, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 21; a separate cell from matchingSigners although the call-site type is the same.
   */
  private static Collection matchingCertificates(final Object store, final Object selector, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", collectionWithTwoType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(21, null, error);
      }
    }
    try {
      return (Collection) ((CallSite) linked.get()).getTarget().invokeExact(store, selector, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 22; the Selector result becomes the query argument of matchingCertificates.
   */
  private static Selector selectorFor(final Object signerId, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", selectorType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(22, null, error);
      }
    }
    try {
      return (Selector) ((CallSite) linked.get()).getTarget().invokeExact(signerId, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType selectorType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(Selector.class, parameters);
  }

  /**
   * Cell 23; the second signer-id helper, fed into selectorFor rather than directly into a store
   * query.
   */
  private static SignerId signerIdOfInfo(final Object signer, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(23, null, error);
      }
    }
    try {
      return (SignerId) ((CallSite) linked.get()).getTarget().invokeExact(signer, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 24; the loop condition in verify.
   */
  private static boolean hasNext(final Object iterator, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(24, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(iterator, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 25; each element returned is encoded only when it is an X509CertificateHolder.
   */
  private static Object nextElement(final Object iterator, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(25, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(iterator, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 27; its boolean result is ignored by verify.
   */
  private static boolean addEncoded(final Object list, final Object encoded, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanTwoType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(27, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(list, encoded, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Shared by addEncoded, signatureMatches and contentEquals.
   */
  private static MethodType booleanTwoType() {
    Class<?>[] parameters = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  /**
   * Cell 28; byte[] result added to the validation path list.
   */
  private static byte[] encodedCertificate(final Object holder, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(28, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(holder, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Shared by encodedCertificate, encodedHolder and toBytes.
   */
  private static MethodType byteArrayType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(byte[].class, parameters);
  }

  /**
   * Cell 30; receives the verifier instance itself as its argument.
   */
  private static VerifierSettings settingsOf(final Object verifier, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", settingsType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(30, null, error);
      }
    }
    try {
      return (VerifierSettings) ((CallSite) linked.get()).getTarget().invokeExact(verifier, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType settingsType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(VerifierSettings.class, parameters);
  }

  /**
   * Cell 31; byte[] result passed as the second argument when the ValidationContext is created.
   */
  private static byte[] encodedHolder(final Object holder, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(31, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(holder, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 32; its result is XORed with chains == null to form the context flag.
   */
  private static boolean isStrict(final Object verifier, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(32, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(verifier, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 34; the only helper taking a boolean, placed between the Object arguments and the two
   * keys, matching contextType's order.
   */
  private static ValidationContext newValidationContext(final Object settings, final Object encodedCertificate,
      final Object validationPath, final boolean flag, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(34, null, error);
      }
    }
    try {
      return (ValidationContext) ((CallSite) linked.get()).getTarget()
          .invokeExact(settings, encodedCertificate, validationPath, flag, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Parameter order must match newValidationContext's invokeExact call exactly.
   */
  private static MethodType contextType() {
    Class<?>[] parameters = {Object.class, Object.class, Object.class, boolean.class, long.class, long.class};
    return MethodType.methodType(ValidationContext.class, parameters);
  }

  /**
   * Cell 35; a false result makes verify throw.
   */
  private static boolean signatureMatches(final Object signer, final Object verifier, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanTwoType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(35, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(signer, verifier, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 36; declares OperatorCreationException so verify's catch clause for it compiles, while
   * pass can still rethrow any Throwable.
   */
  private static SignerInformationVerifier signerVerifier(final Object builder, final Object certificate,
      final long siteKey, final long methodKey) throws OperatorCreationException {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", verifierType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(36, null, error);
      }
    }
    try {
      return (SignerInformationVerifier) ((CallSite) linked.get()).getTarget().invokeExact(builder, certificate, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Two Object parameters: the builder and the certificate.
   */
  private static MethodType verifierType() {
    Class<?>[] parameters = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(SignerInformationVerifier.class, parameters);
  }

  /**
   * Cell 37; takes only the two keys and returns the builder used for signerVerifier.
   */
  private static JcaSignerInfoVerifierBuilder builderOf(final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(37, null, error);
      }
    }
    try {
      return (JcaSignerInfoVerifierBuilder) ((CallSite) linked.get()).getTarget().invokeExact(siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType builderType() {
    Class<?>[] parameters = {long.class, long.class};
    return MethodType.methodType(JcaSignerInfoVerifierBuilder.class, parameters);
  }

  /**
   * Cell 38; reads the X509Certificate handed to signerVerifier from the ValidationContext.
   */
  private static X509Certificate certificateOf(final Object context, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", certificateType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(38, null, error);
      }
    }
    try {
      return (X509Certificate) ((CallSite) linked.get()).getTarget().invokeExact(context, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType certificateType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(X509Certificate.class, parameters);
  }

  /**
   * Cell 40; declares IOException so verify's catch clause for it compiles; the void target
   * returns nothing to cast.
   */
  private static void writeContent(final Object content, final Object stream, final long siteKey, final long methodKey)
      throws IOException {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidTwoType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(40, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(content, stream, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Void return matches writeContent's plain call without a cast.
   */
  private static MethodType voidTwoType() {
    Class<?>[] parameters = {Object.class, Object.class, long.class, long.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 41; the typed content is written by writeContent into verify's buffer.
   */
  private static CMSTypedData signedContent(final Object signedData, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", typedDataType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(41, null, error);
      }
    }
    try {
      return (CMSTypedData) ((CallSite) linked.get()).getTarget().invokeExact(signedData, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType typedDataType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(CMSTypedData.class, parameters);
  }

  /**
   * Cell 42; extracts the bytes later split into prefix and tail.
   */
  private static byte[] toBytes(final Object stream, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", byteArrayType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(42, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(stream, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 45; the int argument is externalSignature.length in verify.
   */
  private static byte[] truncate(final Object bytes, final int length, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(45);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", truncateType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(45, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(bytes, length, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * The int slot must stay int, since invokeExact would reject a widened long.
   */
  private static MethodType truncateType() {
    Class<?>[] parameters = {Object.class, int.class, long.class, long.class};
    return MethodType.methodType(byte[].class, parameters);
  }

  /**
   * Cell 46; compares the prefix with externalSignature when chains is null.
   */
  private static boolean contentEquals(final Object first, final Object second, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(46);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanTwoType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(46, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Cell 49; receives the start and end bounds as two ints.
   */
  private static byte[] slice(final Object bytes, final int from, final int to, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(49);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", sliceType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(49, null, error);
      }
    }
    try {
      return (byte[]) ((CallSite) linked.get()).getTarget().invokeExact(bytes, from, to, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType sliceType() {
    Class<?>[] parameters = {Object.class, int.class, int.class, long.class, long.class};
    return MethodType.methodType(byte[].class, parameters);
  }

  /**
   * Cell 50; the String result becomes the message of the wrapping VerificationException.
   */
  private static String messageOf(final Object exception, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(50);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(50, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(exception, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType stringType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Cell 51; takes only the keys, and its int result gates the call to consume.
   */
  private static int checkFlag(final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(51);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(51, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType flagType() {
    Class<?>[] parameters = {long.class, long.class};
    return MethodType.methodType(int.class, parameters);
  }

  /**
   * Cell 52; void target called with a new CertificateChain array.
   */
  private static void consume(final Object value, final long siteKey, final long methodKey) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(52);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(52, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(value, siteKey, methodKey);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodType voidType() {
    Class<?>[] parameters = {Object.class, long.class, long.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * One linked value or one linkage error per helper cell; the static array is shared by all
   * threads and instances.
   */
  private static final class CallSiteLinkage {
    /**
     * 53 slots; helper indices must be distinct and below 53, because sharing a cell would hand
     * one helper another's call site with a different type.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(53);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
      // compareAndSet from null lets the first stored linkage win; a thread that loses the race
      // gets the winner's entry back, and its own result is discarded.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the stored error on every call, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Args are lookup, name and MethodType, so args[2] is the requested type, and the linked
     * target must match it exactly.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      Object made;
      try {
        made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
      } catch (final Error error) {
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
      return made;
    }

    /**
     * Treats the bootstrap result as a constant: the handle must take at least two parameters with
     * Lookup first, and the result is cast or unboxed to the class in args[2] through an identity
     * handle, which fails on a mismatch.
     */
    static Object constant(final MethodHandle bootstrap, final Object... args) {
      Object made;
      try {
        if (bootstrap.type().parameterCount() < 2)
          throw new BootstrapMethodError();
        if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        made = bootstrap.invokeWithArguments(args);
        made = MethodHandles.identity((Class<?>) args[2]).invoke(made);
      } catch (final Error error) {
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
      return made;
    }

    /**
     * Maps reflection failures to LinkageError subclasses: a LinkageError cause is returned
     * directly, and otherwise an access, method or field failure gets its matching error, anything
     * else IncompatibleClassChangeError.
     */
    static LinkageError failure(final ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage());
      // Keeps the original exception's cause when there is one, or else the exception itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * Rethrows any Throwable unchanged while the compiler treats it as unchecked; the cast to T is
     * erased, so nothing is converted, and callers write throw pass(...) so the path visibly ends.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
