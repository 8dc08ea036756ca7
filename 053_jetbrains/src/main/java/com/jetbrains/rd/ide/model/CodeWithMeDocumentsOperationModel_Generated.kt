/*
 * Attaches this model to DocumentsOperationModel as an extension named
 * "codeWithMeDocumentsOperationModel".
 */
package com.jetbrains.rd.ide.model

val DocumentsOperationModel.codeWithMeDocumentsOperationModel get() = getOrCreateExtension("codeWithMeDocumentsOperationModel", ::CodeWithMeDocumentsOperationModel)
