/*
 * Checks that two licence list result models and a ClientOSInfo value, written one after another
 * into one buffer, read back equal in the same order. It also checks that a trial rejection prints
 * on one line.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.codeWithMe.model.ClientOSInfo
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LicenseListResultModelsTest {
  private val ctx = SerializationCtx(Serializers())

  @Test
  fun licenceListResultsAndClientOsCrossTheWireInOrder() {
    // The null second argument checks that a missing optional url survives the trip.
    val rejected = LicenseListResult_TrialRejectedModel(LicenseListResult_TrialRejected_ReasonModel.PAYMENT_PROOF_REQUIRED, null, "no trial")
    val failure = LicenseListResult_FetchFailureModel("offline")
    val buffer = UnsafeBuffer()
    LicenseListResult_TrialRejectedModel.write(ctx, buffer, rejected)
    LicenseListResult_FetchFailureModel.write(ctx, buffer, failure)
    ClientOSInfo.write(ctx, buffer, ClientOSInfo.wayland)
    // Each read must consume exactly the bytes its write produced, or every later read would start
    // at the wrong place.
    buffer.rewind()
    assertEquals(rejected, LicenseListResult_TrialRejectedModel.read(ctx, buffer))
    assertEquals(failure, LicenseListResult_FetchFailureModel.read(ctx, buffer))
    assertEquals(ClientOSInfo.wayland, ClientOSInfo.read(ctx, buffer))
  }

  @Test
  fun trialRejectionPrintsItsFieldsOnOneLine() {
    val text = LicenseListResult_TrialRejectedModel(LicenseListResult_TrialRejected_ReasonModel.TRIAL_NOT_ALLOWED, "u", "m").toString()
    assertTrue("reason = TRIAL_NOT_ALLOWED" in text && "url = \"u\"" in text && '\n' !in text, text)
  }
}
