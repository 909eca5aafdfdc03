/*
 * Codes 1 to 3 map by index; any other code, such as 0, gives CENTER.
 */
package app.model

// Widget title alignment; the configuration keeps it as a code (headerAlign: 1 left, 2 right, 3 center).
enum class TitleAlignment { LEFT, RIGHT, CENTER;
    companion object {
        fun of(code: Int) = values().getOrElse(code - 1) { CENTER }
    }
}
