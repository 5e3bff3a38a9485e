@file:JvmName("MainActivityKt")

package yt.xem.bobgram

import androidx.compose.ui.graphics.Color

// ====== Accent doré ======
val Gold = Color(0xFFF3C85B)
