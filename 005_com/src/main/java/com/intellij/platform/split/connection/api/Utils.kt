/*
 * Has only a private constructor, so code outside cannot create instances.
 */
package com.intellij.platform.split.connection.api

class Utils private constructor()
