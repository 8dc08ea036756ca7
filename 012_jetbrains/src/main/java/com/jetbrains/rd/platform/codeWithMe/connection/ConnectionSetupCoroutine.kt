/*
 * Starts a background setup task for the session, then builds the connection through the session's
 * connection factory. On success the caller gets the result paired with the still-running task,
 * and on failure the error propagates.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.codeWithMe.clientinfo.ClientInfo
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionResult
import java.security.cert.X509Certificate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.connectionSetupCoroutine(
  session: ClientSession,
  certificates: List<X509Certificate>,
  settings: ClientInfo
): Pair<ConnectionResult, Deferred<*>> {
  // The task is launched before the factory call, so both run concurrently.
  val deferred = async {
    connectionSetupBackgroundTask(session)
  }
  try {
    val result = ClientSession.connectionFactory(session)(session, certificates, settings)
    // The caller owns the returned Deferred and must await or cancel it.
    return result to deferred
  }
  catch (e: Throwable) {
    // The background task is cancelled when the factory call fails.
    deferred.cancel()
    throw e
  }
}
