/*
 * Kotlin extensions that hide or show a view and copy a file's bytes into another file.
 */
package com.jalranex.android.boldapp.utils

import android.view.View
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Copies this file's bytes into target, creating or overwriting it.
 */
fun File.copyTo(target: File) {
    // use closes both streams even if a read or write throws. The loop ends when read returns -1
    // at end of file.
    FileInputStream(this).use { input ->
        FileOutputStream(target).use { output ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read >= 0) {
                output.write(buffer, 0, read)
                read = input.read(buffer)
            }
        }
    }
}
