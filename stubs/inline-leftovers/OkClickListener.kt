// Plain stand-in for the Branch validator dialog's OK button listener: dismisses the dialog.
package dialog

import android.content.DialogInterface

class OkClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
