/*
 * Shows a snapshot of Logger2's lines taken when the screen is created, so lines logged later
 * appear only after the screen is opened again.
 */
package com.fenrivel.base.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenrivel.base.fragments.LogAdapter
import logging.Logger2
import resources.R

/** The in-app log (devLog): Logger2's lines in a list, narrowed by the text typed in the field above it. */
class DebugViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_view)

        // Copying while holding Logger2.lines' lock keeps a concurrent logger from changing the
        // list mid-copy. The adapter then owns its own copy.
        val adapter = LogAdapter(synchronized(Logger2.lines) { ArrayList(Logger2.lines) })
        val list = findViewById<RecyclerView>(R.id.log_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        findViewById<EditText>(R.id.log_filter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Every edit re-runs the adapter's filter with the field's whole text. An empty
                // field passes the empty string, and the matching itself is done by LogAdapter.
                adapter.filter.filter(s.toString())
            }
        })
    }
}
