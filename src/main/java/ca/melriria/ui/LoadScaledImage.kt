/*
 * Decodes a stored image into an ImageBitmap, downsampled by a power of two so its longer side
 * stays close to cote.
 */
package ca.melriria.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ca.melriria.Depot
import ca.melriria.ImageInfo

/** Charge l'image (ou, à défaut, l'original) en bitmap réduit à la cote voulue
 *  (inSampleSize par puissances de 2). */
suspend fun loadScaledImage(info: ImageInfo, cote: Int): ImageBitmap? {
    // Uses cheminOriginal when the cheminImage path is not an existing file.
    val fichier = Depot.m.cheminImage(info.id).takeIf { it.isFile } ?: Depot.m.cheminOriginal(info.id)
    val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This bounds-only pass fills outWidth and outHeight without allocating pixels.
    android.graphics.BitmapFactory.decodeFile(fichier.path, opts)
    var echantillon = 1
    // Example: for 4000x3000 with cote 1000, the value doubles to 2, then to 4, and stops because
    // 4000/8 is below 1000.
    while (maxOf(opts.outWidth, opts.outHeight) / (echantillon * 2) >= cote) echantillon *= 2
    return android.graphics.BitmapFactory
        .decodeFile(fichier.path, android.graphics.BitmapFactory.Options().apply { inSampleSize = echantillon })
        ?.asImageBitmap()
}
