/*
 * Declares a class with no members whose private constructor stops code outside it from creating
 * instances.
 */
package com.jetbrains.rd.platform.codeWithMe.connect.tasks

class SupportUtils private constructor()
