package com.jetbrains.rd.platform.codeWithMe.join
