/*
 * Tests SignatureVerifier against a CMS signature made in the test with Bouncy Castle. A fresh EC
 * key signs a self-issued certificate, and that certificate then signs content with itself
 * embedded; a stub VerifierConfig accepts only this certificate. A good signature must yield the
 * bytes that follow the expected content, and a signature whose signed content was altered must be
 * rejected.
 */
package com.jetbrains.codeWithMe.signing

import com.jetbrains.codeWithMe.invite.CertPathException
import com.jetbrains.codeWithMe.invite.Flags
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith

class SignatureVerifierTest {
  private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
  private val signer = JcaContentSignerBuilder("SHA256withECDSA").build(keys.private)
  /**
   * Valid from one minute before to one hour after creation, so a validity check at the current
   * time passes.
   */
  private val cert: X509Certificate = JcaX509CertificateConverter().getCertificate(
    JcaX509v3CertificateBuilder(X500Name("CN=test"), BigInteger.ONE, Date(System.currentTimeMillis() - 60_000),
      Date(System.currentTimeMillis() + 3_600_000), X500Name("CN=test"), keys.public).build(signer))

  // Trusts exactly the throwaway certificate, standing in for the product's anchors.
  private val trustOnlyCert = object : VerifierConfig {
    // Compares the encoded bytes rather than objects; the carried chain and the validity flag are
    // ignored.
    override fun buildPath(targetCert: ByteArray, certs: Collection<ByteArray>, checkValidityNow: Boolean): Flags =
      if (targetCert.contentEquals(cert.encoded)) Flags(cert, null) else throw CertPathException("untrusted")
  }

  private fun sign(content: ByteArray): ByteArray = CMSSignedDataGenerator().apply {
    addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(signer, cert))
    addCertificates(JcaCertStore(listOf(cert)))
  }.generate(CMSProcessableByteArray(content), true).encoded

  @Test
  fun goodSignatureYieldsTheBytesAfterTheContentAndTamperedOneIsRejected() {
    val signed = sign("payload-0123456789".toByteArray() + byteArrayOf(7, 8))
    val result = SignatureVerifier(trustOnlyCert, true).verify(signed, "payload-0123456789".toByteArray())
    // The signed data is the expected content followed by the two bytes 7 and 8, and only those
    // trailing bytes come back.
    assertContentEquals(byteArrayOf(7, 8), result.signature)

    val tampered = signed.clone()
    // ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte offset in
    // the array.
    val at = String(tampered, Charsets.ISO_8859_1).indexOf("payload-0123456789")
    tampered[at + 3] = 'X'.code.toByte()
    assertFailsWith<VerificationException> { SignatureVerifier(trustOnlyCert, true).verify(tampered, "payXoad-0123456789".toByteArray()) }
  }
}
