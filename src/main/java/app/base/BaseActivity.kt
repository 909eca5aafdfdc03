/*
 * Shared activity base class; it adds nothing to AppCompatActivity itself.
 */
package app.base

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity()
