package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.net.URI
import java.util.concurrent.RecursiveTask

/** The release to merge to: the files of [version] lie under [baseUrl]/[version]/. */
data class DesiredVersion(val baseUrl: String, val version: String)

/** Downloads the files of the desired release. */
class ReleaseGetter(private val desiredVersion: DesiredVersion) {
  fun get(name: String): ByteArray =
    URI("${desiredVersion.baseUrl.trimEnd('/')}/${desiredVersion.version}/$name").toURL().openStream().use { it.readAllBytes() }
}

/** Downloads one file of the release on a pool. */
class DownloadFile(private val name: String, private val releaseGetter: ReleaseGetter) : RecursiveTask<ByteArray>() {
  override fun compute(): ByteArray = releaseGetter.get(name)
}
