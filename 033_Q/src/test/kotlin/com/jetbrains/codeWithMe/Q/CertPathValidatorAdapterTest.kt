/*
 * Builds short-lived RSA certificates with Bouncy Castle. It checks that CertPathValidatorAdapter,
 * wrapping the Bouncy Castle PKIX validator, accepts a leaf signed by the trusted root and throws
 * CertPathValidatorException for a leaf signed by another key.
 */
package com.jetbrains.codeWithMe.Q

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.provider.PKIXCertPathValidatorSpi
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class CertPathValidatorAdapterTest {
  private val provider = BouncyCastleProvider()

  private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

  /**
   * The certificate is signed with the private key of signer, so passing the same pair as
   * subjectKeys and signer makes it self-signed.
   */
  private fun cert(subject: String, issuer: String, subjectKeys: KeyPair, signer: KeyPair, ca: Boolean): X509Certificate {
    val now = System.currentTimeMillis()
    // The serial is the current time in milliseconds. Validity runs from one minute before now to
    // one hour after, so small clock differences do not fail validation.
    val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3_600_000),
                                              X500Name(subject), subjectKeys.public)
    builder.addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
    // Only a CA certificate is marked as allowed to sign certificates and CRLs; the basic
    // constraints above mark whether it is a CA at all.
    if (ca) builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
    return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(signer.private)))
  }

  @Test
  fun `validates a chain to its root and rejects a leaf from another root`() {
    val rootKeys = keys()
    val root = cert("CN=Test Root", "CN=Test Root", rootKeys, rootKeys, true)
    val leafKeys = keys()
    val leaf = cert("CN=Leaf", "CN=Test Root", leafKeys, rootKeys, false)
    val validator = CertPathValidatorAdapter(this, PKIXCertPathValidatorSpi(), provider, "PKIX")
    // The path holds only the leaf, and the root enters as the trust anchor. Revocation checking
    // is off because the test supplies no revocation data.
    val params = PKIXParameters(setOf(TrustAnchor(root, null))).apply { isRevocationEnabled = false }
    val factory = CertificateFactory.getInstance("X.509")
    assertNotNull(validator.validate(factory.generateCertPath(listOf(leaf)), params))

    val otherKeys = keys()
    // It has the same subject and issuer names as the valid leaf, but its signature comes from
    // otherKeys, which the root's public key cannot verify.
    val foreign = cert("CN=Leaf", "CN=Test Root", leafKeys, otherKeys, false)
    assertFailsWith<CertPathValidatorException> { validator.validate(factory.generateCertPath(listOf(foreign)), params) }
  }
}
