/*
 * Shows a modal dialog built from parallel arrays of button texts, ids and key flags, and blocks
 * the caller until a button is chosen, returning that button's id. showMessageBox builds a
 * Runnable with createShowDialog. On the UI thread it runs the Runnable in place and spins a
 * nested Looper.loop(), which ends when the dismiss listener messages messageBoxHandler. Off the
 * UI thread it posts the Runnable to the activity and waits on messageboxSelection until the
 * dismiss listener notifies it.
 */
package com.garbevel.nsengine

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.SparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * messageboxSelection is both the result slot, with element 0 getting the clicked button id, and
 * the monitor for wait/notify between the dismiss listener and a waiting caller.
 */
class MessageBox(val activity: NSEActivity, val messageboxSelection: IntArray) {

    // Thrown only by messageBoxHandler, so other failures inside the nested loop are not taken for
    // a dismissal.
    private class MessageBoxDismissed : RuntimeException()

    // Breaks out of the nested Looper.loop() once the dialog has been dismissed
    @SuppressLint("HandlerLeak")
    private var messageBoxHandler: Handler =
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(mesg: Message) {
                // Any message ends the nested loop: the exception propagates out of Looper.loop()
                // to showMessageBox, which catches it and reads the selection.
                throw MessageBoxDismissed()
            }
        }

    /**
     * Returns a Runnable so the caller can either run it in place or post it to the UI thread;
     * handler is non-null only in the UI-thread case.
     */
    private fun createShowDialog(
        title: String?, message: String?, buttonFlags: IntArray, buttonIds: IntArray,
        buttonTexts: Array<String?>, colors: IntArray?, handler: Handler?
    ): Runnable {
        return object : Runnable {
            override fun run() {
                // A color of 0 keeps the widget's default. When colors is non-null it needs at
                // least five entries, since indices 0 to 4 are all read.
                val cBackground =
                    if (colors != null) colors[0] else 0
                val cText = if (colors != null) colors[1] else 0
                // entries 2 and 4 of the color scheme are read but not applied
                val cButton = if (colors != null) colors[2] else 0
                val cButtonBackground =
                    if (colors != null) colors[3] else 0
                val cButtonBorder = if (colors != null) colors[4] else 0
                val dialogContext: Context = NSEActivity.activity!!

                val dialog = Dialog(dialogContext)
                dialog.setTitle(title)
                // Back press and outside touches do not dismiss it, so it closes through a button
                // click, including the key-mapped ones.
                dialog.setCancelable(false)
                dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(di: DialogInterface) {
                        // notify wakes a caller blocked in wait() off the UI thread, and the
                        // handler message ends the nested loop for a UI-thread caller.
                        synchronized(messageboxSelection) {
                            (messageboxSelection as java.lang.Object).notify()
                            if (handler != null) handler.sendMessage(handler.obtainMessage())
                        }
                    }
                })

                val messageView = TextView(NSEActivity.activity)
                messageView.gravity = Gravity.CENTER
                messageView.text = message
                if (cText != 0) messageView.setTextColor(cText)

                val keyToButton = SparseArray<Button>()
                val buttonsLayout: LinearLayout =
                    LinearLayout(NSEActivity.activity)
                buttonsLayout.orientation = LinearLayout.HORIZONTAL
                buttonsLayout.gravity = Gravity.CENTER
                for (i in buttonTexts.indices) {
                    val button = Button(NSEActivity.activity)
                    val buttonId = buttonIds[i]
                    button.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Stores the id before dismissing, so the value is in place when the
                            // dismiss listener releases the caller.
                            messageboxSelection[0] = buttonId
                            dialog.dismiss()
                        }
                    })

                    // Bit 1 binds Enter and bit 2 binds Escape, so a flag of 3 binds both; if two
                    // buttons claim one key, the later one wins because put replaces it.
                    if (buttonFlags[i] != 0) {
                        if ((buttonFlags[i] and 1) != 0) keyToButton.put(KeyEvent.KEYCODE_ENTER, button)
                        if ((buttonFlags[i] and 2) != 0) keyToButton.put(
                            KeyEvent.KEYCODE_ESCAPE,
                            button
                        )
                    }
                    button.text = buttonTexts[i]
                    if (cText != 0) button.setTextColor(cText)
                    if (cButtonBackground != 0) {
                        val ds = button.background
                        if (ds == null) button.setBackgroundColor(cButtonBackground)
                        else ds.setColorFilter(cButtonBackground, PorterDuff.Mode.MULTIPLY)
                    }

                    buttonsLayout.addView(button)
                }
                val msgLayout = LinearLayout(NSEActivity.activity)
                msgLayout.orientation = LinearLayout.VERTICAL
                msgLayout.addView(messageView)
                msgLayout.addView(buttonsLayout)
                if (cBackground != 0) msgLayout.setBackgroundColor(cBackground)


                dialog.setContentView(msgLayout)
                dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
                    override fun onKey(d: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                        // Mapped keys are consumed on both down and up, but the click fires only
                        // on ACTION_UP, so one press selects once.
                        val button = keyToButton.get(keyCode)
                        if (button != null) {
                            if (event.action == KeyEvent.ACTION_UP) button.performClick()
                            return true
                        }
                        return false
                    }
                })

                dialog.show()

            }
        }
    }

    /**
     * Returns the clicked button's id, or -1 if the three button arrays differ in length or the
     * waiting thread is interrupted.
     */
    fun showMessageBox(
        flags: Int,
        title: String?,
        message: String?,
        buttonFlags: IntArray,
        buttonIds: IntArray,
        buttonTexts: Array<String?>,
        colors: IntArray?
    ): Int {
        if (buttonFlags.size != buttonIds.size || buttonIds.size != buttonTexts.size) {
            return -1
        }


        // The main thread cannot block in wait() because it must run the dialog itself, so it uses
        // a nested message loop instead.
        val isUIThread = Looper.myLooper() == Looper.getMainLooper()
        val toRun = createShowDialog(
            title, message, buttonFlags, buttonIds, buttonTexts, colors,
            if (isUIThread) messageBoxHandler else null
        )

        if (isUIThread) {
            toRun.run()
            try {
                Looper.loop()
            } catch (e: MessageBoxDismissed) {
                return messageboxSelection[0]
            }
        } else {
            activity.runOnUiThread(toRun)
            synchronized(messageboxSelection) {
                try {
                    (messageboxSelection as java.lang.Object).wait()  //wait for the result
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    return -1
                }
            }
        }
        return messageboxSelection[0]
    }
}
