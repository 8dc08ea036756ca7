/*
 * Checks a CMS signed-data message and returns a VerificationResult built from the bytes of its
 * content that come after the expected-hash prefix, plus a verifier context. verify parses the
 * input with Bouncy Castle's CMSSignedData and narrows its signers and certificates to one signer
 * and one signer certificate. It then builds a context from the options, that certificate and any
 * further matching certificates, checks the signature, and, when certificateChains returns a
 * non-null array, also compares the leading content bytes with the caller's expected hash. Most
 * steps go through private static helpers. Each helper links a java.lang.invoke call site once,
 * through a bootstrap method on ModelBootstrap, and caches it by slot in CallSiteCache's shared
 * array. Error messages come from decodeString, which unpacks them from the table built in the
 * static initializer.
 */
package com.jetbrains.codeWithMe.signing;

import com.jetbrains.codeWithMe.model.CertificateChain;
import com.jetbrains.rd.ide.model.ModelBootstrap;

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
 * A final class with two final fields. verify writes no instance field, so one instance can serve
 * several calls; all per-call data lives in locals of verify.
 */
public final class SignatureVerifier {
    /**
     * Stored exactly as passed; the constructor does not check it, so null is kept. verify gets
     * the options by passing this instance to optionsOf, not by reading this field.
     */
    private final VerifierOptions options;
    /**
     * Stored as passed. verify gets the flag from isStrict(this), and when certificateChains
     * returns non-null it passes the negated value on to newContext.
     */
    private final boolean strict;

    /**
     * Only stores both arguments; no check is made, and nothing is computed until verify is
     * called.
     */
    public SignatureVerifier(VerifierOptions options, boolean strict) {
        this.options = options;
        this.strict = strict;
    }

    /**
     * Preconditions: cmsBytes must parse as CMS signed data, and expectedHash must be non-null
     * because its length is read near the end on every successful path, even when chains is null.
     * CMSException, IOException and OperatorCreationException from any step are wrapped into a
     * SignatureException. Rejections found by the checks below throw SignatureException directly
     * with a message from decodeString. The returned result is built only after every enabled
     * check has passed.
     */
    public VerificationResult verify(byte[] cmsBytes, byte[] expectedHash) throws SignatureException {
        // Passed as the last argument to every helper call in this method and, cast to int, as the
        // global key to every decodeString call. Helpers and string lookups both depend on
        // receiving this same value.
        long methodKey = 5751112653753L;
        // Fetched before anything is parsed. The array is only ever compared with null below; a
        // non-null result turns on the single-signer rejection, the certificate count check, the
        // collection of additional certificates, the strict-flag inversion and the expected-hash
        // prefix check.
        CertificateChain[] chains = certificateChains(-2779581403898557131L, methodKey);
        VerificationResult verification;
        try {
            // Parsing happens here. Malformed bytes raise CMSException, which skips all later
            // steps and lands in the catch at the end of this method.
            CMSSignedData signedData = new CMSSignedData(cmsBytes);
            // The certificate store is read once and queried twice later: with a signer ID through
            // matchSigners, and with a selector through matchCertificates. The raw Store returned
            // by storeOf is assigned to a parameterised variable unchecked.
            Store<X509CertificateHolder> certificates = storeOf(signedData, -2776790098798337189L, methodKey);
            // The signer-information store is only needed to reach the signer collection on the
            // next line; it is not used again.
            SignerInformationStore signerInfos = signerStoreOf(signedData, -2780648425265201956L, methodKey);
            // This collection is the one source for isAmbiguous, countOf and iteratorOf, so all
            // three see the same signers.
            Collection<SignerInformation> signers = signersOf(signerInfos, -2780592083283129724L, methodKey);

            // Holds 1 or 0 for the ambiguity result at first. When chains is non-null it is reused
            // to hold the signer count, which is what the test further down compares against 1.
            int signerCheck;
            try {
                // isAmbiguous declares CMSException, which is what allows this catch to compile;
                // the boolean result is folded into an int so the variable can later carry a
                // count.
                signerCheck = isAmbiguous(signers, -2780545904089531704L, methodKey) ? 1 : 0;
            } catch (CMSException e) {
                CMSException mapped;
                try {
                    throw toCmsFailure(e, -2778803806412301222L, methodKey);
                } catch (CMSException e2) {
                    mapped = e2;
                }
                throw cmsFailureFor(mapped, -2778803806412301222L, methodKey);
            }
            // When chains is non-null, an ambiguous signer set is rejected here, before any count
            // is taken.
            if (chains != null) {
                if (signerCheck != 0) {
                    // The message comes from the string table; its index is derived inside
                    // decodeString from the packed first argument and methodKey.
                    throw new SignatureException(decodeString(151385850 + (char) -13752, 151385850 + (char) -5731, (int) methodKey));
                }
                try {
                    // Overwrites the ambiguity flag with the number of signers. A CMSException
                    // from the count is mapped through cmsFailureAfterCount and propagates from
                    // there.
                    signerCheck = countOf(signers, -2780423122708443312L, methodKey);
                } catch (CMSException e) {
                    throw cmsFailureAfterCount(e, -2778803806412301222L, methodKey);
                }
            }
            // More than one signer is rejected. For example, a count of 2 throws here, while a
            // count of 0 or 1 goes on to onlyElement. When chains is null, signerCheck still holds
            // the 0 or 1 from isAmbiguous, so this test does not throw on that path.
            if (signerCheck > 1) {
                throw new SignatureException(decodeString(151385850 + (char) -13751, 151385850 + (char) -7167, (int) methodKey));
            }
            // onlyElement receives an iterator over the signers, not the collection itself. The
            // cast throws ClassCastException if the result is not SignerInformation, and that
            // exception is not among those caught at the end of this method.
            SignerInformation signer = (SignerInformation) onlyElement(iteratorOf(signers, -2780928547084519193L, methodKey), -2776839061875855610L, methodKey);

            // Looks up certificates in the store using a signer ID built from the chosen signer
            // through slot 14. The signer ID used for the selector below comes from slot 23
            // instead.
            Collection<X509CertificateHolder> signerCerts = matchSigners(
                    certificates,
                    newSignerIdOfInfo(signer, -2780879032598796986L, methodKey),
                    -2780784387777329129L,
                    methodKey);

            Object signerCertObject;
            if (chains != null) {
                try {
                    // Exactly one matching certificate is required; a count of 0 or 2 is rejected
                    // with SignatureException. A CMSException raised while counting goes to the
                    // catch below instead.
                    if (recipientCount(signerCerts, -2780423122708443312L, methodKey) != 1) {
                        throw new SignatureException(decodeString(151385850 + (char) -13754, 151385850 + (char) -15558, (int) methodKey));
                    }
                } catch (CMSException e) {
                    // Counting failures are mapped through cmsFailureCheck (slot 17), not through
                    // the recipient mapper in slot 16.
                    throw cmsFailureCheck(e, -2778803806412301222L, methodKey);
                }
                // Picks the single certificate out of an iterator over the matches; the count
                // check above makes this the only element.
                signerCertObject = onlyRecipient(iteratorOfRecipients(signerCerts, -2780928547084519193L, methodKey), -2776839061875855610L, methodKey);
            } else {
                signerCertObject = signerCerts;
            }
            // From here on, the signer's certificate is used only to produce the bytes given to
            // newContext.
            X509CertificateHolder signerCertHolder = (X509CertificateHolder) signerCertObject;

            // Collects the encoded forms of further certificates that the selector matches; it
            // becomes part of the verifier context, and stays empty when chains is null.
            List<byte[]> additional = new ArrayList<>();
            // Certificates are matched here with a Selector built from the signer ID, whereas
            // matchSigners above used the ID directly. Each call in this nested expression has its
            // own cache slot, although several share a site key with the iterator helpers used
            // elsewhere.
            Iterator iterator = iteratorOfCertificates(matchCertificates(certificates, selectorOf(signerIdOfInfo(signer, -2780879032598796986L, methodKey), -2780701687613113343L, methodKey), -2780784387777329129L, methodKey), -2780928547084519193L, methodKey);
            // Both hasNext and nextObject go through call sites, so iteration follows whatever
            // iterator iteratorOfCertificates returned.
            while (hasNext(iterator, -2776952723436332258L, methodKey)) {
                Object obj = nextObject(iterator, -2776839061875855610L, methodKey);
                // Objects that are not X509CertificateHolder are skipped without error.
                // Certificates are added only when chains is non-null.
                if (obj instanceof X509CertificateHolder && chains != null) {
                    try {
                        X509CertificateHolder certHolder = (X509CertificateHolder) obj;
                        // Adds the certificate's encoded bytes to the list in iteration order. A
                        // CMSException from encodedOf is mapped through cmsFailureEntry.
                        addCertificate(additional, encodedOf(certHolder, -2780082534658111358L, methodKey), -2777031624419816729L, methodKey);
                    } catch (CMSException e) {
                        throw cmsFailureEntry(e, -2778803806412301222L, methodKey);
                    }
                }
                // When chains is null the loop stops after the first element, so at most one
                // element is read and nothing is added.
                if (chains == null) {
                    break;
                }
            }

            VerifierOptions options;
            byte[] signerCertBytes;
            boolean strict;
            try {
                // All three values are read in one try block so that a CMSException from any of
                // them goes through the same mapper, cmsFailureOptions.
                options = optionsOf(this, -2779989148208657222L, methodKey);
                signerCertBytes = holderBytes(signerCertHolder, -2780082534658111358L, methodKey);
                // isStrict takes this instance, just as optionsOf does; the constructor argument
                // reaches this point only through those call sites.
                strict = isStrict(this, -2779923722857799014L, methodKey);
                if (chains != null) {
                    // With a non-null chains array, the flag given to the context is the opposite
                    // of what isStrict returned. For example, true from isStrict becomes false in
                    // the context.
                    strict = !strict;
                }
            } catch (CMSException e) {
                throw cmsFailureOptions(e, -2778803806412301222L, methodKey);
            }
            // The argument order must match contextType: three Objects (options, certificate
            // bytes, additional list), then the boolean, then the two keys.
            VerifierContext context = newContext(options, signerCertBytes, additional, strict, -2779860389421818719L, methodKey);

            try {
                // The verifier is built from the builder returned by builderOf and the certificate
                // that certificateOf extracts from the context, not directly from
                // signerCertHolder. An OperatorCreationException from newVerifier is not caught
                // here and reaches the outer catch.
                SignerInformationVerifier verifier = newVerifier(builderOf(-2780354815526713523L, methodKey), certificateOf(context, -2780313075342816614L, methodKey), -2780266683967856343L, methodKey);
                // A false result means the signature did not verify under that certificate; it is
                // turned into a SignatureException, while a CMSException raised during the check
                // is mapped through cmsFailureVerify.
                if (!verifiesSigner(signer, verifier, -2780150369387020066L, methodKey)) {
                    throw new SignatureException(decodeString(151385850 + (char) -13753, 151385850 + (char) -17550, (int) methodKey));
                }
            } catch (CMSException e) {
                throw cmsFailureVerify(e, -2778803806412301222L, methodKey);
            }

            // The signed content is copied into memory in full, so the whole payload is held as
            // one byte array.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // contentOf extracts the typed content and writeTo streams it into os; either
            // IOException or CMSException from writing reaches the outer catch.
            writeTo(contentOf(signedData, -2779564687011606613L, methodKey), os, -2779472901538663976L, methodKey);

            byte[] content = toByteArray(os, -2779388573099822935L, methodKey);
            // data refers to the same array as content until truncate replaces it with the prefix.
            byte[] data = content;
            if (chains != null) {
                // Content shorter than the expected hash is rejected before truncating. For
                // example, 20 content bytes against a 32-byte hash throws here.
                if (data.length < expectedHash.length) {
                    throw new SignatureException(decodeString(151385850 + (char) -13748, -151516920 - -(char) -609, (int) methodKey));
                }
                // Keeps the first expectedHash.length bytes for comparison, e.g. the first 32 of
                // 40. content itself stays whole for the later digestPrefix call.
                data = truncate(content, expectedHash.length, -2779320171036561798L, methodKey);
            }
            if (chains != null) {
                try {
                    // bytesEqual compares the prefix with expectedHash; a mismatch is rejected,
                    // and a CMSException from the comparison is mapped through
                    // cmsFailureCompareTwo.
                    if (!bytesEqual(data, expectedHash, -2779810673800347174L, methodKey)) {
                        throw new SignatureException(decodeString(151385850 + (char) -13747, -151385850 + -(char) -6858, (int) methodKey));
                    }
                } catch (CMSException e) {
                    throw cmsFailureCompareTwo(e, -2778803806412301222L, methodKey);
                }
            }

            // the part of the content that follows the expected prefix
            byte[] result = digestPrefix(content, expectedHash.length, content.length, -2779756272816597537L, methodKey);

            // Built only after every enabled check has passed. It pairs the content range after
            // the prefix with the same context that supplied the verifying certificate. For a
            // 40-byte content and a 32-byte hash, the range passed to digestPrefix is 32 to 40.
            verification = new VerificationResult(result, context);
        } catch (CMSException | IOException | OperatorCreationException e) {
            // The message comes from messageOf applied to the caught exception, which is also kept
            // as the cause. SignatureExceptions thrown inside the try are not listed here and
            // propagate as they are.
            throw new SignatureException(messageOf(e, -2779677304341776986L, methodKey), e);
        }
        // Runs only after a successful verification, since every failure above leaves the method
        // by throwing. chainsOrNull uses its own slot (51), although its type and shape match
        // certificateChains.
        if (chainsOrNull(-2778969865067069415L, methodKey) != null) {
            // A fresh three-element array, all entries null, is passed to releaseChains on each
            // successful call.
            releaseChains(new CertificateChain[3], -2778883150236580081L, methodKey);
        }
        // Returned only when no step threw.
        return verification;
    }

    /**
     * Returns its argument unchanged, typed as CMSException.
     */
    private static CMSException passThrough(CMSException e) {
        return e;
    }

    /**
     * Filled once by the static initializer with the masked pieces; decodeString reads from it by
     * index and never modifies it.
     */
    private static final String[] encodedStrings;
    /**
     * Same length as encodedStrings. Entries start as null and are filled on demand by
     * decodeString, so each index is decoded at most once per successful cache write.
     */
    private static final String[] decodedStrings;

    // unpacks the string table: pieces are prefixed with their length and xor-masked
    static {
        // Six slots. The two passes below write one entry per piece through count++, so more than
        // six pieces in total would overflow this array.
        String[] encoded = new String[6];
        String[] decoded = new String[encoded.length];
        int count = 0;
        // First of two source strings. Its first piece has no length prefix: its length comes from
        // pieceLength, and each later piece is preceded by one char giving its length.
        String source = "";
        int sourceLength = source.length();
        // The first piece of each source is 10 chars for the first source ('\n') and 36 for the
        // second ('$'). After that, each length is read from the source itself.
        char pieceLength = '\n';
        // Starts at -1 because the loop increments before slicing, so the first slice begins at 0.
        // For later pieces, the same increment steps over the length char.
        int position = -1;
        // XOR key for the first source; the second pass switches to 52. Each char is XORed with
        // this key combined with a mask from the seven-entry cycle below.
        int key = 23;
        // Set once the second source begins, so that running out of input ends the loop rather
        // than starting another pass.
        boolean lastSource = false;
        while (true) {
            position++;
            // Slices exactly pieceLength chars after the current position; a length char that
            // points past the end of the source makes substring throw.
            char[] encodedChars = source.substring(position, position + pieceLength).toCharArray();
            int index = 0;
            // A do-while, so at least one char is processed; a piece of length zero would fail on
            // encodedChars[0].
            do {
                int mask;
                // The mask repeats every seven chars. For example, index 8 gives 8 % 7 = 1 and
                // uses the same mask as index 1.
                switch (index % 7) {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    case 4:
                        mask = 116;
                        break;
                    case 5:
                        mask = 49;
                        break;
                    default:
                        mask = 122;
                        break;
                }
                // Each char is XORed with key ^ mask; applying the same mask again would undo it,
                // since XOR is its own inverse.
                encodedChars[index] = (char) (encodedChars[index] ^ (key ^ mask));
                index++;
            } while (index < encodedChars.length);
            // Stores the unmasked piece, interned, in the next slot. The text still carries the
            // per-string layer that decodeString removes.
            encoded[count++] = new String(encodedChars).intern();
            // Moves past the piece just read. If more input remains, the char at the new position
            // is the next piece's length.
            position += pieceLength;
            if (position < sourceLength) {
                pieceLength = source.charAt(position);
                continue;
            }
            // Reaching the end of the second source ends the loop; reaching the end of the first
            // starts the second pass.
            if (lastSource) {
                break;
            }
            // Resets position, length and key for the second source, so its first piece is read
            // without a length prefix, just like the first source's.
            source = "";
            sourceLength = source.length();
            pieceLength = '$';
            position = -1;
            key = 52;
            lastSource = true;
        }
        // The arrays are published only after both passes finish, so decodeString never sees a
        // partly filled table through these fields.
        encodedStrings = encoded;
        decodedStrings = decoded;
        // Created here because the field is static final and can only be assigned in this block.
        // It uses a Bouncy Castle lightweight digest calculator provider.
        verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
    }

    /**
     * Looks up a message by packed index and decodes it on first use. The cache is keyed by index
     * alone, so a later call that lands on the same index gets the first result back, even with a
     * different secondaryKey. Callers pass the int-truncated methodKey as globalKey, which keeps
     * its low 32 bits.
     */
    private static String decodeString(int packedIndex, int secondaryKey, int globalKey) {
        // The index comes from XOR-ing packedIndex, globalKey and 0x1AFB and keeping the low 16
        // bits. Because the tables have six entries, only results 0 to 5 are usable; anything else
        // throws ArrayIndexOutOfBoundsException.
        int index = (packedIndex ^ globalKey ^ 0x1AFB) & 0xFFFF;
        // The cache is written without synchronisation. Two threads racing on the same index may
        // both decode it, but each stores an interned string computed from the same encoded entry.
        String decoded = decodedStrings[index];
        if (decoded != null) {
            return decoded;
        }

        // Works on a copy, because toCharArray returns a new array; the encoded table entry is
        // left unchanged.
        char[] chars = encodedStrings[index].toCharArray();
        int cipher;
        // The low byte of the first char selects one of 256 substitution values. The default case
        // covers 255, the only remaining value after masking with 0xFF. Note that the first char
        // also takes part in the XOR loop below.
        switch (chars[0] & 0xFF) {
            case 0: cipher = 4; break;
            case 1: cipher = 24; break;
            case 2: cipher = 190; break;
            case 3: cipher = 244; break;
            case 4: cipher = 35; break;
            case 5: cipher = 81; break;
            case 6: cipher = 171; break;
            case 7: cipher = 138; break;
            case 8: cipher = 195; break;
            case 9: cipher = 220; break;
            case 10: cipher = 74; break;
            case 11: cipher = 226; break;
            case 12: cipher = 255; break;
            case 13: cipher = 169; break;
            case 14: cipher = 61; break;
            case 15: cipher = 202; break;
            case 16: cipher = 84; break;
            case 17: cipher = 79; break;
            case 18: cipher = 248; break;
            case 19: cipher = 122; break;
            case 20: cipher = 99; break;
            case 21: cipher = 90; break;
            case 22: cipher = 212; break;
            case 23: cipher = 218; break;
            case 24: cipher = 164; break;
            case 25: cipher = 48; break;
            case 26: cipher = 89; break;
            case 27: cipher = 14; break;
            case 28: cipher = 100; break;
            case 29: cipher = 242; break;
            case 30: cipher = 117; break;
            case 31: cipher = 148; break;
            case 32: cipher = 235; break;
            case 33: cipher = 217; break;
            case 34: cipher = 56; break;
            case 35: cipher = 127; break;
            case 36: cipher = 66; break;
            case 37: cipher = 245; break;
            case 38: cipher = 85; break;
            case 39: cipher = 144; break;
            case 40: cipher = 130; break;
            case 41: cipher = 91; break;
            case 42: cipher = 0; break;
            case 43: cipher = 189; break;
            case 44: cipher = 118; break;
            case 45: cipher = 107; break;
            case 46: cipher = 239; break;
            case 47: cipher = 116; break;
            case 48: cipher = 150; break;
            case 49: cipher = 201; break;
            case 50: cipher = 37; break;
            case 51: cipher = 135; break;
            case 52: cipher = 232; break;
            case 53: cipher = 113; break;
            case 54: cipher = 253; break;
            case 55: cipher = 36; break;
            case 56: cipher = 241; break;
            case 57: cipher = 16; break;
            case 58: cipher = 254; break;
            case 59: cipher = 214; break;
            case 60: cipher = 50; break;
            case 61: cipher = 205; break;
            case 62: cipher = 109; break;
            case 63: cipher = 20; break;
            case 64: cipher = 240; break;
            case 65: cipher = 22; break;
            case 66: cipher = 112; break;
            case 67: cipher = 191; break;
            case 68: cipher = 177; break;
            case 69: cipher = 25; break;
            case 70: cipher = 52; break;
            case 71: cipher = 252; break;
            case 72: cipher = 55; break;
            case 73: cipher = 32; break;
            case 74: cipher = 103; break;
            case 75: cipher = 72; break;
            case 76: cipher = 93; break;
            case 77: cipher = 224; break;
            case 78: cipher = 76; break;
            case 79: cipher = 170; break;
            case 80: cipher = 197; break;
            case 81: cipher = 156; break;
            case 82: cipher = 233; break;
            case 83: cipher = 39; break;
            case 84: cipher = 5; break;
            case 85: cipher = 153; break;
            case 86: cipher = 200; break;
            case 87: cipher = 60; break;
            case 88: cipher = 38; break;
            case 89: cipher = 49; break;
            case 90: cipher = 131; break;
            case 91: cipher = 184; break;
            case 92: cipher = 69; break;
            case 93: cipher = 106; break;
            case 94: cipher = 2; break;
            case 95: cipher = 3; break;
            case 96: cipher = 18; break;
            case 97: cipher = 207; break;
            case 98: cipher = 180; break;
            case 99: cipher = 227; break;
            case 100: cipher = 192; break;
            case 101: cipher = 199; break;
            case 102: cipher = 221; break;
            case 103: cipher = 225; break;
            case 104: cipher = 28; break;
            case 105: cipher = 114; break;
            case 106: cipher = 26; break;
            case 107: cipher = 183; break;
            case 108: cipher = 149; break;
            case 109: cipher = 33; break;
            case 110: cipher = 75; break;
            case 111: cipher = 243; break;
            case 112: cipher = 27; break;
            case 113: cipher = 249; break;
            case 114: cipher = 102; break;
            case 115: cipher = 210; break;
            case 116: cipher = 30; break;
            case 117: cipher = 120; break;
            case 118: cipher = 121; break;
            case 119: cipher = 83; break;
            case 120: cipher = 174; break;
            case 121: cipher = 119; break;
            case 122: cipher = 223; break;
            case 123: cipher = 140; break;
            case 124: cipher = 23; break;
            case 125: cipher = 208; break;
            case 126: cipher = 194; break;
            case 127: cipher = 211; break;
            case 128: cipher = 162; break;
            case 129: cipher = 250; break;
            case 130: cipher = 141; break;
            case 131: cipher = 62; break;
            case 132: cipher = 238; break;
            case 133: cipher = 73; break;
            case 134: cipher = 134; break;
            case 135: cipher = 188; break;
            case 136: cipher = 146; break;
            case 137: cipher = 123; break;
            case 138: cipher = 98; break;
            case 139: cipher = 92; break;
            case 140: cipher = 161; break;
            case 141: cipher = 53; break;
            case 142: cipher = 163; break;
            case 143: cipher = 157; break;
            case 144: cipher = 44; break;
            case 145: cipher = 12; break;
            case 146: cipher = 186; break;
            case 147: cipher = 198; break;
            case 148: cipher = 247; break;
            case 149: cipher = 213; break;
            case 150: cipher = 41; break;
            case 151: cipher = 70; break;
            case 152: cipher = 152; break;
            case 153: cipher = 43; break;
            case 154: cipher = 67; break;
            case 155: cipher = 137; break;
            case 156: cipher = 46; break;
            case 157: cipher = 147; break;
            case 158: cipher = 68; break;
            case 159: cipher = 143; break;
            case 160: cipher = 10; break;
            case 161: cipher = 111; break;
            case 162: cipher = 167; break;
            case 163: cipher = 228; break;
            case 164: cipher = 246; break;
            case 165: cipher = 166; break;
            case 166: cipher = 31; break;
            case 167: cipher = 154; break;
            case 168: cipher = 64; break;
            case 169: cipher = 160; break;
            case 170: cipher = 236; break;
            case 171: cipher = 7; break;
            case 172: cipher = 145; break;
            case 173: cipher = 133; break;
            case 174: cipher = 234; break;
            case 175: cipher = 87; break;
            case 176: cipher = 168; break;
            case 177: cipher = 173; break;
            case 178: cipher = 57; break;
            case 179: cipher = 54; break;
            case 180: cipher = 45; break;
            case 181: cipher = 51; break;
            case 182: cipher = 219; break;
            case 183: cipher = 65; break;
            case 184: cipher = 129; break;
            case 185: cipher = 108; break;
            case 186: cipher = 126; break;
            case 187: cipher = 178; break;
            case 188: cipher = 136; break;
            case 189: cipher = 110; break;
            case 190: cipher = 209; break;
            case 191: cipher = 165; break;
            case 192: cipher = 96; break;
            case 193: cipher = 80; break;
            case 194: cipher = 86; break;
            case 195: cipher = 231; break;
            case 196: cipher = 15; break;
            case 197: cipher = 19; break;
            case 198: cipher = 47; break;
            case 199: cipher = 11; break;
            case 200: cipher = 139; break;
            case 201: cipher = 181; break;
            case 202: cipher = 229; break;
            case 203: cipher = 105; break;
            case 204: cipher = 237; break;
            case 205: cipher = 128; break;
            case 206: cipher = 251; break;
            case 207: cipher = 187; break;
            case 208: cipher = 204; break;
            case 209: cipher = 151; break;
            case 210: cipher = 21; break;
            case 211: cipher = 185; break;
            case 212: cipher = 104; break;
            case 213: cipher = 13; break;
            case 214: cipher = 6; break;
            case 215: cipher = 159; break;
            case 216: cipher = 216; break;
            case 217: cipher = 193; break;
            case 218: cipher = 1; break;
            case 219: cipher = 42; break;
            case 220: cipher = 196; break;
            case 221: cipher = 97; break;
            case 222: cipher = 124; break;
            case 223: cipher = 182; break;
            case 224: cipher = 142; break;
            case 225: cipher = 29; break;
            case 226: cipher = 88; break;
            case 227: cipher = 95; break;
            case 228: cipher = 34; break;
            case 229: cipher = 230; break;
            case 230: cipher = 59; break;
            case 231: cipher = 158; break;
            case 232: cipher = 179; break;
            case 233: cipher = 101; break;
            case 234: cipher = 71; break;
            case 235: cipher = 63; break;
            case 236: cipher = 222; break;
            case 237: cipher = 8; break;
            case 238: cipher = 203; break;
            case 239: cipher = 215; break;
            case 240: cipher = 58; break;
            case 241: cipher = 172; break;
            case 242: cipher = 125; break;
            case 243: cipher = 132; break;
            case 244: cipher = 40; break;
            case 245: cipher = 176; break;
            case 246: cipher = 94; break;
            case 247: cipher = 78; break;
            case 248: cipher = 77; break;
            case 249: cipher = 115; break;
            case 250: cipher = 17; break;
            case 251: cipher = 82; break;
            case 252: cipher = 9; break;
            case 253: cipher = 175; break;
            case 254: cipher = 206; break;
            default: cipher = 155; break;
        }
        // Splits the low 16 bits of globalKey XOR secondaryKey into two bytes that seed the two
        // rolling keys.
        int lowByte = (globalKey ^ secondaryKey) & 0xFF;
        // Masks to 16 bits before shifting, so the result always fits in one byte (0 to 255).
        int highByte = ((globalKey ^ secondaryKey) & 0xFFFF) >>> 8;
        // Subtraction modulo 256 written as a conditional add. For example, lowByte 10 and cipher
        // 30 give 10 - 30 + 256 = 236, while lowByte 40 and cipher 30 give 10.
        int key = ((lowByte - cipher) < 0) ? (lowByte - cipher + 256) : (lowByte - cipher);
        // Same modulo-256 subtraction for the second key, which handles the odd positions.
        int lane = (((highByte - cipher) < 0) ? (highByte - cipher + 256) : (highByte - cipher));
        // Even and odd positions use independent rolling keys, so each lane depends only on its
        // own earlier chars.
        for (int i = 0; i < chars.length; ++i) {
            if ((i % 2) == 0) {
                chars[i] = (char) (chars[i] ^ key);
                // Rotates the 8-bit key right by three and XORs in the char just decoded. For
                // example, key 9 (00001001) rotates to 33 (00100001) before the XOR, and the &
                // 0xFF drops the bits shifted above bit 7.
                key = ((((key >>> 3) | (key << 5)) ^ chars[i]) & 0xFF);
            } else {
                chars[i] = (char) (chars[i] ^ lane);
                // Same rotate-and-feed-back step for the odd lane, updating lane instead of key.
                lane = ((((lane >>> 3) | (lane << 5)) ^ chars[i]) & 0xFF);
            }
        }
        // Interned before caching, so every caller of an index gets the same String instance.
        decoded = new String(chars).intern();
        decodedStrings[index] = decoded;
        return decoded;
    }

    /**
     * One cached linkage outcome per slot: either a linked value or the LinkageError that linking
     * produced. Helpers share the static array in this class. Slot 1 holds the bootstrap handle,
     * and slots 0 and 2 through 52 hold call sites.
     */
    static private final class CallSiteCache {
        /**
         * 53 slots cover indices 0 to 52. A new helper needs a free index here, and the array must
         * be enlarged if none remains.
         */
        static final AtomicReferenceArray<CallSiteCache> cache = new AtomicReferenceArray<CallSiteCache>(53);
        /**
         * The linked result, a MethodHandle in slot 1 or a CallSite elsewhere. It is null when
         * error is set.
         */
        final Object value;
        /**
         * When non-null, the failure from the first linking attempt; every later current() call
         * rethrows this same instance.
         */
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps only the first cell stored for a slot. A thread that loses the race
         * gets the winner's cell from get, so every caller of a slot uses one outcome and the
         * loser's result is dropped.
         */
        static CallSiteCache remember(int id, Object value, LinkageError error) {
            cache.compareAndSet(id, null, new CallSiteCache(value, error));
            return cache.get(id);
        }
        /**
         * Rethrows the stored error instead of retrying, so a failed link fails the same way on
         * every later call.
         */
        Object current() {
            if (error != null) throw error;
            return value;
        }
        /**
         * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
         * returned as it is; otherwise the error type is chosen by the exception type and falls
         * back to IncompatibleClassChangeError. The cause is set to the original cause, or to the
         * exception itself when it has none.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * Throws any Throwable without declaring it: the unchecked cast to T is erased, so checked
         * exceptions from call-site targets propagate unchanged. The RuntimeException return type
         * lets callers write throw rethrow(...) so the compiler sees that the branch ends.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
        /**
         * Calls the bootstrap with Lookup, name and MethodType as args[0] to args[2], and accepts
         * the result only if it is a CallSite whose target has exactly that MethodType. Errors
         * pass through unchanged; any other Throwable is wrapped in BootstrapMethodError, which
         * the helpers then cache as a LinkageError.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                // A non-CallSite result throws ClassCastException here, which the catch below
                // wraps in BootstrapMethodError.
                if (!(callSite instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // Checks exact type equality against args[2], because the helpers call invokeExact
                // with fixed static types and a target of any other type would fail there.
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        /**
         * Produces a constant by running the bootstrap and passing its result through an identity
         * handle for the class in args[2]. A bootstrap that has fewer than two parameters, or
         * whose first parameter is not MethodHandles.Lookup, is rejected with
         * BootstrapMethodError.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // identity(...).invoke checks the bootstrap result against the requested class, so
                // an incompatible value fails here and ends up wrapped in BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
    }

    /**
     * Finds and caches, in slot 1, the static bootstrap method on ModelBootstrap with the standard
     * call-site shape. Every call-site helper goes through this method before linking its own
     * slot.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = CallSiteCache.cache.get(1);
        if (cell == null) {
            try {
                // Looks the method up with this class's own Lookup. NoSuchMethodException or
                // IllegalAccessException becomes a LinkageError through toLinkageError and is
                // cached in the same way.
                cell = CallSiteCache.remember(1, java.lang.invoke.MethodHandles.lookup().findStatic(ModelBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCache.remember(1, null, CallSiteCache.toLinkageError(e));
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(1, null, e);
            }
        }
        // Throws the cached LinkageError if the lookup failed, so every helper that needs the
        // bootstrap fails with that same error.
        return (java.lang.invoke.MethodHandle) cell.current();
    }

    /**
     * Describes the classic invokedynamic bootstrap signature: Lookup, String name and MethodType
     * in, CallSite out. The method found in bootstrapHandle must match it exactly.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class});
    }

    /**
     * Slot 0. Links on first use and then calls the target with the site and method keys only. Its
     * nullness result is what verify uses to choose between its two paths. Every other call-site
     * helper below follows this same link-cache-invoke shape, differing only in slot, descriptor
     * and arguments.
     */
    private static CertificateChain[] certificateChains(long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(0);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                // Passes this class's Lookup, the name and this helper's MethodType. Only
                // LinkageError is caught and cached; any other Error propagates without touching
                // the slot, so the next call tries linking again.
                cell = CallSiteCache.remember(0, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) certificateChainsType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(0, null, e);
            }
        }
        try {
            // invokeExact needs the static argument and return types at this call (long, long
            // returning CertificateChain[]) to equal certificateChainsType exactly. Changing the
            // cast or the parameter types would throw WrongMethodTypeException at run time.
            return ((CertificateChain[]) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(siteKey, methodKey));
        } catch (Throwable error) {
            // Whatever the target throws, checked or not, propagates unchanged through rethrow,
            // even when this method does not declare it.
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by slot 0 and slot 51 (chainsOrNull); the two call sites are linked separately even
     * though their types are equal.
     */
    private static java.lang.invoke.MethodType certificateChainsType() {
        return java.lang.invoke.MethodType.methodType(CertificateChain[].class, new Class<?>[]{long.class, long.class});
    }

    /**
     * Slot 2. Gets the certificate Store from the parsed signed data, which is passed as a plain
     * Object to match the descriptor.
     */
    private static Store storeOf(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(2);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(2, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) storeOfType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(2, null, e);
            }
        }
        try {
            return ((Store) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Descriptor (Object, long, long) returning Store. It must match both the invokeExact call in
     * storeOf and the target type checked by createCallSite.
     */
    private static java.lang.invoke.MethodType storeOfType() {
        return java.lang.invoke.MethodType.methodType(Store.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 3. Turns the signer-information store into the Collection that isAmbiguous, countOf and
     * iteratorOf all read.
     */
    private static Collection signersOf(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(3);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(3, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) signersOfType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(3, null, e);
            }
        }
        try {
            return ((Collection) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * (Object, long, long) returning Collection; the helper's parameter must stay Object, because
     * invokeExact matches the static types exactly.
     */
    private static java.lang.invoke.MethodType signersOfType() {
        return java.lang.invoke.MethodType.methodType(Collection.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 4. Gets the SignerInformationStore from the parsed signed data; verify uses it only as
     * the input to signersOf.
     */
    private static SignerInformationStore signerStoreOf(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(4);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(4, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) signerStoreOfType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(4, null, e);
            }
        }
        try {
            return ((SignerInformationStore) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * (Object, long, long) returning SignerInformationStore.
     */
    private static java.lang.invoke.MethodType signerStoreOfType() {
        return java.lang.invoke.MethodType.methodType(SignerInformationStore.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 5. Returns the ambiguity test on the signer collection. It declares CMSException, so
     * verify can catch that, although rethrow lets any throwable out.
     */
    private static boolean isAmbiguous(Object p0, long siteKey, long methodKey) throws CMSException {
        CallSiteCache cell = CallSiteCache.cache.get(5);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(5, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) booleanType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(5, null, e);
            }
        }
        try {
            return ((boolean) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by slots 5, 24 and 32: one Object argument plus the two keys, returning boolean.
     */
    private static java.lang.invoke.MethodType booleanType() {
        return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 6. Returns, rather than throws, a CMSException built from the failure passed in; verify
     * throws it and immediately catches it as the first of its two mapping stages.
     */
    private static CMSException toCmsFailure(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(6);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(6, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(6, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by fourteen failure-mapping slots (6, 7, 9, 10, 16, 17, 26, 29, 33, 39, 43, 44, 47
     * and 48). Each takes the original exception as an Object and returns a CMSException for the
     * caller to throw.
     */
    private static java.lang.invoke.MethodType cmsFailureType() {
        return java.lang.invoke.MethodType.methodType(CMSException.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 7. Second mapping stage for an ambiguity failure: takes the CMSException from slot 6
     * and returns the one verify actually throws.
     */
    private static CMSException cmsFailureFor(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(7);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(7, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(7, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 8. Counts the signers when chains is non-null; verify rejects any result above 1.
     */
    private static int countOf(Object p0, long siteKey, long methodKey) throws CMSException {
        CallSiteCache cell = CallSiteCache.cache.get(8);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(8, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) intType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(8, null, e);
            }
        }
        try {
            return ((int) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by slots 8 and 15: one Object argument plus the two keys, returning int.
     */
    private static java.lang.invoke.MethodType intType() {
        return java.lang.invoke.MethodType.methodType(int.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 9. Maps a CMSException raised while counting signers into the CMSException that verify
     * throws.
     */
    private static CMSException cmsFailureAfterCount(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(9);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(9, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(9, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 10. Same shape as the other failure mappers: an exception as Object in, a CMSException
     * out.
     */
    private static CMSException cmsFailureAfterCheck(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(10);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(10, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(10, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 11. Takes the signer iterator and returns one element as Object; verify casts it to
     * SignerInformation.
     */
    private static Object onlyElement(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(11);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(11, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) objectType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(11, null, e);
            }
        }
        try {
            return ((Object) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by slots 11, 18 and 25: one Object argument plus the two keys, returning Object.
     */
    private static java.lang.invoke.MethodType objectType() {
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 12. Returns an iterator over the signer collection, which is then passed to
     * onlyElement.
     */
    private static Iterator iteratorOf(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(12);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(12, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) iteratorType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(12, null, e);
            }
        }
        try {
            return ((Iterator) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by slots 12, 19 and 20: one Object argument plus the two keys, returning Iterator.
     */
    private static java.lang.invoke.MethodType iteratorType() {
        return java.lang.invoke.MethodType.methodType(Iterator.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 13. Matches the certificate store against a SignerId and returns the matching
     * certificates as a Collection. Both inputs are declared Object so that invokeExact matches
     * matchType.
     */
    private static Collection matchSigners(Object p0, Object p1, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(13);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(13, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) matchType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(13, null, e);
            }
        }
        try {
            return ((Collection) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by slots 13 and 21: two Object arguments plus the two keys, returning Collection.
     */
    private static java.lang.invoke.MethodType matchType() {
        return java.lang.invoke.MethodType.methodType(Collection.class, new Class<?>[]{Object.class, Object.class, long.class, long.class});
    }

    /**
     * Slot 14. Derives a SignerId from the chosen SignerInformation for the matchSigners lookup.
     */
    private static SignerId newSignerIdOfInfo(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(14);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(14, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) signerIdType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(14, null, e);
            }
        }
        try {
            return ((SignerId) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by slots 14 and 23: one Object argument plus the two keys, returning SignerId.
     */
    private static java.lang.invoke.MethodType signerIdType() {
        return java.lang.invoke.MethodType.methodType(SignerId.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 15. Counts the matched certificates; verify requires exactly 1 when chains is non-null.
     */
    private static int recipientCount(Object p0, long siteKey, long methodKey) throws CMSException {
        CallSiteCache cell = CallSiteCache.cache.get(15);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(15, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) intType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(15, null, e);
            }
        }
        try {
            return ((int) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 16. A failure mapper with the common CMSException shape and its own slot.
     */
    private static CMSException cmsFailureRecipients(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(16);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(16, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(16, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 17. Maps a CMSException raised by the certificate count into the one verify throws.
     */
    private static CMSException cmsFailureCheck(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(17);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(17, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(17, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 18. Returns one element from the iterator over matched certificates; verify casts it to
     * X509CertificateHolder.
     */
    private static Object onlyRecipient(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(18);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(18, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) objectType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(18, null, e);
            }
        }
        try {
            return ((Object) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 19. Returns an iterator over the matched certificates, which feeds onlyRecipient.
     */
    private static Iterator iteratorOfRecipients(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(19);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(19, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) iteratorType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(19, null, e);
            }
        }
        try {
            return ((Iterator) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 20. Returns the iterator that verify walks with hasNext and nextObject to gather
     * additional certificates.
     */
    private static Iterator iteratorOfCertificates(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(20);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(20, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) iteratorType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(20, null, e);
            }
        }
        try {
            return ((Iterator) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 21. Matches the certificate store against a Selector, where slot 13 matches against a
     * SignerId; the result is iterated by verify.
     */
    private static Collection matchCertificates(Object p0, Object p1, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(21);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(21, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) matchType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(21, null, e);
            }
        }
        try {
            return ((Collection) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 22. Builds a Selector from a SignerId for use with matchCertificates.
     */
    private static Selector selectorOf(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(22);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(22, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) selectorType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(22, null, e);
            }
        }
        try {
            return ((Selector) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * (Object, long, long) returning the raw Selector type.
     */
    private static java.lang.invoke.MethodType selectorType() {
        return java.lang.invoke.MethodType.methodType(Selector.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 23. Derives a SignerId from the chosen signer for the selector path; it is linked
     * separately from slot 14 even though the descriptor is the same.
     */
    private static SignerId signerIdOfInfo(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(23);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(23, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) signerIdType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(23, null, e);
            }
        }
        try {
            return ((SignerId) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 24. Gives the loop condition for the additional-certificate walk in verify.
     */
    private static boolean hasNext(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(24);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(24, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) booleanType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(24, null, e);
            }
        }
        try {
            return ((boolean) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 25. Returns the next object from the certificate iterator; verify checks its type
     * before using it.
     */
    private static Object nextObject(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(25);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(25, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) objectType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(25, null, e);
            }
        }
        try {
            return ((Object) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 26. A failure mapper with the common CMSException shape.
     */
    private static CMSException cmsFailureNext(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(26);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(26, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(26, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 27. Adds the encoded certificate bytes to the additional list; verify does not read the
     * boolean result.
     */
    private static boolean addCertificate(Object p0, Object p1, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(27);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(27, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) addType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(27, null, e);
            }
        }
        try {
            return ((boolean) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by slots 27, 35 and 46: two Object arguments plus the two keys, returning boolean.
     */
    private static java.lang.invoke.MethodType addType() {
        return java.lang.invoke.MethodType.methodType(boolean.class, new Class<?>[]{Object.class, Object.class, long.class, long.class});
    }

    /**
     * Slot 28. Returns the encoded bytes of one additional certificate; it declares CMSException,
     * which verify maps through cmsFailureEntry.
     */
    private static byte[] encodedOf(Object p0, long siteKey, long methodKey) throws CMSException {
        CallSiteCache cell = CallSiteCache.cache.get(28);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(28, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) bytesType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(28, null, e);
            }
        }
        try {
            return ((byte[]) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Shared by slots 28, 31 and 42: one Object argument plus the two keys, returning byte[].
     */
    private static java.lang.invoke.MethodType bytesType() {
        return java.lang.invoke.MethodType.methodType(byte[].class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 29. Maps a CMSException raised while encoding an additional certificate.
     */
    private static CMSException cmsFailureEntry(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(29);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(29, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(29, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 30. Receives this SignatureVerifier instance as an Object and returns the
     * VerifierOptions used to build the context.
     */
    private static VerifierOptions optionsOf(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(30);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(30, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) optionsType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(30, null, e);
            }
        }
        try {
            return ((VerifierOptions) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * (Object, long, long) returning VerifierOptions.
     */
    private static java.lang.invoke.MethodType optionsType() {
        return java.lang.invoke.MethodType.methodType(VerifierOptions.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 31. Returns the encoded bytes of the signer certificate; those bytes, not the holder,
     * go into newContext.
     */
    private static byte[] holderBytes(Object p0, long siteKey, long methodKey) throws CMSException {
        CallSiteCache cell = CallSiteCache.cache.get(31);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(31, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) bytesType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(31, null, e);
            }
        }
        try {
            return ((byte[]) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 32. Receives this SignatureVerifier instance and returns the strict flag, which verify
     * may negate before use.
     */
    private static boolean isStrict(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(32);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(32, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) booleanType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(32, null, e);
            }
        }
        try {
            return ((boolean) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 33. Maps a CMSException raised while reading options, certificate bytes or the flag.
     */
    private static CMSException cmsFailureOptions(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(33);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(33, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(33, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 34. Builds the VerifierContext from options, signer certificate bytes, the additional
     * list and the strict flag. p3 stays a primitive boolean because the descriptor requires it.
     */
    private static VerifierContext newContext(Object p0, Object p1, Object p2, boolean p3, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(34);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(34, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) contextType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(34, null, e);
            }
        }
        try {
            return ((VerifierContext) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, p2, p3, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Six parameters: three Objects, a boolean and the two keys, returning VerifierContext.
     * Reordering newContext's arguments would make invokeExact fail.
     */
    private static java.lang.invoke.MethodType contextType() {
        return java.lang.invoke.MethodType.methodType(VerifierContext.class, new Class<?>[]{Object.class, Object.class, Object.class, boolean.class, long.class, long.class});
    }

    /**
     * Slot 35. Checks the signer against the verifier and returns the outcome; false makes verify
     * reject the signature.
     */
    private static boolean verifiesSigner(Object p0, Object p1, long siteKey, long methodKey) throws CMSException {
        CallSiteCache cell = CallSiteCache.cache.get(35);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(35, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) addType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(35, null, e);
            }
        }
        try {
            return ((boolean) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 36. Combines the builder and the context's certificate into a
     * SignerInformationVerifier. It declares OperatorCreationException, which verify's outer catch
     * handles.
     */
    private static SignerInformationVerifier newVerifier(Object p0, Object p1, long siteKey, long methodKey) throws OperatorCreationException {
        CallSiteCache cell = CallSiteCache.cache.get(36);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(36, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) verifierType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(36, null, e);
            }
        }
        try {
            return ((SignerInformationVerifier) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Two Object arguments plus the two keys, returning SignerInformationVerifier.
     */
    private static java.lang.invoke.MethodType verifierType() {
        return java.lang.invoke.MethodType.methodType(SignerInformationVerifier.class, new Class<?>[]{Object.class, Object.class, long.class, long.class});
    }

    /**
     * Slot 37. Takes only the two keys and returns the JcaSignerInfoVerifierBuilder given to
     * newVerifier.
     */
    private static JcaSignerInfoVerifierBuilder builderOf(long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(37);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(37, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) builderType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(37, null, e);
            }
        }
        try {
            return ((JcaSignerInfoVerifierBuilder) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Only the two long keys, returning JcaSignerInfoVerifierBuilder.
     */
    private static java.lang.invoke.MethodType builderType() {
        return java.lang.invoke.MethodType.methodType(JcaSignerInfoVerifierBuilder.class, new Class<?>[]{long.class, long.class});
    }

    /**
     * Slot 38. Pulls the X509Certificate out of the VerifierContext for verifier construction.
     */
    private static X509Certificate certificateOf(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(38);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(38, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) certificateType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(38, null, e);
            }
        }
        try {
            return ((X509Certificate) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * (Object, long, long) returning java.security.cert.X509Certificate.
     */
    private static java.lang.invoke.MethodType certificateType() {
        return java.lang.invoke.MethodType.methodType(X509Certificate.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 39. Maps a CMSException raised while building or running the signer verifier.
     */
    private static CMSException cmsFailureVerify(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(39);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(39, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(39, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 40. Writes the typed content into the given stream; it declares IOException and
     * CMSException, both of which reach verify's outer catch.
     */
    private static void writeTo(Object p0, Object p1, long siteKey, long methodKey) throws IOException, CMSException {
        CallSiteCache cell = CallSiteCache.cache.get(40);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(40, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) writeType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(40, null, e);
            }
        }
        // The invokeExact call stands alone as a statement, so its return type is void, which
        // matches writeType. Assigning its result would change the descriptor and fail the exact
        // match.
        try {
            ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, siteKey, methodKey);
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Two Object arguments plus the two keys, returning void.
     */
    private static java.lang.invoke.MethodType writeType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{Object.class, Object.class, long.class, long.class});
    }

    /**
     * Slot 41. Returns the signed content of the parsed message as CMSTypedData, which writeTo
     * then streams out.
     */
    private static CMSTypedData contentOf(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(41);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(41, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) contentType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(41, null, e);
            }
        }
        try {
            return ((CMSTypedData) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * (Object, long, long) returning CMSTypedData.
     */
    private static java.lang.invoke.MethodType contentType() {
        return java.lang.invoke.MethodType.methodType(CMSTypedData.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 42. Turns the filled ByteArrayOutputStream into the content bytes that later steps
     * slice and compare.
     */
    private static byte[] toByteArray(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(42);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(42, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) bytesType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(42, null, e);
            }
        }
        try {
            return ((byte[]) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 43. A failure mapper with the common CMSException shape.
     */
    private static CMSException cmsFailureContent(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(43);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(43, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(43, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 44. A failure mapper with the common CMSException shape.
     */
    private static CMSException cmsFailureLength(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(44);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(44, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(44, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 45. Takes the content and a length, and returns the prefix verify compares with
     * expectedHash. The int parameter must stay primitive to match truncateType.
     */
    private static byte[] truncate(Object p0, int p1, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(45);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(45, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) truncateType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(45, null, e);
            }
        }
        try {
            return ((byte[]) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * One Object, one int and the two keys, returning byte[].
     */
    private static java.lang.invoke.MethodType truncateType() {
        return java.lang.invoke.MethodType.methodType(byte[].class, new Class<?>[]{Object.class, int.class, long.class, long.class});
    }

    /**
     * Slot 46. Compares the content prefix with the expected hash; it declares CMSException, which
     * verify maps through cmsFailureCompareTwo.
     */
    private static boolean bytesEqual(Object p0, Object p1, long siteKey, long methodKey) throws CMSException {
        CallSiteCache cell = CallSiteCache.cache.get(46);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(46, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) addType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(46, null, e);
            }
        }
        try {
            return ((boolean) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 47. A failure mapper with the common CMSException shape.
     */
    private static CMSException cmsFailureCompare(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(47);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(47, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(47, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 48. Maps a CMSException raised during the prefix comparison.
     */
    private static CMSException cmsFailureCompareTwo(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(48);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(48, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) cmsFailureType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(48, null, e);
            }
        }
        try {
            return ((CMSException) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 49. Receives the content with a start and end index, expectedHash.length and
     * content.length, and returns the byte[] stored in the VerificationResult.
     */
    private static byte[] digestPrefix(Object p0, int p1, int p2, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(49);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(49, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) digestType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(49, null, e);
            }
        }
        try {
            return ((byte[]) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, p1, p2, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * One Object, two ints and the two keys, returning byte[].
     */
    private static java.lang.invoke.MethodType digestType() {
        return java.lang.invoke.MethodType.methodType(byte[].class, new Class<?>[]{Object.class, int.class, int.class, long.class, long.class});
    }

    /**
     * Slot 50. Derives the message text for the SignatureException that wraps a caught exception.
     */
    private static String messageOf(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(50);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(50, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) messageType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(50, null, e);
            }
        }
        try {
            return ((String) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * (Object, long, long) returning String.
     */
    private static java.lang.invoke.MethodType messageType() {
        return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Slot 51. Queried once after a successful verification; a non-null result triggers
     * releaseChains.
     */
    private static CertificateChain[] chainsOrNull(long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(51);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(51, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) certificateChainsType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(51, null, e);
            }
        }
        try {
            return ((CertificateChain[]) ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(siteKey, methodKey));
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * Slot 52. Receives the fresh CertificateChain array from verify and returns nothing.
     */
    private static void releaseChains(Object p0, long siteKey, long methodKey) {
        CallSiteCache cell = CallSiteCache.cache.get(52);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                cell = CallSiteCache.remember(52, CallSiteCache.createCallSite(bootstrap, (java.lang.invoke.MethodHandles.Lookup) java.lang.invoke.MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) sinkType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCache.remember(52, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) cell.current()).getTarget().invokeExact(p0, siteKey, methodKey);
        } catch (Throwable error) {
            throw CallSiteCache.rethrow(error);
        }
    }

    /**
     * One Object argument plus the two keys, returning void; used only by slot 52.
     */
    private static java.lang.invoke.MethodType sinkType() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[]{Object.class, long.class, long.class});
    }

    /**
     * Wraps the given selector in a FilteringSelector; the raw construction is why the unchecked
     * warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static <T> Selector<T> wrapSelector(Selector<T> delegate) {
        return new FilteringSelector(delegate);
    }

    /**
     * Assigned once at the end of the static initializer.
     */
    private static final JcaSignerInfoVerifierBuilder verifierBuilder;
}
