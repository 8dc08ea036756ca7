/*
 * Verifies a CMS signed-data blob against expected content bytes and returns the bytes that follow
 * that content, paired with the signer certificate. verify parses the blob with Bouncy Castle and
 * requires exactly one signer and exactly one matching certificate. It collects the encoded
 * certificates that the store selects by the signer's id and has verifyCertificate check them. It
 * then verifies the signature and compares the start of the signed content with the given content.
 * These checks run only when loadSites returns null. Nearly every library operation goes through a
 * private static wrapper that links a CallSite through bootstrapHandle on first use and caches the
 * outcome in a fixed slot of CallSiteLinkage.cells, which all instances and threads share.
 */
package com.jetbrains.codeWithMe.signature;

import com.jetbrains.codeWithMe.session.LinkSite;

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
 * Instances keep only the context and flag passed in; the linkage cache, the string table and the
 * builder are static and shared by every instance.
 */
public final class CmsSignatureVerifier {
    /**
     * Created once, at the end of the static initializer, over a BcDigestCalculatorProvider.
     */
    private static final JcaSignerInfoVerifierBuilder verifierBuilder;

    private final VerificationContext context;
    private final boolean strict;

    /**
     * Stores both arguments as given, with no null checks; verify passes this instance to
     * contextOf and strictOf to obtain the context and flag it uses.
     */
    public CmsSignatureVerifier(VerificationContext context, boolean strict) {
        this.context = context;
        this.strict = strict;
    }

    /**
     * Throws VerificationException when a check fails. CMSException, IOException and
     * OperatorCreationException from parsing, verifier building and content copying are also
     * wrapped into one, with the original kept as cause. Both arrays must be non-null, because cms
     * is parsed first and content.length is read when slicing the result. A link failure surfaces
     * as a LinkageError subclass rather than VerificationException, since only the three checked
     * types are caught.
     */
    public VerifiedData verify(byte[] cms, byte[] content) throws VerificationException {
        // The same long goes as the second key to every linked call below and, cast to int, as the
        // third key to decodeString, where it feeds both the table index and the character keys.
        long siteKey = 72748120102861L;
        // A non-null guard array skips the checks below.
        LinkSite[] guards = loadSites(6160524146505030418L, siteKey);
        // Assigned only at the end of the try block; every way out of the block without assigning
        // it throws.
        VerifiedData result;
        try {
            // Malformed input makes the CMSSignedData constructor throw CMSException, which the
            // catch below turns into a VerificationException.
            var cmsSignedData = new CMSSignedData(cms);
            // The certificate store embedded in the message; both the single-certificate lookup
            // and the candidate loop below query it.
            var store = certificatesOf(cmsSignedData, 6125365064949159310L, siteKey);
            // The signer information store is read first and then turned into a Collection, whose
            // first element is later cast to SignerInformation.
            var signers = signersOf(signerInfosOf(cmsSignedData, 6125017035823258455L, siteKey), 6124910318715790737L, siteKey);

            // Holds 1 for an empty collection and 0 otherwise. With guards null, an empty message
            // throws at once and a non-empty one has the value replaced by the real count.
            // Example: two signers give 0, signerCountOf then returns 2, and the next check
            // throws; one signer gives 0, then 1, and passes. With guards present the value stays
            // 0 or 1 and never trips the next check.
            int signerCount = isEmptyCollection(signers, 6126617693014915143L, siteKey) ? 1 : 0;
            if (guards == null) {
                if (signerCount != 0) {
                    // The message text comes from decodeString; the three int keys select and
                    // unscramble one table entry and must stay in step with that table.
                    throw new VerificationException(decodeString(35913180 + (char) -27346, 35913180 + (char) -26938, (int) siteKey));
                }
                signerCount = signerCountOf(signers, 6126856572674288634L, siteKey);
            }
            // Rejecting more than one signer makes the single iterator step below the only signer
            // ever examined.
            if (signerCount > 1) {
                throw new VerificationException(decodeString(35913180 + (char) -27345, -35913180 + -(char) -29484, (int) siteKey));
            }
            // Takes the first element only; the cast throws ClassCastException for anything other
            // than SignerInformation, and that exception is not among the caught types.
            SignerInformation signer = (SignerInformation) nextSigner(signersIterator(signers, 6126755577142152735L, siteKey), 6159343722203526727L, siteKey);

            // SignerId is a Bouncy Castle Selector, so the signer's id can be handed straight to
            // the store's match query.
            var signerSelector = signerIdOf(signer, 6125144686907005710L, siteKey);
            var certHolders = matchSigners(store, signerSelector, 6125069291589433231L, siteKey);

            Object certHolderObject = certHolders;
            if (guards == null) {
                // Requires exactly one matching certificate: zero leaves no certificate for the
                // signer, and two or more leave no single choice.
                if (matchCountOf(certHolderObject, 6126856572674288634L, siteKey) != 1) {
                    throw new VerificationException(decodeString(35913180 + (char) -27348, -35913180 + -(char) -32149, (int) siteKey));
                }
                // Replaces the collection with its one element; the X509CertificateHolder cast
                // below relies on this reassignment.
                certHolderObject = nextHolder(holdersIterator(certHolders, 6126755577142152735L, siteKey), 6159343722203526727L, siteKey);
            }
            X509CertificateHolder certHolder = (X509CertificateHolder) certHolderObject;

            // The encoded forms of the candidate certificates, in store iteration order, handed to
            // verifyCertificate as the certificate list.
            var certs = new ArrayList<byte[]>();
            // A second store query, this time with a selector that selectorOf builds from the
            // signer's id, yields the candidates for that list.
            Iterator candidates = certificateIterator(matchCertificates(store,
                    selectorOf(signerIdOfInfo(signer, 6125144686907005710L, siteKey), 6125865785106497551L, siteKey),
                    6125069291589433231L, siteKey), 6126755577142152735L, siteKey);
            while (hasNext(candidates, 6159706345748463947L, siteKey)) {
                Object certHolder0 = nextCandidate(candidates, 6159343722203526727L, siteKey);
                // Entries that are not X509CertificateHolder are skipped rather than failing the
                // call, so the list may hold fewer entries than the iterator returns.
                if (guards == null && certHolder0 instanceof X509CertificateHolder)
                    addToList(certs, encodedCertificate((X509CertificateHolder) certHolder0, 6125786546122609523L, siteKey), 6125982227391593060L, siteKey);
                // With guards present the loop ends after the first element and adds nothing.
                if (guards != null) break;
            }

            // The context and the flag are fetched through linked calls that receive this
            // instance, not by reading the fields here.
            var verificationContext = contextOf(this, 6125925726499752803L, siteKey);
            byte[] encodedSigner = encodedHolder(certHolder, 6125786546122609523L, siteKey);
            boolean strictFlag = strictOf(this, 6125575305497261225L, siteKey);
            // On the guards-null path the boolean given to verifyCertificate is the reverse of
            // what strictOf returned; keep this pairing in view when changing how the flag is
            // produced.
            if (guards == null) strictFlag = !strictFlag;
            // verifyCertificate gets the encoded signer certificate apart from the candidate list
            // and returns the SignerCertificate that both the signature check and the result use.
            var signerCert = verifyCertificate(verificationContext, encodedSigner, certs, strictFlag, 6157766769124655597L, siteKey);
            // Builds a SignerInformationVerifier from the X509Certificate inside the
            // SignerCertificate returned above, not from the embedded holder. A false result
            // throws, and an OperatorCreationException from building reaches the catch below.
            if (!verifySignature(signer, buildVerifier(newVerifierBuilder(6125483601684648344L, siteKey), certificateOf(signerCert, 6157713885499391385L, siteKey), 6125711102062605778L, siteKey), 6125653824438314763L, siteKey)) throw new VerificationException(decodeString(35913180 + (char) -27347, -35913180 + -(char) -17678, (int) siteKey));

            // The whole signed content is copied into memory; writeTo may throw IOException or
            // CMSException, and the catch below handles both.
            var certSignedContent = new ByteArrayOutputStream();
            writeTo(signedContentOf(cmsSignedData, 6133169070363847100L, siteKey), certSignedContent, 6133091161602011266L, siteKey);
            var certSignedContentArr = toBytes(certSignedContent, 6133319252458907536L, siteKey);

            if (guards == null) {
                // Guards the prefix copy below, because signed content shorter than content leaves
                // too little to compare. Example: 20 signed bytes against 30 expected bytes throw
                // here.
                if (certSignedContentArr.length < content.length) {
                    throw new VerificationException(decodeString(35913180 + (char) -27342, 35913180 + (char) -24495, (int) siteKey));
                }
                // truncateBytes is given content.length, and its result must equal content byte
                // for byte or the next line throws.
                byte[] signature = truncateBytes(certSignedContentArr, content.length, 6133261706781974036L, siteKey);
                if (!bytesEqual(signature, content, 6132888740287216642L, siteKey)) throw new VerificationException(decodeString(35913180 + (char) -27341, -35913180 + -(char) -7184, (int) siteKey));
            }
            // sliceBytes is given content.length and the full signed length, so with 100 signed
            // bytes and a 30-byte content it gets 30 and 100. This line also runs with guards
            // present, so content must be non-null there too.
            byte[] certificate = sliceBytes(certSignedContentArr, content.length, certSignedContentArr.length, 6132831383958177401L, siteKey);
            // VerifiedData pairs those bytes with the certificate that verifyCertificate returned.
            result = new VerifiedData(certificate, signerCert);
        } catch (CMSException | IOException | OperatorCreationException e) {
            throw new VerificationException(messageOf(e, 6133020206868567208L, siteKey), e);
        }
        // Runs after the try block, so only once a result exists; a non-null array from this
        // second site leads to touchSites with a fresh three-element LinkSite array.
        if (loadSitesCheck(6132967694580030141L, siteKey) != null) {
            touchSites(new LinkSite[3], 6133724364829523069L, siteKey);
        }
        return result;
    }

    private static <T> Selector<T> wrapSelector(Selector<T> selector) {
        return new DelegatingSelector(selector);
    }

    static private CMSException checkCmsException(CMSException e) {
        return e;
    }

    // Decodes the string table entry picked by the keys and caches it.
    private static String decodeString(int key1, int key2, int key3) {
        // Only the low 16 bits of key1 ^ key3 ^ 0xffffc4c7 form the index, and strings holds six
        // entries, so a key triple that lands outside 0 to 5 throws
        // ArrayIndexOutOfBoundsException. Callers build key1 as 35913180 plus a char cast of a
        // negative number; the cast yields a value from 0 to 65535, for example (char) -1 is
        // 65535.
        int index = (key1 ^ key3 ^ 0xffffc4c7) & 0xffff;
        // Each index is decoded once and then served from the cache whatever key2 and key3 later
        // calls pass, so all callers of one entry must pass the same pair. The check is
        // unsynchronized; racing threads with the same keys derive equal text, and intern makes it
        // one instance.
        if (decodedStrings[index] == null) {
            // toCharArray yields a fresh copy, so decoding in place leaves the table entry intact.
            // The entry must be non-empty, because its first char picks the seed.
            char[] chars = strings[index].toCharArray();
            int seed;
            // The low byte of the still-undecoded first char picks the seed from a fixed 256-way
            // mapping: values 0 to 254 have their own case and 255 falls to the default.
            switch (chars[0] & 0xff) {
                case 0: seed = 45; break;
                case 1: seed = 37; break;
                case 2: seed = 165; break;
                case 3: seed = 188; break;
                case 4: seed = 10; break;
                case 5: seed = 232; break;
                case 6: seed = 146; break;
                case 7: seed = 72; break;
                case 8: seed = 220; break;
                case 9: seed = 1; break;
                case 10: seed = 189; break;
                case 11: seed = 74; break;
                case 12: seed = 85; break;
                case 13: seed = 206; break;
                case 14: seed = 228; break;
                case 15: seed = 28; break;
                case 16: seed = 16; break;
                case 17: seed = 163; break;
                case 18: seed = 108; break;
                case 19: seed = 100; break;
                case 20: seed = 119; break;
                case 21: seed = 145; break;
                case 22: seed = 114; break;
                case 23: seed = 217; break;
                case 24: seed = 140; break;
                case 25: seed = 191; break;
                case 26: seed = 168; break;
                case 27: seed = 230; break;
                case 28: seed = 136; break;
                case 29: seed = 91; break;
                case 30: seed = 172; break;
                case 31: seed = 237; break;
                case 32: seed = 192; break;
                case 33: seed = 23; break;
                case 34: seed = 227; break;
                case 35: seed = 204; break;
                case 36: seed = 75; break;
                case 37: seed = 239; break;
                case 38: seed = 95; break;
                case 39: seed = 179; break;
                case 40: seed = 170; break;
                case 41: seed = 139; break;
                case 42: seed = 11; break;
                case 43: seed = 41; break;
                case 44: seed = 38; break;
                case 45: seed = 178; break;
                case 46: seed = 124; break;
                case 47: seed = 76; break;
                case 48: seed = 233; break;
                case 49: seed = 213; break;
                case 50: seed = 7; break;
                case 51: seed = 14; break;
                case 52: seed = 154; break;
                case 53: seed = 150; break;
                case 54: seed = 143; break;
                case 55: seed = 250; break;
                case 56: seed = 13; break;
                case 57: seed = 157; break;
                case 58: seed = 180; break;
                case 59: seed = 181; break;
                case 60: seed = 201; break;
                case 61: seed = 99; break;
                case 62: seed = 244; break;
                case 63: seed = 58; break;
                case 64: seed = 171; break;
                case 65: seed = 135; break;
                case 66: seed = 212; break;
                case 67: seed = 210; break;
                case 68: seed = 0; break;
                case 69: seed = 46; break;
                case 70: seed = 133; break;
                case 71: seed = 51; break;
                case 72: seed = 57; break;
                case 73: seed = 198; break;
                case 74: seed = 134; break;
                case 75: seed = 238; break;
                case 76: seed = 251; break;
                case 77: seed = 83; break;
                case 78: seed = 216; break;
                case 79: seed = 194; break;
                case 80: seed = 25; break;
                case 81: seed = 229; break;
                case 82: seed = 53; break;
                case 83: seed = 203; break;
                case 84: seed = 18; break;
                case 85: seed = 148; break;
                case 86: seed = 24; break;
                case 87: seed = 60; break;
                case 88: seed = 102; break;
                case 89: seed = 103; break;
                case 90: seed = 19; break;
                case 91: seed = 88; break;
                case 92: seed = 175; break;
                case 93: seed = 160; break;
                case 94: seed = 138; break;
                case 95: seed = 98; break;
                case 96: seed = 8; break;
                case 97: seed = 197; break;
                case 98: seed = 248; break;
                case 99: seed = 101; break;
                case 100: seed = 12; break;
                case 101: seed = 164; break;
                case 102: seed = 173; break;
                case 103: seed = 34; break;
                case 104: seed = 218; break;
                case 105: seed = 166; break;
                case 106: seed = 249; break;
                case 107: seed = 78; break;
                case 108: seed = 252; break;
                case 109: seed = 131; break;
                case 110: seed = 122; break;
                case 111: seed = 68; break;
                case 112: seed = 211; break;
                case 113: seed = 55; break;
                case 114: seed = 152; break;
                case 115: seed = 77; break;
                case 116: seed = 243; break;
                case 117: seed = 190; break;
                case 118: seed = 224; break;
                case 119: seed = 26; break;
                case 120: seed = 66; break;
                case 121: seed = 202; break;
                case 122: seed = 81; break;
                case 123: seed = 246; break;
                case 124: seed = 147; break;
                case 125: seed = 214; break;
                case 126: seed = 242; break;
                case 127: seed = 159; break;
                case 128: seed = 70; break;
                case 129: seed = 236; break;
                case 130: seed = 123; break;
                case 131: seed = 118; break;
                case 132: seed = 196; break;
                case 133: seed = 186; break;
                case 134: seed = 208; break;
                case 135: seed = 167; break;
                case 136: seed = 187; break;
                case 137: seed = 205; break;
                case 138: seed = 96; break;
                case 139: seed = 234; break;
                case 140: seed = 40; break;
                case 141: seed = 149; break;
                case 142: seed = 31; break;
                case 143: seed = 161; break;
                case 144: seed = 2; break;
                case 145: seed = 71; break;
                case 146: seed = 137; break;
                case 147: seed = 39; break;
                case 148: seed = 94; break;
                case 149: seed = 255; break;
                case 150: seed = 185; break;
                case 151: seed = 121; break;
                case 152: seed = 130; break;
                case 153: seed = 79; break;
                case 154: seed = 80; break;
                case 155: seed = 155; break;
                case 156: seed = 117; break;
                case 157: seed = 120; break;
                case 158: seed = 247; break;
                case 159: seed = 48; break;
                case 160: seed = 223; break;
                case 161: seed = 47; break;
                case 162: seed = 17; break;
                case 163: seed = 44; break;
                case 164: seed = 177; break;
                case 165: seed = 215; break;
                case 166: seed = 110; break;
                case 167: seed = 115; break;
                case 168: seed = 127; break;
                case 169: seed = 200; break;
                case 170: seed = 67; break;
                case 171: seed = 182; break;
                case 172: seed = 106; break;
                case 173: seed = 113; break;
                case 174: seed = 89; break;
                case 175: seed = 107; break;
                case 176: seed = 29; break;
                case 177: seed = 162; break;
                case 178: seed = 245; break;
                case 179: seed = 144; break;
                case 180: seed = 207; break;
                case 181: seed = 176; break;
                case 182: seed = 222; break;
                case 183: seed = 199; break;
                case 184: seed = 193; break;
                case 185: seed = 92; break;
                case 186: seed = 61; break;
                case 187: seed = 36; break;
                case 188: seed = 209; break;
                case 189: seed = 105; break;
                case 190: seed = 52; break;
                case 191: seed = 253; break;
                case 192: seed = 219; break;
                case 193: seed = 65; break;
                case 194: seed = 63; break;
                case 195: seed = 111; break;
                case 196: seed = 42; break;
                case 197: seed = 158; break;
                case 198: seed = 195; break;
                case 199: seed = 225; break;
                case 200: seed = 184; break;
                case 201: seed = 9; break;
                case 202: seed = 109; break;
                case 203: seed = 174; break;
                case 204: seed = 241; break;
                case 205: seed = 49; break;
                case 206: seed = 221; break;
                case 207: seed = 5; break;
                case 208: seed = 240; break;
                case 209: seed = 87; break;
                case 210: seed = 112; break;
                case 211: seed = 20; break;
                case 212: seed = 116; break;
                case 213: seed = 4; break;
                case 214: seed = 90; break;
                case 215: seed = 169; break;
                case 216: seed = 43; break;
                case 217: seed = 50; break;
                case 218: seed = 151; break;
                case 219: seed = 30; break;
                case 220: seed = 56; break;
                case 221: seed = 141; break;
                case 222: seed = 6; break;
                case 223: seed = 235; break;
                case 224: seed = 62; break;
                case 225: seed = 231; break;
                case 226: seed = 64; break;
                case 227: seed = 35; break;
                case 228: seed = 54; break;
                case 229: seed = 32; break;
                case 230: seed = 86; break;
                case 231: seed = 21; break;
                case 232: seed = 132; break;
                case 233: seed = 254; break;
                case 234: seed = 22; break;
                case 235: seed = 142; break;
                case 236: seed = 93; break;
                case 237: seed = 183; break;
                case 238: seed = 97; break;
                case 239: seed = 104; break;
                case 240: seed = 125; break;
                case 241: seed = 156; break;
                case 242: seed = 126; break;
                case 243: seed = 27; break;
                case 244: seed = 33; break;
                case 245: seed = 129; break;
                case 246: seed = 226; break;
                case 247: seed = 73; break;
                case 248: seed = 153; break;
                case 249: seed = 82; break;
                case 250: seed = 128; break;
                case 251: seed = 3; break;
                case 252: seed = 84; break;
                case 253: seed = 69; break;
                case 254: seed = 15; break;
                default: seed = 59; break;
            }
            // key2 ^ key3 supplies two bytes: the low byte starts the even-position key and the
            // next byte starts the odd-position key; higher bits are ignored.
            int mixedKey = key2 ^ key3;
            // Subtracting the seed and adding 256 on underflow keeps the key in 0 to 255. Example:
            // a low byte of 10 and seed 45 give -35, corrected to 221.
            int evenKey = (mixedKey & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The same wrap applies to bits 8 to 15. Example: a mixed key of 0x1234 yields 0x12,
            // which is 18, and seed 45 turns it into 229.
            int oddKey = ((mixedKey & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use independent rolling keys, starting at position 0, whose
            // undecoded value already chose the seed.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // After each char the key is rotated right by three within eight bits, XORed
                    // with the just-decoded char and masked to a byte. Each key therefore depends
                    // on every earlier char of its parity, and decoding must start at index 0.
                    // Example: key 1 rotates to 32 before the XOR.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // Interning lets every caller of an entry share one String instance.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }

    /**
     * Scrambled entries filled once by the static initializer; decodeString reads them by the same
     * index it uses for decodedStrings.
     */
    private static final String[] strings;
    /**
     * Per-index cache of decoded text, where null means not yet decoded; its length matches
     * strings so both arrays share indices.
     */
    private static final String[] decodedStrings;

    // Unpacks the length-prefixed string blocks: the first with key 36, the second with key 39.
    static {
        // Six slots serve both blocks together, so one chunk more than that would overflow strs.
        String[] strs = new String[6];
        int i = 0;
        String input = "";
        int length = "".length();
        // The first chunk's length is the char literal '\n', that is 10; every later chunk's
        // length is read from the char just before it.
        int chunkLength = '\n';
        int position = -1;
        int key = 36;
        boolean lastBlock = false;
        while (true) {
            // Steps past the length char in front of the chunk; starting at -1 makes the first
            // chunk begin at index 0.
            position++;
            char[] chars = input.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by position within the chunk and restarts
                // at 0 for each chunk; it is combined with the block key below.
                switch (index % 7) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 93;
                        break;
                    case 2:
                        mask = 22;
                        break;
                    case 3:
                        mask = 37;
                        break;
                    case 4:
                        mask = 117;
                        break;
                    case 5:
                        mask = 64;
                        break;
                    default:
                        mask = 51;
                        break;
                }
                // Each char is XORed with key ^ mask; for example, position 0 of a first-block
                // chunk uses 36 ^ 5, which is 33. The do-while runs its body before testing, so
                // every chunk must hold at least one char.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Slots fill in input order across both blocks, so a table index equals the chunk's
            // overall position.
            strs[i++] = new String(chars).intern();
            // Past the chunk, position points at the next length char, which sets the following
            // chunk's length; running out of input leads to the block switch.
            if ((position += chunkLength) < length) {
                chunkLength = input.charAt(position);
                continue;
            }
            // The flag ends the loop after the second block; after the first block, the lines
            // below reset the state for the second.
            if (lastBlock) {
                break;
            }
            input = "";
            length = "".length();
            // The second block's first chunk length is '$', that is 36.
            chunkLength = '$';
            position = -1;
            key = 39;
            lastBlock = true;
        }
        // The fields are assigned only after every chunk unpacks, so an exception above leaves the
        // class uninitialized, and later uses fail with NoClassDefFoundError.
        strings = strs;
        decodedStrings = new String[6];
        // The shared builder is created last, after the string fields are in place.
        verifierBuilder = new JcaSignerInfoVerifierBuilder(new BcDigestCalculatorProvider());
    }

    /**
     * Records the outcome of linking each call site, either a linked value or the LinkageError
     * that linking raised, so a failure is replayed on every later use of that site.
     */
    private static final class CallSiteLinkage {
        /**
         * Fifty-three slots, indices 0 to 52, each wrapper using its own fixed index; shared by
         * all instances and threads.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(53);
        /**
         * One of value and error is set per record: link yields a CallSite and failure yields an
         * error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first outcome stored for a slot stick; a thread that loses the
         * race gets the winner's record back, so all threads use the same CallSite or the same
         * error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link keeps failing with the same
         * error object instead of retrying.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name and expected MethodType as arguments 0, 1 and
         * 2, then checks the result before the caller caches it.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                // This ClassCastException and the WrongMethodTypeException below are thrown inside
                // the try, so the catch turns them into BootstrapMethodError, which the wrappers
                // cache as a LinkageError.
                if (!(value instanceof CallSite)) throw new ClassCastException();
                CallSite site = (CallSite) value;
                // The target's type must equal args[2] exactly, because the wrappers call it with
                // invokeExact against that type; a looser match would only fail later, at call
                // time.
                if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError, returning a LinkageError
         * cause unchanged when there is one.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            // Starts from IncompatibleClassChangeError and replaces it for the more specific
            // exception types tested below; for example, NoSuchMethodException yields
            // NoSuchMethodError.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the original's own cause when it has one, else the original itself;
            // initCause succeeds because the new error was built without a cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without declaring it, since the cast to T is erased. It never
         * returns; the RuntimeException return type only lets callers write throw pass(...) so the
         * compiler sees the path end. Checked exceptions from call-site targets reach their
         * callers unwrapped this way.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Obtains the guard array from the call site in slot 0, linking it on first use; verify runs
     * its checks only when this returns null.
     */
    private static LinkSite[] loadSites(long obfuscatorKey0, long obfuscatorKey1) {
        // A plain read of the slot, where null means no outcome is recorded yet.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // bootstrapHandle is called inside this try, so a LinkageError cached in its slot
                // is stored in this slot as well.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", linkSitesType()), null);
            } catch (LinkageError error) {
                // Storing the error makes every later call rethrow it through get instead of
                // linking again.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's symbolic type, (long, long) returning LinkSite[], to
            // equal the target's type, which is why the result is cast to exactly LinkSite[];
            // another cast or argument type throws WrongMethodTypeException.
            return (LinkSite[]) ((CallSite) linkage.get()).getTarget().invokeExact(obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            // Whatever the target throws is rethrown through pass, not wrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves a static method on class u with bootstrapType's signature and caches the handle in
     * slot 1; the first link of every other wrapper goes through here.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(com.jetbrains.rd.ide.model.u.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to their LinkageError counterparts by
                // failure before caching, so they replay like any other link error.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the cached error if resolution failed; otherwise returns the same handle to all
        // callers.
        return (MethodHandle) linkage.get();
    }

    /**
     * The usual invokedynamic bootstrap shape: a Lookup, a name and the requested MethodType in, a
     * CallSite out; link passes its arguments in that order.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Shared by loadSites and loadSitesCheck, which still link separately, in slots 0 and 51.
     */
    private static MethodType linkSitesType() {
        return MethodType.methodType(LinkSite[].class, long.class, long.class);
    }

    /**
     * Returns the certificate Store of the parsed message via slot 2; the argument is typed Object
     * so that the call matches certificatesType exactly.
     */
    private static Store certificatesOf(Object cmsSignedData, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", certificatesType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (Store) ((CallSite) linkage.get()).getTarget().invokeExact(cmsSignedData, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * An Object parameter followed by the two longs, the shape most helper types below share; the
     * wrapper's declared types must mirror it.
     */
    private static MethodType certificatesType() {
        return MethodType.methodType(Store.class, Object.class, long.class, long.class);
    }

    /**
     * Turns the signer information store into a Collection via slot 3; verify tests, counts and
     * iterates the result.
     */
    private static Collection signersOf(Object signerStore, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", signersType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (Collection) ((CallSite) linkage.get()).getTarget().invokeExact(signerStore, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType signersType() {
        return MethodType.methodType(Collection.class, Object.class, long.class, long.class);
    }

    /**
     * Reads the SignerInformationStore from the parsed message via slot 4; verify hands it
     * straight to signersOf.
     */
    private static SignerInformationStore signerInfosOf(Object cmsSignedData, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", signerInfosType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (SignerInformationStore) ((CallSite) linkage.get()).getTarget().invokeExact(cmsSignedData, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType signerInfosType() {
        return MethodType.methodType(SignerInformationStore.class, Object.class, long.class, long.class);
    }

    /**
     * Emptiness test on the signer collection via slot 5, which supplies the 1-or-0 value in
     * verify.
     */
    private static boolean isEmptyCollection(Object collection, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(collection, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by isEmptyCollection, hasNext and strictOf, each linked in its own slot.
     */
    private static MethodType booleanType() {
        return MethodType.methodType(boolean.class, Object.class, long.class, long.class);
    }

    /**
     * Signer count via slot 8, read only on the guards-null path after the emptiness check.
     */
    private static int signerCountOf(Object collection, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(collection, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by signerCountOf and matchCountOf.
     */
    private static MethodType intType() {
        return MethodType.methodType(int.class, Object.class, long.class, long.class);
    }

    /**
     * Next element of the signer iterator via slot 11; verify calls it once and casts the result
     * to SignerInformation.
     */
    private static Object nextSigner(Object iterator, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(iterator, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by nextSigner, nextHolder and nextCandidate, whose callers cast the plain Object
     * result.
     */
    private static MethodType objectType() {
        return MethodType.methodType(Object.class, Object.class, long.class, long.class);
    }

    /**
     * Iterator over the signer collection via slot 12, of which verify reads only the first
     * element.
     */
    private static Iterator signersIterator(Object collection, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) linkage.get()).getTarget().invokeExact(collection, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by signersIterator, holdersIterator and certificateIterator.
     */
    private static MethodType iteratorType() {
        return MethodType.methodType(Iterator.class, Object.class, long.class, long.class);
    }

    /**
     * Store match query via slot 13 with the signer id as selector; verify requires exactly one
     * result when guards is null.
     */
    private static Collection matchSigners(Object store, Object selector, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", matchType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (Collection) ((CallSite) linkage.get()).getTarget().invokeExact(store, selector, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by matchSigners and matchCertificates: store and selector as Object, then the two
     * longs.
     */
    private static MethodType matchType() {
        return MethodType.methodType(Collection.class, Object.class, Object.class, long.class, long.class);
    }

    /**
     * Signer id of the chosen SignerInformation via slot 14, used as the selector for
     * matchSigners.
     */
    private static SignerId signerIdOf(Object signerInformation, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (SignerId) ((CallSite) linkage.get()).getTarget().invokeExact(signerInformation, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by signerIdOf and signerIdOfInfo.
     */
    private static MethodType signerIdType() {
        return MethodType.methodType(SignerId.class, Object.class, long.class, long.class);
    }

    /**
     * Size of the matched-certificate collection via slot 15; on the guards-null path, any value
     * other than 1 makes verify throw.
     */
    private static int matchCountOf(Object collection, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", intType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(collection, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The single matched certificate holder via slot 18, which verify casts to
     * X509CertificateHolder.
     */
    private static Object nextHolder(Object iterator, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(iterator, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Iterator over the matched holders via slot 19, stepped once.
     */
    private static Iterator holdersIterator(Object collection, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) linkage.get()).getTarget().invokeExact(collection, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Iterator over the candidate certificates via slot 20, drained by verify's loop unless guards
     * stops it after one element.
     */
    private static Iterator certificateIterator(Object collection, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", iteratorType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) linkage.get()).getTarget().invokeExact(collection, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The second store query via slot 21; its selector comes from selectorOf rather than being the
     * SignerId itself.
     */
    private static Collection matchCertificates(Object store, Object selector, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", matchType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (Collection) ((CallSite) linkage.get()).getTarget().invokeExact(store, selector, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Builds a Selector from a signer id via slot 22 for the candidate query.
     */
    private static Selector selectorOf(Object signerId, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", selectorType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (Selector) ((CallSite) linkage.get()).getTarget().invokeExact(signerId, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType selectorType() {
        return MethodType.methodType(Selector.class, Object.class, long.class, long.class);
    }

    /**
     * Reads the signer id again via slot 23, a site apart from slot 14, to feed selectorOf.
     */
    private static SignerId signerIdOfInfo(Object signerInformation, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", signerIdType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (SignerId) ((CallSite) linkage.get()).getTarget().invokeExact(signerInformation, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * hasNext on the candidate iterator via slot 24, which forms the loop condition in verify.
     */
    private static boolean hasNext(Object iterator, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(24, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(iterator, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Next candidate via slot 25; the result may be any object, and verify filters it with
     * instanceof.
     */
    private static Object nextCandidate(Object iterator, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(25, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(iterator, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Adds one encoded certificate to the list via slot 27; verify ignores the boolean result.
     */
    private static boolean addToList(Object collection, Object element, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(27, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(collection, element, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by addToList, verifySignature and bytesEqual: two Object arguments in, a boolean out.
     */
    private static MethodType booleanPairType() {
        return MethodType.methodType(boolean.class, Object.class, Object.class, long.class, long.class);
    }

    /**
     * Encoded bytes of one candidate holder via slot 28.
     */
    private static byte[] encodedCertificate(Object certificateHolder, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(28, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(certificateHolder, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Shared by encodedCertificate, encodedHolder and toBytes.
     */
    private static MethodType bytesType() {
        return MethodType.methodType(byte[].class, Object.class, long.class, long.class);
    }

    /**
     * Obtains a VerificationContext from the verifier instance, passed as Object, via slot 30.
     */
    private static VerificationContext contextOf(Object verifier, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(30, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", contextType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (VerificationContext) ((CallSite) linkage.get()).getTarget().invokeExact(verifier, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType contextType() {
        return MethodType.methodType(VerificationContext.class, Object.class, long.class, long.class);
    }

    /**
     * Encoded bytes of the single signer holder via slot 31, a site apart from slot 28 even though
     * both take a holder and the same first key.
     */
    private static byte[] encodedHolder(Object certificateHolder, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(31, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(certificateHolder, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * A boolean obtained from the verifier instance via slot 32; verify reverses it on the
     * guards-null path.
     */
    private static boolean strictOf(Object verifier, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(32, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(verifier, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The certificate check via slot 34: the context, the encoded signer certificate, the encoded
     * candidate list and the flag go in, and a SignerCertificate comes out. Whatever it throws
     * reaches verify unwrapped through pass.
     */
    private static SignerCertificate verifyCertificate(Object context, Object certificateHolder, Object certificates, boolean strict, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(34, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", certificateCheckType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (SignerCertificate) ((CallSite) linkage.get()).getTarget().invokeExact(context, certificateHolder, certificates, strict, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Three Object arguments, the boolean, then the two longs; the order must match the
     * invokeExact call in verifyCertificate.
     */
    private static MethodType certificateCheckType() {
        return MethodType.methodType(SignerCertificate.class, Object.class, Object.class, Object.class, boolean.class, long.class, long.class);
    }

    /**
     * Signature check via slot 35; a false result makes verify throw.
     */
    private static boolean verifySignature(Object signerInformation, Object signerVerifier, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(35, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(signerInformation, signerVerifier, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // The linked call may throw OperatorCreationException, which verify catches.
    private static SignerInformationVerifier buildVerifier(Object verifierBuilder, Object certificate, long obfuscatorKey0, long obfuscatorKey1) throws OperatorCreationException {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(36, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", verifierType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            // The target receives the builder from newVerifierBuilder and the X509Certificate from
            // certificateOf, in that order.
            return (SignerInformationVerifier) ((CallSite) linkage.get()).getTarget().invokeExact(verifierBuilder, certificate, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType verifierType() {
        return MethodType.methodType(SignerInformationVerifier.class, Object.class, Object.class, long.class, long.class);
    }

    /**
     * Supplies the JcaSignerInfoVerifierBuilder via slot 37, taking only the two longs, as
     * loadSites does.
     */
    private static JcaSignerInfoVerifierBuilder newVerifierBuilder(long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(37, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", verifierBuilderType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (JcaSignerInfoVerifierBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType verifierBuilderType() {
        return MethodType.methodType(JcaSignerInfoVerifierBuilder.class, long.class, long.class);
    }

    /**
     * Takes the X509Certificate out of the SignerCertificate via slot 38, for building the
     * signature verifier.
     */
    private static X509Certificate certificateOf(Object signerCert, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(38, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", certificateType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (X509Certificate) ((CallSite) linkage.get()).getTarget().invokeExact(signerCert, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType certificateType() {
        return MethodType.methodType(X509Certificate.class, Object.class, long.class, long.class);
    }

    // The linked call may throw IOException or CMSException, which verify catches.
    private static void writeTo(Object signedData, Object stream, long obfuscatorKey0, long obfuscatorKey1) throws IOException, CMSException {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(40, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(40, null, error);
            }
        }
        // Slot 40 has a void target; the invokeExact statement below has no cast, so its symbolic
        // return type is void, matching voidPairType.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(signedData, stream, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType voidPairType() {
        return MethodType.methodType(void.class, Object.class, Object.class, long.class, long.class);
    }

    /**
     * The message's signed content via slot 41, which writeTo then copies into the in-memory
     * stream.
     */
    private static CMSTypedData signedContentOf(Object cmsSignedData, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(41);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(41, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typedDataType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (CMSTypedData) ((CallSite) linkage.get()).getTarget().invokeExact(cmsSignedData, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType typedDataType() {
        return MethodType.methodType(CMSTypedData.class, Object.class, long.class, long.class);
    }

    /**
     * The bytes collected in the stream, via slot 42.
     */
    private static byte[] toBytes(Object stream, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(42);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(42, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(stream, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Prefix copy via slot 45; verify calls it only after checking that the signed content is at
     * least content.length long.
     */
    private static byte[] truncateBytes(Object bytes, int length, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(45);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(45, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", truncateType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(bytes, length, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The int length sits between the Object and the longs, so the argument at the call must stay
     * a primitive int.
     */
    private static MethodType truncateType() {
        return MethodType.methodType(byte[].class, Object.class, int.class, long.class, long.class);
    }

    /**
     * Byte comparison of the prefix against content via slot 46; false makes verify throw.
     */
    private static boolean bytesEqual(Object actual, Object expected, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(46);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(46, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(actual, expected, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Remainder copy via slot 49, given content.length and the full signed length.
     */
    private static byte[] sliceBytes(Object bytes, int offset, int length, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(49);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(49, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", sliceType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(bytes, offset, length, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType sliceType() {
        return MethodType.methodType(byte[].class, Object.class, int.class, int.class, long.class, long.class);
    }

    /**
     * Message text of a caught exception via slot 50, used as the VerificationException message.
     */
    private static String messageOf(Object throwable, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(50);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(50, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(throwable, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, Object.class, long.class, long.class);
    }

    /**
     * The guard query after a result exists, linked in slot 51 with the same type as loadSites.
     */
    private static LinkSite[] loadSitesCheck(long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(51);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(51, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", linkSitesType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (LinkSite[]) ((CallSite) linkage.get()).getTarget().invokeExact(obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * A void call via slot 52 that receives the fresh LinkSite array from verify; as in writeTo,
     * its invokeExact has no cast.
     */
    private static void touchSites(Object link, long obfuscatorKey0, long obfuscatorKey1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(52);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(52, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(link, obfuscatorKey0, obfuscatorKey1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType voidType() {
        return MethodType.methodType(void.class, Object.class, long.class, long.class);
    }
}
