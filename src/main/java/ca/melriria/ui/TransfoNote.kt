/*
 * Restyles note text for display only: tags get the tag colour, and lines that Analyse recognises
 * as images become smaller and faded. Since only styles are added and no characters change, the
 * cursor and selection map one to one with OffsetMapping.Identity.
 */
package ca.melriria.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp

import ca.melriria.Analyse

/** Mise en forme du texte dans le champ : les tags en couleur, et les
 *  lignes d'image assourdies (mais toujours modifiables : on tape dans un
 *  champ de texte). Affichage seul — le texte lui-même ne bouge pas. */
internal object TransfoNote : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val mise = AnnotatedString.Builder(text)

        // Les tags, en couleur.
        for (tag in Analyse.tags(text.text)) {
            // Each span runs from debut up to but not including fin, so the positions that
            // Analyse.tags returns must be indexes into this same string.
            mise.addStyle(SpanStyle(color = P.tag, fontWeight = FontWeight.Medium), tag.debut, tag.fin)
        }

        // Les lignes d'image, assourdies et en plus petit — mais laissées visibles.
        var offset = 0
        // offset adds up each piece's full length, so the spans only stay aligned if the pieces,
        // joined, give back the text exactly. For example, "ab\nimg\n" gives the pieces "ab\n" and
        // "img\n", and the second piece starts at 3.
        for (ligne in Analyse.decoupeInclusive(text.text)) {
            if (Analyse.idImage(ligne) != null) {
                // The trailing newline is left out, so the style covers 3 to 6 for "img\n" and
                // does not reach the next line.
                mise.addStyle(SpanStyle(color = P.textePale.copy(alpha = 0.6f), fontSize = 12.sp), offset, offset + ligne.trimEnd('\n').length)
            }
            offset += ligne.length
        }

        // Identity mapping is correct because the styled string has exactly the same length and
        // characters as the input.
        return TransformedText(mise.toAnnotatedString(), OffsetMapping.Identity)
    }
}
