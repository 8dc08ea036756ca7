/*
 * Lists the layers a balloon can use, with an enum marshaller for them.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.FrameworkMarshallers

enum class BeBalloonLayer {  NORMAL,  TOP;

    companion object {
        val marshaller = FrameworkMarshallers.enum<BeBalloonLayer>()
    }
}
