package ca.melriria

/**
 * Un trait du dessin.
 */
data class Stroke(
    val color: Long,
    val width: Float,
    val highlighter: Boolean, // true = surligneur
    val points: List<Pair<Float, Float>>,
)
