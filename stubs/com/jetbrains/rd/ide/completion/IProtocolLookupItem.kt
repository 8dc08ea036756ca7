// Stand-in for the IDE completion framework's lookup item that came over the protocol (a marker here).
package com.jetbrains.rd.ide.completion

interface IProtocolLookupItem
