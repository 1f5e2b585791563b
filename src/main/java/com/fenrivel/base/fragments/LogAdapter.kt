/*
 * Shows log strings in a RecyclerView and narrows them with a substring search. The full list
 * never changes, while filteredLogs holds the entries on screen, and both the item count and row
 * binding read only filteredLogs. The filter finds the matching entries in the background, then
 * replaces filteredLogs and redraws every row.
 */
package com.fenrivel.base.fragments

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.regex.Matcher
import java.util.regex.Pattern
import res.R

class LogAdapter(logs: List<String>) : RecyclerView.Adapter<LogAdapter.LogViewHolder>(), Filterable {
    private val logs: List<String> = logs
    /**
     * Starts as the same list as logs, so every entry shows until a filter runs.
     */
    var filteredLogs: List<String> = logs

    inner class LogViewHolder(logView: View) : RecyclerView.ViewHolder(logView) {
        private val logText: TextView

        init {
            logText = logView.findViewById(R.id.log_item)
        }

        // Shows the first two bracketed fields in bold colour, followed by the third one.
        fun bind(log: String) {
            // Collects the text inside each "[...]" pair in order, and the lazy .*? stops at the
            // first closing bracket. For example, "[10:00][net][done]" gives 10:00, net and done,
            // and shows as "[10:00][net]done" with the first two in bold colour. Each log needs at
            // least three bracketed groups because list.get(2) is read.
            val list: MutableList<String> = ArrayList<String>()
            val pattern: Pattern = Pattern.compile("\\[(.*?)]")
            val matcher: Matcher = pattern.matcher(log)
            while (matcher.find()) {
                list.add(matcher.group(1))
            }
            // The two-argument fromHtml exists only from API 24; older devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                logText.setText(
                    Html.fromHtml("[<b><font color=#f4a31d>" + list.get(0) + "</font></b>][<b><font color=#3ca05c>" + list.get(1)
                        + "</font></b>]" + list.get(
                            2
                        ), Html.FROM_HTML_MODE_LEGACY
                    ),
                    TextView.BufferType.SPANNABLE
                )
            } else {
                logText.setText(
                    Html.fromHtml("[<b><font color=#f4a31d>" + list.get(0) + "</font></b>][<b><font color=#3ca05c>" + list.get(1)
                        + "</font></b>]" + list.get(2)),
                    TextView.BufferType.SPANNABLE
                )
            }
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // Runs off the UI thread: filteredLogs changes only in publishResults.
                val results: List<String> =
                    if (charSequence.toString().length == 0) logs else logs
                        .filter { s -> s.contains(charSequence) }.toCollection(ArrayList<String>())

                val filterResults: FilterResults = FilterResults()
                filterResults.values = results

                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                filteredLogs =
                    if (filterResults.values == null) ArrayList<String>() else filterResults.values as ArrayList<String>
                // Redraws all rows because the matching entries can change anywhere in the list.
                this@LogAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        // Counts only the filtered entries, not the full log list.
        return filteredLogs.size
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        holder.bind(filteredLogs.get(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        // attachToRoot is false because RecyclerView attaches the view itself.
        val view: View = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_log, parent, false)

        return LogViewHolder(view)
    }
}
