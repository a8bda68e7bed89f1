/*
 * Renders server regions as rows showing a flag, a name and a check mark. The check mark appears
 * only on the row whose code equals AppPrefs.region. getItemCount re-reads that preference before
 * binding, and bindItem compares each row against it. A tap saves the row's code to preferences
 * and moves the check mark by hiding the last remembered check view. The row whose code is
 * ServerRegion.optimalCode swaps its flag for a globe icon.
 */
package free.turbo.unlimited.unblockvpn.catvpn.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.view.IconicsImageView

import free.turbo.unlimited.unblockvpn.catvpn.R
import free.turbo.unlimited.unblockvpn.catvpn.b.AppPrefs
import free.turbo.unlimited.unblockvpn.catvpn.hosts.model.ServerRegion
import vpn.privacy.proxy.tam.OneApplication

class CountryAdapter(private val context: Context) : RecyclerView.Adapter<CountryAdapter.ViewHolder>() {
    /**
     * Cached copy of AppPrefs.region, filled in getItemCount. It stays empty until the first
     * count, so no row shows as checked before then.
     */
    private var selectedCountry = ""
    private var countries: List<ServerRegion> = emptyList()
    /**
     * Check view of the row last shown as selected. The next tap hides it.
     */
    private var selectedView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return createItemHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindItem(holder, position)
    }

    fun setCountries(value: List<ServerRegion>) {
        this.countries = value
        notifyDataSetChanged()
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.country_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // RecyclerView asks for the count before it binds rows, so bindItem compares against the
        // region saved most recently.
        selectedCountry = AppPrefs.region
        return countries.size
    }

    fun bindItem(holder: ViewHolder, position: Int) {
        val country = countries[position]
        holder.checkView.visibility = if (selectedCountry == country.countryCode) View.VISIBLE else View.GONE
        holder.flagView.setImageResource(country.flagResId)
        holder.nameView.text = country.countryName
        // For the optimal code, the flag resource set above is replaced by a globe icon tinted
        // with colorPrimary.
        if (country.countryCode == ServerRegion.optimalCode) {
            holder.flagView.setImageDrawable(IconicsDrawable(context).icon(FontAwesome.Icon.faw_globe).sizeDp(23).color(OneApplication.getInstance().getResources().getColor(R.color.colorPrimary)))
        }
        // Moves the check mark from the previously selected row to the tapped one
        holder.itemView.setOnClickListener {
            AppPrefs.region = country.countryCode
            selectedView?.visibility = View.GONE
            holder.checkView.visibility = View.VISIBLE
            selectedView = holder.checkView
        }
        // Remembers the row bound as selected, so the first tap on another row can hide its check
        // mark.
        if (holder.checkView.visibility == View.VISIBLE) {
            selectedView = holder.checkView
        }
    }

    /**
     * Looks up the three child views once per inflated row, and bindItem reuses them.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val flagView: IconicsImageView
        val nameView: TextView
        val checkView: TextView

        init {
            flagView = itemView.findViewById(R.id.coutry_flag)
            nameView = itemView.findViewById(R.id.country_name)
            checkView = itemView.findViewById(R.id.check_box)
        }
    }
}
