/*
 * Exercises CertPathBuilderAdapter with the BouncyCastle PKIX builder Spi on a chain made fresh
 * for each test: a self-signed root, an intermediate CA signed by it, and a leaf signed by the
 * intermediate, all with new RSA keys. params makes the root the only trust anchor and the leaf
 * the target, and offers candidates only through a collection store. With the intermediate in the
 * store, the path is leaf then intermediate. Without it, building throws CertPathBuilderException.
 */
package com.jetbrains.codeWithMe.certpath

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.CertPathBuilderException
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class CertPathBuilderAdapterTest {
  private val provider = BouncyCastleProvider()

  private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

  private fun cert(subject: String, issuer: String, subjectKeys: KeyPair, signer: KeyPair, ca: Boolean): X509Certificate {
    // The serial is the current time in milliseconds. Validity starts one minute back, so the
    // notBefore check passes at once, and ends one hour ahead.
    val now = System.currentTimeMillis()
    val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3_600_000),
                                              X500Name(subject), subjectKeys.public)
    // Critical basic constraints say whether the certificate is a CA; PKIX refuses an intermediate
    // that does not declare itself one.
    builder.addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
    // CA certificates get keyCertSign, needed to sign certificates in a path, plus cRLSign.
    if (ca) builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
    return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(signer.private)))
  }

  private fun params(root: X509Certificate, target: X509Certificate, store: List<X509Certificate>): PKIXBuilderParameters {
    val selector = X509CertSelector().apply { certificate = target }
    return PKIXBuilderParameters(setOf(TrustAnchor(root, null)), selector).apply {
      // No CRL exists for these certificates, so revocation checking is turned off; with it on,
      // building would fail for lack of revocation data.
      isRevocationEnabled = false
      addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(store)))
    }
  }

  @Test
  fun `builds the path from a leaf through an intermediate to the root`() {
    val rootKeys = keys()
    val root = cert("CN=Test Root", "CN=Test Root", rootKeys, rootKeys, true)
    val midKeys = keys()
    val mid = cert("CN=Test CA", "CN=Test Root", midKeys, rootKeys, true)
    val leaf = cert("CN=Leaf", "CN=Test CA", keys(), midKeys, false)
    val builder = CertPathBuilderAdapter(this, PKIXCertPathBuilderSpi(), provider, "PKIX")

    val path = builder.build(params(root, leaf, listOf(leaf, mid))).certPath
    // A PKIX path leaves out the trust anchor, so the root does not appear.
    assertEquals(listOf(leaf, mid), path.certificates)
  }

  @Test
  fun `fails when the intermediate is missing`() {
    val rootKeys = keys()
    val root = cert("CN=Test Root", "CN=Test Root", rootKeys, rootKeys, true)
    val midKeys = keys()
    // The leaf names CN=Test CA as its issuer, but that certificate is not in the store, so no
    // chain to the root can be built.
    val leaf = cert("CN=Leaf", "CN=Test CA", keys(), midKeys, false)
    val builder = CertPathBuilderAdapter(this, PKIXCertPathBuilderSpi(), provider, "PKIX")
    assertFailsWith<CertPathBuilderException> { builder.build(params(root, leaf, listOf(leaf))) }
  }
}
