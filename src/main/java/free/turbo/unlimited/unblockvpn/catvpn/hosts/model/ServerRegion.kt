/*
 * Describes one selectable region by its code and derives a flag drawable and a display name from
 * it. Setting countryCode also refreshes flagResId, whose setter is private, so the two stay in
 * step. countryName is computed on each read. The companion holds the code tables: flagResFor
 * falls back to R.mipmap.all for unknown codes, and localeFor returns null for them, which makes
 * countryName empty.
 */
package free.turbo.unlimited.unblockvpn.catvpn.hosts.model

import free.turbo.unlimited.unblockvpn.catvpn.R
import java.util.Locale
import vpn.privacy.proxy.tam.OneApplication

    class ServerRegion {

        private var _countryCode = ""

        var countryCode : String
            get() = _countryCode
            set(value) {
                _countryCode = value
                flagResId = flagResFor(value)
            }

        /**
         * Stays 0 until countryCode is first assigned, because the backing field starts empty
         * without going through the setter.
         */
        var flagResId: Int = 0
            private set

        val countryName: String
            get() {
                return if (countryCode == optimalCode)
                    OneApplication.getInstance().resources.getString(R.string.optimal_server)
                else {
                    // Named in the default locale's language, so under an English default "DE"
                    // gives "Germany". "UA" has a flag but no locale, so it yields "".
                    localeFor(countryCode)?.getDisplayCountry(Locale.getDefault()) ?: ""
                }
            }

        companion object {

            private const val COUNTRY_CODES = "CA,DE,US,JP,FR,IN,SG,BR,HK,KR"

            val optimalCode = "optimal"

            fun flagResFor(countryCode: String): Int {
                // The map is rebuilt on every call. "optimal" is not a key, so it gets
                // R.mipmap.all.
                val flags = HashMap<String, Int>()
                flags["CA"] = R.mipmap.ca
                flags["DE"] = R.mipmap.de
                flags["US"] = R.mipmap.us
                flags["JP"] = R.mipmap.jp
                flags["FR"] = R.mipmap.fr
                flags["IN"] = R.mipmap.`in`
                flags["SG"] = R.mipmap.sg
                flags["BR"] = R.mipmap.br
                flags["HK"] = R.mipmap.hk
                flags["SA"] = R.mipmap.sa
                flags["KR"] = R.mipmap.kr
                flags["UA"] = R.mipmap.ua
                return flags.get(countryCode) ?: R.mipmap.all
            }

            @Suppress("DEPRECATION")
            fun localeFor(code: String): Locale? {
                // IN, SG, BR, HK, SA and KR have no Locale constant, so they are built from a
                // language and country pair.
                return when (code) {
                    "CA" -> Locale.CANADA
                    "DE" -> Locale.GERMANY
                    "US" -> Locale.US
                    "JP" -> Locale.JAPAN
                    "FR" -> Locale.FRANCE
                    "IN" -> Locale("en", "IN")
                    "SG" -> Locale("en", "SG")
                    "BR" -> Locale("pt", "BR")
                    "HK" -> Locale("zh", "HK")
                    "SA" -> Locale("ar", "SA")
                    "KR" -> Locale("ko", "KR")
                    else -> null
                }
            }
        }

    }
