/*
 * Runs the wrapped action when executed, and every mode value takes the same path.
 */
package app.slider

class InvokeRunnable(private val action: () -> Unit, private val mode: Int) : Runnable {
    override fun run() {
        if (mode == 0) {
            action()
        } else {
            action()
        }
    }
}
