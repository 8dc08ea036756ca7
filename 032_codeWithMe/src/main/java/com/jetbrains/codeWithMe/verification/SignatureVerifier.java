/*
 * Parses a CMS SignedData blob with Bouncy Castle, checks its signer and certificates, and returns
 * the signed content after an expected prefix as a VerificationResult. verify drives the whole
 * path. Every library call it makes goes through a private static helper that links a dynamic call
 * site on first use through one shared bootstrap handle, caches the outcome in a slot of
 * CallSiteLinkage.cells, and invokes the linked target with two trailing long arguments. Whether
 * chainLinks returns null chooses the branch at each check in verify: with links present, the
 * signer count, certificate count and content prefix are enforced and issuer certificates are
 * collected. Error messages come from string tables that the static initializer and decode fill.
 */
package com.jetbrains.codeWithMe.verification;

import com.jetbrains.codeWithMe.model.ChainLink;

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
import java.util.List;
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
 * Verifies CMS SignedData and returns the signed content that follows an expected prefix.
 */
public final class SignatureVerifier {

    /**
     * One builder for all instances, using BcDigestCalculatorProvider for digests. verify does not
     * read this field; it gets a builder from sharedVerifierBuilder and passes it, with the
     * payload certificate, to buildVerifier.
     */
    private static final JcaSignerInfoVerifierBuilder verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
    /**
     * Context supplied by the caller. It is never reassigned after construction, and the
     * constructor does not check it for null.
     */
    private final VerifierContext owner;
    /**
     * verify reads this through strictOf and inverts it when chain links are present before
     * handing it to createPayload. So true here reaches createPayload as false in that branch, and
     * as true without links.
     */
    private final boolean strict;

    /**
     * Stores both arguments without validation. All the real work happens per call in verify.
     */
    public SignatureVerifier(VerifierContext owner, boolean strict) {
        this.owner = owner;
        this.strict = strict;
    }

    /**
     * Returns the content bytes that follow the first exponentTransform.length bytes, paired with
     * the payload built by createPayload. exponentTransform must be non-null, because its length
     * is read on every path. CMSException, OperatorCreationException and IOException become
     * VerificationException with the original as cause. Other runtime failures propagate
     * unchanged. Example with links present: 40 content bytes and a 16-byte exponentTransform
     * require bytes 0..15 to equal exponentTransform, then copyRemainder gets start 16 and end 40.
     */
    public VerificationResult verify(byte[] eventBytes, byte[] exponentTransform) throws VerificationException {
        // Its int truncation is the third argument of every decode call below. Together with each
        // call's first argument it selects the string slot, so changing it moves every message.
        // The same long literal is also the last argument of every linked helper call.
        long seed = 65315516690335L;
        // Fetched once per call. Only whether it is null matters in this method; its elements are
        // never read here.
        ChainLink[] links = chainLinks();
        VerificationResult result;
        try {
            // Parsing the raw bytes throws CMSException on malformed input, and the catch at the
            // end rewraps that as VerificationException.
            final var signedData = new CMSSignedData(eventBytes);
            var certStore = certificateStore(signedData);
            // Signer infos are turned into a plain collection so the later count and iterator
            // helpers can work on it.
            var signers = toCollection(signerInfos(signedData));
            // the signer count is only enforced while the chain links are present
            boolean noSigners = isEmpty(signers);
            // With chain links present, zero signers and more than one signer both fail, so
            // exactly one signer gets through. Without links neither check runs.
            if (links != null) {
                if (noSigners)
                    throw new VerificationException(decode(1949022792, -1949038019, (int) seed));
                if (signerCount(signers) > 1)
                    throw new VerificationException(decode(1949022793, -1949023230, (int) seed));
            }
            // Takes the first element of the signer collection's iterator. In the chain-link
            // branch the checks above make it the only signer.
            final SignerInformation signerInfo = (SignerInformation) nextSigner(signerIterator(signers));
            // Certificates in the store whose identity matches this signer's identifier become the
            // candidates for the signing certificate.
            var candidates = matchingCertificates(certStore, signerId(signerInfo));
            final Object signerCandidate;
            if (links == null) {
                signerCandidate = candidates;
            } else {
                // Exactly one matching certificate is required. Zero or two candidates both fail,
                // and the single match becomes the signer certificate.
                if (certificateCount(candidates) != 1)
                    throw new VerificationException(decode(1949022794, -1949032773, (int) seed));
                signerCandidate = nextCertificate(certificateIterator(candidates));
            }
            final X509CertificateHolder signerCert = (X509CertificateHolder) signerCandidate;
            // Holds encoded issuer certificates. It is filled only in the chain-link branch and
            // otherwise stays empty, yet is still passed to createPayload.
            final List<byte[]> chain = new ArrayList<>();
            {
                // A second lookup against the same store, driven by a selector built from the
                // signer identifier, supplies the certificates for the chain.
                var idSelector = chainSelector(chainSignerId(signerInfo));
                var issuerCerts = chainCertificates(certStore, idSelector);
                // In the chain-link branch every element is visited and only X509CertificateHolder
                // instances are added; other store entries are skipped. Without links the loop
                // leaves after the first element and adds nothing.
                for (var it = chainIterator(issuerCerts); chainHasNext(it);) {
                    var cert = chainNext(it);
                    if (links != null && cert instanceof X509CertificateHolder) {
                        addToChain(chain, chainEncoded((X509CertificateHolder) cert));
                    }
                    if (links == null) {
                        break;
                    }
                }
            }
            // verify passes this instance to ownerOf and uses the returned VerifierContext as the
            // first argument of createPayload.
            var payloadFactory = ownerOf(this);
            // The signer certificate is re-encoded to bytes before createPayload receives it.
            var subject = signerEncoded(signerCert);
            boolean enforce = strictOf(this);
            // Example: strict true with links present gives enforce false, and strict false gives
            // true. Without links the flag passes through unchanged.
            if (links != null) {
                enforce = !enforce;
            }
            // The payload serves twice: it supplies the certificate that the signature verifier is
            // built from, and it is the second field of the returned result.
            var resolver = createPayload(payloadFactory, subject, chain, enforce);
            // The verifier is built from the certificate the payload exposes, not directly from
            // signerCert, so the payload factory controls which key checks the signature.
            var verifier = buildVerifier(sharedVerifierBuilder(), payloadCertificate(resolver));
            // A signature that does not verify against that certificate is rejected before any
            // content is read.
            if (!verifySigner(signerInfo, verifier))
                throw new VerificationException(decode(1949022795, -1949037381, (int) seed));
            // The whole signed content is buffered in memory, so its size is bounded by available
            // heap.
            var stream1 = new ByteArrayOutputStream();
            writeContent(signedContent(signedData), stream1);
            byte[] computed = toByteArray(stream1);
            byte[] delta;
            if (links == null) {
                delta = computed;
            } else {
                // Content shorter than the expected prefix is rejected before copyPrefix runs, so
                // the copy never asks for more bytes than exist.
                if (computed.length < exponentTransform.length)
                    throw new VerificationException(decode(1949022796, 1949012255, (int) seed));
                delta = copyPrefix(computed, exponentTransform.length);
            }
            // Without chain links the full content is kept as delta and this comparison does not
            // run.
            if (links != null && !sameBytes(delta, exponentTransform))
                throw new VerificationException(decode(1949022797, -1949037000, (int) seed));
            // The remainder always starts at exponentTransform.length and runs to the end of the
            // content, in both branches.
            byte[] remainder = copyRemainder(computed, exponentTransform.length, computed.length);
            result = new VerificationResult(remainder, resolver);
        } catch (CMSException | OperatorCreationException | IOException e) {
            throw new VerificationException(messageOf(e), e);
        }
        // Runs only after a successful verification, since every failure throws earlier. If
        // chainsReady reports false, a new three-element array of nulls is stored.
        if (!chainsReady()) {
            storeChainLinks(new ChainLink[3]);
        }
        return result;
    }

    /**
     * Returns a new SelectorWrapper around the given selector, as an unchecked conversion back to
     * Selector<T>.
     */
    private static <T> Selector<T> wrap(Selector<T> selector) {
        return new SelectorWrapper(selector);
    }

    /**
     * Returns its argument unchanged.
     */
    private static CMSException unwrap(CMSException e) {
        return e;
    }

    // Unpacks the encoded string table: first block with mask 53, second block with mask 12.
    static {
        // Six slots. The total number of chunks across both blocks must not exceed six, or the
        // store at count++ throws ArrayIndexOutOfBoundsException.
        String[] unpacked = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The char value is the first chunk length: '\n' is 10, so the first chunk spans ten
        // characters.
        char chunkLength = '\n';
        int offset = -1;
        int mask = 53;
        while (true) {
            // offset starts at -1 so the first chunk begins at 0. After a chunk, offset lands on
            // the next length character, and this increment steps past it. Example: first chunk
            // 0..9, offset becomes 10, charAt(10) gives the next length, and the next chunk starts
            // at 11.
            offset++;
            char[] chunk = packed.substring(offset, offset + chunkLength).toCharArray();
            int j = 0;
            do {
                // Each character is XORed with the block mask combined with a seven-entry key
                // cycling by position. Example: with mask 53, position 8 uses entry 8 % 7 = 1,
                // which is 35, so the character is XORed with 53 ^ 35 = 22.
                chunk[j] = (char) (chunk[j] ^ (mask ^ (new int[] { 43, 35, 37, 2, 84, 42, 91 })[j % 7]));
                j++;
            } while (j < chunk.length);
            // Interning means equal decoded strings share one instance.
            unpacked[count++] = new String(chunk).intern();
            // The next chunk length is read from the packed text itself. When the first block runs
            // out, the loop restarts on the second block with mask 12 and initial length '$',
            // which is 36; after the second block it stops.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
            } else if (mask == 53) {
                packed = "";
                packedLength = "".length();
                chunkLength = '$';
                offset = -1;
                mask = 12;
            } else {
                break;
            }
        }
        // constants keeps the unpacked strings. keys starts all null and is filled lazily by
        // decode, one slot per distinct index.
        constants = unpacked;
        keys = new String[6];
    }

    /**
     * Unpacked strings indexed by the slot that decode computes; written once in the static
     * initializer.
     */
    private static final String[] constants;

    /**
     * Per-slot cache of decoded results. It is written without synchronization, so concurrent
     * first calls for one slot may each decode and store.
     */
    private static final String[] keys;

    /**
     * The slot is (src ^ seed ^ 0x15d7) masked to 16 bits and must fall below 6 to index both
     * arrays. The result is cached per slot, so n only affects the first call that fills a slot;
     * later calls with the same slot return the cached string whatever n is.
     */
    private static String decode(int src, int n, int seed) {
        int key = (src ^ seed ^ 0x15d7) & 0xFFFF;
        if (keys[key] == null) {
            char[] buf = constants[key].toCharArray();
            // The low 8 bits of the first character index this 256-entry table. The entry it
            // yields is subtracted from both starting masks below.
            int rot = (new int[] {
                    199, 135, 200, 246, 179, 39, 141, 160, 41, 131, 216, 181, 111, 73, 164, 224,
                    184, 252, 154, 54, 210, 225, 205, 227, 139, 42, 255, 148, 217, 110, 188, 254,
                    50, 9, 214, 30, 169, 10, 16, 77, 46, 49, 36, 22, 69, 212, 233, 65,
                    209, 35, 253, 204, 43, 120, 53, 63, 162, 17, 243, 137, 87, 228, 26, 129,
                    146, 107, 78, 232, 51, 165, 142, 92, 103, 58, 64, 130, 4, 248, 25, 247,
                    173, 31, 134, 231, 15, 194, 55, 251, 126, 211, 14, 132, 5, 108, 230, 167,
                    67, 196, 242, 174, 175, 79, 178, 250, 192, 170, 244, 218, 91, 8, 2, 66,
                    71, 57, 72, 229, 59, 82, 202, 3, 123, 68, 198, 156, 161, 109, 149, 83,
                    75, 93, 249, 236, 34, 115, 21, 163, 241, 189, 88, 133, 147, 182, 62, 238,
                    245, 33, 6, 37, 47, 74, 12, 119, 84, 190, 97, 29, 207, 98, 86, 191,
                    193, 56, 95, 157, 11, 237, 144, 102, 118, 223, 23, 176, 143, 89, 151, 195,
                    32, 158, 128, 187, 159, 239, 13, 222, 19, 153, 234, 106, 121, 208, 60, 226,
                    28, 48, 172, 0, 213, 138, 215, 117, 177, 100, 220, 221, 80, 127, 140, 235,
                    44, 155, 96, 113, 101, 99, 112, 61, 45, 152, 81, 40, 94, 122, 185, 105,
                    219, 114, 145, 90, 197, 1, 201, 52, 150, 116, 27, 136, 70, 203, 18, 7,
                    168, 125, 76, 171, 20, 166, 85, 206, 104, 240, 38, 124, 180, 183, 186, 24
            })[buf[0] & 0xFF];
            // The low byte of salt seeds the mask for even positions and the second byte seeds the
            // mask for odd positions.
            int salt = n ^ seed;
            int evenMask = (salt & 0xFF) - rot;
            // Subtraction can go negative, and adding 256 wraps it back into 0..255. Example: low
            // byte 10 and rot 30 give -20, which becomes 236.
            if (evenMask < 0) evenMask += 256;
            int oddMask = ((salt & 0xFFFF) >>> 8) - rot;
            if (oddMask < 0) oddMask += 256;
            // Each mask feeds back the character it just produced, so every output character
            // depends on all earlier ones at the same parity.
            for (int i = 0; i < buf.length; i++) {
                if (i % 2 == 0) {
                    buf[i] = (char)(buf[i] ^ evenMask);
                    // For an 8-bit mask, shifting left 5 OR right 3 and then masking with 0xFF is
                    // a rotate left by 5. Example: 0x81 (10000001) becomes 0x30 (00110000) before
                    // the XOR.
                    evenMask = ((evenMask << 5) | (evenMask >>> 3)) ^ buf[i];
                    evenMask &= 0xFF;
                } else {
                    buf[i] = (char)(buf[i] ^ oddMask);
                    // Same rotation as the even branch, written with the shifts in the other
                    // order. The 0xFF mask also drops any high bits a wide character brings in.
                    oddMask = ((oddMask >>> 3) | (oddMask << 5)) ^ buf[i];
                    oddMask &= 0xFF;
                }
            }
            // Stored interned so repeated calls return the same instance.
            keys[key] = new String(buf).intern();
        }
        return keys[key];
    }

    // Each helper below links its dynamic call site once and then invokes the linked target.
    private static ChainLink[] chainLinks() {
        CallSiteLinkage container = CallSiteLinkage.cells.get(0);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(ChainLink[].class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the cast and argument types to match the linked type exactly; a
            // mismatch throws WrongMethodTypeException, which pass rethrows.
            return (ChainLink[])((CallSite)container.get()).getTarget().invokeExact(-5960642765483175512L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches a static method handle of type (Lookup, String, MethodType) returning
     * CallSite, found on class d. Every helper uses it as the bootstrap when linking its own slot.
     */
    private static MethodHandle bootstrap() {
        CallSiteLinkage container = CallSiteLinkage.cells.get(1);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(com.jetbrains.rd.ide.model.d.class, "", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            } catch (ReflectiveOperationException e) {
                // A reflective lookup failure is turned into the matching LinkageError by failure,
                // so it is cached and rethrown the same way as other link errors.
                container = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle)container.get();
    }

    /**
     * Slot 2, type (Object, long, long) returning Store. verify passes the parsed SignedData and
     * uses the result for both certificate lookups.
     */
    private static Store certificateStore(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(2);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Store.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (Store)((CallSite)container.get()).getTarget().invokeExact(p0, -5958896303012832894L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 3. verify passes the signer info store and uses the returned Collection for emptiness,
     * counting and iteration.
     */
    private static Collection toCollection(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(3);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Collection.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            return (Collection)((CallSite)container.get()).getTarget().invokeExact(p0, -5959382802212269872L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 4. Receives the parsed SignedData; the store it returns goes straight to toCollection.
     */
    private static SignerInformationStore signerInfos(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(4);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(SignerInformationStore.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(4, null, e);
            }
        }

        try {
            return (SignerInformationStore)((CallSite)container.get()).getTarget().invokeExact(p0, -5958840870289069794L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 5, returning boolean. In verify its result matters only when chain links are present.
     */
    private static boolean isEmpty(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(5);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(boolean.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(5, null, e);
            }
        }

        try {
            return (boolean)((CallSite)container.get()).getTarget().invokeExact(p0, -5959316667295766894L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 8. Its trailing constant equals the one in certificateCount, though the two helpers
     * link separate slots.
     */
    private static int signerCount(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(8);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(int.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(8, null, e);
            }
        }

        try {
            return (int)((CallSite)container.get()).getTarget().invokeExact(p0, -5959184401519330496L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 11, returning Object. verify casts the result to SignerInformation, so any other type
     * throws ClassCastException there. The trailing constant matches nextCertificate and
     * chainNext.
     */
    private static Object nextSigner(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(11);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(11, null, e);
            }
        }

        try {
            return (Object)((CallSite)container.get()).getTarget().invokeExact(p0, -5959014185723941023L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 12, returning Iterator. It shares its trailing constant with certificateIterator and
     * chainIterator.
     */
    private static Iterator signerIterator(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(12);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Iterator.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(12, null, e);
            }
        }

        try {
            return (Iterator)((CallSite)container.get()).getTarget().invokeExact(p0, -5959175364297737063L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 13, two object arguments: the certificate store and a SignerId. The returned Collection
     * holds the candidate signer certificates.
     */
    private static Collection matchingCertificates(Object p0, Object p1) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(13);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Collection.class, Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(13, null, e);
            }
        }

        try {
            return (Collection)((CallSite)container.get()).getTarget().invokeExact(p0, p1, -5959531360568134650L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 14. Turns the chosen SignerInformation into the SignerId used for the certificate
     * lookup.
     */
    private static SignerId signerId(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(14);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(SignerId.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(14, null, e);
            }
        }

        try {
            return (SignerId)((CallSite)container.get()).getTarget().invokeExact(p0, -5959650852348884805L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 15. In the chain-link branch, any result other than 1 makes verify throw.
     */
    private static int certificateCount(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(15);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(int.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(15, null, e);
            }
        }

        try {
            return (int)((CallSite)container.get()).getTarget().invokeExact(p0, -5959184401519330496L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 18. verify calls it only after certificateCount returned 1 and casts the result to
     * X509CertificateHolder.
     */
    private static Object nextCertificate(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(18);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(18, null, e);
            }
        }

        try {
            return (Object)((CallSite)container.get()).getTarget().invokeExact(p0, -5959014185723941023L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 19. Iterator over the matching certificates, consumed once by nextCertificate.
     */
    private static Iterator certificateIterator(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(19);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Iterator.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(19, null, e);
            }
        }

        try {
            return (Iterator)((CallSite)container.get()).getTarget().invokeExact(p0, -5959175364297737063L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 20. Iterator over the chain lookup's collection, advanced by chainHasNext and
     * chainNext.
     */
    private static Iterator chainIterator(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(20);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Iterator.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(20, null, e);
            }
        }

        try {
            return (Iterator)((CallSite)container.get()).getTarget().invokeExact(p0, -5959175364297737063L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 21, same argument shape and trailing constant as matchingCertificates, but a separate
     * slot. It receives the selector built by chainSelector.
     */
    private static Collection chainCertificates(Object p0, Object p1) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(21);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Collection.class, Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(21, null, e);
            }
        }

        try {
            return (Collection)((CallSite)container.get()).getTarget().invokeExact(p0, p1, -5959531360568134650L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 22. Builds the Selector that chainCertificates queries the store with.
     */
    private static Selector chainSelector(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(22);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Selector.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(22, null, e);
            }
        }

        try {
            return (Selector)((CallSite)container.get()).getTarget().invokeExact(p0, -5959473633424885309L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 23. Same type and trailing constant as signerId, linked independently for the chain
     * lookup.
     */
    private static SignerId chainSignerId(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(23);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(SignerId.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(23, null, e);
            }
        }

        try {
            return (SignerId)((CallSite)container.get()).getTarget().invokeExact(p0, -5959650852348884805L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 24, the loop condition for the chain iteration.
     */
    private static boolean chainHasNext(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(24);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(boolean.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(24, null, e);
            }
        }

        try {
            return (boolean)((CallSite)container.get()).getTarget().invokeExact(p0, -5959064521740778012L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 25. Returns the next chain element as Object; verify checks instanceof before casting.
     */
    private static Object chainNext(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(25);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(25, null, e);
            }
        }

        try {
            return (Object)((CallSite)container.get()).getTarget().invokeExact(p0, -5959014185723941023L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 27, (Object, Object) returning boolean. verify passes the chain list and encoded bytes
     * and ignores the result.
     */
    private static boolean addToChain(Object p0, Object p1) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(27);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(boolean.class, Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(27, null, e);
            }
        }

        try {
            return (boolean)((CallSite)container.get()).getTarget().invokeExact(p0, p1, -5958596895873790249L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 28, returning byte[]. It shares its trailing constant with signerEncoded.
     */
    private static byte[] chainEncoded(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(28);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(byte[].class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(28, null, e);
            }
        }

        try {
            return (byte[])((CallSite)container.get()).getTarget().invokeExact(p0, -5959456888816398598L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 30. verify passes the verifier instance itself and receives a VerifierContext.
     */
    private static VerifierContext ownerOf(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(30);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(VerifierContext.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(30, null, e);
            }
        }

        try {
            return (VerifierContext)((CallSite)container.get()).getTarget().invokeExact(p0, -5959901063666434633L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 31. Encodes the signer certificate holder to bytes for createPayload.
     */
    private static byte[] signerEncoded(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(31);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(byte[].class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(31, null, e);
            }
        }

        try {
            return (byte[])((CallSite)container.get()).getTarget().invokeExact(p0, -5959456888816398598L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 32. verify passes the verifier instance and receives the flag that may be inverted
     * before createPayload.
     */
    private static boolean strictOf(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(32);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(boolean.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(32, null, e);
            }
        }

        try {
            return (boolean)((CallSite)container.get()).getTarget().invokeExact(p0, -5959836439434055829L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 34, the only helper with a boolean parameter. The flag is passed through unchanged as
     * the fourth argument.
     */
    private static SignedPayload createPayload(Object p0, Object p1, Object p2, boolean p3) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(34);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(SignedPayload.class, Object.class, Object.class, Object.class, boolean.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(34, null, e);
            }
        }

        try {
            return (SignedPayload)((CallSite)container.get()).getTarget().invokeExact(p0, p1, p2, p3, -5959805422406333837L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 35. A false result makes verify throw before any content is read.
     */
    private static boolean verifySigner(Object p0, Object p1) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(35);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(boolean.class, Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(35, null, e);
            }
        }

        try {
            return (boolean)((CallSite)container.get()).getTarget().invokeExact(p0, p1, -5960077406207810329L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 36. pass rethrows checked exceptions from the target unchanged, and this throws clause
     * is what lets verify catch OperatorCreationException.
     */
    private static SignerInformationVerifier buildVerifier(Object p0, Object p1) throws OperatorCreationException {
        CallSiteLinkage container = CallSiteLinkage.cells.get(36);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(SignerInformationVerifier.class, Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(36, null, e);
            }
        }

        try {
            return (SignerInformationVerifier)((CallSite)container.get()).getTarget().invokeExact(p0, p1, -5960140877860728417L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 37, no caller arguments. verify uses its result, not the static field, as the builder.
     */
    private static JcaSignerInfoVerifierBuilder sharedVerifierBuilder() {
        CallSiteLinkage container = CallSiteLinkage.cells.get(37);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(JcaSignerInfoVerifierBuilder.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(37, null, e);
            }
        }

        try {
            return (JcaSignerInfoVerifierBuilder)((CallSite)container.get()).getTarget().invokeExact(-5959701973856132629L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 38. Returns the X509Certificate that buildVerifier receives.
     */
    private static X509Certificate payloadCertificate(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(38);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(X509Certificate.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(38, null, e);
            }
        }

        try {
            return (X509Certificate)((CallSite)container.get()).getTarget().invokeExact(p0, -5960182430282372869L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 40, void. The linked target must have a void type, and the throws clause lets verify
     * catch IOException raised while writing.
     */
    private static void writeContent(Object p0, Object p1) throws IOException {
        CallSiteLinkage container = CallSiteLinkage.cells.get(40);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(40, null, e);
            }
        }

        try {
            ((CallSite)container.get()).getTarget().invokeExact(p0, p1, -5960468514099603578L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 41. The typed content is handed to writeContent together with the in-memory stream.
     */
    private static CMSTypedData signedContent(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(41);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(CMSTypedData.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(41, null, e);
            }
        }

        try {
            return (CMSTypedData)((CallSite)container.get()).getTarget().invokeExact(p0, -5960010569621014414L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 42. Yields the buffered content that the prefix and remainder work on.
     */
    private static byte[] toByteArray(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(42);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(byte[].class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(42, null, e);
            }
        }

        try {
            return (byte[])((CallSite)container.get()).getTarget().invokeExact(p0, -5960412369286529003L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 45. verify calls it only after confirming the content is at least p1 bytes long.
     */
    private static byte[] copyPrefix(Object p0, int p1) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(45);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(byte[].class, Object.class, int.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(45, null, e);
            }
        }

        try {
            return (byte[])((CallSite)container.get()).getTarget().invokeExact(p0, p1, -5960360721530498899L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 46. A false result makes verify throw in the chain-link branch.
     */
    private static boolean sameBytes(Object p0, Object p1) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(46);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(boolean.class, Object.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(46, null, e);
            }
        }

        try {
            return (boolean)((CallSite)container.get()).getTarget().invokeExact(p0, p1, -5960295181164174152L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 49, taking two int bounds. verify passes the prefix length and the full content length.
     */
    private static byte[] copyRemainder(Object p0, int p1, int p2) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(49);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(byte[].class, Object.class, int.class, int.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(49, null, e);
            }
        }

        try {
            return (byte[])((CallSite)container.get()).getTarget().invokeExact(p0, p1, p2, -5960744467137872710L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 50. Its result becomes the message of the VerificationException that wraps a caught
     * checked exception.
     */
    private static String messageOf(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(50);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(50, null, e);
            }
        }

        try {
            return (String)((CallSite)container.get()).getTarget().invokeExact(p0, -5960714176037798783L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 51, no caller arguments. It decides whether verify stores a fresh chain-link array
     * after a successful run.
     */
    private static boolean chainsReady() {
        CallSiteLinkage container = CallSiteLinkage.cells.get(51);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(boolean.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(51, null, e);
            }
        }

        try {
            return (boolean)((CallSite)container.get()).getTarget().invokeExact(-5960519127009061522L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 52, void. Receives the new three-element array from verify.
     */
    private static void storeChainLinks(Object p0) {
        CallSiteLinkage container = CallSiteLinkage.cells.get(52);
        if (container == null) {
            try {
                container = CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "", MethodType.methodType(void.class, Object.class, long.class, long.class)), null);
            } catch (LinkageError e) {
                container = CallSiteLinkage.keep(52, null, e);
            }
        }

        try {
            ((CallSite)container.get()).getTarget().invokeExact(p0, -5961051456499810591L, 65315516690335L);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * One immutable cell per helper slot, holding either a linked value or the LinkageError from
     * linking it. Slots are numbered by helper, with gaps; 53 cells cover the highest slot, 52.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(53);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first result for a slot be stored. A thread that loses a
            // race discards its own result and returns the stored one, so all callers see one
            // outcome.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is rethrown on every access, so a slot that failed to link keeps failing.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are lookup, name and MethodType, passed to the bootstrap in that order. The result
         * must be a CallSite whose target type equals args[2]. Otherwise the ClassCastException or
         * WrongMethodTypeException raised here is caught below and wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle of args[2]. Here args[2] must be a Class, whereas
         * site expects a MethodType.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to a matching
         * error, for example NoSuchMethodException to NoSuchMethodError with the same message, and
         * IncompatibleClassChangeError for any other type. The cause is chained to the original
         * cause or, when there is none, to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                err = new NoSuchFieldError(e.getMessage());
            err.initCause((e.getCause() == null) ? e : e.getCause());
            return err;
        }

        /**
         * T is inferred as RuntimeException at each call, so the compiler needs no throws clause,
         * yet the original Throwable, checked or not, is thrown unchanged. It never returns;
         * callers write throw pass(t) so the compiler treats the call as ending the path.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
