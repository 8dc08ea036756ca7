/*
 * Defines the two constants that fill the reason field of LicenseListResult_TrialRejectedModel,
 * and its companion object acts as their marshaller. Both read and write hand off to one enum
 * marshaller from FrameworkMarshallers, so that marshaller decides how each constant is encoded.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.UniversalMarshaller
import kotlin.reflect.KClass

enum class LicenseListResult_TrialRejected_ReasonModel {
    TRIAL_NOT_ALLOWED,
    PAYMENT_PROOF_REQUIRED;
    
    companion object : IMarshaller<LicenseListResult_TrialRejected_ReasonModel> {
        /**
         * It is created once with the companion and reused by both read and write, so both
         * directions share one encoding.
         */
        val marshaller: UniversalMarshaller<LicenseListResult_TrialRejected_ReasonModel> = FrameworkMarshallers.enum<LicenseListResult_TrialRejected_ReasonModel>()
        
        override val _type: KClass<LicenseListResult_TrialRejected_ReasonModel> = LicenseListResult_TrialRejected_ReasonModel::class
        
        override val id: RdId get() = RdId(744224821405496804L)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): LicenseListResult_TrialRejected_ReasonModel  {
            return marshaller.read(ctx, buffer)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: LicenseListResult_TrialRejected_ReasonModel)  {
            marshaller.write(ctx, buffer, value)
        }
    }
}
